/*
 * Sets the movie's shared background texture and fades it by writing alpha into the shared movie
 * state instead of drawing.
 */
package com.solderio.kilgazar.ui.render.movie;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.utils.Texture;

public class SetBackgroundImageInstruction extends AbstractInstruction {
	private Texture image;
	
	public SetBackgroundImageInstruction(Texture image, int fadeInTics, int delayTics, int sustainTics, int fadeOutTics) {
		super(fadeInTics, delayTics, sustainTics, fadeOutTics);
		assert image != null;
		this.image = image;
	}
	
	@Override
	public void prepare() {
		super.prepare();
		Global.game.movie.background = image;
		// fadeInTics was just reset to its total, so a fading background starts invisible rather
		// than at full alpha.
		if (fadeInTics > 0) {
			Global.game.movie.backgroundAlpha = 0;
		} else {
			Global.game.movie.backgroundAlpha = 1;
		}
	}

	@Override
	public void setAlpha(float alpha) {
		Global.game.movie.backgroundAlpha = alpha;
	}

	@Override
	public void internalRender() {
	}
}

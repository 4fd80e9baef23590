/*
 * Draws text at an offset-adjusted position and fades it by the inherited timing, through the
 * alpha it passes to the text renderer.
 */
package com.solderio.kilgazar.ui.render.movie;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.ui.render.MovieRenderer;
import com.solderio.kilgazar.ui.render.TextRenderer;

public class AddTextInstruction extends AbstractInstruction {
	private String text;
	private int x;
	private int y;
	private int color;
	private int align;
	
	private float alpha;
	
	public AddTextInstruction(String text, int x, int y, int fadeInTics, int delayTics, int sustainTics, int fadeOutTics, int color, int align) {
		super(fadeInTics, delayTics, sustainTics, fadeOutTics);
		this.text = text;
		this.x = x + MovieRenderer.getOffsetX();
		this.y = y + MovieRenderer.getOffsetY();
		this.color = color;
		this.align = align;
	}
	
	public AddTextInstruction(String text, int x, int y, int fadeInTics, int delayTics, int sustainTics, int fadeOutTics) {
		// Defaults to white, centred text.
		this(text, x, y, fadeInTics, delayTics, sustainTics, fadeOutTics, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER);
	}
	
	/**
	 * Stores alpha instead of setting the GL colour; render calls this just before internalRender,
	 * so drawText always gets the current value.
	 */
	@Override
	protected void setAlpha(float alpha) {
		this.alpha = alpha;
	}
	
	@Override
	public void internalRender() {
		Global.textRender.drawText(text, x, y, color, align, alpha, 2);
	}

}

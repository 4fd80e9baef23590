/*
 * Draws a texture region in a movie, horizontally centred on a given x, at the same size as its
 * source region and with the inherited fade timing.
 */
package com.solderio.kilgazar.ui.render.movie;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.ui.render.MovieRenderer;
import com.solderio.kilgazar.utils.Texture;

import java.awt.Rectangle;

public class AddImageInstruction extends AbstractInstruction {
	private Texture image;
	private Rectangle destBounds;
	private Rectangle srcBounds;
	
	public AddImageInstruction(Texture image, int centerDestX, int destY, int srcX, int srcY, int srcWidth, int srcHeight, int fadeInTics, int delayTics, int sustainTics, int fadeOutTics) {
		super(fadeInTics, delayTics, sustainTics, fadeOutTics);
		assert image != null;
		this.image = image;
		
		this.srcBounds = new Rectangle(srcX, srcY, srcWidth, srcHeight);
		// Movie offsets are read once here, and the destination keeps the source size, so the
		// region is drawn unscaled; width 100 centred at x 160 with zero offset starts at x 110.
		destBounds = new Rectangle(centerDestX + MovieRenderer.getOffsetX(), destY + MovieRenderer.getOffsetY(), srcBounds.width, srcBounds.height);
		
		// Center the image
		destBounds.x -= srcBounds.width / 2;
	}
	
	public AddImageInstruction(Texture image, int centerDestX, int destY, int fadeInTics, int delayTics, int sustainTics, int fadeOutTics) {
		// Uses the whole image as the source region.
		this(image, centerDestX, destY, 0, 0, image.getImageWidth(), image.getImageHeight(), fadeInTics, delayTics, sustainTics, fadeOutTics);
	}
	
	@Override
	public void internalRender() {
		Global.images.drawImage(image, destBounds, srcBounds);
	}

}

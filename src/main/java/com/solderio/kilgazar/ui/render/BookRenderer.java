/*
 * Draws a book-style window: a background image, then either an actor image with its name above a
 * block of text, or the text alone filling the window. It can also draw a centered stage-clear
 * header, and it always draws a red press-enter prompt at the bottom. setText splits the text and
 * lays out the rectangles from the game's inner window bounds, so it must run before render.
 */
package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.actors.Monster;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.provider.ObjectProvider;

import java.awt.Rectangle;

import org.lwjgl.opengl.GL11;

public class BookRenderer extends AbstractWindowRenderer
{
	private String[] text;
	private int imageNumber = 0;
	private String actorName;

	private Rectangle imageBounds = new Rectangle(0, 0, 128, 128);
	private Rectangle actorNameBounds = new Rectangle(0, 0, 0, 16);
	private Rectangle textBounds = new Rectangle();

	private Rectangle anyKeyToContinueBounds = new Rectangle(0, 0, 512, 16);

	public boolean drawStageClearMessage = false;
	private static final Rectangle HEADER_BOUNDS = new Rectangle(0, 64, 512, 16);

	public void setText(String text) {
		setText(text, 0);
	}

	public void setText(String text, int imageNumber) {
		// Each newline starts a new entry, and text without one gives a one-element array.
		this.text = text.split("\n");
		this.imageNumber = imageNumber;

		// Zero means text only, where render uses the inner window bounds directly, so rectangles
		// left from an earlier call are not used.
		if (imageNumber > 0) {
			imageBounds.x = Global.game.innerWindowBounds.x + 64;
			imageBounds.y = Global.game.innerWindowBounds.y + 64;
			actorNameBounds.x = imageBounds.x + imageBounds.width + 32;
			// The name is set halfway down the 128-pixel image, 64 pixels below its top.
			actorNameBounds.y = imageBounds.y + (imageBounds.height / 2);
			// The name runs to 64 pixels short of the window's right edge.
			actorNameBounds.width = Global.game.innerWindowBounds.x + Global.game.innerWindowBounds.width - actorNameBounds.x - 64;
			actorName = Monster.getName(imageNumber);
			textBounds.x = Global.game.innerWindowBounds.x;
			// The text starts 32 pixels below the image; with a window y of 0, that is 64 + 128 +
			// 32 = 224.
			textBounds.y = imageBounds.y + imageBounds.height + 32;
			textBounds.width = Global.game.innerWindowBounds.width;
			textBounds.height = TextRenderer.calculateTextHeight(this.text);
		}

		// place the press-enter text at the bottom of the window
		anyKeyToContinueBounds.x = Global.game.innerWindowBounds.x;
		// With the 16-pixel height, y is 432 below the window top, so the prompt ends 448 pixels
		// down.
		anyKeyToContinueBounds.y = Global.game.innerWindowBounds.y + (448 - anyKeyToContinueBounds.height);
	}

	@Override
	public void openWindow()
	{
		Audio.get().playSound(Audio.OPEN_BOOK);
	}

	@Override
	public void closeWindow()
	{
		// Clearing the public flag keeps the header from showing in the next window unless it is
		// set again.
		drawStageClearMessage = false;
	}

	@Override
	public void render()
	{
		Global.images.mapBackgroundImage.draw(
		        Global.game.innerWindowBounds.x,
		        Global.game.innerWindowBounds.y);

		// draw image and text
		if (imageNumber > 0) {
			// draw the image
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.actorsImage.getTextureID());
			// The actors texture is bound first because the quad for imageNumber samples whatever
			// texture is bound.
			GL11.glBegin(GL11.GL_QUADS);
			ObjectProvider.drawImage(imageNumber, imageBounds);
			GL11.glEnd();

			// draw the name of the actor
			Global.textRender.drawText(actorName, actorNameBounds, TextRenderer.TEXT_COLOR_BLACK, TextRenderer.TEXT_ALIGN_LEFT);

			// draw the text
			Global.textRender.drawText(text, textBounds, TextRenderer.TEXT_COLOR_BLACK);
		}
		// draw text only
		else {
			// draw the text
			Global.textRender.drawText(text, Global.game.innerWindowBounds, TextRenderer.TEXT_COLOR_BLACK);
		}

		// draw the game state-specific messages
		if (drawStageClearMessage) {
			// HEADER_BOUNDS is fixed and is not offset by the window position.
			drawText(Global.getString("stage_clear"), HEADER_BOUNDS, TextRenderer.TEXT_COLOR_BLACK, TextRenderer.TEXT_ALIGN_CENTER);
		}

		// press enter to continue message
		Global.textRender.drawText(Global.getString("press_enter"), anyKeyToContinueBounds, TextRenderer.TEXT_COLOR_RED, TextRenderer.TEXT_ALIGN_CENTER);
	}
}

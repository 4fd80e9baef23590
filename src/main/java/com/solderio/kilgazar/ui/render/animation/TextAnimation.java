package com.solderio.kilgazar.ui.render.animation;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.provider.ImageCache;
import com.solderio.kilgazar.ui.render.TextRenderer;

/**
 * Engine for text floating out of a map cell.
 */
public class TextAnimation extends AbstractAnimation
{
	public final String text;
	public final int textColor;

	/**
	 * The animation ends after 48 frames of 10 tics each, 480 tics in total.
	 */
	private final static int frameCount = 48;

	private int frame;

	private static final long ticsPerFrame = 10;

	/**
	 * Tics left before the next frame advance.
	 */
	private long tics;

	/**
	 * How high above the current cell the text appears at a particular point in its animation.
	 */
	private static final int[] textAnimationOffset =
	{
		23, 26, 28, 30, 31, 32, 32, 31, 30, 27, 25, 21, 18, 14, 9, 5
	};

	/**
	 * Constructs an animation.
	 * 
	 * @param x x-coordinate in map cells.
	 * @param y y-coordinate in map cells.
	 * @param text text to animate.
	 * @param textColor color of animated text.
	 */
	public TextAnimation(int x, int y, String text, int textColor)
	{
		this(x, y, text, textColor, 0);
	}

	/**
	 * Constructs an animation.
	 * 
	 * @param x x-coordinate in map cells.
	 * @param y y-coordinate in map cells.
	 * @param text text to animate.
	 * @param textColor color of animated text.
	 * @param delayTics amount of tics to wait before beginning animation.
	 */
	public TextAnimation(int x, int y, String text, int textColor, long delayTics)
	{
		super(x, y, delayTics);
		this.text = text;
		this.textColor = textColor;

		frame = 0;
		tics = ticsPerFrame;
	}

	/**
	 * Gets the frame the animation is currently displaying.
	 * 
	 * @return frame of the animation currently displaying, or -1 if the animation is currently waiting its delayTics.
	 */
	public int getCurrentFrame()
	{
		if (delayTics > 0)
			return -1;

		return frame;
	}

	@Override protected void doAnimate(long tics)
	{
		this.tics -= tics;

		while (this.tics <= 0)
		{
			// Several frames may elapse in one call; reaching frameCount deactivates the animation
			// and rewinds it to frame 0.
			if (frame < frameCount)
			{
				frame++;
				this.tics += ticsPerFrame;
			}

			if (frame == frameCount)
			{
				active = false;
				this.tics = 0;
				frame = 0;
				break;
			}
		}
	}

	@Override public void beginRenderMode()
	{
	}

	@Override public void endRenderMode()
	{
	}

	@Override public void render()
	{
		if (!active || delayTics > 0)
			return;

		int drawFrame = getCurrentFrame();
		if (drawFrame >= 0)
		{
			int drawLeft = Global.game.mapDrawBounds.x + x * ImageCache.TILE_SIZE;
			int drawTop = Global.game.mapDrawBounds.y + y * ImageCache.TILE_SIZE;
			// Text is right-aligned to the cell's right edge and placed at its base line, 48
			// pixels below the cell top.
			drawLeft += ImageCache.TILE_SIZE;
			drawTop += 48;
			if (drawFrame < textAnimationOffset.length)
				drawTop -= textAnimationOffset[drawFrame];

			int textWidth = Global.textRender.getLineWidth(text);
			drawLeft -= textWidth;

			// Keep the text inside the window horizontally and above the status bar, assuming a
			// 16-pixel text height.
			if (drawLeft < 0)
				drawLeft = 0;
			else if (drawLeft + textWidth >= Global.game.windowBounds.width)
				drawLeft = Global.game.windowBounds.width - textWidth;

			if (drawTop < 0)
				drawTop = 0;
			else if (drawTop + TextRenderer.CHAR_HEIGHT >= Global.game.statusBar.getY())
				drawTop = Global.game.statusBar.getY() - TextRenderer.CHAR_HEIGHT;

			Global.textRender.drawText(text, drawLeft, drawTop, textColor, TextRenderer.TEXT_ALIGN_LEFT);
		}
	}
}

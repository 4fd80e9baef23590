package com.solderio.kilgazar.ui.render.animation;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.Audio;

import org.lwjgl.opengl.GL11;

/**
 * Displays a single large explosion based on a large explosion animation
 * sequence. Large explosions are two tiles in size and take up a 128x128 pixel
 * square on the board.
 * 
 */
public class LargeExplosionAnimation extends AbstractAnimation {
	/** Time tics each frame displays */
	private final long ticsPerFrame;

	/** Number of tics left to display the current frame */
	private long tics;

	/** The total frame count */
	public final int frameCount;

	/** Current animation frame */
	private int frame;

	/** The image start frame of the current animation */
	public final int startFrame;

	/** The size of the large explosion animation */
	public static final int ANIMATION_SIZE = 128;

	/** The number of large explosion animations per row of image data */
	private static final int FRAMES_PER_ROW = 4;

	/**
	 * Constructs a new large explosion animation based on the specified
	 * parameters
	 */
	public LargeExplosionAnimation(final int centerX, final int centerY,
			final int delayTics) {
		// The centre point becomes the top-left corner by subtracting half of 128.
		super(centerX - LargeExplosionAnimation.ANIMATION_SIZE / 2, centerY
				- LargeExplosionAnimation.ANIMATION_SIZE / 2,
				LargeExplosionAnimation.ANIMATION_SIZE,
				LargeExplosionAnimation.ANIMATION_SIZE, delayTics);

		startFrame = 0;
		// Sixteen frames laid out four per row, so the sheet is four rows of 128-pixel cells.
		frameCount = 4 * 4;
		ticsPerFrame = 75L;
		frame = 0;
		tics = ticsPerFrame;
	}

	@Override
	protected void beginAnimation() {
		// Plays when the delay ends, or in the constructor when there is none.
		Audio.get().playSound(Audio.BOMB);
	}

	/** Returns the current animation frame for this animation */
	public int getCurrentFrame() {
		if (delayTics > 0L) {
			return -1;
		}

		return startFrame + frame;
	}

	@Override
	protected void doAnimate(final long tics) {
		this.tics -= tics;

		// Several frames may pass in one call; reaching frameCount ends the animation and the
		// break stops the loop.
		while (this.tics <= 0L) {
			if (frame < frameCount) {
				frame++;
				this.tics += ticsPerFrame;
			}

			if (frame == frameCount) {
				active = false;
				this.tics = 0L;
				frame = 0;

				break;
			}
		}
	}

	@Override
	public void beginRenderMode() {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D,
				Global.images.largeExplosionImage.getTextureID());
		// Quads stay open until endRenderMode, so render for every animation in the group must
		// only emit vertices between these calls.
		GL11.glBegin(GL11.GL_QUADS);
	}

	@Override
	public void endRenderMode() {
		GL11.glEnd();
	}

	@Override
	public void render() {
		if (!active || delayTics > 0L) {
			return;
		}

		final int drawFrame = getCurrentFrame();
		if (drawFrame >= 0) {
			final int mapDrawOffsetX = Global.game.mapDrawBounds.x;
			final int mapDrawOffsetY = Global.game.mapDrawBounds.y;

			// Unlike the tile-based animations, x and y are pixel offsets within the map.
			final int left = mapDrawOffsetX + x;
			final int top = mapDrawOffsetY + y;
			final int right = left + width;
			final int bottom = top + height;

			// Frame 5 maps to source column 1, row 1, which is pixel (128, 128).
			final int srcLeft = (drawFrame % FRAMES_PER_ROW)
					* LargeExplosionAnimation.ANIMATION_SIZE;
			final int srcTop = (drawFrame / FRAMES_PER_ROW)
					* LargeExplosionAnimation.ANIMATION_SIZE;

			Global.images.draw(left, top, right, bottom, srcLeft, srcTop,
					srcLeft + LargeExplosionAnimation.ANIMATION_SIZE, srcTop
							+ LargeExplosionAnimation.ANIMATION_SIZE,
					Global.images.largeExplosionImage.getTextureWidth(),
					Global.images.largeExplosionImage.getTextureHeight());
		}
	}
}

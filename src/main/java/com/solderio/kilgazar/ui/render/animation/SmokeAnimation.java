package com.solderio.kilgazar.ui.render.animation;

import com.solderio.kilgazar.Global;

import org.lwjgl.opengl.GL11;

/**
 * Displays a single smoke puff based on a smoke animation sequence.
 * 
 */
public class SmokeAnimation extends AbstractAnimation {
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

	/** The height & width of the animation */
	public static final int ANIMATION_SIZE = 64;

	/** The number of smoke animations per row of image data */
	private static final int FRAMES_PER_ROW = 4;

	/**
	 * Constructs a new smoke animation based on the specified parameters
	 */
	public SmokeAnimation(final int x, final int y, final int delayTics) {
		// x and y are pixel offsets on the map, not tile coordinates.
		super(x, y, SmokeAnimation.ANIMATION_SIZE,
				SmokeAnimation.ANIMATION_SIZE, delayTics);

		startFrame = 0;
		// Eight frames in two rows of four 64-pixel cells.
		frameCount = FRAMES_PER_ROW * 2;
		ticsPerFrame = 50L;
		frame = 0;
		tics = ticsPerFrame;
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

		// Several frames may pass in one call; completion deactivates and the break ends the loop.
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
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.smokeImage
				.getTextureID());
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

			final int left = mapDrawOffsetX + x;
			final int top = mapDrawOffsetY + y;
			// Draws at ANIMATION_SIZE, which matches width and height as set in the constructor.
			final int right = left + SmokeAnimation.ANIMATION_SIZE;
			final int bottom = top + SmokeAnimation.ANIMATION_SIZE;

			// Frame 6 maps to source column 2, row 1, which is pixel (128, 64).
			final int srcLeft = (drawFrame % FRAMES_PER_ROW)
					* SmokeAnimation.ANIMATION_SIZE;
			final int srcTop = (drawFrame / FRAMES_PER_ROW)
					* SmokeAnimation.ANIMATION_SIZE;

			Global.images.draw(left, top, right, bottom, srcLeft, srcTop,
					srcLeft + SmokeAnimation.ANIMATION_SIZE, srcTop
							+ SmokeAnimation.ANIMATION_SIZE,
					Global.images.smokeImage.getTextureWidth(),
					Global.images.smokeImage.getTextureHeight());
		}
	}
}

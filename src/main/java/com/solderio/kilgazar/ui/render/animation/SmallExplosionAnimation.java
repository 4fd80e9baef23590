package com.solderio.kilgazar.ui.render.animation;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.Audio;

import org.lwjgl.opengl.GL11;

/**
 * Displays a single small explosion based on a small explosion animation
 * sequence.
 * 
 */
public class SmallExplosionAnimation extends AbstractAnimation {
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
	public static final int ANIMATION_SIZE = 16;

	/** The number of small explosion animations per row of image data */
	private static final int FRAMES_PER_ROW = 2;

	/**
	 * Constructs a new small explosion animation based on the specified
	 * parameters
	 */
	public SmallExplosionAnimation(final int centerX, final int centerY,
			final int size, final int delayTics) {
		// size sets the drawn square while the source cell stays 16 pixels; the centre is
		// converted to a top-left corner.
		super(centerX - size / 2, centerY - size / 2, size, size, delayTics);

		startFrame = 0;
		// Four frames in a 2x2 grid of 16-pixel cells.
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
	protected void beginAnimation() {
		// Same sound as the large explosion.
		Audio.get().playSound(Audio.BOMB);
	}

	@Override
	protected void doAnimate(final long tics) {
		this.tics -= tics;

		// A tic step covering several frames advances them all; on the last frame the animation
		// deactivates and resets.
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
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.smallExplosionImage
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
			final int right = left + width;
			final int bottom = top + height;

			// Frame 3 maps to source column 1, row 1, which is pixel (16, 16).
			final int srcLeft = (drawFrame % FRAMES_PER_ROW)
					* SmallExplosionAnimation.ANIMATION_SIZE;
			final int srcTop = (drawFrame / FRAMES_PER_ROW)
					* SmallExplosionAnimation.ANIMATION_SIZE;

			Global.images.draw(left, top, right, bottom, srcLeft, srcTop,
					srcLeft + SmallExplosionAnimation.ANIMATION_SIZE, srcTop
							+ SmallExplosionAnimation.ANIMATION_SIZE,
					Global.images.smallExplosionImage.getTextureWidth(),
					Global.images.smallExplosionImage.getTextureHeight());
		}
	}
}

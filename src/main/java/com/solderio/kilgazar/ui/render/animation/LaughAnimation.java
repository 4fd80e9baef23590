package com.solderio.kilgazar.ui.render.animation;

import com.solderio.kilgazar.Global;

import java.awt.Rectangle;

import org.lwjgl.opengl.GL11;

/**
 * An animation that displays an 'evil laugh' animation centered on the map.
 * 
 */
public class LaughAnimation extends AbstractAnimation {
	/** Number of tics left to display the current frame */
	private long tics;

	/** The total animation frame count */
	private static final int FRAME_COUNT = 2;

	private int frame = 0;

	private static final long TICS_PER_FRAME = 300L;

	private static final Rectangle FRAME_BOUNDS[] = { new Rectangle(0, 0, 640,
			230), new Rectangle(0, 230, 640, 230) };

	/**
	 * Constructs a new laugh animation based on the specified parameters
	 */
	public LaughAnimation() {
		// Has no delay, so it is always renderable while active.
		super(0, 0, 0L);

		tics = TICS_PER_FRAME;
	}

	/** Returns the current animation frame for this animation */
	public int getCurrentFrame() {
		if (delayTics > 0L) {
			return -1;
		}

		return frame;
	}

	@Override
	protected void doAnimate(final long tics) {
		this.tics -= tics;

		// Never sets active to false; the laugh loops until it is removed elsewhere.
		while (this.tics <= 0L) {
			if (frame < FRAME_COUNT) {
				frame++;
				this.tics += TICS_PER_FRAME;
			}

			// Wrapping here keeps frame within FRAME_BOUNDS, which has two entries.
			if (frame == LaughAnimation.FRAME_COUNT) {
				// Make the animation play over and over
				frame = 0;
			}
		}
	}

	@Override
	public void beginRenderMode() {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.laughImage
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
			final Rectangle drawBounds = new Rectangle(
					FRAME_BOUNDS[drawFrame].width, FRAME_BOUNDS[drawFrame].height);

			// Center the drawing rectangle
			drawBounds.x = (Global.game.mapDrawBounds.width - drawBounds.width) / 2;
			drawBounds.y = (Global.game.mapDrawBounds.height - drawBounds.height) / 2;

			Global.images.draw(Global.images.laughImage, drawBounds,
					FRAME_BOUNDS[drawFrame]);
		}
	}
}

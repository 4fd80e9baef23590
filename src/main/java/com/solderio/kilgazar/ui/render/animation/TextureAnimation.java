package com.solderio.kilgazar.ui.render.animation;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.provider.ImageCache;

import org.lwjgl.opengl.GL11;

/**
 * A simple texture animation (similar to a stop-footage sprite sheet) that
 * plays on a tile at a defined size.
 * 
 */
public class TextureAnimation extends AbstractAnimation {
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

	/** The number of remaining repetitions of the animation */
	private int repetitions;

	/** The starting frames of all animation effects handled by this class */
	public static final int ANIM_PLAYER_SPELL = 0x0;
	public static final int ANIM_FLAMES = 0x8;
	public static final int ANIM_SNOW = 0x10;
	public static final int ANIM_LIGHTNING = 0x18;
	public static final int ANIM_EXPLOSION = 0x20;
	public static final int ANIM_FLOOD_TOP_LEFT = 0x28;

	public TextureAnimation(final int x, final int y, final int startFrame,
			final int frameCount, final int repetitions, final long ticsPerFrame) {
		this(x, y, startFrame, frameCount, repetitions, ticsPerFrame, 0L);
	}

	/**
	 * Constructs a new animation with the specified parameters
	 */
	public TextureAnimation(final int x, final int y, final int startFrame,
			final int frameCount, final int repetitions,
			final long ticsPerFrame, final long delayTics) {
		super(x, y, delayTics);

		// Asserts only; with assertions disabled a zero ticsPerFrame would make doAnimate loop
		// forever.
		assert ticsPerFrame > 0L;
		assert frameCount > 0;

		this.startFrame = startFrame;
		this.frameCount = frameCount;
		this.ticsPerFrame = ticsPerFrame;
		frame = 0;
		tics = ticsPerFrame;
		this.repetitions = repetitions;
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
		// Dispatch is by start frame, so only the listed sheet offsets get a sound.
		switch (startFrame) {
		case ANIM_PLAYER_SPELL:
			// Do nothing
			break;
		case ANIM_FLAMES:
			Audio.get().playSound(Audio.FIRE);
			break;
		case ANIM_LIGHTNING:
			Audio.get().playSound(Audio.LIGHTNING);
			break;
		}
	}

	@Override
	protected void doAnimate(final long tics) {
		this.tics -= tics;

		while (this.tics <= 0L) {
			if (frame < frameCount) {
				frame++;
				this.tics += ticsPerFrame;
			}

			if (frame == frameCount) {
				// Repetitions above 1 restart; 1 or less ends the animation; -1 loops forever.
				if (repetitions > 1) {
					repetitions--;
					frame = 0;
				} else if (repetitions != -1) {
					active = false;
					this.tics = 0L;
					frame = 0;

					break;
				} else {
					frame = 0;
				}
			}
		}
	}

	@Override
	public void beginRenderMode() {
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.animationImage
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

		final int mapDrawOffsetX = Global.game.mapDrawBounds.x;
		final int mapDrawOffsetY = Global.game.mapDrawBounds.y;

		// x and y are tile coordinates scaled by 64; width and height from the constructor are
		// always 64.
		final int left = mapDrawOffsetX + x * ImageCache.TILE_SIZE;
		final int top = mapDrawOffsetY + y * ImageCache.TILE_SIZE;
		final int right = mapDrawOffsetX + x * ImageCache.TILE_SIZE + width;
		final int bottom = mapDrawOffsetY + y * ImageCache.TILE_SIZE + height;

		final int drawFrame = getCurrentFrame();
		if (drawFrame >= 0) {
			// There are 8 frames per row, each frame is 64 pixels wide
			final int srcLeft = (drawFrame % 8) * ImageCache.TILE_SIZE;
			// Remember that the integer division truncates any remainder
			final int srcTop = (drawFrame / 8) * ImageCache.TILE_SIZE;

			Global.images.draw(left, top, right, bottom, srcLeft, srcTop,
					srcLeft + ImageCache.TILE_SIZE, srcTop + ImageCache.TILE_SIZE, Global.images.animationImage
							.getTextureWidth(), Global.images.animationImage
							.getTextureHeight());
		}
	}
}

package com.solderio.kilgazar.ui.render.animation;

import com.solderio.kilgazar.provider.ImageCache;

/**
 * A simple map-based animation is a single animation that executes on a map.
 * 
 */
public abstract class AbstractAnimation {
	/** The animation's x coordinate */
	public final int x;

	/** The animation's y coordinate */
	public final int y;

	/** The animation's width */
	public final int width;

	/** The animation's height */
	public final int height;

	/** True if the animation is active, false if the animation is complete */
	protected boolean active;

	/** The number of tics left before this animation starts playing */
	protected long delayTics;

	/**
	 * Defaults to a 64x64 size, one map tile.
	 */
	public AbstractAnimation(final int x, final int y, final long delayTics) {
		this(x, y, ImageCache.TILE_SIZE, ImageCache.TILE_SIZE, delayTics);
	}

	/**
	 * Constructs a new animation with the specified parameters
	 */
	public AbstractAnimation(final int x, final int y, final int width,
			final int height, final long delayTics) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.delayTics = delayTics;
		this.active = true;

		// With a zero delay beginAnimation runs here, before any subclass constructor body has set
		// its own fields, so overrides must not rely on them.
		if (this.delayTics == 0L) {
			beginAnimation();
		}
	}

	/** Returns true if the animation is still active */
	public boolean isActive() {
		return active;
	}

	/**
	 * Executes a first-time initialization action for this animation. This
	 * action is called the first tic immediately after the animation's delay
	 * expires.
	 */
	protected void beginAnimation() {
		// Sub-classes should override this method if they have initialization
		// behavior
	}

	/**
	 * Updates the animation.
	 * 
	 * @param tics
	 *            The number of game-loop tics that have passed.
	 * @return True if the animation is still active, false otherwise.
	 */
	public boolean animate(final long tics) {
		if (active) {
			long animationTics = tics;

			// We still have delay time left, so decrement it and set up for
			// animation
			if (delayTics > 0L) {
				// Tics past the end of the delay carry into this same call. Example: delay 30,
				// tics 50 leaves delayTics at -20, so doAnimate gets 20.
				delayTics -= animationTics;
				if (delayTics < 0L) {
					// If the delay goes negative, invert it so the extra tics
					// get set
					// into the regular animation logic
					animationTics = -delayTics;
					delayTics = 0L;
				} else {
					// Otherwise, we didn't make it through the delay this
					// animation
					animationTics = 0L;
				}

				// If the delay just finished, initialize the animation
				if (delayTics == 0L) {
					// Runs only once, on the call that brings the delay to exactly zero; later
					// calls skip this block because delayTics stays 0.
					beginAnimation();
				}
			}

			// Do the actual animation work
			if (delayTics == 0L) {
				// Skipped while delay remains, so doAnimate never sees time spent waiting.
				doAnimate(animationTics);
			}
		}

		return active;
	}

	/**
	 * Does the actual animation work/processing.
	 * 
	 * @param tics
	 *            The number of game-loop tics that have passed.
	 */
	protected abstract void doAnimate(final long tics);

	/**
	 * Returns true if this animation should be executed in the render loop. An
	 * animation must be active and past its delay to be renderable.
	 */
	public boolean isRenderable() {
		// Render code checks this so nothing is drawn before the delay ends or after completion.
		return active && delayTics == 0L;
	}

	/**
	 * Sets up OpenGL to begin rendering a group of similar animations. All
	 * necessary OpenGL calls should be done here because only the
	 * {@link #render()} method will be called between calls to this method and
	 * the {@link #endRenderMode()} method.
	 */
	public abstract void beginRenderMode();

	/**
	 * Tears down whatever has been set up in {@link #beginRenderMode()}.
	 */
	public abstract void endRenderMode();

	/**
	 * Renders this animation if appropriate.
	 */
	public abstract void render();
}

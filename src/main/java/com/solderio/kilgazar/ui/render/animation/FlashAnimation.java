/*
 * Animates flat-coloured highlights: each type sets a colour, a cycle length, a repetition count
 * and a start delay in the constructor. The cycle counts down from 2 × ticsPerCycle, and doAnimate
 * turns the counter into a triangle wave that drives alpha, or green and blue for the hover
 * outline. Most types fill a tile-sized rectangle, lightning fills the whole window, and the hover
 * type draws only a border. beginRenderMode must run before render so that glRecti draws
 * untextured colour, and endRenderMode restores white and texturing afterwards.
 */
package com.solderio.kilgazar.ui.render.animation;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.provider.ImageCache;

import org.lwjgl.opengl.GL11;

/**
 * Engine for "flash" animations: red target highlighter, action point and damage background flashes, and lightning.
 */
public class FlashAnimation extends AbstractAnimation
{
	public final int type;

	/**
	 * Read by render on every draw; doAnimate rewrites alpha each step for most types, and for
	 * HOVER_TARGET it rewrites green and blue instead.
	 */
	public byte red, green, blue, alpha;

	/**
	 * tics is the count left in the current cycle, running from 2 × ticsPerCycle down to 0.
	 */
	private long tics, ticsPerCycle;
	/**
	 * -1 repeats forever; any other value stops the animation once its count of cycles has
	 * finished.
	 */
	private int repetitions;

	private static final int TARGET_FLASH_TICS    = 250;
	private static final int ACTION_FLASH_TICS    =  80;
	private static final int DAMAGE_FLASH_TICS    = 120;
	private static final int LIGHTNING_FLASH_TICS =  60;

	// Types of animation.
	public static final int TARGET           = 0;
	public static final int ACTION           = 1;
	public static final int DAMAGE           = 2;
	public static final int LIGHTNING        = 3;
	public static final int HOVER_TARGET     = 4;
	public static final int ACTIVE_PLAYER    = 5;

	/** Stroke width for the hover-target outline. */
	private static final int TARGET_BORDER_WIDTH = 4;

	public FlashAnimation(int type, int x, int y)
	{
		this(type, x, y, ImageCache.TILE_SIZE, ImageCache.TILE_SIZE);
	}

	public FlashAnimation(int type, int x, int y, long delayTics)
	{
		this(type, x, y, ImageCache.TILE_SIZE, ImageCache.TILE_SIZE);
		// Set after this(...) so it replaces the delay the type's case chose.
		this.delayTics = delayTics;
	}

	public FlashAnimation(int type, int x, int y, int width, int height)
	{
		super(x, y, width, height, 0);

		this.type = type;

		switch (type)
		{
			case TARGET:
				red             = (byte)0xFF;
				green           = 0x00;
				blue            = 0x00;
				alpha           = (byte)0x80;
				repetitions     = -1;
				ticsPerCycle    = TARGET_FLASH_TICS;
				delayTics       = 0;
				break;

			case ACTION:
				red             = 0x00;
				green           = 0x00;
				blue            = 0x00;
				alpha           = 0x00;
				repetitions     = 2;
				ticsPerCycle    = ACTION_FLASH_TICS;
				delayTics       = 0;
				break;

			case DAMAGE:
				red             = (byte)0xAA;
				green           = 0x00;
				blue            = 0x00;
				alpha           = (byte)0xC0;
				repetitions     = 1;
				ticsPerCycle    = DAMAGE_FLASH_TICS;
				delayTics       = 170;
				break;

			case LIGHTNING:
				red             = (byte)0xFF;
				green           = (byte)0xFF;
				blue            = (byte)0xFF;
				alpha           = (byte)0xFF;
				repetitions     = 2;
				ticsPerCycle    = LIGHTNING_FLASH_TICS;
				delayTics       = 250;
				break;
			case HOVER_TARGET:
				red             = (byte)0xFF;
				delayTics       = 0;
				green           = 0x00;
				blue            = 0x00;
				alpha           = (byte)0xFF;
				repetitions     = -1;
				ticsPerCycle    = TARGET_FLASH_TICS;
				break;
			case ACTIVE_PLAYER:
				red			    = 0x00;
				green           = (byte)0xFF;
				delayTics       = 0;
				blue            = (byte)0xFF;
				alpha           = (byte)0xFF;
				repetitions     = -1;
				ticsPerCycle    = TARGET_FLASH_TICS;
				break;
		}

		// Starts at the top of the first cycle, so the wave begins at its low end;
		// resetAnimationTics restores the same value.
		tics = ticsPerCycle * 2;
	}

	public void resetAnimationTics()
	{
		tics = ticsPerCycle * 2;
	}

	@Override protected void doAnimate(long tics)
	{
		this.tics -= tics;

		// A large elapsed step can cross several cycles, and each cycle crossed uses up one
		// repetition. With ACTION at 2, the first wrap drops it to 1 and the second wrap stops the
		// animation, giving two flashes.
		while (this.tics <= 0)
		{
			assert ticsPerCycle > 0;
			this.tics += ticsPerCycle * 2;
			if (repetitions > 1)
				repetitions--;
			else
			{
				if (repetitions != -1)
				{
					active     = false;
					// A finished animation keeps tics at 0 and returns before any colour update.
					this.tics = 0;
					return;
				}
			}
		}

		switch (type)
		{
			case TARGET:
			case ACTIVE_PLAYER:
				// For TARGET with ticsPerCycle 250, tics of 500 or 0 gives 128 − 64 = 64, and tics
				// of 250 gives 128, so alpha swings between 64 and 128.
				this.alpha = (byte)(128f - (float)Math.abs(this.tics - ticsPerCycle) / (float)ticsPerCycle * 64f);
				break;

			case ACTION:
				this.alpha = (byte)(128f - (float)Math.abs(this.tics - ticsPerCycle) / (float)ticsPerCycle * 128f);
				break;

			case DAMAGE:
				this.alpha = (byte)(192f - (float)Math.abs(this.tics - ticsPerCycle) / (float)ticsPerCycle * 192f);
				break;

			case LIGHTNING:
				// At mid-cycle this is 255f, which narrows to byte -1; glColor4ub reads that as
				// unsigned 0xFF.
				this.alpha = (byte)(255f - (float)Math.abs(this.tics - ticsPerCycle) / (float)ticsPerCycle * 255f);
				break;
			case HOVER_TARGET:
				// Gives 255 at the cycle ends and 0 at mid-cycle, so with red fixed at 0xFF the
				// outline moves between white and red.
				green = (byte)((float)Math.abs(this.tics - ticsPerCycle) / (float)ticsPerCycle * 255f);
				blue  = green;
				break;

		}
	}

	@Override public void beginRenderMode()
	{
		GL11.glDisable(GL11.GL_TEXTURE_2D);
	}

	@Override public void endRenderMode()
	{
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
	}

	@Override public void render()
	{
		render(x, y, width, height);
	}

	public void render(int x, int y)
	{
		render(x, y, ImageCache.TILE_SIZE, ImageCache.TILE_SIZE);
	}

	public void render(int x, int y, int width, int height)
	{
		if (!active || delayTics > 0)
			return;

		// x and y are map cells scaled by the tile size, while width and height are already in
		// pixels.
		int drawLeft = Global.game.mapDrawBounds.x + x * ImageCache.TILE_SIZE;
		int drawTop = Global.game.mapDrawBounds.y + y * ImageCache.TILE_SIZE;
		int drawRight = drawLeft + width;
		int drawBottom = drawTop + height;

		switch (type)
		{
			case ACTION:
			case TARGET:
			case DAMAGE:
			case ACTIVE_PLAYER:
				GL11.glColor4ub(red, green, blue, alpha);
				GL11.glRecti(drawLeft, drawTop, drawRight, drawBottom);
				break;
			case LIGHTNING:
				GL11.glColor4ub(red, green, blue, alpha);
				// Lightning ignores its cell and covers the whole window.
				GL11.glRecti(Global.game.windowBounds.x, Global.game.windowBounds.y,
							Global.game.windowBounds.x + Global.game.windowBounds.width,
							Global.game.windowBounds.y + Global.game.windowBounds.height);
				break;
			case HOVER_TARGET:
				GL11.glColor4ub(red, green, blue, alpha);
				// Four strips TARGET_BORDER_WIDTH pixels thick, one along each edge, leave the
				// cell's inside undrawn.
				GL11.glRecti(drawLeft, drawTop, drawRight, drawTop + TARGET_BORDER_WIDTH);
				GL11.glRecti(drawRight - TARGET_BORDER_WIDTH, drawTop, drawRight, drawBottom);
				GL11.glRecti(drawLeft, drawTop, drawLeft + TARGET_BORDER_WIDTH, drawBottom);
				GL11.glRecti(drawLeft, drawBottom - TARGET_BORDER_WIDTH, drawRight, drawBottom);
				break;
		}
	}
}

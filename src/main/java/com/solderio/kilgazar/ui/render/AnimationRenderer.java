package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.actors.Actor;
import com.solderio.kilgazar.actors.Player;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.ImageCache;
import com.solderio.kilgazar.ui.render.animation.AbstractAnimation;
import com.solderio.kilgazar.ui.render.animation.FlashAnimation;
import com.solderio.kilgazar.ui.render.animation.LargeExplosionAnimation;
import com.solderio.kilgazar.ui.render.animation.LaughAnimation;
import com.solderio.kilgazar.ui.render.animation.SmallExplosionAnimation;
import com.solderio.kilgazar.ui.render.animation.SmokeAnimation;
import com.solderio.kilgazar.ui.render.animation.TextAnimation;
import com.solderio.kilgazar.ui.render.animation.TextureAnimation;
import com.solderio.kilgazar.utils.Texture;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.lwjgl.opengl.GL11;

/**
 * Renders all animations.
 */
public class AnimationRenderer {
	/**
	 * List order is render order. Consecutive entries of the same class share one begin/end render
	 * mode in render().
	 */
	private ArrayList<AbstractAnimation> animations = new ArrayList<AbstractAnimation>();

	private static class SpellDamageInfo
	{
		public final int amount;
		public final Actor source;

		public SpellDamageInfo(int amount, Actor source)
		{
			this.amount = amount;
			this.source = source;
		}
	}
	/**
	 * This table is keyed by target, so a second damage entry for the same actor replaces the
	 * first before it is applied. It is drained in animate() only once the animation list is
	 * empty.
	 */
	private Hashtable<Actor, SpellDamageInfo> spellDamage = new Hashtable<Actor, SpellDamageInfo>();

	private static final int SPELL_FRAME_TICS = 50;
	
	/**
	 * The hover and player flashes live outside the animations list, so clear() only deactivates
	 * them and clearTargets() never removes them.
	 */
	private FlashAnimation hoverTarget = new FlashAnimation(FlashAnimation.HOVER_TARGET,-1,-1);
	private int hoverTargetX = -1;
	private int hoverTargetY = -1;
	private boolean isHoverTargetActive = false;

	private FlashAnimation playerFlash = new FlashAnimation(FlashAnimation.ACTIVE_PLAYER,-1,-1);
	private int playerFlashX = -1;
	private int playerFlashY = -1;
	private boolean isPlayerFlashActive = false;

	private LaughAnimation laugh = new LaughAnimation();
	private boolean isLaughActive = false;
	
	private int cloudX;
	private int cloudY;
	private boolean cloudEnabled = false;
	private static final Rectangle CLOUD_SOURCE = new Rectangle(0,0,256,256);
	/**
	 * The cloud tile is drawn at four times its source size, 1024x1024 pixels, so each draw covers
	 * a large area.
	 */
	private static final int CLOUD_DRAW_WIDTH = 4*CLOUD_SOURCE.width;
	private static final int CLOUD_DRAW_HEIGHT = 4*CLOUD_SOURCE.height;

	public static final int PROJECTILE_SPEED = 250;
	private int projectileTics = 0;
	private int startProjectileX;
	private int startProjectileY;
	private int endProjectileX;
	private int endProjectileY;
	private int projectileType;
	private float projectileRotation;
	
	public static final int ARROW = 0;
	public static final int MAGIC = 1;
	public static final int WEB = 2;
	public static final int SLIME = 3;
	public static final int GRAPPLE = 4;
	public static final int LIGHTNING = 5;
	public static final int THREE_ARROWS = 6;
	/**
	 * This table is indexed by the projectile constants above (0..6). Each entry is a 64x64 cell
	 * in a sheet four cells wide, so THREE_ARROWS (6) is at (128,64).
	 */
	private static final Rectangle[] PROJECTILE_BOUNDS = {
		new Rectangle(0,0,64,64),
		new Rectangle(64,0,64,64),
		new Rectangle(128,0,64,64),
		new Rectangle(192,0,64,64),
		new Rectangle(0,64,64,64),
		new Rectangle(64,64,64,64),
		new Rectangle(128,64,64,64),
	};
	
	/**
	 * Animation renderer constructor.
	 */
	public AnimationRenderer()
	{
	}
	
	/**
	 * Clear animations.
	 */
	public void clear() {
		animations.clear();
		spellDamage.clear();
		isHoverTargetActive = false;
		isLaughActive = false;
		isPlayerFlashActive = false;
	}

	/**
	 * Return whether or not there are active animations.
	 * 
	 * @return boolean whether animations exist
	 */
	public boolean hasAnimations()
	{
		if(animations.size() > 0)
			return true;
		return false;
	}

	/**
	 * Clear all target animations.
	 */
	public void clearTargets() {
		
		// Iterate backwards so that removing an entry does not shift the indices still to be
		// visited.
		for(int index = animations.size()-1; index >= 0; --index) {
			// The exact class comparison excludes any FlashAnimation subclass.
			if(animations.get(index).getClass() == FlashAnimation.class) {
				// flash type 0 is the target flash
				if(((FlashAnimation)animations.get(index)).type == FlashAnimation.TARGET)
					animations.remove(index);
			}
		}
	}
	
	/**
	 * Add small explosion animations for the specified tile position.
	 * 
	 * @param x tile x-coordinate
	 * @param y tile y-coordinate 
	 */
	public void addSmallExplosions(int x, int y)
	{
		addSmallExplosions(x, y, 0);
	}
	
	/**
	 * Add small explosion animations for the specified tile position.
	 * 
	 * @param x tile x-coordinate
	 * @param y tile y-coordinate 
	 * @param delay delay before rendering explosion
	 */
	public void addSmallExplosions(int x, int y, int delay)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();
		// Converts a tile to view pixels, with 64 pixels per tile relative to the top-left visible
		// tile.
		int baseX = (x - upperLeft.x)*ImageCache.TILE_SIZE; 
		int baseY = (y - upperLeft.y)*ImageCache.TILE_SIZE; 
		int previous = -1;
		for(int index=0; index < 10; ++index) {
			// The radius is 16 plus a multiple of 8.
			int radius = 16+Global.getRandomNumber(5)*8;
			int position;
			// Retry until the position differs from the previous one, so two consecutive
			// explosions never share a spot.
			do
			{
				position = Global.getRandomNumber(5);
			} while(position == previous);
			previous = position;

			int offsetX;
			int offsetY;
			switch(position) 
			{
			// Position 4 is the tile centre (32,32).
			case 4:
				offsetX = ImageCache.HALF_TILE_SIZE;
				offsetY = ImageCache.HALF_TILE_SIZE;
				break;
			default:
				// Positions 0 to 3 are the quadrant centres: 0 → (16,16), 1 → (48,16), 2 →
				// (16,48), 3 → (48,48).
				offsetX = 16 + (position%2)*32;
				offsetY = 16 + (position/2)*32;
				break;
			}
			
			// Each explosion starts 250 ticks after the previous one, so the tenth starts at
			// delay+2250.
			animations.add(new SmallExplosionAnimation(
					baseX + offsetX,
					baseY + offsetY,
					radius,
					delay + index*250));
		}
	}	

	/**
	 * Add surrounding lightning animations for the specified tile position.
	 * 
	 * @param x tile x-coordinate
	 * @param y tile y-coordinate 
	 * @param delay delay before rendering animations
	 */
	public void addSurroundingLightning(int x, int y, int delay)
	{
		int previous = -1;
		
		// A 5x5 block centred on the tile. RADIUS is 2, so position 12 gives offset (0,0) and
		// positions run from -2 to +2 on each axis.
		final int DIAMETER = 5;
		final int RADIUS = (DIAMETER-1)/2;
		final int BLOCK_COUNT = DIAMETER * DIAMETER;
		
		for(int index=0; index < 6; ++index) {
			int position;
			do
			{
				// As with the explosions, consecutive strikes never hit the same block.
				position = Global.getRandomNumber(BLOCK_COUNT);
			} while(position == previous) ;
			previous = position;

			// The result is a map tile coordinate. addLightning makes it view-relative.
			int offsetX = x + (position%DIAMETER) - RADIUS;
			int offsetY = y + (position/DIAMETER) - RADIUS;
			
			addLightning(offsetX, offsetY, delay);

			// add delay to next hit ...
			delay += 250 + Global.getRandomNumber(2)*250;
		}
	}	

	/**
	 * Add smoke animation for the specified tile position.
	 * 
	 * @param x tile x-coordinate
	 * @param y tile y-coordinate 
	 */
	public void addSmokeAnimation(int x, int y)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();
		int baseX = (x - upperLeft.x)*ImageCache.TILE_SIZE; 
		int baseY = (y - upperLeft.y)*ImageCache.TILE_SIZE; 
		animations.add(new SmokeAnimation(baseX, baseY, 0));
	}

	/**
	 * Add large explosion animation for the specified tile position.
	 * 
	 * @param tile point in tile map coordinates
	 */
	public void addLargeExplosionAnimation(Point tile)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();
		int baseX = (tile.x - upperLeft.x)*ImageCache.TILE_SIZE; 
		int baseY = (tile.y - upperLeft.y)*ImageCache.TILE_SIZE; 
		// The large explosion is centred 64 pixels right of and below the tile's top-left corner,
		// unlike addBombAnimation, which uses +32.
		addLargeExplosionAnimation(baseX+64, baseY+64, 0);
	}

	/**
	 * Add large explosion animation at the specified point.
	 * 
	 * @param x x-coordinate of center
	 * @param y y-coordinate of center
	 * @param delay delay before rendering explosion
	 */
	public void addLargeExplosionAnimation(int x, int y, int delay)
	{
		animations.add(new LargeExplosionAnimation(x,y,delay));
	}

	/**
	 * Add target animation for the specified actor.
	 * 
	 * @param actor actor to animate
	 */
	public void addTargetAnimation(Actor actor)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();
		animations.add(new FlashAnimation(
				FlashAnimation.TARGET,
				actor.getX()-upperLeft.x,
				actor.getY()-upperLeft.y));
	}
	
	/**
	 * Add action animation for the specified actor.
	 * 
	 * @param actor actor to animate
	 */
	public void addActorActionAnimation(Actor actor)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();
		animations.add(new FlashAnimation(
				FlashAnimation.ACTION,
				actor.getX()-upperLeft.x,
				actor.getY()-upperLeft.y));
	}
	
	/**
	 * Add take damage animation for the specified actor.
	 * 
	 * @param actor actor to animate
	 */
	public void addDamageTakeAnimation(Actor actor)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();
		animations.add(new FlashAnimation(
				FlashAnimation.DAMAGE,
				actor.getX()-upperLeft.x,
				actor.getY()-upperLeft.y));
	}
	
	/**
	 * Add spell animation for the specified actor.
	 * 
	 * @param target actor to animate
	 * @param spellType spell animation type
	 */
	public void addSpellAnimation(Actor target, int spellType)
	{
		addSpellAnimation(target,spellType,0);
	}
	
	/**
	 * Add spell animation for the specified actor.
	 * 
	 * @param target actor to animate
	 * @param spellType spell animation type
	 * @param delay animation delay in ticks
	 */
	public void addSpellAnimation(Actor target, int spellType, int delay)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();
		animations.add(new TextureAnimation(
				target.getX()-upperLeft.x,
				target.getY()-upperLeft.y,
				spellType,
				8,
				2,
				SPELL_FRAME_TICS,
				delay));

		// frame 24 is the lightning spell, which also flashes the screen
		if(spellType == TextureAnimation.ANIM_LIGHTNING) {
			// The screen flash shares the spell's delay so that both start together.
			animations.add(new FlashAnimation(FlashAnimation.LIGHTNING,-1,-1,delay));
		}
		
	}
	
	/**
	 * Add lightning spell animation for the specified position.
	 * 
	 * @param x map x-position
	 * @param y map y-position
	 * @param delay delay in ticks before animation
	 */
	public void addLightning(int x, int y, int delay)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();
		
		animations.add(new TextureAnimation(x-upperLeft.x,y-upperLeft.y,TextureAnimation.ANIM_LIGHTNING,8,2,SPELL_FRAME_TICS,delay));

		// Every lightning strike adds its own screen flash with the same delay.
		animations.add(new FlashAnimation(FlashAnimation.LIGHTNING,-1,-1,delay));
	}
	
	/**
	 * Add bomb animation starting at the specified position and emitting damage in
	 * the surrounding positions.
	 * 
	 * @param source actor source of bomb
	 * @param x map x-position
	 * @param y map y-position
	 * @param baseDelay delay in ticks
	 */
	public void addBombAnimation(Actor source, int x, int y, int baseDelay)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();
		
		// Adding 32 puts the explosion centre in the middle of the bomb tile.
		addLargeExplosionAnimation((x - upperLeft.x)*ImageCache.TILE_SIZE+ImageCache.HALF_TILE_SIZE, (y - upperLeft.y)*ImageCache.TILE_SIZE+ImageCache.HALF_TILE_SIZE, baseDelay);
		
		int range = 1;
		
		// Covers the 3x3 block around (x,y). dx and dy track the offset from the centre alongside
		// the map coordinates.
		for(int ty = y - range, dy = -range; ty <= y + range; ++ty, ++dy) {
			for(int tx = x - range, dx = -range; tx <= x + range; ++tx, ++dx) {
				// Only tiles with a non-zero layer 0 value are considered.
				if(GameState.map.getTile(Map.GROUND_PLANE, tx, ty) != 0) {

					int ax = Math.abs(dx);
					int ay = Math.abs(dy);
					int tileRange = Math.max(ax, ay);
					
					Actor actor = GameState.map.getActorAt(tx, ty);
					if(actor != null) {
						// The centre tile takes full damage and the eight neighbours take 2 less
						// (tileRange 1). For example, a base of 5 gives 5 at the centre and 3
						// around it.
						int damage = source.getAttackDamage(actor, Actor.MAGIC) - tileRange*2;   // damage falls off with distance
						// Damage is floored at 1, so a bomb never shows a miss or a block.
						if(damage <= 0)
							damage = 1;
						
						// A reflecting actor has source and target swapped, so the damage lands on
						// the bomb's source.
						if(actor.isReflectingDamage()) {
							animateDamage(actor,source,damage,baseDelay,Actor.MAGIC);
						} else {
							animateDamage(source,actor,damage,baseDelay,Actor.MAGIC);
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Add wave spell animation for the specified position using the spell
	 * graphic at the specified frame.
	 * 
	 * @param x map x-position
	 * @param y map y-position
	 * @param range distance of wave, in tiles
	 * @param frame first frame of spell graphic from spell image
	 */
	public void addWaveSpellAnimation(int x, int y, int range, int frame)
	{
		// Each ring of tiles starts 420 ticks after the previous one, so ring 2 begins at 840.
		final int STEP_TIME_IN_TICS = 70; // one frame
		final int TILE_TIME_IN_TICS = STEP_TIME_IN_TICS*6;
		
		Point upperLeft = Global.game.renderer.getUpperLeftTile();
		for(int ty = y - range, dy = -range; ty <= y + range; ++ty, ++dy) {
			for(int tx = x - range, dx = -range; tx <= x + range; ++tx, ++dx) {
				
				// Tiles outside line of sight, or with a zero layer 0 value, get no animation.
				if(GameState.map.hasLineOfSight(tx,ty) &&
						GameState.map.getTile(Map.GROUND_PLANE, tx, ty) != 0) {

					int ax = Math.abs(dx);
					int ay = Math.abs(dy);
					int tileRange = Math.max(ax, ay);
					
					int spellFrame;
					// The direction from the centre picks the graphic. Each of the nine directions
					// is a block of 8 frames offset from frame: NW 0, N 8, NE 16, W 24, centre 32,
					// E 40, SW 48, S 56, SE 64. Off-diagonal tiles fall to the axis where the
					// offset is larger.
					if(dx == dy) {
						if(dx == 0) {
							spellFrame = frame+32;
						} else {
							if(dx > 0) {
								spellFrame = frame+64;
							} else {
								spellFrame = frame+0;
							}
						}
					} else {
						if(dx == -dy) {
							if(dx < 0) {
								spellFrame = frame+48;
							} else {
								spellFrame = frame+16;
							}
						} else {
							if(ax < ay) {
								if(dy < 0) {
									spellFrame = frame+8;
								} else {
									spellFrame = frame+56;
								}
							} else {
								if(dx < 0) {
									spellFrame = frame+24;
								} else {
									spellFrame = frame+40;
								}
							}
						}
					}
					
					// 8 frames, one every STEP_TIME_IN_TICS, delayed by distance from the center
					animations.add(new TextureAnimation(
						tx-upperLeft.x,
						ty-upperLeft.y,
						spellFrame,
						8,
						3,
						STEP_TIME_IN_TICS,
						TILE_TIME_IN_TICS*tileRange));
				}
			}
		}
	}

	/**
	 * Add spell text animation to an actor.
	 * 
	 * @param actor actor to animate
	 * @param value text to animate 
	 */
	public void addSpellTextAnimation(Actor actor, String value)
	{
		addSpellTextAnimation(actor, value, TextRenderer.TEXT_COLOR_WHITE);
	}

	/**
	 * Add spell text animation to an actor.
	 * 
	 * @param actor actor to animate
	 * @param value text to animate 
	 * @param color text color type
	 */
	private void addSpellTextAnimation(Actor actor, String value, int color)
	{
		addSpellTextAnimation(actor, value, color, 250);
	}
	
	/**
	 * Add spell text animation to an actor.  Text is animated floating
	 * up out of the actor.
	 * 
	 * @param actor actor to animate
	 * @param value text to animate 
	 * @param color text color type
	 * @param delay delay in ticks before start of animation
	 */
	public void addSpellTextAnimation(Actor actor, String value, int color, int delay)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();
		animations.add(new TextAnimation(
				actor.getX()-upperLeft.x,
				actor.getY()-upperLeft.y,
				value,
				color,
				delay));
	}
	
	/**
	 * Add spell text animation to an actor.  Text is animated floating
	 * up out of the actor.
	 * 
	 * @param actor actor to animate
	 * @param value signed number to animate.  The absolute value is shown,
	 *   green for positive numbers and white otherwise.
	 * @param delay delay in ticks before starting animation
	 */
	public void addSpellTextAnimation(Actor actor, int value, int delay)
	{
		// The magnitude is shown, and the sign selects the colour. For example, -7 draws "7" in
		// white and +7 draws "7" in green.
		addSpellTextAnimation(actor, Integer.valueOf(Math.abs(value)).toString(), value>0?TextRenderer.TEXT_COLOR_GREEN:TextRenderer.TEXT_COLOR_WHITE, delay);
	}
	
	/**
	 * Animate damage taken by an actor.  Floating text indicates the amount of damage
	 * taken.
	 * 
	 * @param source actor that is the source of the damage (ie. attacker)
	 * @param target actor receiving damage (ie. defender)
	 * @param amount amount of damage to display
	 * @param type type/source of damage
	 */
	public void animateDamage(Actor source, Actor target, int amount, int type) {

		animateDamage(source, target, amount, 250, type);
	}
	
	/**
	 * Animate damage taken by an actor.  Floating text indicates the amount of damage
	 * taken.  The damage itself is applied once all animations have finished.
	 * 
	 * @param source actor that is the source of the damage (ie. attacker)
	 * @param target actor receiving damage (ie. defender)
	 * @param amount amount of damage to display
	 * @param delay delay in ticks before starting animation
	 * @param type type/source of damage
	 */
	public void animateDamage(Actor source, Actor target, int amount, int delay, int type) {

		// Zero shows "miss", a negative amount shows "blocked" with a sound only for types 0 and
		// 1, and a positive amount is queued and applied later in animate().
		if(amount == 0) {
			Global.game.animations.animateDamageText(target,
					Global.getString("miss"),
					delay);
		} else {
			if(amount < 0) {
				
				animateDamageText(target,
						Global.getString("blocked"),
						delay);

				switch(type) 
				{
				case Actor.MELEE:
				case Actor.PROJECTILE:
					Global.game.addDelayedSound(Audio.ATTACK_BLOCKED, delay); 
					break;
				}
			} else {
				
				addDamageTakeAnimation(target);
				spellDamage.put(target, new SpellDamageInfo(amount, source));
				// The value is negated so that damage shows in white.
				addSpellTextAnimation(target, -amount, delay);
			}
		}
	}
	
	/**
	 * Animate text to appear floating out of the target actor.
	 * 
	 * @param target actor to animate
	 * @param text text to display
	 * @param delay delay before starting animation, in ticks
	 */
	public void animateDamageText(Actor target, String text, int delay) {
		addSpellTextAnimation(target,text,TextRenderer.TEXT_COLOR_WHITE,delay);
	}
	
	/**
	 * Fire missile projectile from specified source to specified target, using the projectile
	 * type as the graphic for animation.
	 * 
	 * @param projectileType type of projectile, from the set of projectile types defined as
	 *   constants in AnimationRenderer
	 * @param sourceX x-coordinate of source, in map coordinates
	 * @param sourceY y-coordinate of source, in map coordinates
	 * @param targetX x-coordinate of target, in map coordinates
	 * @param targetY y-coordinate of target, in map coordinates
	 */
	public void fireProjectile(int projectileType, int sourceX, int sourceY, int targetX, int targetY) {
		this.projectileType = projectileType;
		this.startProjectileX = sourceX;
		this.startProjectileY = sourceY;
		this.endProjectileX = targetX;
		this.endProjectileY = targetY;
		// projectileTics counts down from PROJECTILE_SPEED to 0, and the projectile is drawn while
		// it is above 0. A new call replaces any projectile in flight.
		this.projectileTics = PROJECTILE_SPEED;
		// The angle is negated for glRotatef, because screen y grows downward while getAngle
		// measures counter-clockwise.
		projectileRotation = -(float)getAngle(startProjectileX,startProjectileY,endProjectileX,endProjectileY);
	}

	/**
	 * Set whether to draw cloud layer over the map.
	 */
	public void setCloudEnabled(boolean cloudEnabled) {
		this.cloudEnabled = cloudEnabled;
	}

	float cloudColor[] = new float[3];
	
	/**
	 * Set colour of cloud layer
	 */
	public void setCloudColor(float r, float g, float b) {
		cloudColor[0] = r;
		cloudColor[1] = g;
		cloudColor[2] = b;
	}	
	
	/**
	 * Render cloud layer.
	 */
	private void drawCloud() {
		int startX = cloudX;
		// Step back whole tile widths until the start is at or left of 0, so the tiling covers the
		// left and top edges.
		while(startX > 0)
			startX -= CLOUD_DRAW_WIDTH;
		
		int startY = cloudY;
		while(startY > 0)
			startY -= CLOUD_DRAW_HEIGHT;
		
		// Tints the cloud layer with the set colour at 60% opacity.
		GL11.glColor4f(cloudColor[0],cloudColor[1],cloudColor[2],0.6f);
		
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.cloudImage.getTextureID());
		GL11.glBegin(GL11.GL_QUADS);
		for(int y = startY; y < Global.game.mapDrawBounds.height; y += CLOUD_DRAW_HEIGHT) {
			for(int x = startX; x < Global.game.mapDrawBounds.width; x += CLOUD_DRAW_WIDTH) {
				Global.images.draw(
						Global.images.cloudImage,
						new Rectangle(x,y,CLOUD_DRAW_WIDTH,CLOUD_DRAW_HEIGHT),
						CLOUD_SOURCE);
			}
		}
		// Resets the colour so later drawing is not tinted.
		GL11.glColor4f(1,1,1,1);
		GL11.glEnd();
	}
	
	/**
	 * Calculate rotation angle.
	 * 
	 * @param xa x-coordinate source
	 * @param ya y-coordinate source
	 * @param xb x-coordinate target
	 * @param yb y-coordinate target
	 * @return rotation angle in degrees, from 0 to 360
	 */
	private double getAngle(float xa, float ya, float xb, float yb) {

		// The y difference is reversed so that up on screen gives 90°.
		double angle = Math.atan2(ya - yb, xb - xa) * 180/Math.PI;
		// atan2 returns -180..180. Negative results are moved into 180..360, so -90 becomes 270.
		if(angle < 0) {
			angle = 180 + (180+angle);
		}
		return angle;
	}

	/**
	 * Draw missile projectile
	 */
	private void drawProjectile() {
		
		// Linear interpolation. A fraction of 1 at launch gives the start point, and 0 gives the
		// end. For example, with 125 of 250 ticks left, the projectile is halfway.
		float destX = endProjectileX - (endProjectileX - startProjectileX)*(projectileTics/(float)PROJECTILE_SPEED);
		float destY = endProjectileY - (endProjectileY - startProjectileY)*(projectileTics/(float)PROJECTILE_SPEED);
		drawProjectile(Global.images.projectilesImage,destX,destY,projectileRotation,PROJECTILE_BOUNDS[projectileType]);	
	}
	
	/**
	 * Render missile projectile
	 * 
	 * @param texture texture image source
	 * @param dx target x-position
	 * @param dy target y-position
	 * @param rotation rotation angle
	 * @param srcBounds source image bounds
	 */
	private void drawProjectile(Texture texture, float dx, float dy, float rotation, Rectangle srcBounds)
	{
		// Converts pixel bounds to 0..1 texture coordinates using the full texture size.
		float sx1 = (float)srcBounds.x/texture.getTextureWidth();
		float sy1 = (float)srcBounds.y/texture.getTextureHeight();
		float sx2 = (float)(srcBounds.x+srcBounds.width)/texture.getTextureWidth();
		float sy2 = (float)(srcBounds.y+srcBounds.height)/texture.getTextureHeight();
		drawProjectile(texture,dx,dy,rotation,sx1,sy1,sx2,sy2);
	}
	
	/**
	 * Render missile projectile
	 * 
	 * @param texture texture image source
	 * @param dx target x-position
	 * @param dy target y-position
	 * @param rotation rotation angle
	 * @param sx1 source texture minimum x-coordinate
	 * @param sy1 source texture minimum y-coordinate
	 * @param sx2 source texture maximum x-coordinate
	 * @param sy2 source texture maximum y-coordinate
	 */
	private void drawProjectile(Texture texture, float dx, float dy,
			float rotation,
			float sx1, float sy1, float sx2, float sy2) {
		
		Point upperLeft = Global.game.renderer.getUpperLeftTile();

		GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture.getTextureID());

		// Uses an absolute transform, and resets to identity afterwards so that other drawing is
		// not rotated.
		GL11.glLoadIdentity();
		
		// Adding 0.5 tile moves the pivot to the tile centre, so the sprite rotates around its
		// middle.
		float transX = Global.game.mapDrawBounds.x+(dx-upperLeft.x+0.5f)*ImageCache.TILE_SIZE;
		float transY = Global.game.mapDrawBounds.y+(dy-upperLeft.y+0.5f)*ImageCache.TILE_SIZE;
		GL11.glTranslatef(transX,transY,0);
		GL11.glRotatef(rotation,0,0,1);
		
		float smx = (sx1+sx2)/2;
		float smy = (sy1+sy2)/2;

		// Four triangles fan around the centre (smx,smy) to form a 64x64 quad around the pivot.
		GL11.glBegin(GL11.GL_TRIANGLES);
			GL11.glTexCoord2f(sx2, sy1);
			GL11.glVertex2f(ImageCache.HALF_TILE_SIZE,-ImageCache.HALF_TILE_SIZE);
			GL11.glTexCoord2f(sx1, sy1);
			GL11.glVertex2f(-ImageCache.HALF_TILE_SIZE,-ImageCache.HALF_TILE_SIZE);
			GL11.glTexCoord2f(smx, smy);
			GL11.glVertex2f(0,0);
			
			GL11.glTexCoord2f(sx1, sy1);
			GL11.glVertex2f(-ImageCache.HALF_TILE_SIZE,-ImageCache.HALF_TILE_SIZE);
			GL11.glTexCoord2f(sx1, sy2);
			GL11.glVertex2f(-ImageCache.HALF_TILE_SIZE,ImageCache.HALF_TILE_SIZE);
			GL11.glTexCoord2f(smx, smy);
			GL11.glVertex2f(0,0);

			GL11.glTexCoord2f(sx1, sy2);
			GL11.glVertex2f(-ImageCache.HALF_TILE_SIZE,ImageCache.HALF_TILE_SIZE);
			GL11.glTexCoord2f(sx2, sy2);
			GL11.glVertex2f(ImageCache.HALF_TILE_SIZE,ImageCache.HALF_TILE_SIZE);
			GL11.glTexCoord2f(smx, smy);
			GL11.glVertex2f(0,0);
			
			GL11.glTexCoord2f(sx2, sy2);
			GL11.glVertex2f(ImageCache.HALF_TILE_SIZE,ImageCache.HALF_TILE_SIZE);
			GL11.glTexCoord2f(sx2, sy1);
			GL11.glVertex2f(ImageCache.HALF_TILE_SIZE,-ImageCache.HALF_TILE_SIZE);
			GL11.glTexCoord2f(smx, smy);
			GL11.glVertex2f(0,0);
		GL11.glEnd();

		GL11.glLoadIdentity();
	}
	
	/**
	 * Update all animations for the specified time.  Delayed damage is applied
	 * when all damage animations are complete.
	 * 
	 * @param tics time elapsed in ticks.
	 */
	public void animate(long tics)
	{
		if(isHoverTargetActive) {
			hoverTarget.animate(tics);
		}
		if(isPlayerFlashActive) {
			playerFlash.animate(tics);
		}
		if(isLaughActive) {
			laugh.animate(tics);
		}
		// Iterate backwards because finished animations are removed while iterating.
		for(int index=animations.size()-1; index >= 0; --index) {
			if(!animations.get(index).animate(tics)) {
				animations.remove(index);
			}
		}
		// Queued damage is applied only when every list animation, not just damage text, has
		// finished.
		if(animations.size() == 0 && spellDamage.size() > 0) {
            Enumeration<Actor> e = spellDamage.keys();

            while(e.hasMoreElements()) {
            	Actor target = e.nextElement();
            	SpellDamageInfo damageInfo = spellDamage.get(target);
        		target.takeDamage(damageInfo.amount, damageInfo.source);
            }
            spellDamage.clear();
		}
		
		if(projectileTics > 0) {
			projectileTics -= tics;
			// Clamped at 0 because the step can overshoot the remaining ticks.
			if(projectileTics < 0)
				projectileTics = 0;
		}
		
		if(cloudEnabled) {
			// Each axis completes one sine period over its modulo window: 63000/175 = 360 degrees
			// (63 s) for x, and 46800/130 = 360 degrees (46.8 s) for y. The offsets range over
			// 0..1024 pixels.
			double sinX = Math.sin((System.currentTimeMillis()%(60*1050))/(float)175*(Math.PI/180));
			double sinY = Math.sin((System.currentTimeMillis()%(60*780))/(float)130*(Math.PI/180));
			cloudX = CLOUD_DRAW_WIDTH/2 + (int) (CLOUD_DRAW_WIDTH/2*sinX);
			cloudY = CLOUD_DRAW_HEIGHT/2 + (int) (CLOUD_DRAW_HEIGHT/2*sinY);
		}	
	}
	
	/**
	 * Enable hover target animation.
	 * 
	 * @param target actor to animate
	 */
	public void enableHoverTargetActive(Actor target)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();

		int newTargetX = target.getX()-upperLeft.x;
		int newTargetY = target.getY()-upperLeft.y;
		// The sound plays only when the hover tile changes, not on every call.
		if(newTargetX != hoverTargetX || newTargetY != hoverTargetY) {
			Audio.get().playSound(Audio.CLICK);
		}

		hoverTargetX = newTargetX;
		hoverTargetY = newTargetY;
		// Tics are reset only on activation, so the flash continues smoothly while the target
		// moves.
		if(!isHoverTargetActive) {
			isHoverTargetActive = true;
			hoverTarget.resetAnimationTics();
		}
	}

	/**
	 * Disable hover target animation.
	 */
	public void disableHoverTargetActive()
	{
		if(isHoverTargetActive) {
			isHoverTargetActive = false;
			hoverTargetX = -1;
			hoverTargetY = -1;
		}		
	}

	/**
	 * Enable player flash animation.
	 * 
	 * @param target player to animate
	 */
	public void enablePlayerFlash(Player target)
	{
		Point upperLeft = Global.game.renderer.getUpperLeftTile();

		playerFlashX = target.getX()-upperLeft.x;
		playerFlashY = target.getY()-upperLeft.y;
		// As with the hover target, the animation restarts only when it was inactive.
		if(!isPlayerFlashActive) {
			isPlayerFlashActive = true;
			playerFlash.resetAnimationTics();
		}
	}

	/**
	 * Disable player flash animation.
	 */
	public void disablePlayerFlash()
	{
		if(isPlayerFlashActive) {
			isPlayerFlashActive = false;
			playerFlashX = -1;
			playerFlashY = -1;
		}		
	}

	/**
	 * Enable/disable laugh bubble animation
	 */
	public void setLaughActive(boolean isLaughActive)
	{
		this.isLaughActive = isLaughActive;
	}
	
	/**
	 * Render all animations.
	 */
	public void render()
	{
		if(cloudEnabled)
			drawCloud();
		
		AbstractAnimation lastAnimation = null;
		for(int index=0; index < animations.size(); ++index) {
			AbstractAnimation animation = animations.get(index);
			if(animation.isRenderable()) {
				// Render mode switches only when the class changes. Interleaving classes in the
				// list costs extra begin/end calls.
				if(lastAnimation == null || animation.getClass() != lastAnimation.getClass()) {
					if(lastAnimation != null) {
						lastAnimation.endRenderMode();
					}
					animation.beginRenderMode();
					lastAnimation = animation;
				}
				animation.render();
			}
		}
		if(lastAnimation != null) {
			lastAnimation.endRenderMode();
		}
		
		// The projectile and the single flashes are drawn after the list animations, so they
		// appear on top.
		if(projectileTics > 0) {
			drawProjectile();
		}

		if(isHoverTargetActive) {
			hoverTarget.beginRenderMode();
			hoverTarget.render(hoverTargetX,hoverTargetY);
			hoverTarget.endRenderMode();
		}
		
		if(isPlayerFlashActive) {
			playerFlash.beginRenderMode();
			playerFlash.render(playerFlashX,playerFlashY);
			playerFlash.endRenderMode();
		}

		if(isLaughActive) {
			laugh.beginRenderMode();
			laugh.render();
			laugh.endRenderMode();
		}
	}
}

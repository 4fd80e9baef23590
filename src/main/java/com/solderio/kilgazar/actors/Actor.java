/*
 * Base class for every creature on the map: it holds position, hit and mana points, dice-based
 * combat attributes, per-turn action bookkeeping and timed conditions. A turn runs from startTurn,
 * which refills actions and the one-attack allowance, ticks the timed conditions down and applies
 * poison, through attack, cast and move calls that use up actions, to endTurn, which clears the
 * one-turn conditions. Combat counts random rolls that count as successes for the attacker against
 * the defender and hands the result either to the animation system or straight to takeDamage.
 * State is saved and restored through toByteArray and readBuffer, which must keep the same field
 * order. Subclasses supply the name, actions per turn, death, per-tick behaviour, knockback choice
 * and extra attack effects.
 */
package com.solderio.kilgazar.actors;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.data.ByteArray;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.map.Pathfinder;
import com.solderio.kilgazar.provider.ObjectProvider;
import com.solderio.kilgazar.provider.SpellProvider;
import com.solderio.kilgazar.ui.render.AnimationRenderer;

import java.awt.Point;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;

public abstract class Actor {
	protected static final int TICS_PER_ACTION = 125;
	/**
	 * Starting value of nextLevelAt set by initializeActor; addExperience calls levelUp once
	 * experience reaches it.
	 */
	protected static final int LEVEL_EXPERIENCE_AMOUNT = 50;
	
	/**
	 * getModifiedLevel clamps every roll count into MINIMUM_ROLLS..MAXIMUM_ROLLS, so an actor
	 * always rolls at least once and never more than 20 times.
	 */
	protected static final int MINIMUM_ROLLS = 1;
	protected static final int MAXIMUM_ROLLS = 20;
	
	/**
	 * One of the STATE_* values below; readBuffer restores it only after initializeActor has run.
	 */
	protected int state = STATE_INACTIVE;
	
	protected int code; // Used as image number
	protected int x;
	protected int y;
	
	// Raw attributes
	protected int hitPoints;
	protected int maxHitPoints;
	protected int manaPoints;
	protected int maxManaPoints;
	
	/**
	 * Each combat attribute is a base plus a delta; getModifiedLevel adds the two to get the
	 * number of dice rolled.
	 */
	protected int meleeBase = 0; // Melee
	protected int meleeDelta = 0; // Melee
	protected int projectileBase = 0; // Bow
	protected int projectileDelta = 0; // Bow
	protected int defenseBase = 0; // Defense
	protected int defenseDelta = 0; // Defense
	protected int magicBase = 0; // Magic
	protected int magicDelta = 0; // Magic
	protected int experience = 0;
	protected int level = 0;
	protected int nextLevelAt = 0;
	/**
	 * Reduced by getProjectileArrowNeededAmount on each projectile attack: 1 arrow, or 3 for the
	 * triple-arrow attack type.
	 */
	protected int arrows;
	
	// Actions
	protected int actionsRemaining = 0;
	protected boolean inTurn = false;
	protected int actionTics = 0;
	protected boolean canOpenDoors;
	protected boolean aggressive;
	/**
	 * Allows one attack per turn: cleared by attack and by attack spells, set again only by
	 * startTurn.
	 */
	protected boolean canAttack = false;
	/**
	 * True only while knockBack is pushing this actor, so move plays the break-door sound and
	 * attack picks the knockback sound; attack clears it after resolving.
	 */
	protected boolean beingKnockedBack = false;
	protected int spellBeingCast;
	
	// Attack
	public static final int MELEE = 0;
	public static final int PROJECTILE = 1; // Bow
	public static final int MAGIC = 2;
	public static final int DEFENSE = 3;
	public static final int MAGIC_MISSILE = 5;
	/**
	 * Base mana cost of a magic missile: fire attacks cost 3, lightning attacks 4, any other type
	 * 2.
	 */
	private static final int MANA_FOR_MAGIC_MISSILE = 2; 
	
	// Flags
	public static final int STATE_INACTIVE = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_DEAD = 2;
	public static final int STATE_RESTING = 3;
	public static final int STATE_WANDERING = 4;
	public static final int STATE_RETREATING = 5;
	public static final int STATE_GRAPPLE = 6;
	
	// Conditions (timed effects)
	protected int shieldTurnCount = 0;
	protected int accuracyTurnCount = 0;
	protected int speedTurnCount = 0;
	protected boolean webbed = false;
	protected boolean slimed = false;
	protected boolean poisoned = false;
	
	/**
	 * Codes accepted by addCondition and hasCondition; any other value makes both throw
	 * InvalidParameterException.
	 */
	public static final int CONDITION_SHIELD = 1;
	public static final int CONDITION_ACCURACY = 2;
	public static final int CONDITION_SPEED = 3;
	public static final int CONDITION_WEBBED = 4;
	public static final int CONDITION_SLIMED = 5;
	public static final int CONDITION_POISONED = 6;
	/**
	 * Accuracy adds 3 rolls to every attribute, shield adds 3 defense rolls, and speed adds 3
	 * actions once, when it is applied.
	 */
	protected static final int SPELL_CONDITION_TURN_COUNT = 4;
	protected static final int CONDITION_ACCURACY_AMOUNT = 3;
	protected static final int CONDITION_SHIELD_AMOUNT = 3;
	protected static final int CONDITION_SPEED_AMOUNT = 3;
	protected static final int CONDITION_SLIMED_AMOUNT = 2;
	
	/**
	 * Created on the first getShortestPath call and reused for later searches.
	 */
	Pathfinder finder;
	
	/**
	 * initializeActor runs before any subclass constructor body, so here it copies the still-zero
	 * maxHitPoints and maxManaPoints unless an override sets them first.
	 */
	Actor(int code, int x, int y) {
		this.code = code;
		this.x = x;
		this.y = y;
		
		initializeActor();
	}
	
	/**
	 * All field values come from the saved buffer; readBuffer is virtual, so a subclass override
	 * runs from here.
	 */
	Actor(byte[] data, int fileVersion) {
		readBuffer(data, fileVersion);
	}
	
	/**
	 * Reads fields in exactly the order toByteArray writes them and returns the offset after the
	 * base block, so a subclass can continue reading its own fields from there.
	 */
	protected int readBuffer(byte[] data, int fileVersion) {
		ByteArray buffer = new ByteArray(data);
		
		int state = buffer.getInt();
		code = buffer.getInt();
		x = buffer.getInt();
		y = buffer.getInt();
	
		// state is kept in a local and assigned after initializeActor, so the saved state
		// overrides anything initializeActor sets; the saved points, level and conditions then
		// overwrite the reset values.
		initializeActor();
		this.state = state;
		
		hitPoints = buffer.getInt();
		maxHitPoints = buffer.getInt();
		manaPoints = buffer.getInt();
		maxManaPoints = buffer.getInt();
		meleeBase = buffer.getInt();
		meleeDelta = buffer.getInt();
		projectileBase = buffer.getInt();
		projectileDelta = buffer.getInt();
		defenseBase = buffer.getInt();
		defenseDelta = buffer.getInt();
		magicBase = buffer.getInt();
		magicDelta = buffer.getInt();
		experience = buffer.getInt();
		level = buffer.getInt();
		nextLevelAt = buffer.getInt();
		arrows = buffer.getInt();
		// Skips the placeholder int that toByteArray writes as 0, keeping the two layouts aligned.
		buffer.getInt(); // Reserved
		actionsRemaining = buffer.getInt();
		canOpenDoors = buffer.getBoolean();
		aggressive = buffer.getBoolean();
		canAttack = buffer.getBoolean();
		// Condition order here is accuracy, shield, speed and then poisoned, slimed, webbed, the
		// same order toByteArray writes them.
		accuracyTurnCount = buffer.getInt();
		shieldTurnCount = buffer.getInt();
		speedTurnCount = buffer.getInt();
		poisoned = buffer.getBoolean();
		slimed = buffer.getBoolean();
		webbed = buffer.getBoolean();
		
		int position = buffer.position();
		
		buffer = null;
		
		return position;
	}
	
	public abstract String getName();

	public abstract int getActionsPerTurn();
	
	/**
	 * Three roll values count as an attack success, one more than the two that count for defense
	 * in isDefenseRollSuccessful, so equal roll counts favour the attacker.
	 */
	public boolean isAttackRollSuccessful(int roll) {
		switch (roll) {
			case 3:
			case 4:
			case 5:
				return true;
			default:
				return false;
		}
	}
	
	public boolean isDefenseRollSuccessful(int roll) {
		switch (roll) {
			case 4:
			case 5:
				return true;
			default:
				return false;
		}
		
	}
	/**
	 * The 106-byte size fits the 25 ints at four bytes each plus the 6 booleans at one byte each.
	 * inTurn, beingKnockedBack and spellBeingCast are not saved.
	 */
	public byte[] toByteArray() {
		ByteArray buffer = new ByteArray(106);
		
		buffer.putInt(state);
		buffer.putInt(code);
		buffer.putInt(x);
		buffer.putInt(y);
		buffer.putInt(hitPoints);
		buffer.putInt(maxHitPoints);
		buffer.putInt(manaPoints);
		buffer.putInt(maxManaPoints);
		buffer.putInt(meleeBase);
		buffer.putInt(meleeDelta);
		buffer.putInt(projectileBase);
		buffer.putInt(projectileDelta);
		buffer.putInt(defenseBase);
		buffer.putInt(defenseDelta);
		buffer.putInt(magicBase);
		buffer.putInt(magicDelta);
		buffer.putInt(experience);
		buffer.putInt(level);
		buffer.putInt(nextLevelAt);
		buffer.putInt(arrows);
		buffer.putInt(0); // Reserved
		buffer.putInt(actionsRemaining);
		buffer.putBoolean(canOpenDoors);
		buffer.putBoolean(aggressive);
		buffer.putBoolean(canAttack);
		buffer.putInt(accuracyTurnCount);
		buffer.putInt(shieldTurnCount);
		buffer.putInt(speedTurnCount);
		buffer.putBoolean(poisoned);
		buffer.putBoolean(slimed);
		buffer.putBoolean(webbed);
		
		return buffer.toByteArray();
	}
	
	/**
	 * Writes a readable listing of the saved fields for debugging; any state value outside the
	 * known constants is printed as unknown.
	 */
	public void dump(FileWriter writer) throws IOException {
		writer.write("state: ");
		switch (state) {
		case STATE_INACTIVE:
			writer.write("STATE_INACTIVE");
			break;
		case STATE_ACTIVE:
			writer.write("STATE_ACTIVE");
			break;
		case STATE_DEAD:
			writer.write("STATE_DEAD");
			break;
		case STATE_RESTING:
			writer.write("STATE_RESTING");
			break;
		case STATE_WANDERING:
			writer.write("STATE_WANDERING");
			break;
		case STATE_RETREATING:
			writer.write("STATE_RETREATING");
			break;
		case STATE_GRAPPLE:
			writer.write("STATE_GRAPPLE");
			break;
		default:
			writer.write("??? UNKNOWN ???");
		}
		writer.write(String.format("%n"));
		writer.write(String.format("code: %d%n", code));
		writer.write(String.format("location: %d, %d%n", x, y));
		writer.write(String.format("hitPoints: %d / %d%n", hitPoints, maxHitPoints));
		writer.write(String.format("manaPoints: %d / %d%n", manaPoints, maxManaPoints));
		writer.write(String.format("melee: base: %d; delta: %d%n", meleeBase, meleeDelta));
		writer.write(String.format("projectile: base: %d; delta: %d%n", projectileBase, projectileDelta));
		writer.write(String.format("defense: base: %d; delta: %d%n", defenseBase, defenseDelta));
		writer.write(String.format("magic: base: %d; delta: %d%n", magicBase, magicDelta));
		writer.write(String.format("experience: %d%n", experience));
		writer.write(String.format("level: %d%n", level));
		writer.write(String.format("nextLevelAt: %d%n", nextLevelAt));
		writer.write(String.format("arrows: %d%n", arrows));
		writer.write(String.format("actionsRemaining: %d%n", actionsRemaining));
		writer.write(String.format("canOpenDoors: %b%n", canOpenDoors));
		writer.write(String.format("aggressive: %b%n", aggressive));
		writer.write(String.format("canAttack: %b%n", canAttack));
		writer.write(String.format("Conditions:%n"));
		writer.write(String.format("\taccuracyTurnCount: %d%n", accuracyTurnCount));
		writer.write(String.format("\tshieldTurnCount: %d%n", shieldTurnCount));
		writer.write(String.format("\tspeedTurnCount: %d%n", speedTurnCount));
		writer.write(String.format("\twebbed: %b%n", webbed));
		writer.write(String.format("\tslimed: %b%n", slimed));
		writer.write(String.format("\tpoisoned: %b%n", poisoned));
	}
	
	/**
	 * Used as the label in the attack and defense debug line printed by getAttackDamage.
	 */
	public String toString() {
		return getName() + " (" + getImageNumber() + ")  @ " + x + "," + y;
	}

	/**
	 * Calls levelUp at most once per call even if the amount passes several thresholds;
	 * nextLevelAt is not advanced here, so moving it is left to the levelUp override.
	 */
	protected void addExperience(int amount) {
		experience += amount;
		if (experience >= nextLevelAt) {
			levelUp();
		}
	}
	
	/**
	 * Resets points, level, experience and conditions but leaves state, position and the combat
	 * attributes as they are.
	 */
	protected void initializeActor() {
		hitPoints = maxHitPoints;
		manaPoints = maxManaPoints;
		level = 1;
		experience = 0;
		nextLevelAt = LEVEL_EXPERIENCE_AMOUNT;
		accuracyTurnCount = 0;
		shieldTurnCount = 0;
		speedTurnCount = 0;
		poisoned = false;
		webbed = false;
		slimed = false;
	}
	
	public int getState() {
		return state;
	}
	
	public boolean isDead() {
		if (state == STATE_DEAD) {
			return true;
		}
		
		return false;
	}
	
	public boolean isActive() {
		switch (state) {
			case STATE_ACTIVE:
			case STATE_WANDERING:
			case STATE_RETREATING:
			case STATE_GRAPPLE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Only INACTIVE and WANDERING actors become ACTIVE; RESTING, RETREATING, GRAPPLE and DEAD
	 * actors keep their state.
	 */
	public void activate() {
		switch (state) {
			case STATE_INACTIVE:
			case STATE_WANDERING:
				state = STATE_ACTIVE;
				break;
		}
	}
	
	protected void levelUp() {
		// Subclasses should override this method, if necessary
	}
	
	/**
	 * True on every Nth level, for example with a count of 3 at levels 3, 6 and 9; a count of 0
	 * returns false before the modulo, which would otherwise throw ArithmeticException.
	 */
	protected boolean shouldIncrementAttribute(int attributeLevelCount) {
		if (attributeLevelCount == 0) {
			return false;
		}
		
		if (level % attributeLevelCount == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
	
	public boolean isAt(int x, int y) {
		if (x == this.x && y == this.y) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getHitPoints() {
		return hitPoints;
	}

	public int getMaximumHitPoints() {
		return maxHitPoints;
	}

	public int getManaPoints() {
		return manaPoints;
	}
	
	public int getMaximumManaPoints() {
		return maxManaPoints;
	}
	
	public int getExperience() {
		return experience;
	}
	
	public int getLevel() {
		return level;
	}
	
	public int getNextLevelAt() {
		return nextLevelAt;
	}
		
	/**
	 * Outside the actor's turn, or when it is not active, this reports 0 whatever the field holds;
	 * isAbleToAttack reads the field directly instead.
	 */
	public int getActionsRemaining() {
		if (inTurn && this.isActive()) {
			return actionsRemaining;
		} else {
			return 0;
		}
	}
		
	public boolean isInTurn() {
		return inTurn;
	}
	
	public void setInTurn(boolean inTurn) {
		this.inTurn = inTurn;
	}
	
	public int getImageNumber() {
		return code;
	}
	
	public int getObjectCode() {
		return code;
	}
	
	public boolean isAbleToAttack() {
		if (canAttack && actionsRemaining > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getArrowCount() {
		return arrows;
	}
	
	public boolean canMove(int direction) {
		return canMove(x, y, direction);
	}
	
	/**
	 * A webbed actor cannot move at all. A direction outside the four leaves newX and newY on the
	 * start tile. The target tile is checked before the wall or door between the two tiles.
	 */
	protected boolean canMove(int startX, int startY, int direction) {
		if (hasCondition(CONDITION_WEBBED)) {
			return false;
		}
		
		int newX = startX;
		int newY = startY;
		
		switch (direction) {
			case Map.DIRECTION_NORTH: // Up
				newY--;
				break;
			case Map.DIRECTION_EAST: // Right
				newX++;
				break;
			case Map.DIRECTION_SOUTH: // Down
				newY++;
				break;
			case Map.DIRECTION_WEST: // Left
				newX--;
				break;
		}
		
		if (GameState.map.isTileBlocked(newX, newY)) {
			return false;
		}
		
		// Doors can be opened, but only if actor can open them
		return GameState.map.isTileWallOpenForMove(startX, startY, direction, canOpenDoors);  
	}

	/**
	 * Plays the step sound by default; knockBack calls the two-argument form to suppress it.
	 */
	public boolean move(int direction) {
		return move(direction, true);
	}
	
	/**
	 * Order matters: the actor is taken off its tile before the door is opened and the coordinates
	 * change, then placed on the new tile at the end. A failed canMove returns before anything
	 * changes.
	 */
	public boolean move(int direction, boolean playMoveTicSound) {
		if (!canMove(direction)) {
			return false;
		}
						
		boolean playDoorSoundAfterMove = false;

		// Remove actor (this) from current location
		GameState.map.setActorAt(x, y, null);
		
		// openDoor receives the tile the actor is leaving. When that tile is out of sight, the
		// door sound is held back and played after the move only if the new tile can be seen.
		if (canOpenDoors && GameState.map.openDoor(x, y, direction)) {
			if (GameState.map.hasLineOfSight(x, y)) {
				if (beingKnockedBack) {
					Audio.get().playSound(Audio.BREAK_DOOR);
				} else {
					Audio.get().playSound(Audio.OPEN_DOOR);
				}
				
				// A door opened by anything other than a Player reveals the room to the activated
				// player.
				if (getClass() != Player.class) {				
					GameState.map.setRoomVisible(Game.players.getActivatedPlayer());
				}
			} else {
				playDoorSoundAfterMove = true;
			}
		}
		
		// A direction outside the four puts the actor back on its tile and reports failure, after
		// any door opening above has already happened.
		switch (direction) {
			case Map.DIRECTION_NORTH: // Up
				y--;
				break;
			case Map.DIRECTION_EAST: // Right
				x++;
				break;
			case Map.DIRECTION_SOUTH: // Down
				y++;
				break;
			case Map.DIRECTION_WEST: // Left
				x--;
				break;
			default:
				// Put actor (this) back at previous location
				GameState.map.setActorAt(x, y, this);
				return false;
		}
		
		// Sounds play only when the destination tile is visible.
		if (GameState.map.hasLineOfSight(x, y)) {
			if (playDoorSoundAfterMove) {
				Audio.get().playSound(Audio.OPEN_DOOR);
			}
			if (playMoveTicSound) {
				Audio.get().playSound(Audio.TAP, 1.0f, 0.2f, false);
			}
		}

		// Put actor (this) at new location
		GameState.map.setActorAt(x, y, this);

		return true;
	}
	
	/**
	 * Passing false for door opening means a closed door blocks a melee attack even for actors
	 * that can open doors. Attacking an empty tile returns false without using an action.
	 */
	public boolean doMeleeAttack(int direction) {
		// Check if attack can be made
		if (!GameState.map.isTileWallOpenForMove(x, y, direction, false)) {
			return false;
		}
		
		int testX = x;
		int testY = y;
		
		switch (direction) {
			case Map.DIRECTION_NORTH: // Up
				testY--;
				break;
			case Map.DIRECTION_EAST: // Right
				testX++;
				break;
			case Map.DIRECTION_SOUTH: // Down
				testY++;
				break;
			case Map.DIRECTION_WEST: // Left
				testX--;
				break;
			default:
				return false;
		}
		
		Actor actor = GameState.map.getActorAt(testX, testY);
		
		if (actor != null) {
			// Non-aggressive actors cannot attack monsters
			if (!aggressive && actor.getClass() == Monster.class) {
				return false;
			}
			// Monsters cannot attack a boss monster
			if (aggressive && getClass() == Monster.class && actor.getClass() == Monster.class) {
				if (((Monster)actor).boss) {
					return false;
				}
			}
			
			return attack(actor, MELEE);
		}
		
		return false;
	}
	
	/**
	 * Example: meleeBase 2, meleeDelta 1 and accuracy active give 2 + 1 + 3 = 6 rolls; defense
	 * with both shield and accuracy active gets +6. MAGIC_MISSILE uses the magic attributes. An
	 * unknown type returns -1 when assertions are disabled.
	 */
	protected int getModifiedLevel(int type) {
		int amount;
		
		switch (type) {
			case Actor.MELEE:
				amount = meleeBase + meleeDelta;
				break;
			case Actor.PROJECTILE:
				amount = projectileBase + projectileDelta;
				break;
			case Actor.MAGIC_MISSILE:
			case Actor.MAGIC:
				amount = magicBase + magicDelta;
				break;
			case Actor.DEFENSE:
				amount = defenseBase + defenseDelta;
				
				if (hasCondition(Actor.CONDITION_SHIELD)) {
					amount += Actor.CONDITION_SHIELD_AMOUNT;
				}
				
				break;
			default:
				// Unknown attack type
				assert false;
				return -1;
		}
		
		if (hasCondition(CONDITION_ACCURACY)) {
			amount += CONDITION_ACCURACY_AMOUNT;
		}
		
		if (amount < MINIMUM_ROLLS) {
			// Always at least one roll
			amount = MINIMUM_ROLLS;
		}
		if (amount > MAXIMUM_ROLLS) {
			amount = MAXIMUM_ROLLS;
		}
		
		return amount;
	}
	
	protected boolean canCastSpell(int spell) {
		if (getManaPoints() >= SpellProvider.getManaCost(spell)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Mana and an action are spent before the spell takes effect, and attack spells also end the
	 * turn's attack allowance. The target receives buffs or damage depending on the spell code,
	 * and a projectile is drawn afterwards for any spell with range above zero.
	 */
	protected boolean cast(int spell, Actor target) {
		if (!canCastSpell(spell)) {
			return false;
		}
		
		Global.game.animations.addActorActionAnimation(this);
		
		changeMana(-SpellProvider.getManaCost(spell));
		actionsRemaining--;
		
		// Attack spells end the actor's attacks for this turn
		if (SpellProvider.isAttackSpell(spell)) {
			canAttack = false;
		}
		
		assert(target != null);
		
		spellBeingCast = spell;
		
		switch (spell) {
			case 0: // Accuracy
				Audio.get().playSound(Audio.MAGIC);
				Global.game.animations.addSpellAnimation(target, 0);
				target.addCondition(CONDITION_ACCURACY);
				
				Global.game.animations.addSpellTextAnimation(target, SpellProvider.getSpellName(spell));
				break;
			case 1: // Speed
				Audio.get().playSound(Audio.MAGIC);
				Global.game.animations.addSpellAnimation(target, 0);
				// Speed also adds 3 actions to the target straight away through addCondition.
				target.addCondition(CONDITION_SPEED);
				
				Global.game.animations.addSpellTextAnimation(target, SpellProvider.getSpellName(spell));
				break;
			case 2: // Shield
				Audio.get().playSound(Audio.MAGIC);
				Global.game.animations.addSpellAnimation(target, 0);
				target.addCondition(CONDITION_SHIELD);
				
				Global.game.animations.addSpellTextAnimation(target, SpellProvider.getSpellName(spell));
				break;
			case 3:
				Audio.get().playSound(Audio.MAGIC_PROJECTILE);
				Global.game.animations.addSpellAnimation(target, 8, 250);
				
				int amount = getAttackDamage(target, Actor.MAGIC);
				// A reflecting target swaps the roles, so the damage animation runs with the
				// caster as the one being hit.
				if (target.isReflectingDamage()) {
					Global.game.animations.animateDamage(target, this, amount, 250, Actor.MAGIC);
				} else {
					Global.game.animations.animateDamage(this, target, amount, 250, Actor.MAGIC);
				}
				break;
			case 4:
				Audio.get().playSound(Audio.MAGIC_PROJECTILE);
				Global.game.animations.addSpellAnimation(target, 24, 250);
				
				amount = getAttackDamage(target, Actor.MAGIC);
				if (target.isReflectingDamage()) {
					Global.game.animations.animateDamage(target, this, amount, 250, Actor.MAGIC);
				} else {
					Global.game.animations.animateDamage(this, target, amount, 250, Actor.MAGIC);
				}
				break;
			case 5:
				Audio.get().playSound(Audio.MAGIC_PROJECTILE);
				
				// No damage is computed here; only the bomb animation is queued at the target's
				// tile.
				Global.game.animations.addBombAnimation(this, target.getX(), target.getY(), 250);
				break;
			case 6:
				Audio.get().playSound(Audio.MAGIC);
				Global.game.animations.addSpellAnimation(target, 16);

				amount = getAttackDamage(target, Actor.MAGIC);
				// Unlike spells 3 and 4, this spell does not check for reflection and passes no
				// explicit delay.
				Global.game.animations.animateDamage(this, target, amount, Actor.MAGIC);
				break;
			case 7: // Wave hitting every visible actor in range
				Audio.get().playSound(Audio.TIDAL_WAVE);
				
				// The area is the square within 3 tiles in both axes, and every visible actor in
				// it, friend or foe, is hit; the caster's own tile is skipped.
				int range = 3;
				Global.game.animations.addWaveSpellAnimation(getX(), getY(), range, 0x28);
				
				int px = getX();
				int py = getY();
				Actor actor;
				int actorRange;
				int lightningDelay = 420;
				
				for (int y = py - range; y <= py + range; y++) {
					for (int x = px - range; x <= px + range; x++) {
						if (x == px && y == py) {
							continue;
						}
						
						actor = GameState.map.getActorAt(x, y);
						
						if (actor == null || !GameState.map.hasLineOfSight(x, y)) {
							continue;
						}
						
						// Damage drops by one per tile of distance, but a hit always does at least 1
						actorRange = Math.max(Math.abs(px - x), Math.abs(py - y));
						amount = getAttackDamage(actor, Actor.MAGIC);
						if (amount > 0) {
							amount -= actorRange - 1;
							if (amount <= 0) {
								amount = 1;
							}
						}
						
						// Farther actors are hit later: 670 tics at distance 1, up to 1510 at
						// distance 3.
						Global.game.animations.animateDamage(this, actor, amount, 250 + (actorRange * lightningDelay), Actor.MAGIC);
					}
				}
				break;
			default:
				break;
		}
		
		// The projectile flies from the caster to the given target even for the area spell.
		if (SpellProvider.getSpellRange(spell) > 0) {
			Global.game.animations.fireProjectile(AnimationRenderer.MAGIC, x, y, target.x, target.y);
		}

		return true;
	}

	/**
	 * Rolls getModifiedLevel(attackType) times and counts the rolls that isAttackRollSuccessful
	 * accepts; subclasses can change the result by overriding that test.
	 */
	protected int getAttackPoints(int attackType) {
		int rolls = getModifiedLevel(attackType);
		int success = 0;
		int roll;
		
		for (int x = 0; x < rolls; x++) {
			roll = Global.getRandomNumber(6);
			
			if (isAttackRollSuccessful(roll)) {
				success++;
			}
		}
		
		return success;
	}
	
	/**
	 * Magic attacks are resisted with the magic attributes, everything else with defense, which
	 * includes the shield bonus; accuracy adds to either.
	 */
	protected int getDefensePoints(int attackType) {
		int rolls;
		
		switch (attackType) {
			case Actor.MAGIC:
			case Actor.MAGIC_MISSILE:
				rolls = getModifiedLevel(Actor.MAGIC);
				break;
			default:
				rolls = getModifiedLevel(Actor.DEFENSE);
				break;
		}
		
		int success = 0;
		int roll;
		
		for (int x = 0; x < rolls; x++) {
			roll = Global.getRandomNumber(6);
			
			if (isDefenseRollSuccessful(roll)) {
				success++;
			}
		}
		
		return success;
	}

	protected int getExtraAttackDamage(int attackType) {
		return 0;
	}
	
	/**
	 * Example: 4 attack successes against 1 defense give 3 plus any extra damage; 2 against 2 give
	 * 0; 1 against 3 gives -1, because 3 is more than twice 1. With 0 attack successes any defense
	 * success is a dodge.
	 */
	public int getAttackDamage(Actor other, int attackType) {
		int attackSuccess = getAttackPoints(attackType);
		int defenseSuccess = other.getDefensePoints(attackType);
		
		Global.debug.printf(toString() + " -> " + other.toString() + ": Attack: %d, defense: %d%n", attackSuccess, defenseSuccess);
		
		if (attackSuccess > defenseSuccess) {
			attackSuccess += getExtraAttackDamage(attackType);
			
			return (attackSuccess - defenseSuccess);
		} else {
			if (defenseSuccess > (attackSuccess * 2)) {
				// Dodge: other actor evaded attack completely
				return -1;
			} else {
				return 0;
			}
		}
	}
	
	public final boolean attack(Actor other, int attackType) {
		return attack(other, attackType, true);
	}
	
	// singleAttack is false when the attack is one of several made at once
	protected boolean attack(Actor other, int attackType, boolean singleAttack) {
		assert(attackType != Actor.MAGIC); // Magic attacks are made through cast()
		if (!canAttack) {
			return false;
		}

		canAttack = false;
		actionsRemaining--;
		
		// Ranged attacks use up arrows or mana
		switch (attackType) {
			case Actor.PROJECTILE:
				arrows -= getProjectileArrowNeededAmount();
				break;
			case Actor.MAGIC_MISSILE:
				changeMana(-getMagicMissileManaNeededAmount());
				break;
		}

		// Play attack sounds and fire projectiles if visible
		if (GameState.map.hasLineOfSight(x, y) || GameState.map.hasLineOfSight(other.x, other.y)) {

			switch (attackType) {
				case Actor.MELEE:
					if (singleAttack) {
						Audio.get().playSound(Audio.MELEE_ATTACK);
					}
					break;
				case Actor.PROJECTILE:
					Audio.get().playSound(Audio.PROJECTILE_ATTACK);
					
					switch (getProjectileAttackType()) {
						case ObjectProvider.TRIPLE_ARROW_ATTACK:
							Global.game.animations.fireProjectile(AnimationRenderer.THREE_ARROWS, x, y, other.x, other.y);
							break;
						default:
							Global.game.animations.fireProjectile(AnimationRenderer.ARROW, x, y, other.x, other.y);
							break;
					}
					break;
				case Actor.MAGIC_MISSILE:
					Audio.get().playSound(Audio.MAGIC_PROJECTILE);
					
					switch (getMagicMissileAttackType()) {
						case ObjectProvider.LIGHTNING_ATTACK:
							Global.game.animations.fireProjectile(AnimationRenderer.LIGHTNING, x, y, other.x, other.y);
							break;
						default:
							Global.game.animations.fireProjectile(AnimationRenderer.MAGIC, x, y, other.x, other.y);
							break;
					}
					break;
			}
		}
		
		// -1 means a dodge, 0 a blocked hit; only positive values knock back or damage when out of
		// sight.
		int damage = getAttackDamage(other, attackType);
		
		// Knockback runs before the damage is delivered, so the target's coordinates used below
		// may already be its new position.
		if ((damage > 0) && (attackType == Actor.MELEE) && shouldKnockBack()) {
			knockBack(other);
		}
		
		int ticDelay = (attackType == Actor.MELEE) ? 250 : 250;
		boolean hasDelayedSound = false;
		
		// When the attacker's tile is visible, the damage is handed to the animation with a delay;
		// otherwise it is applied immediately through takeDamage.
		if (GameState.map.hasLineOfSight(x, y)) {  
			if (singleAttack) {
				Global.game.animations.addActorActionAnimation(this);
			}
			
			if (attackType == Actor.MAGIC_MISSILE) {
				switch (getMagicMissileAttackType()) {
					case ObjectProvider.FIRE_ATTACK:
						hasDelayedSound = true;
						Global.game.animations.addSpellAnimation(other, 8, ticDelay);
						break;
					case ObjectProvider.LIGHTNING_ATTACK:
						hasDelayedSound = true;
						Global.game.animations.addSpellAnimation(other, 24, ticDelay);
						break;
				}
			}
			
			if (other.isReflectingDamage()) {
				Global.game.animations.animateDamage(other, this, damage, ticDelay, attackType);
			} else {
				Global.game.animations.animateDamage(this, other, damage, ticDelay, attackType);
			}
		} else {
			// Not visible, just cause damage
			if (damage > 0) {
				if (other.isReflectingDamage()) {
					this.takeDamage(damage, other);
				} else {
					other.takeDamage(damage, this);
				}
			}
		}
		
		if (damage > 0 && (GameState.map.hasLineOfSight(x, y) || GameState.map.hasLineOfSight(other.x, other.y))) {
			if (singleAttack && !hasDelayedSound) {
				// Fire and lightning missiles skip this sound because their spell animation is
				// queued with the same delay.
				Global.game.addDelayedSound((other.beingKnockedBack) ? Audio.KNOCKBACK : Audio.ATTACK_HIT, ticDelay);
			}
		}
		
		performExtraAttackCommands(other, attackType, damage);
		
		// The flag set by knockBack has served its purpose for sound selection, so it is cleared
		// once the attack is resolved.
		if (other.beingKnockedBack) {
			other.beingKnockedBack = false;
		}
		
		return true;
	}
	
	/**
	 * When overridden to return true, attack and spell damage is turned back on the attacker, and
	 * web, slime and poison are not applied.
	 */
	public boolean isReflectingDamage() {
		return false;
	}
	
	public int getProjectileArrowNeededAmount() {
		switch (getProjectileAttackType()) {
			case ObjectProvider.TRIPLE_ARROW_ATTACK:
				return 3;
			default:
				return 1;
		}
	}

	// Used by Projectile animations
	public int getProjectileAttackType() {
		return 0;
	}

	/**
	 * The mana cost for each missile type feeds attack(), which deducts it through changeMana.
	 */
	public int getMagicMissileManaNeededAmount() {
		switch (getMagicMissileAttackType()) {
			case ObjectProvider.FIRE_ATTACK:
				return MANA_FOR_MAGIC_MISSILE + 1;
			case ObjectProvider.LIGHTNING_ATTACK:
				return MANA_FOR_MAGIC_MISSILE + 2;
			default:
				return MANA_FOR_MAGIC_MISSILE;
		}
	}
	
	// Used by Magic Missile animations
	public int getMagicMissileAttackType() {
		return 0;
	}

	/**
	 * Manhattan distance, unlike the larger-axis distance used by the area spell.
	 */
	protected int distanceTo(int x, int y) {
		return Math.abs(this.x - x) + Math.abs(this.y - y);
	}

	protected int distanceTo(Actor actor) {
		return distanceTo(actor.x, actor.y);
	}
	
	// attackType can be one of: MELEE, PROJECTILE, MAGIC_MISSILE, or MAGIC
	// damage is the amount of hitPoints done 
	protected abstract void performExtraAttackCommands(Actor other, int attackType, int damage);

	protected abstract boolean shouldKnockBack();
	
	/**
	 * Collects at most one horizontal and one vertical direction pointing away from this actor and
	 * picks one at random. Example: attacker at (4,4), target at (5,3) gives EAST or NORTH; a
	 * target on the same tile gives none and returns false. The second step's result is ignored,
	 * so a blocked second tile leaves a one-tile push.
	 */
	protected boolean knockBack(Actor other) {
		// Push the other actor up to two tiles away, in a random direction away from this actor
		int[] directions = new int[2];
		int directionCount = 0;
		int direction = 0;
		
		if (other.x < x) {
			directions[directionCount] = Map.DIRECTION_WEST; // Left
			directionCount++;
		} else {
			if (other.x > x) {
				directions[directionCount] = Map.DIRECTION_EAST; // Right
				directionCount++;
			}
		}
		
		if (other.y < y) {
			directions[directionCount] = Map.DIRECTION_NORTH; // Up
			directionCount++;
		} else {
			if (other.y > y) {
				directions[directionCount] = Map.DIRECTION_SOUTH; // Down
				directionCount++;
			}
		}
		
		if (directionCount == 0) {
			return false;
		}
		
		direction = directions[Global.getRandomNumber(directionCount)];
		
		other.beingKnockedBack = true;
		if (other.move(direction, false)) {
			other.move(direction, false);
			return true;
		} else {
			other.beingKnockedBack = false;
			return false;
		}
	}
	
	public boolean isNextTo(Point tile) {
		return this.isNextTo(tile.x, tile.y);
	}

	public boolean isNextTo(Actor actor) {
		return this.isNextTo(actor.x, actor.y);
	}
	
	/**
	 * Only the four orthogonal neighbours count; diagonal tiles and the actor's own tile return
	 * false.
	 */
	public boolean isNextTo(int x, int y) {
		int deltaX = Math.abs(this.x - x);
		int deltaY = Math.abs(this.y - y);
		
		if ((deltaX == 1 && deltaY == 0) || (deltaX == 0 && deltaY == 1)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Caps healing at the missing points and returns what was actually added: with 8 of 10 points,
	 * heal(5) adds and returns 2.
	 */
	public int heal(int amount) {
		assert(amount > 0);
		
		if ((maxHitPoints - hitPoints) < amount) {
			amount = maxHitPoints - hitPoints;
		}
		
		hitPoints += amount;
		
		assert(hitPoints <= maxHitPoints);

		return amount;
	}
	
	/**
	 * Hit points floor at 0. Reaching 0 gives the source experience equal to this actor's level
	 * and then calls die; poison passes a null source, so no one gains experience.
	 */
	public void takeDamage(int amount, Actor source) {
		hitPoints -= amount;
		if (hitPoints < 0) {
			hitPoints = 0;
		}
		
		if (hitPoints == 0) {
			if (source != null) {
				source.addExperience(level);
			}
			die(source);
		}
	}
	
	/**
	 * Gains are capped at the free mana and the applied amount is returned; losses return the
	 * requested amount even when mana stops at 0, so with 1 mana changeMana(-3) leaves 0 and
	 * returns -3.
	 */
	public int changeMana(int amount) {
		if (amount > 0) {
			if (maxManaPoints - manaPoints < amount) {
				amount = maxManaPoints - manaPoints;
			}
			manaPoints += amount;
			assert(manaPoints <= maxManaPoints);
		} else if (amount < 0) {
			manaPoints += amount;
			if (manaPoints < 0) {
				manaPoints = 0;
			}
			assert(manaPoints >= 0);
		}
		return amount;
	}	
	
	public abstract void die(Actor source);
	
	public abstract void doAction(long ticCount);
	
	// Override if interested in status accuracy / shield / speed changes
	protected void notifySpellEnded(int spellCode) {
	}
		
	/**
	 * A condition applied with a count of 4 stays active for the rest of the current turn and the
	 * actor's next three turns, expiring at the fourth startTurn. Poison is applied after actions
	 * are refilled, so it can kill the actor at the start of its turn.
	 */
	public void startTurn() {
		inTurn = true;
		canAttack = true;
		
		actionsRemaining = getActionsPerTurn();
		
		if (state == STATE_RETREATING) {
			state = STATE_ACTIVE;
		}
	
		// Timed spell effects; notifySpellEnded() gets the spell code
		if (shieldTurnCount > 0) {
			shieldTurnCount--;
			if (shieldTurnCount == 0) {
				// The codes passed to notifySpellEnded are the spell numbers used in cast: 2 is
				// shield, 0 is accuracy, 1 is speed.
				notifySpellEnded(2);
			}
		}
		if (accuracyTurnCount > 0) {
			accuracyTurnCount--;
			if (accuracyTurnCount == 0) {
				notifySpellEnded(0);
			}
		}
		if (speedTurnCount > 0) {
			speedTurnCount--;
			if (speedTurnCount == 0) {
				notifySpellEnded(1);
			}
		}
		if (poisoned) {
			takeDamage(1, null);
		}
	}
	
	/**
	 * Web and slime last only until the end of the affected actor's turn.
	 */
	public void endTurn() {
		inTurn = false;
		actionsRemaining = 0;

		webbed = false;
		slimed = false;
	}
	
	/**
	 * Timed conditions are reset to the full count rather than stacked. Speed also adds its
	 * actions at once, and they are only reported through getActionsRemaining while the actor is
	 * in its turn. Actors that reflect damage ignore web, slime and poison.
	 */
	public void addCondition(int conditionCode) {
		switch (conditionCode) {
			case CONDITION_SHIELD:
				shieldTurnCount = SPELL_CONDITION_TURN_COUNT;
				break;
			case CONDITION_ACCURACY:
				accuracyTurnCount = SPELL_CONDITION_TURN_COUNT;
				break;
			case CONDITION_SPEED:
				speedTurnCount = SPELL_CONDITION_TURN_COUNT;
				actionsRemaining += CONDITION_SPEED_AMOUNT;
				break;
			case CONDITION_WEBBED:
				if (!isReflectingDamage()) {
					webbed = true;
					Global.game.animations.animateDamageText(this, Global.getString("trapped"), 0);
					Audio.get().playSound(Audio.ATTACK_HIT);
				}
				break;
			case CONDITION_SLIMED:
				if (!isReflectingDamage()) {
					slimed = true;
					Global.game.animations.animateDamageText(this, Global.getString("slimed"), 0);
					Audio.get().playSound(Audio.ATTACK_HIT);
				}
				break;
			case CONDITION_POISONED:
				if (!isReflectingDamage()) {
					poisoned = true;
					Global.game.animations.animateDamageText(this, Global.getString("poisoned"), 0);
				}
				break;
			default:
				throw new InvalidParameterException("Unknown condition code: " + conditionCode);
		}
	}
	
	public boolean hasCondition(int conditionCode) {
		switch (conditionCode) {
			case CONDITION_SHIELD:
				if (shieldTurnCount > 0) {
					return true;
				} else {
					return false;
				}
			case CONDITION_ACCURACY:
				if (accuracyTurnCount > 0) {
					return true;
				} else {
					return false;
				}
			case CONDITION_SPEED:
				if (speedTurnCount > 0) {
					return true;
				} else {
					return false;
				}
			case CONDITION_WEBBED:
				return webbed;
			case CONDITION_SLIMED:
				return slimed;
			case CONDITION_POISONED:
				return poisoned;
			default:
				throw new InvalidParameterException("Unknown condition code: " + conditionCode);
		}
	}
	
	// Wandering actors do not path through doors
	protected ArrayList<Point> getShortestPath(int startX, int startY, int endX, int endY, boolean goThroughActors) {
		// The step limit is passed to the Pathfinder only when it is first created; later calls
		// reuse that instance.
		int pathfinderMaximumSteps = 50;
		
		if (finder == null) {
			finder = new Pathfinder(pathfinderMaximumSteps);
		}
		
		if (state == STATE_WANDERING) {
			return finder.findPath(startX, startY, endX, endY, false, goThroughActors);
		} else {
			// Actors in any state other than wandering may route through doors when canOpenDoors
			// is set.
			return finder.findPath(startX, startY, endX, endY, canOpenDoors, goThroughActors);
		}
	}
}

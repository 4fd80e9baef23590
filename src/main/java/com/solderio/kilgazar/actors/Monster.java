/*
 * Drives a computer-controlled enemy on the tile map. When initializeActor runs, each creature
 * code looks up its stats, its door, aggression and boss flags, and an ability bit set from static
 * tables. Each turn, startTurn resets the per-turn flags, rolls the remaining-action slot at which
 * the special ability fires, and builds a path. doAction is then called repeatedly with elapsed
 * tics and spends one action per step, move, melee hit, special ability or retreat. Targets come
 * from map line-of-sight flags with one bit per player, and paths are point lists whose first
 * entry is the monster's own tile.
 */
package com.solderio.kilgazar.actors;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.ActorProvider;
import com.solderio.kilgazar.provider.ObjectProvider;
import com.solderio.kilgazar.provider.SpellProvider;
import com.solderio.kilgazar.ui.render.AnimationRenderer;

import java.awt.Point;
import java.util.ArrayList;

public class Monster extends Actor {
	/**
	 * Length of one visible step in tics. doAction divides it by the actions per turn, so a
	 * four-move monster waits 50 tics between visible steps.
	 */
	protected static final int TICS_PER_ACTION = 200;
	/**
	 * Percent chance per turn that startTurn schedules the attack-type ability; a roll below 80
	 * out of 100 succeeds.
	 */
	protected static final int SPECIAL_ATTACK_CHANCE = 80;
	/**
	 * Largest distance getPlayerForGrapple accepts. lungeAtPlayer uses it minus one, 3, as the
	 * route length of a lunge: own tile, one step, player's tile.
	 */
	protected static final int GRAPPLE_DISTANCE = 4;
	/**
	 * A retreat starts only when the closest visible player is at most this far, and
	 * getRetreatPath stops once its running distance passes it.
	 */
	protected static final int RETREAT_DISTANCE = 3;
	/**
	 * Half-width of the square healOthers scans, so 4 covers a 9 by 9 area centred on the healer.
	 */
	protected static final int HEAL_DISTANCE = 4;
	protected static final int HEAL_AMOUNT = 5;
	protected static final int HEAL_MANA_COST = 1;
	protected static final int SUMMON_MANA_COST = 3;
	/**
	 * SUMMON_GUARD_RANGE random values minus SUMMON_GUARD_RADIUS give offsets from -2 to 2 around
	 * the summon centre, and the centre itself is rerolled.
	 */
	protected static final int SUMMON_GUARD_ATTEMPTS = 5;
	protected static final int SUMMON_GUARD_RADIUS = 2;
	protected static final int SUMMON_GUARD_RANGE = 5;
	/**
	 * Tile the monster is heading for. -1 in both coordinates means no destination, which doAction
	 * answers by choosing a random wander target and ending the turn.
	 */
	protected int nextDestinationX;
	protected int nextDestinationY;
	/**
	 * Planned route where index 0 is the current tile and index 1 the next step. hasPath needs at
	 * least two points, and goDirection removes the head after each successful move.
	 */
	protected ArrayList<Point> path;
	/**
	 * Candidate route to another player, built by checkForNewPath only to compare its length with
	 * path.
	 */
	protected ArrayList<Point> tempPath;
	protected int movesPerTurn;
	protected boolean boss;
	/**
	 * Bit set from the abilities column. The low four bits (ATTACK_TYPE_MASK) hold one attack-type
	 * number from 1 to 9, and higher bits such as POISONOUS or RETREAT are independent flags
	 * tested by hasAbility.
	 */
	protected int abilities;
	/**
	 * Cleared in startTurn; it stops doSpecialAbility from firing twice within a turn.
	 */
	protected boolean didSpecialAbilityThisTurn = false;
	/**
	 * Set after one failed action so doAction gives the monster one more try; a second failure
	 * ends its turn.
	 */
	protected boolean usedLastActionChance = false;
	/**
	 * Remaining-action count at or below which doAction tries the special ability. 0 means never
	 * this turn, and 1 means on the last action.
	 */
	protected int specialAbilityMove;

	/**
	 * Percent rolls in die: an item survives a roll below 40 and, without arrows, is replaced by a
	 * sack on a roll below 60.
	 */
	private static final int DROP_ITEM_CHANCE = 40;
	private static final int DROP_GOLD_INSTEAD_CHANCE = 60;

	/**
	 * Column indices into each START_ATTRIBUTES row.
	 */
	private static final int MONSTER_INFO_CODE = 0;
	private static final int MONSTER_INFO_MAXHITPOINTS = 1;
	private static final int MONSTER_INFO_MAXMANAPOINTS = 2;
	private static final int MONSTER_INFO_MELEEBASE = 3;
	private static final int MONSTER_INFO_PROJECTILEBASE = 4;
	private static final int MONSTER_INFO_MAGICBASE = 5;
	private static final int MONSTER_INFO_DEFENSEBASE = 6;
	private static final int MONSTER_INFO_MOVESPERTURN = 7;
	private static final int MONSTER_INFO_WANDER = 8;
	private static final int MONSTER_INFO_DROPITEM = 9;
	private static final int MONSTER_INFO_ABILITIES = 10;

	/**
	 * Values of the wander column, returned by getWanderType.
	 */
	public static final int WANDER_SOMETIMES = 0;
	public static final int WANDER_NEVER = 1;
	public static final int WANDER_ALWAYS = 2;

	private static final int NO_ABILITIES = 0;

	/**
	 * Attack types are plain numbers stored in the masked low bits, so a monster holds only one
	 * and they are compared with ==, not tested as flags.
	 */
	private static final int ARROW_ATTACK = 1;
	private static final int WEB_ATTACK = 2;
	private static final int SLIME_ATTACK = 3;
	private static final int FIRE_ATTACK = 4;
	private static final int LIGHTNING_ATTACK = 5;
	private static final int BOMB_ATTACK = 6;
	private static final int GRAPPLE_ATTACK = 7;
	private static final int HEAL_OTHERS = 8;
	private static final int LUNGE = 9;
	private static final int ATTACK_TYPE_MASK = 0xF;

	/**
	 * Bit flags above the attack-type bits; several can be combined with |, as in KNOCKBACK |
	 * LUNGE.
	 */
	private static final int POISONOUS = 16;
	private static final int KNOCKBACK = 32;
	private static final int VAMPIRIC = 64;

	private static final int RETREAT = 256;

	private static final int SUMMON_GUARDS = 4096;
	private static final int SUMMON_IMPS = 8192;

	/**
	 * One row per creature code, found by a linear scan of the first column. The item column holds
	 * a drop code, or 0 for none.
	 */
	private static final int[][] START_ATTRIBUTES = {
		// code, hp, mp, melee, proj, magic, def, moves, wander,			item,	abilities
		{8,		1, 0, 3, 5, 0,	1, 4, WANDER_SOMETIMES, 0, 		WEB_ATTACK},
		{9,		2, 0, 4, 0, 0, 	2, 4, WANDER_ALWAYS, 	0, 		POISONOUS},
		{10,	2, 0, 3, 0, 0, 	1, 5, WANDER_ALWAYS, 	0, 		RETREAT},
		{11,	4, 0, 5, 0, 0, 	3, 4, WANDER_SOMETIMES, 0, 		RETREAT},
		{12,	5, 0, 6, 0, 0, 	5, 3, WANDER_SOMETIMES, 0, 		KNOCKBACK | LUNGE},
		{14,	6, 0, 7, 0, 0, 	4, 3, WANDER_ALWAYS, 	0, 		LUNGE},
		{15,	30, 10, 10, 0, 10, 6, 5, WANDER_NEVER, 	0,		VAMPIRIC | LIGHTNING_ATTACK},
		{16,	2, 0, 4, 0, 0, 	2, 5, WANDER_ALWAYS, 	0, 		POISONOUS},
		{17,	3, 0, 4, 5, 0, 	4, 3, WANDER_SOMETIMES, 0, 		SLIME_ATTACK},
		{18,	5, 0, 3, 6, 0, 	4, 4, WANDER_NEVER, 	263, 	RETREAT | ARROW_ATTACK},
		{19,	7, 0, 5, 0, 0, 	5, 4, WANDER_SOMETIMES, 258, 	NO_ABILITIES},
		{20,	10, 0, 9, 0, 0, 7, 4, WANDER_SOMETIMES, 261, 	KNOCKBACK},
		{22,	7, 3, 6, 0, 5, 	5, 5, WANDER_SOMETIMES, 276, 	RETREAT | HEAL_OTHERS},
		{23,	40, 0, 15, 10, 0, 10, 5, WANDER_NEVER, 	0, 		KNOCKBACK | GRAPPLE_ATTACK},
		{24,	6, 0, 6, 0, 0, 	6, 4, WANDER_ALWAYS, 	0, 		NO_ABILITIES},
		{25,	7, 0, 7, 0, 0, 	7, 4, WANDER_SOMETIMES, 259, 	RETREAT},
		{26,	12, 0, 10, 0, 0, 11, 3, WANDER_SOMETIMES, 0,	KNOCKBACK | LUNGE},
		{27,	9, 0, 9, 0, 0, 	9, 5, WANDER_SOMETIMES, 259, 	RETREAT},
		{28,	10, 4, 8, 0, 8, 6, 5, WANDER_SOMETIMES, 277, 	RETREAT | FIRE_ATTACK},
		{30,	12, 6, 10, 0, 6, 8, 5, WANDER_ALWAYS, 	0, 		FIRE_ATTACK},
		{31,	50, 15, 12, 0, 10, 10, 6, WANDER_NEVER, 0,		SUMMON_GUARDS | RETREAT | LIGHTNING_ATTACK},
		{32,	7, 0, 8, 0, 0, 	6, 6, WANDER_ALWAYS, 	0, 		RETREAT},
		{33,	9, 0, 9, 0, 0, 	7, 5, WANDER_SOMETIMES, 261, 	NO_ABILITIES},
		{34,	13, 0, 10, 0, 0, 10, 3, WANDER_SOMETIMES, 0, 	KNOCKBACK},
		{35,	13, 6, 10, 0, 9, 8, 5, WANDER_SOMETIMES, 0, 	FIRE_ATTACK},
		{36,	11, 9, 9, 0, 10, 7, 5, WANDER_SOMETIMES, 287, 	LIGHTNING_ATTACK},
		{38,	13, 0, 12, 0, 0, 11, 5, WANDER_ALWAYS, 	0,		LUNGE},
		{39,	60, 18, 20, 0, 14, 13, 6, WANDER_NEVER, 0,		SUMMON_IMPS | RETREAT | KNOCKBACK | BOMB_ATTACK},
	};

	/**
	 * Creature-code lists checked by linear scans in isSwarmingMonster, initializeActor, isBoss
	 * and canSpawnInside.
	 */
	private static final int[] SWARM = {10, 11, 16, 18, 24, 25, 32};
	private static final int[] CAN_OPEN_DOORS = {12, 14, 15, 18, 19, 20, 22, 23, 25, 26, 27, 28, 30, 31, 32, 33, 34, 35, 36, 39};
	private static final int[] AGGRESSIVE = {15, 23, 31, 39};
	private static final int[] BOSSES = {15, 23, 31, 39};
	private static final int[] CAN_SPAWN_INSIDE = {
			8, 10, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25,
			26, 27, 28, 30, 31, 32, 33, 34, 35, 36, 38, 39,
			};
	
	/**
	 * Starts with no destination; activate or checkForNewPath sets a target later.
	 */
	public Monster(int objectCode, int x, int y) {
		super(objectCode, x, y);
		nextDestinationX = -1;
		nextDestinationY = -1;
	}

	/**
	 * Builds from saved data through Actor. The destination is not read from the data and starts
	 * empty.
	 */
	public Monster(byte[] data, int fileVersion) {
		super(data, fileVersion);
		nextDestinationX = -1;
		nextDestinationY = -1;
	}

	/**
	 * Returns the row whose first column equals code, or -1 when none matches. Callers index
	 * START_ATTRIBUTES with the result directly, so they need a code listed in the table.
	 */
	private static int getMonsterInfoIndex(int code) {
		for (int index = 0; index < START_ATTRIBUTES.length; index++) {
			if (START_ATTRIBUTES[index][MONSTER_INFO_CODE] == code) {
				return index;
			}
		}
		return -1;
	}
	
	/**
	 * Static check against BOSSES for callers that have only a code; instances keep the answer in
	 * the boss field set by initializeActor.
	 */
	public static boolean isBoss(int code) {
		for (int x = 0; x < BOSSES.length; x++) {
			if (BOSSES[x] == code) {
				return true;
			}
		}
		return false;
	}
	
	public static int getWanderType(int code) {
		return START_ATTRIBUTES[getMonsterInfoIndex(code)][MONSTER_INFO_WANDER];
	}

	public static boolean isSwarmingMonster(int code) {
		for (int x = 0; x < SWARM.length; x++) {
			if (SWARM[x] == code) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when every bit of abilityFlag is set, so it suits the single-bit flags rather than
	 * attack-type numbers.
	 */
	private boolean hasAbility(int abilityFlag) {
		if ((abilities & abilityFlag) == abilityFlag) {
			return true;
		}
		return false;
	}
	
	/**
	 * Copies the table row into the actor's stats, sets door, aggression and boss flags from the
	 * code lists, and gives arrow users 10 arrows. It calls super.initializeActor() last, so the
	 * base class sees the filled-in values.
	 */
	@Override
	protected void initializeActor() {
		int index = getMonsterInfoIndex(code);
		maxHitPoints = START_ATTRIBUTES[index][MONSTER_INFO_MAXHITPOINTS];
		maxManaPoints = START_ATTRIBUTES[index][MONSTER_INFO_MAXMANAPOINTS];
		meleeBase = START_ATTRIBUTES[index][MONSTER_INFO_MELEEBASE];
		defenseBase = START_ATTRIBUTES[index][MONSTER_INFO_DEFENSEBASE];
		projectileBase = START_ATTRIBUTES[index][MONSTER_INFO_PROJECTILEBASE];
		magicBase = START_ATTRIBUTES[index][MONSTER_INFO_MAGICBASE];
		movesPerTurn = START_ATTRIBUTES[index][MONSTER_INFO_MOVESPERTURN];
		abilities = START_ATTRIBUTES[index][MONSTER_INFO_ABILITIES];

		for (int x = 0; x < CAN_OPEN_DOORS.length; x++) {
			if (CAN_OPEN_DOORS[x] == code) {
				canOpenDoors = true;
				break;
			}
		}
		for (int x = 0; x < AGGRESSIVE.length; x++) {
			if (AGGRESSIVE[x] == code) {
				aggressive = true;
				break;
			}
		}
		for (int x = 0; x < BOSSES.length; x++) {
			if (BOSSES[x] == code) {
				boss = true;
				break;
			}
		}
		if (((abilities & ATTACK_TYPE_MASK) == ARROW_ATTACK)) {
			arrows = 10;
		}
		
		super.initializeActor();
	}
	
	/**
	 * Restores the table stats and abilities, then clamps current hit and mana points so they
	 * never exceed the restored maxima. Door, boss and arrow state are left as they are.
	 */
	public void resetAttributes() {
		int index = getMonsterInfoIndex(code);
		maxHitPoints = START_ATTRIBUTES[index][MONSTER_INFO_MAXHITPOINTS];
		maxManaPoints = START_ATTRIBUTES[index][MONSTER_INFO_MAXMANAPOINTS];
		meleeBase = START_ATTRIBUTES[index][MONSTER_INFO_MELEEBASE];
		projectileBase = START_ATTRIBUTES[index][MONSTER_INFO_PROJECTILEBASE];
		magicBase = START_ATTRIBUTES[index][MONSTER_INFO_MAGICBASE];
		defenseBase = START_ATTRIBUTES[index][MONSTER_INFO_DEFENSEBASE];
		movesPerTurn = START_ATTRIBUTES[index][MONSTER_INFO_MOVESPERTURN];
		abilities = START_ATTRIBUTES[index][MONSTER_INFO_ABILITIES];
		if (hitPoints > maxHitPoints) {
			hitPoints = maxHitPoints;
		}
		if (manaPoints > maxManaPoints) {
			manaPoints = maxManaPoints;
		}
	}
	
	/**
	 * Grows stats by amount: the primary pool and stat get the full amount and the secondary ones
	 * get half, rounded up. For a monster with mana and magic, amount 3 adds 3 mana, 2 hit points,
	 * 3 magic, 2 melee and 3 defense; a monster with neither gets 3 hit points, 3 melee and 3
	 * defense.
	 */
	public void incrementAttributes(int amount) {
		int index = getMonsterInfoIndex(code);
		if (START_ATTRIBUTES[index][MONSTER_INFO_MAXMANAPOINTS] > 0) {
			maxManaPoints += amount;
			manaPoints += amount;
			maxHitPoints += (amount + 1) / 2;
			hitPoints += (amount + 1) / 2;
		} else {
			maxHitPoints += amount;
			hitPoints += amount;
		}
		if (START_ATTRIBUTES[index][MONSTER_INFO_MAGICBASE] > 0) {
			magicBase += amount;			
			meleeBase += (amount + 1) / 2;			
		} else if (START_ATTRIBUTES[index][MONSTER_INFO_PROJECTILEBASE] > 0) {
			projectileBase += amount;			
			meleeBase += (amount + 1) / 2;			
		} else {
			meleeBase += amount;			
		}
		defenseBase += amount;
	}
	
	/**
	 * Experience is set from the level held before this call, and only then is the new level
	 * stored, so the order of these two lines decides the experience value.
	 */
	public void setLevel(int level) {
		experience = this.level * 10;
		this.level = level;
	}
	
	@Override
	public String getName() {
		return Monster.getName(code);
	}

	/**
	 * Maps a creature code to its localised name through Global.getString; codes without a case
	 * give null.
	 */
	public static String getName(int code) {
		switch (code) {
		case 8: return Global.getString("spider");
		case 9: return Global.getString("snake");
		case 10: return Global.getString("bat");
		case 11: return Global.getString("wolf");			
		case 12: return Global.getString("bear");
		case 14: return Global.getString("zombie");	
		case 15: return Global.getString("vampire");
		case 16: return Global.getString("rat");
		case 17: return Global.getString("slug");
		case 18: return Global.getString("goblin");
		case 19: return Global.getString("dungeon_guard");			
		case 20: return Global.getString("executioner");
		case 22: return Global.getString("priest");
		case 23: return Global.getString("butcher");		
		case 24: return Global.getString("skeleton");
		case 25: return Global.getString("royal_guard");
		case 26: return Global.getString("ogre");
		case 27: return Global.getString("captain");
		case 28: return Global.getString("dark_mage");
		case 30: return Global.getString("minor_demon");
		case 31: return Global.getString("evil_queen");
		case 32: return Global.getString("imp");
		case 33: return Global.getString("satyr");
		case 34: return Global.getString("golem");
		case 35: return Global.getString("fire_skeleton");
		case 36: return Global.getString("witch");
		case 38: return Global.getString("hellhound");
		case 39: return Global.getString("large_demon");
		default: return null;
		}
	}
	
	/**
	 * Adds CONDITION_SPEED_AMOUNT to the table's moves while the speed condition is active.
	 * doAction also divides TICS_PER_ACTION by this result.
	 */
	@Override
	public int getActionsPerTurn() {
		int actionCount = movesPerTurn;
		if (hasCondition(CONDITION_SPEED)) {
			actionCount += CONDITION_SPEED_AMOUNT;
		}
		return actionCount;
	}

	@Override
	public void die(Actor source) {
		// A dead monster stays dead, so dying twice does nothing. The actor is removed
		// from the map before the state changes.
		if (state == STATE_DEAD) {	// Already dead
			return;
		}
		
		// Only an exact Player class credits the kill, because subclasses do not match getClass().
		if (source.getClass() == Player.class) {
			((Player)source).incrementKills();
		}
		GameState.map.removeActor(this);

		state = STATE_DEAD;
		Global.debug.println(getName() + " @ " + x + "," + y + " died.");
		// Ordinary monsters play effects and roll loot; bosses skip loot and end the level
		// instead.
		if (!boss) {
			if (GameState.map.hasLineOfSight(x, y)) {
				Audio.get().playSound(Audio.DEATH);
			}
			Global.game.animations.addSmokeAnimation(x, y);
			Global.game.checkForHoverActor();

			// Item column for this code, 0 when the monster carries nothing.
			int index = getMonsterInfoIndex(code);
			int itemCode = START_ATTRIBUTES[index][MONSTER_INFO_DROPITEM];
			
			// Arrow carriers keep a random part of their arrows, which are dropped in bundles
			// further down.
			if (arrows > 0) {
				switch (itemCode) {
				// For these two item codes the item stands in for the arrows. With more than 5
				// arrows and none of the item in the current player's inventory, the item drops
				// and the method returns with arrows zeroed. Otherwise arrows are capped at 5 and
				// cut to a random count of at least one, and itemCode becomes 0 so the item itself
				// is not dropped.
				case 262:
				case 263:
					if (arrows > 5) {
						if (Game.players.getCurrentPlayer().getInventoryItemCount(itemCode) == 0) {	// Always drop the item if the player has none
							arrows = 0;
							GameState.map.dropObject(x, y, itemCode);
							return;
						} else {
							arrows = 5;
						}
					}
					arrows = 1 + Global.getRandomNumber(arrows);		
					itemCode = 0;
					break;
				default:
					break;
				}
				// Any other item survives only on a roll below DROP_ITEM_CHANCE.
				if (itemCode > 0 && Global.getRandomNumber(100) >= DROP_ITEM_CHANCE) {
					itemCode = 0;
				}
			} else {
				// With no arrows, DROP_ITEM_CHANCE (40%) decides whether anything drops at all. A
				// monster with no item then drops a sack. Otherwise a sack replaces its item
				// DROP_GOLD_INSTEAD_CHANCE (60%) of the time.
				if (Global.getRandomNumber(100) >= DROP_ITEM_CHANCE) {
					return;
				}
				if (itemCode == 0) {
					itemCode = ObjectProvider.SACK;
				} else if (Global.getRandomNumber(100) < DROP_GOLD_INSTEAD_CHANCE) {
					itemCode = ObjectProvider.SACK;
				}
			}
			
			if (itemCode > 0) {
				GameState.map.dropObject(x, y, itemCode);
			}
			
			// Splits the arrows greedily into drops worth 5, 3, 2 and 1; for example, 9 arrows
			// become one 5, one 3 and one 1. Each branch lowers arrows, so the loop ends at 0.
			while (arrows > 0) {
				if (arrows >= 5) {
					GameState.map.dropObject(x, y, 283);
					arrows -= 5;
				} else if (arrows >= 3) {
					GameState.map.dropObject(x, y, 282);
					arrows -= 3;
				} else if (arrows == 2) {
					GameState.map.dropObject(x, y, 281);
					arrows -= 2;
				} else if (arrows == 1) {
					GameState.map.dropObject(x, y, 280);
					arrows--;
				}
			}
		} else {
			Global.game.animations.addSmokeAnimation(x, y);
			Global.game.animations.addSmallExplosions(x, y);
			// Only this boss code adds the lightning ring before the level ends.
			if (code == 39) {
				Global.game.animations.addSurroundingLightning(x, y, 50);
			}
			Global.game.endLevel();
		}		
	}

	public static boolean canSpawnInside(int code) {
		for (int x = 0; x < CAN_SPAWN_INSIDE.length; x++) {
			if (CAN_SPAWN_INSIDE[x] == code) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bosses open their taunt only on the first activation, while still STATE_INACTIVE. The
	 * monster then aims at the given player position through checkForNewPath.
	 */
	public void activate(int playerX, int playerY) {
		if (this.state == STATE_INACTIVE && boss) {
			Global.game.openBossTaunt(code);
		}
		super.activate();
		checkForNewPath(playerX, playerY);
	}
	
	public void checkForNewPath(int playerX, int playerY) {	// If the monster is already headed toward a player, make sure it is going to be the closest player
		Actor actor = GameState.map.getActorAt(playerX, playerY);
		if (actor != null && actor.getClass() == Player.class && ((Player)actor).isSneaking()) {
			return;
		}
		
		// A wandering monster switches straight to the player. A sneaking
		// player at the given tile never changes the target.
		if (nextDestinationX == -1 || state == STATE_WANDERING) {	// Not already heading toward a player
			setDestination(playerX, playerY);
			return;
		}
		
		// Tries a route to the new player first; if none exists, the current target is kept.
		tempPath = getShortestPath(x, y, playerX, playerY, false);
		if (tempPath == null) {
			return;
		}
		
		// Looks at what now stands on the current destination tile.
		actor = GameState.map.getActorAt(nextDestinationX, nextDestinationY);
		if (actor == null || actor.getClass() != Player.class) {	// Wasn't following a player so lets follow this one.
			setDestination(playerX, playerY);
			return;
		}
		
		// The current route may have been cleared, so it is rebuilt before the lengths are
		// compared.
		if (!hasPath()) {
			findPathTo(nextDestinationX, nextDestinationY);
		}

		if (path == null || tempPath.size() < path.size()) {	// Its shorter so should follow this player instead
			setDestination(playerX, playerY);
			return;
		}
	}
	
	/**
	 * Activation without a player position starts the monster wandering.
	 */
	@Override
	public void activate() {
		super.activate();
		setRandomDestination();
	}
	
	/**
	 * Tries up to five random tiles, skipping its own tile and blocked tiles, and keeps the first
	 * one getShortestPath reaches. If all five fail, the destination is cleared to -1, -1 while
	 * the state stays STATE_WANDERING.
	 */
	private void setRandomDestination() {
		final int WANDER_RANGE = 5;
		final int MAX_ATTEMPTS = 5;
		state = STATE_WANDERING;
		
		for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
			// getRandomNumber(n) serves elsewhere as an index below n, so getRandomNumber(11) - 5
			// spans offsets from -5 to 5 on each axis.
			int newX = x + Global.getRandomNumber(WANDER_RANGE * 2 + 1) - WANDER_RANGE;
			int newY = y + Global.getRandomNumber(WANDER_RANGE * 2 + 1) - WANDER_RANGE;
			if ((newX == x && newY == y) || GameState.map.isTileBlocked(newX, newY)) {
				continue;
			}
			path = getShortestPath(x, y, newX, newY, false);
			if (path != null) {
				nextDestinationX = newX;
				nextDestinationY = newY;
				return;
			}
		}
		setDestination(-1, -1);
	}
	
	/**
	 * Setting a destination always discards the old path; the next startTurn or findPathTo call
	 * rebuilds it.
	 */
	private void setDestination(int x, int y) {
		nextDestinationX = x;
		nextDestinationY = y;		
		path = null;
	}
	
	public void clearPath() {
		setDestination(-1, -1);
	}

	/**
	 * Order matters: the per-turn flags reset, the ability slot is rolled, a path is built to any
	 * stored destination, and only then is the slot adjusted, because that adjustment depends on
	 * hasPath.
	 */
	@Override
	public void startTurn() {
		if (!isActive()) {
			return;
		}
		super.startTurn();
		
		usedLastActionChance = false;
		didSpecialAbilityThisTurn = false;
		specialAbilityMove = 0;
		if (state == STATE_ACTIVE && (abilities & ATTACK_TYPE_MASK) > 0) {
			int chance = Global.getRandomNumber(100);
			if (chance < SPECIAL_ATTACK_CHANCE) {
				if ((abilities & ATTACK_TYPE_MASK) == LUNGE) {
					specialAbilityMove = 1;
				} else {
					// Picks a slot from 1 to actionsRemaining. With 4 actions and a slot of 3,
					// doAction moves once and tries the ability when 3 actions remain. Lunges
					// always use slot 1, the last action, which lungeAtPlayer requires.
					specialAbilityMove = 1 + Global.getRandomNumber(actionsRemaining);
				}
			}
		}
		
		// A destination set by setDestination has a null path, so it is routed here.
		if ((nextDestinationX >= 0) && (nextDestinationY >= 0) && path == null) {
			findPathTo(nextDestinationX, nextDestinationY);
		}
		
		if (specialAbilityMove > 1 && !hasPath()) {
			specialAbilityMove = 1;	// lets give them move attack
		}
		
		checkActivatedPlayer();
	}

	/**
	 * Nearest player who sees the monster and is neither sneaking nor dead. Ties keep the lower
	 * index because the test is strict, and -1 means none.
	 */
	private int getClosestVisiblePlayer() {
		int minIndex = -1;
		int minDist = 0;
		int testDist = 0;
		int flags = GameState.map.getLineOfSightFlags(x, y);
		
		for (int index = 0; index < Game.players.getPlayerCount(); index++) {
			if (isValidPlayerTarget(flags, index)) {
				testDist = distanceTo(Game.players.getPlayer(index));
				if (minIndex == -1 || testDist < minDist) {
					minIndex = index;
					minDist = testDist;
				}
			}
		}
		return minIndex;
	}
	
	/**
	 * Collects qualifying indices into a scratch array sized to the player count and returns one
	 * at random, or -1 when there are none.
	 */
	private int getRandomVisiblePlayer() {
		int[] players = new int[Game.players.getPlayerCount()];
		int choices = 0;
		int flags = GameState.map.getLineOfSightFlags(x, y);
		
		for (int index = 0; index < Game.players.getPlayerCount(); index++) {
			if (isValidPlayerTarget(flags, index)) {
				players[choices] = index;
				choices++;
			}			
		}
		if (choices == 0) {
			return -1;
		}
		return players[Global.getRandomNumber(choices)];
	}

	
	/**
	 * Works like getRandomVisiblePlayer but also skips players who already carry conditionCode, so
	 * the condition is not thrown at someone already affected.
	 */
	private int getRandomVisiblePlayerWithoutCondition(int conditionCode) {
		int[] players = new int[Game.players.getPlayerCount()];
		int choices = 0;
		int flags = GameState.map.getLineOfSightFlags(x, y);
		
		for (int index = 0; index < Game.players.getPlayerCount(); index++) {
			if (isValidPlayerTarget(flags, index) && !Game.players.getPlayer(index).hasCondition(conditionCode)) {
				players[choices] = index;
				choices++;
			}
		}
		if (choices == 0) {
			return -1;
		}
		return players[Global.getRandomNumber(choices)];
	}

	/**
	 * Checks the four orthogonal neighbours for an exact Player, guarding each map edge before
	 * looking.
	 */
	private boolean isNextToAPlayer() {
		Actor test;
		
		if (x > 0) {
			test = GameState.map.getActorAt(x - 1, y);
			if (test != null && test.getClass() == Player.class) {
				return true;
			}
		}
		if (y > 0) {
			test = GameState.map.getActorAt(x, y - 1);
			if (test != null && test.getClass() == Player.class) {
				return true;
			}
		}
		if (x < GameState.map.getWidth() - 1) {
			test = GameState.map.getActorAt(x + 1, y);
			if (test != null && test.getClass() == Player.class) {
				return true;
			}
		}
		if (y < GameState.map.getHeight() - 1) {
			test = GameState.map.getActorAt(x, y + 1);
			if (test != null && test.getClass() == Player.class) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Acts only in hotseat games. It switches the view to a player who can see this monster,
	 * preferring the player being chased, otherwise the first valid player by index.
	 */
	private void checkActivatedPlayer() {
		if (Global.game.getGameType() != Game.GAME_TYPE_HOTSEAT) {
			return;
		}

		int flags = GameState.map.getLineOfSightFlags(x, y);
		int index;
		
		if (flags > 0) {
			if (nextDestinationX > -1 && nextDestinationY > -1) {	// already chasing a player
				Actor actor = GameState.map.getActorAt(nextDestinationX, nextDestinationY);
				if (actor != null && actor.getClass() == Player.class) {
					if ((flags & ((Player)actor).getIDFlag()) > 0) {
						Game.players.activatePlayerViewOnly(((Player)actor).getID());
						return;
					}
				}
			}
			
			for (index = 0; index < Game.players.getPlayerCount(); index++) {
				if (isValidPlayerTarget(flags, index)) {					
					Game.players.activatePlayerViewOnly(index);
					return;
				}
			}
		}
	}
	
	/**
	 * Runs at most once per turn and only while some player can see the monster. The attack type
	 * picks the action; if that fails and the type is not arrows, summoning guards and then imps
	 * are tried. Returns true when something was done.
	 */
	private boolean doSpecialAbility() {
		if (didSpecialAbilityThisTurn) {
			return false;
		}
		if (GameState.map.isVisibleByAnyPlayer(x, y)) {
			int attackType = abilities & ATTACK_TYPE_MASK;			
			switch (attackType) {
			case ARROW_ATTACK:
				int playerIndex = getRandomVisiblePlayer();
				if (arrows > 0 && playerIndex >= 0) {
					attack(Game.players.getPlayer(playerIndex), PROJECTILE);
					didSpecialAbilityThisTurn = true;
				}
				break;
			case WEB_ATTACK:
			case SLIME_ATTACK:
				// The condition code passed is 2 + attackType. The result stands even on a miss,
				// because fireNonAttackProjectile returns true whenever it fires.
				playerIndex = getRandomVisiblePlayerWithoutCondition(2 + attackType);
				if (playerIndex >= 0) {
					didSpecialAbilityThisTurn = fireNonAttackProjectile(Game.players.getPlayer(playerIndex), attackType);
				}
				break;
			case FIRE_ATTACK: didSpecialAbilityThisTurn = castSpell(3); break;
			case LIGHTNING_ATTACK: didSpecialAbilityThisTurn = castSpell(4); break;
			case BOMB_ATTACK: didSpecialAbilityThisTurn = castSpell(5); break;
			case GRAPPLE_ATTACK: didSpecialAbilityThisTurn = throwGrappleAtPlayer(); break;
			case HEAL_OTHERS: didSpecialAbilityThisTurn = healOthers(); break;
			case LUNGE: didSpecialAbilityThisTurn = lungeAtPlayer(); break;
			}
			
			if (attackType != ARROW_ATTACK && !didSpecialAbilityThisTurn && hasAbility(SUMMON_GUARDS)) {
				didSpecialAbilityThisTurn = summonMonster(25);
			}
			
			if (attackType != ARROW_ATTACK && !didSpecialAbilityThisTurn && hasAbility(SUMMON_IMPS)) {
				didSpecialAbilityThisTurn = summonMonster(32);
			}
			
			// An ability that clears canAttack, such as healing another monster, sends a
			// retreating monster away right after.
			if (didSpecialAbilityThisTurn && !canAttack) {
				if (hasAbility(RETREAT)) {
					startRetreat();
				} 
			}
		}
			
		return didSpecialAbilityThisTurn;
	}
	
	/**
	 * Called repeatedly with elapsed tics. An action in progress holds the monster until its
	 * actionTics run out, which spends one action. After that it picks a wander target, tries the
	 * special ability, or steps or attacks along its path.
	 */
	@Override
	public void doAction(long tics) {
		if (!isActive()) {
			return;
		}
		checkActivatedPlayer();
		switch (state) {
		// With actionTics at 0 the grapple pull runs and a full action delay starts. Later calls
		// count that delay down and return the monster to STATE_ACTIVE, after which it falls
		// through to normal handling.
		case STATE_GRAPPLE:	// being grappled
			if (actionTics == 0) {
				grapplePlayer();	
				actionTics = TICS_PER_ACTION;
				return;
			} else {
				actionTics -= tics;
				if (actionTics > 0) {
					return;
				}
				if (actionTics < 0) {
					actionTics = 0;
				}
				state = STATE_ACTIVE;
			}
			break;
		}
		
		// Leftover tics are discarded by clamping to 0. The action whose delay just ended is
		// counted here, not when it started.
		if (actionTics > 0) {
			actionTics -= tics;
			if (actionTics > 0) {
				return;
			}
			if (actionTics < 0) {
				actionTics = 0;
			}
			actionsRemaining--;
			if (actionsRemaining == 0) {
				endTurn();
				return;
			}
		}

		// Reaching the destination, or having none, ends the turn after a new wander target is
		// chosen.
		if (nextDestinationX == -1 || nextDestinationY == -1 || (x == nextDestinationX && y == nextDestinationY)) {
			setRandomDestination();
			endTurn();
			return;
		}
		
		// Tried once the remaining actions drop to the slot rolled in startTurn; a successful
		// ability uses up this call.
		if (!didSpecialAbilityThisTurn && (actionsRemaining <= specialAbilityMove)) {
			if (doSpecialAbility()) {
				return;
			}
		}

		boolean didAction = false;

		if (hasPath()) {
			int direction = getDirectionToNextPathTile();
			if (direction != Map.DIRECTION_NONE) {
				didAction = goDirection(direction, true);
			}
		}

		// With canAttack false, a monster with RETREAT starts a retreat on the first such call and
		// ends the turn when a retreat step fails. Others that stand next to a player lose all
		// their remaining actions.
		if (!canAttack) {
			if (hasAbility(Monster.RETREAT)) {
				if (state != STATE_RETREATING) {
					startRetreat();
					return;
				}
				
				if (!didAction) {
					endTurn();
					return;
				} 
			} else if (isNextToAPlayer()) {
				actionsRemaining = 0;
			}
		}

		if (actionsRemaining == 0) {
			endTurn();
			return;
		}

		if (didAction) {
			// Visible monsters wait TICS_PER_ACTION divided by actions per turn before the action
			// is counted, e.g. 200 / 5 = 40 tics. Unseen monsters count it at once.
			if (GameState.map.hasLineOfSight(x, y)) {	// only slow down when visible
				actionTics = TICS_PER_ACTION / getActionsPerTurn();
				findNewPathOrEndTurn();
			} else {
				actionTics = 0;
				actionsRemaining--;
				if (actionsRemaining == 0) {
					endTurn();
				}
			}
		} else {
			// A failed move or attack gets one retry: the path is dropped, the special ability is
			// tried whatever its slot and then marked done, and a second failure ends the turn.
			if (usedLastActionChance) {
				clearPath();
				endTurn();
				return;
			}
			usedLastActionChance = true;
			clearPath();
			doSpecialAbility();
			didSpecialAbilityThisTurn = true;
			if (nextDestinationX == -1 || actionsRemaining == 0) {
				findNewPathOrEndTurn();
			}
		}
	}

	/**
	 * Does nothing with no actions left. Otherwise it retargets the closest visible player, unless
	 * retreating or already aimed at that tile. With no route to that player it falls back to a
	 * wander target, and with neither a player nor a route it ends the turn.
	 */
	private void findNewPathOrEndTurn() {
		if (actionsRemaining == 0) {
			return;
		}
		int playerIndex = getClosestVisiblePlayer();			
		if (playerIndex == -1) {
			setRandomDestination();
			endTurn();
		} else if ((nextDestinationX != Game.players.getPlayer(playerIndex).x || nextDestinationY != Game.players.getPlayer(playerIndex).y) && state != STATE_RETREATING) {	// not while retreating
			setDestination(Game.players.getPlayer(playerIndex).x, Game.players.getPlayer(playerIndex).y);
			findPathTo(nextDestinationX, nextDestinationY);
			if (!hasPath()) {
				if (actionsRemaining > 0) {
					setRandomDestination();
				}
				if (!hasPath()) {
					endTurn();
				}
			}
		}
	}

	/**
	 * Compares path[1] with the current tile, checking x before y.
	 */
	private int getDirectionToNextPathTile() {
		if (!hasPath()) {
			return Map.DIRECTION_NONE;
		}
		Point nextPoint = path.get(1);
		if (nextPoint.x < x) {
			return Map.DIRECTION_WEST;
		} else if (nextPoint.x > x) {
			return Map.DIRECTION_EAST;
		} else if (nextPoint.y < y) {
			return Map.DIRECTION_NORTH;
		} else if (nextPoint.y > y) {
			return Map.DIRECTION_SOUTH;
		}
		return Map.DIRECTION_NONE;
	}

	/**
	 * Throws a web or slime that applies its condition 250 tics later on a hit. Damage is halved,
	 * rounded up, so 5 becomes 3, and animated 500 tics later. A reflecting target or zero damage
	 * shows a miss. Returns true whenever a projectile was fired.
	 */
	protected boolean fireNonAttackProjectile(Player target, int attackType) {
		int attackSound;
		int projectileType;
		int conditionCode;
		
		switch (attackType) {
		case WEB_ATTACK:
			attackSound = Audio.WEB;
			projectileType = AnimationRenderer.WEB;
			conditionCode = CONDITION_WEBBED;
			break;
		case SLIME_ATTACK:
			attackSound = Audio.SLIME;
			projectileType = AnimationRenderer.SLIME;
			conditionCode = CONDITION_SLIMED;
			break;
		default:
			return false;
		}

		Global.game.animations.addActorActionAnimation(this);
		Audio.get().playSound(attackSound);
		Global.game.animations.fireProjectile(projectileType, x, y, target.x, target.y);
		
		int damage = getAttackDamage(target, PROJECTILE);
		if (target.isReflectingDamage()) {
			damage = -1;
		}
		if (damage > 0) {
			Global.game.addDelayedCondition(target.getID(), conditionCode, 250);
			damage = (damage + 1) / 2;
			Global.game.animations.animateDamage(this, target, damage, 250 + 250, PROJECTILE);
		} else {
			Global.game.animations.animateDamageText(target, Global.getString("miss"), 250);
		}
		return true;
	}

	/**
	 * Spends one mana to heal one random hurt actor of exact Monster class within the square,
	 * possibly itself, by HEAL_AMOUNT. Healing anyone else, or picking itself when there are
	 * several candidates, clears canAttack.
	 */
	protected boolean healOthers() {
		if (manaPoints < HEAL_MANA_COST) {
			return false;
		}

		int x1 = this.x - HEAL_DISTANCE;
		int y1 = this.y - HEAL_DISTANCE;
		int x2 = this.x + HEAL_DISTANCE;
		int y2 = this.y + HEAL_DISTANCE;
		ArrayList<Actor> actors = new ArrayList<Actor>();
		Actor actor;
		
		for (int y = y1; y <= y2; y++) {
			for (int x = x1; x <= x2; x++) {
				actor = GameState.map.getActorAt(x, y);
				if (actor != null && actor.getClass() == Monster.class && actor.hitPoints < actor.maxHitPoints) {
					actors.add(actor);
				}
			}
		}
		
		if (actors.size() == 0) {
			return false;
		}
		
		int healActorIndex = Global.getRandomNumber(actors.size());
		actor = actors.get(healActorIndex);
		// heal returns the amount applied; every candidate was below its maximum, so the amount is
		// positive.
		int amount = actor.heal(HEAL_AMOUNT);
		assert amount > 0;
		Audio.get().playSound(Audio.MAGIC);
		Global.game.animations.addActorActionAnimation(this);
		Global.game.animations.addSpellAnimation(actor, 0, 250);
		Global.game.animations.addSpellTextAnimation(actor, amount, 250);
		if (actor != this || actors.size() != 1) {
			canAttack = false;
		}
		manaPoints -= HEAL_MANA_COST;
		return true;
	}

	/**
	 * Needs three mana and a visible player. Code 32 spawns around that player and any other code
	 * around the summoner. Up to five random offsets are tried, and the first tile that player can
	 * see and that is not blocked gets the new monster. It is added at the end of the map's actor
	 * list and activated toward the player.
	 */
	protected boolean summonMonster(int monsterCode) {
		if (manaPoints < SUMMON_MANA_COST) {
			return false;
		}
		int playerIndex = getClosestVisiblePlayer();
		if (playerIndex == -1) {
			return false;
		}

		Player player = Game.players.getPlayer(playerIndex);
		int x2;
		int y2;
		switch (monsterCode) {
		case 32:	// imps appear around the player
			x2 = player.x;
			y2 = player.y;
			break;
		default:
			x2 = x;
			y2 = y;
			break;
		}

		int x, y;
		for (int attempt = 0; attempt < SUMMON_GUARD_ATTEMPTS; attempt++) {
			// Rerolls until the offset is not the centre tile.
			do {
				x = x2 + Global.getRandomNumber(SUMMON_GUARD_RANGE) - SUMMON_GUARD_RADIUS;
				y = y2 + Global.getRandomNumber(SUMMON_GUARD_RANGE) - SUMMON_GUARD_RADIUS;
			} while (x == x2 && y == y2);
			if (GameState.map.hasLineOfSight(x, y, player.getID()) && !GameState.map.isTileBlocked(x, y)) {
				Actor actor = ActorProvider.spawn(monsterCode, x, y);
				GameState.map.addActor(actor, GameState.map.getActorCount());
				((Monster)actor).activate(player.x, player.y);
				Audio.get().playSound(Audio.MAGIC);
				Global.game.animations.addActorActionAnimation(this);
				Global.game.animations.addSpellTextAnimation(actor, Global.getString("summon"));
				Global.game.animations.addSpellAnimation(actor, 0, 250);
				manaPoints -= SUMMON_MANA_COST;
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks players exactly 2 away on the same row or column, judged only by their line-of-sight
	 * bit, 1 << index.
	 */
	private int getPlayerForLunge() {
		int[] players = new int[Game.players.getPlayerCount()];
		int choices = 0;
		int flags = GameState.map.getLineOfSightFlags(x, y);
		Player player;
		
		for (int index = 0; index < Game.players.getPlayerCount(); index++) {
			if ((flags & (1 << index)) > 0) {
				player = Game.players.getPlayer(index);
				if ((this.x == player.x || this.y == player.y) && distanceTo(player) == 2) {
					players[choices] = index;
					choices++;
				}
			}
		}
		if (choices == 0) {
			return -1;
		}
		return players[Global.getRandomNumber(choices)];
	}
	
	/**
	 * Needs canAttack and exactly one action left, the slot startTurn gives lunges. With a route
	 * of three points (own tile, gap, player), the monster takes one step, moving or striking
	 * through goDirection. Returns true whenever a route exists, even if no step was taken.
	 */
	protected boolean lungeAtPlayer() {
		if (!canAttack) {
			return false;
		}
		if (actionsRemaining != 1) {
			return false;
		}

		int playerIndex = getPlayerForLunge();
		if (playerIndex == -1) {
			return false;
		}

		findPathTo(Game.players.getPlayer(playerIndex).x, Game.players.getPlayer(playerIndex).y);
		if (!hasPath()) {
			return false;
		}

		if (path.size() == GRAPPLE_DISTANCE - 1) {
			int direction = getDirectionToNextPathTile();
			if (goDirection(direction, true)) {
				Audio.get().playSound(Audio.LUNGE);
			}
		}
		return true;
	}

	/**
	 * Picks at random among players whose line-of-sight bit is set and whose distance is at most
	 * GRAPPLE_DISTANCE but not 1.
	 */
	private int getPlayerForGrapple() {
		int[] players = new int[Game.players.getPlayerCount()];
		int choices = 0;
		int flags = GameState.map.getLineOfSightFlags(x, y);
		int distance;
		
		for (int index = 0; index < Game.players.getPlayerCount(); index++) {
			if ((flags & (1 << index)) > 0) {
				distance = distanceTo(Game.players.getPlayer(index));
				if (distance != 1 && distance <= GRAPPLE_DISTANCE) {	// cannot grapple when already next to player so take out that possiblity
					players[choices] = index;
					choices++;
				}
			}
		}
		if (choices == 0) {
			return -1;
		}
		return players[Global.getRandomNumber(choices)];
	}
	
	/**
	 * Player hit by the last grapple. It is held until the grapple state in doAction calls
	 * grapplePlayer, which clears it.
	 */
	private Player grapplePlayer = null;
	
	/**
	 * On a hit the monster enters STATE_GRAPPLE, so the pull happens on a later doAction call; a
	 * miss only shows text. Returns true once a target was chosen.
	 */
	protected boolean throwGrappleAtPlayer() {
		if (!canAttack) {
			return false;
		}
		int playerIndex = getPlayerForGrapple();
		if (playerIndex == -1) {
			return false;
		}
		
		grapplePlayer = Game.players.getPlayer(playerIndex);
		Global.game.animations.addActorActionAnimation(this);
		Audio.get().playSound(Audio.PROJECTILE_ATTACK);
		Global.game.animations.fireProjectile(AnimationRenderer.GRAPPLE, x, y, grapplePlayer.x, grapplePlayer.y);

		int damage = getAttackDamage(grapplePlayer, PROJECTILE);
		if (damage > 0) {
			state = STATE_GRAPPLE;
			Global.game.addDelayedSound(Audio.GRAPPLE, 250);
		} else {
			Global.game.animations.animateDamageText(grapplePlayer, Global.getString("miss"), 250);
		}
		return true;
	}

	/**
	 * Moves the player one tile toward the monster per loop, up to the starting distance. Each
	 * loop picks the horizontal or vertical axis at random and tries the other when blocked,
	 * stopping at the first point where neither works. The monster then re-routes to the player's
	 * new tile.
	 */
	protected void grapplePlayer() {
		assert grapplePlayer != null;
		int distance = distanceTo(grapplePlayer);
		int[] dir = new int[2];
		int dirCount = 0;
		int dirIndex;

		while (distance > 0) {	// pull the player toward the monster
			dirCount = 0;
			if (grapplePlayer.x != x) {
				dir[dirCount] = grapplePlayer.x > x ? Map.DIRECTION_WEST : Map.DIRECTION_EAST;
				dirCount++;
			}
			if (grapplePlayer.y != y) {
				dir[dirCount] = grapplePlayer.y > y ? Map.DIRECTION_NORTH : Map.DIRECTION_SOUTH;
				dirCount++;
			}
			// With two axes, dirIndex ^ 1 selects the other entry of dir.
			dirIndex = dirCount == 1 ? 0 : Global.getRandomNumber(dirCount);
			if (grapplePlayer.canMove(dir[dirIndex])) {
				grapplePlayer.move(dir[dirIndex], false);
				distance--;
			} else if (dirCount > 1 && grapplePlayer.canMove(dir[dirIndex ^ 1])) {
				grapplePlayer.move(dir[dirIndex ^ 1], false);
				distance--;
			} else {
				break;
			}
		}
		setDestination(grapplePlayer.x, grapplePlayer.y);
		findPathTo(nextDestinationX, nextDestinationY);
		grapplePlayer = null;
	}

	/**
	 * A null retreat path ends the turn at once. Otherwise the closest visible player's tile is
	 * stored as the destination, or -1 when no player is seen.
	 */
	protected void startRetreat() {
		state = STATE_RETREATING;
		path = getRetreatPath();
		if (path == null) {
			endTurn();
		} else {
			int playerIndex = getClosestVisiblePlayer();

			if (playerIndex >= 0) {
				nextDestinationX = Game.players.getPlayer(playerIndex).x;
				nextDestinationY = Game.players.getPlayer(playerIndex).y;
			} else {
				nextDestinationX = -1;
				nextDestinationY = -1;
			}
		}
	}

	/**
	 * Builds a route away from the closest visible player, only when that player is within
	 * RETREAT_DISTANCE. Each step picks the horizontal or vertical away-direction at random and
	 * tries the other when blocked; on an aligned axis the side is random. Distance grows by one
	 * per step rather than being remeasured, so from distance 2 with four actions the route has
	 * two steps. actionsRemaining is cut to the step count, and the current tile goes first to
	 * match path's layout.
	 */
	protected ArrayList<Point> getRetreatPath() {
		int playerIndex = getClosestVisiblePlayer();
		if (playerIndex == -1) {
			return null;
		}

		Player player = Game.players.getPlayer(playerIndex);
		ArrayList<Point> path = new ArrayList<Point>();
		int distance = distanceTo(player);
		if (distance > RETREAT_DISTANCE) {
			return  null;
		}
		int movesToMake = actionsRemaining;
		int testX = x;
		int testY = y;
		int dirIndex;
		int[] dir = new int[2];

		while (movesToMake > 0) {	// move away from the player
			if (player.x == testX) {
				dir[0] = Global.getRandomNumber(2) == 0 ? Map.DIRECTION_WEST : Map.DIRECTION_EAST;
			} else {
				dir[0] = player.x > testX ? Map.DIRECTION_WEST : Map.DIRECTION_EAST;
			}
			if (player.y == testY) {
				dir[1] = Global.getRandomNumber(2) == 0 ? Map.DIRECTION_NORTH : Map.DIRECTION_SOUTH;
			} else {
				dir[1] = player.y > testY ? Map.DIRECTION_NORTH : Map.DIRECTION_SOUTH;
			}
			dirIndex = Global.getRandomNumber(dir.length);
			if (!canMove(testX, testY, dir[dirIndex])) {
				dirIndex = dirIndex ^ 1;
				if (!canMove(testX, testY, dir[dirIndex])) {	//Both directions are blocked			
					break;
				}
			}

			switch (dir[dirIndex]) {
			case Map.DIRECTION_NORTH: testY--; break;
			case Map.DIRECTION_SOUTH: testY++; break;
			case Map.DIRECTION_EAST: testX++; break;
			case Map.DIRECTION_WEST: testX--; break;
			default: throw new RuntimeException("Had an invalid retreat move direction");
			}

			path.add(new Point(testX, testY));
			if (++distance > RETREAT_DISTANCE) {
				break;
			}
			movesToMake--;
		}
		if (path.size() > 0) {
			actionsRemaining = path.size();
			path.add(0, new Point(x, y));
			return path;
		}
		return null;
	}

	/**
	 * Applies only to melee hits on targets that are not reflecting damage. Poison is added 500
	 * tics later unless already present, and other is cast to Player for its ID. Vampiric monsters
	 * heal half the damage rounded down, but a 1-point hit heals 1; e.g. 5 damage heals 2.
	 */
	@Override
	protected void performExtraAttackCommands(Actor other, int attackType, int damage) {
		if (attackType == MELEE && damage > 0) {
			if (other.isReflectingDamage()) {
				return;
			}
			if (hasAbility(POISONOUS) && !other.hasCondition(CONDITION_POISONED)) {
				Global.game.addDelayedCondition(((Player)other).getID(), CONDITION_POISONED, 500);
			}
			if (hasAbility(VAMPIRIC)) {
				if (damage > 1) {
					damage = (damage / 2);
				}
				damage = heal(damage);
				if (damage > 0) {
					Global.game.animations.addSpellTextAnimation(this, damage, 250);
				}
			}
		}
	}
	
	@Override
	protected boolean shouldKnockBack() {
		return hasAbility(KNOCKBACK);
	}
	
	/**
	 * After a successful knockback of a player, the monster re-routes to the player's new tile so
	 * it keeps chasing.
	 */
	@Override
	protected boolean knockBack(Actor other) {
		if (super.knockBack(other)) {
			if (other.getClass() == Player.class) {
				setDestination(other.x, other.y);
				findPathTo(nextDestinationX, nextDestinationY);
			}
			return true;
		}
		return false;
	}

	/**
	 * A player is a valid target when its bit is set in the flags and it is neither sneaking nor
	 * dead.
	 */
	private boolean isValidPlayerTarget(int flags, int id) {
		if ((flags & Player.getIDFlag(id)) > 0) {
			if (!Game.players.getPlayer(id).isSneaking() && !Game.players.getPlayer(id).isDead()) {				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the larger of the x and y gaps as the distance, e.g. a gap of 3 by 1 counts as 3. It
	 * keeps players between the spell's minimum range and its range inclusive and picks one at
	 * random.
	 */
	private int getPlayerForSpellCast(int spellCode) {
		int spellRange = SpellProvider.getSpellRange(spellCode);
		int minRange = SpellProvider.getSpellMinimumRange(spellCode);
		int[] players = new int[Game.players.getPlayerCount()];
		int choices = 0;
		int flags = GameState.map.getLineOfSightFlags(x, y);
		int distanceToPlayer;
		
		for (int index = 0; index < Game.players.getPlayerCount(); index++) {
			if (isValidPlayerTarget(flags, index)) {
				Player player = Game.players.getPlayer(index);
				distanceToPlayer = Math.max(Math.abs(player.x - x), Math.abs(player.y - y));
				if (distanceToPlayer <= spellRange && distanceToPlayer >= minRange) {
					players[choices] = index;
					choices++;
				}
			}
		}
		if (choices == 0) {
			return -1;
		}
		return players[Global.getRandomNumber(choices)];
	}
	
	/**
	 * A range-0 spell is cast on the monster itself; any other needs canAttack and a player in
	 * range. Returns false if the spell cannot be cast or no cast succeeds.
	 */
	protected boolean castSpell(int spellCode) {
		if (!canCastSpell(spellCode)) {
			return false;
		}
		assert spellCode > -1;

		int spellRange = SpellProvider.getSpellRange(spellCode);
		if (spellRange == 0) {	// Must cast on self
			if (cast(spellCode, this)) {
				return true;
			}
		} else if (canAttack) {
			int playerIndex = getPlayerForSpellCast(spellCode);
			if (playerIndex >= 0 && cast(spellCode, Game.players.getPlayer(playerIndex))) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Moves one tile and pops the path head so the new tile becomes path[0]. If the move fails, it
	 * tries a melee attack in that direction and leaves the path as it is.
	 */
	private boolean goDirection(int direction, boolean removePathNode) {
		if (move(direction)) {
			if (removePathNode) {
				path.remove(0);
			}
			return true;
		}
		if (doMeleeAttack(direction)) {
			return true;
		}
		return false;
	}
	
	private boolean hasPath() {
		if (path != null && path.size() > 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Tries getShortestPath with false, then with true, and stores null when neither yields at
	 * least two points.
	 */
	private void findPathTo(int destinationX, int destinationY) {
		path = getShortestPath(x, y, destinationX, destinationY, false);
		if (!hasPath()) {
			path = getShortestPath(x, y, destinationX, destinationY, true);
			if (!hasPath()) {	// cannot get to player
				path = null;
			}
		}
	}
	
	/**
	 * True when any player's bit is set in this tile's line-of-sight flags.
	 */
	public boolean isVisible() {
		if (GameState.map.getLineOfSightFlags(x, y) > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same test, limited to one player's ID flag.
	 */
	public boolean isVisible(int playerID) {
		if ((GameState.map.getLineOfSightFlags(x, y) & Player.getIDFlag(playerID)) > 0) {
			return true;
		}
		return false;
	}
}

/*
 * Models the player-controlled character on top of Actor: class-based starting stats, a 31-slot
 * inventory whose last three slots are equipment, known spells, gold, arrows and kills, plus
 * binary save and load of that state. doAction receives elapsed tics and turns the auto-walk path
 * or the keys into moves, bump attacks, targeting or turn commands, while startTurn, endTurn and
 * checkForEndOfTurn frame those actions and pass control on through Game.players. setInventoryItem
 * keeps the skill deltas in step with what is equipped, through adjustSkills and
 * getItemSkillLevel. beginAttackMode builds the targeting state, and endAttackMode tears it down.
 */
package com.solderio.kilgazar.actors;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.data.ByteArray;
import com.solderio.kilgazar.game.Achievements;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameKeys;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.game.KeyboardEx;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.ObjectProvider;
import com.solderio.kilgazar.provider.SpellProvider;
import com.solderio.kilgazar.ui.render.TextRenderer;
import com.solderio.kilgazar.ui.render.inputbox.ButtonClickEvent;
import com.solderio.kilgazar.ui.render.inputbox.InputBox;
import com.solderio.kilgazar.ui.render.inputbox.InputBoxListener;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class Player extends Actor
{
	/**
	 * Set from the object code in initializeActor and used as the row index into START_ATTRIBUTES,
	 * LEVEL_ADJUSTMENTS, ACTIONS_PER_TURN and CLASS_SKILLS, so it must stay within WARRIOR to
	 * ROGUE.
	 */
	private int playerClass;
	/**
	 * Player slot number; getIDFlag turns it into a single bit, so id 2 gives flag 4, which is
	 * matched against map line-of-sight flags.
	 */
	private int id;
	private String name;
	/**
	 * Cooldown counter: doSpecialAbility sets it to SPECIAL_ABILITY_REFRESH_TURNS and each
	 * startTurn lowers it by one. The ability is usable at 0 and counts as active only while the
	 * counter equals the refresh value, that is from use until this player's next turn starts.
	 */
	private int specialAbilityTurnCount;  // no corresponding setter/getter
	/**
	 * True only inside doBerserk while the surrounding attacks run; during that time
	 * shouldKnockBack returns true and melee rolls BERSERK_MELEE_BONUS extra dice.
	 */
	private boolean inBerserk = false;
	private static final int SPECIAL_ABILITY_REFRESH_TURNS = 5;
	
	protected int gold;
	protected int kills;
	
	/**
	 * Slots 0 to INVENTORY_BAG_SIZE - 1 form the bag, followed by RIGHT_HAND, LEFT_HAND and ARMOR;
	 * 0 marks an empty slot.
	 */
	private int[] inventory;
	/**
	 * One flag per spell index, grouped into circles of SpellProvider.SPELLS_PER_CIRCLE
	 * consecutive entries; openRandomSpellBook fills the lowest circle first.
	 */
	private boolean[] spells;
	private int activeSpell;  // -1 = no active spell
	/**
	 * -1 outside targeting; otherwise the attack type chosen by beginAttackMode, which
	 * attackSelectedTarget then uses.
	 */
	private int attackMode = -1;
	
	// player class constants
	public static final int WARRIOR = 0;
	public static final int MAGICIAN = 1;
	public static final int ROGUE = 2;
	public static final int PLAYER_CHARACTER_COUNT = 6;
	
	/**
	 * The bag comes first, so the three equipment slot numbers below derive from this size: 28, 29
	 * and 30.
	 */
	private static final int INVENTORY_BAG_SIZE = 28;
	public static final int INVENTORY_SIZE = 31;
	public static final int RIGHT_HAND = INVENTORY_BAG_SIZE;
	public static final int LEFT_HAND = INVENTORY_BAG_SIZE + 1;
	public static final int ARMOR = INVENTORY_BAG_SIZE + 2;
	
	/**
	 * Auto-walk route: index 0 is the tile the player stands on and index 1 is the next step, so a
	 * usable path needs at least two points.
	 */
	protected ArrayList<Point> path = null;

	/**
	 * Candidates collected by beginAttackMode; selectedTarget indexes into this list and is -1
	 * when none is chosen.
	 */
	protected ArrayList<Actor> validTargets = new ArrayList<Actor>();
	protected int selectedTarget = -1;
	
	/**
	 * Column indexes into START_ATTRIBUTES and LEVEL_ADJUSTMENTS.
	 */
	private static final int PLAYER_INFO_MAXHITPOINTS = 0;
	private static final int PLAYER_INFO_MAXMANAPOINTS = 1;
	private static final int PLAYER_INFO_ATTACKBASE = 2;
	private static final int PLAYER_INFO_PROJECTILEBASE = 3;
	private static final int PLAYER_INFO_MAGICBASE = 4;
	private static final int PLAYER_INFO_DEFENSEBASE = 5;
	
	// hitPoints, manaPoints, meleeBase, projectileBase, magicBase, defenseBase
	private static final int[][] START_ATTRIBUTES = {
		{ 15, 5, 4, 2, 1, 3 },  // warrior
		{ 8, 12, 1, 3, 4, 2 },  // magician
		{ 12, 8, 2, 4, 1, 3 },  // rogue
	};
	
	// hitPoints, manaPoints, meleeBase, projectileBase, magicBase, defenseBase
	private static final int[][] LEVEL_ADJUSTMENTS = {
		{ 1, 1, 1, 3, 4, 2 },  // warrior
		{ 1, 1, 4, 2, 1, 3 },  // magician
		{ 1, 1, 3, 1, 4, 2 },  // rogue
	};
	
	// actions per turn
	private static final int[] ACTIONS_PER_TURN = {
		4,  // warrior
		5,  // magician
		6,  // rogue
	};
	
	// item attribute => skill adjustment per class
	private static final int[][][] CLASS_SKILLS = {
		{ {ObjectProvider.MELEE, 2}, {ObjectProvider.IRON, 1}, {ObjectProvider.MAGIC, -2}, {ObjectProvider.PROJECTILE, -1}, {ObjectProvider.DIAMOND, -1} },  // warrior
		{ {ObjectProvider.IRON, -1}, {ObjectProvider.MAGIC, 2}, {ObjectProvider.DIAMOND, 1} },  // magician
		{ {ObjectProvider.IRON, -1}, {ObjectProvider.PROJECTILE, 2} },  // rogue
	};
	
	/**
	 * Gold prices: per hit point and per mana point restored by the potions, a flat poison cure,
	 * and per arrow, with at most BUY_ARROW_LIMIT arrows per purchase.
	 */
	public static final int GAIN_HP_COST = 3;
	public static final int GAIN_MP_COST = 3;
	public static final int CURE_POISON_COST = 5;
	public static final int BUY_ARROW_COST = 2;
	public static final int BUY_ARROW_LIMIT = 5;
	
	/**
	 * Extra melee dice that getAttackPoints adds while inBerserk is set.
	 */
	private static final int BERSERK_MELEE_BONUS = 3;
	
	/**
	 * Creates a player from a map object code; initializeActor maps that code to a class.
	 */
	public Player(int objectCode, int xTile, int yTile)
	{
		super(objectCode, xTile, yTile);
	}
	
	/**
	 * Restores a player from saved bytes; readBuffer holds the layout of the player-specific part.
	 */
	public Player(byte[] buffer, int version)
	{
		super(buffer, version);
	}

	public void setID(int id)
	{
		this.id = id;
	}
	
	public int getID()
	{
		return id;
	}
	
	public int getIDFlag()
	{
		return getIDFlag(id);
	}
	
	/**
	 * Bit mask for a player id: id 0 gives 1 and id 3 gives 8. Ids must stay below 31 for the
	 * shift to yield a positive single bit.
	 */
	public static int getIDFlag(int id)
	{
		return 1 << id;
	}

	/**
	 * Only results 4 and 5 count. getDefensePoints rolls getRandomNumber(6) once per die and
	 * counts these.
	 */
	public boolean isDefenseRollSuccessful(int defenseRollResult)
	{
		switch (defenseRollResult)
		{
			case 4:
				return true;
			case 5:
				return true;  
			default:
				return false;
		}
	}
	
	/**
	 * Reads fields in exactly the order toByteArray writes them, starting where Actor's part
	 * ended, and returns the position after the last byte read. The loop counts come from
	 * inventory.length and spells.length, so both arrays must already be allocated at the sizes
	 * used when writing. The name and kills exist only from version 2 on.
	 */
	protected int readBuffer(byte[] buffer, int version)
	{
		int position = super.readBuffer(buffer, version);
		
		ByteArray bufferWrapper = new ByteArray(buffer);
		bufferWrapper.position(position);

		playerClass = bufferWrapper.getInt();
		gold = bufferWrapper.getInt();
		specialAbilityTurnCount = bufferWrapper.getInt();
		
		for (int i = 0; i < inventory.length; i++)
		{
			inventory[i] = bufferWrapper.getInt();
		}
		
		for (int i = 0; i < spells.length; i++)
		{
			spells[i] = bufferWrapper.getBoolean();
		}
		
		activeSpell = bufferWrapper.getInt();
		
		if (version >= 2)
		{
			int stringLength = bufferWrapper.getInt();
			name = bufferWrapper.getString(stringLength);

			// Data that ends right after the name has no kills field, and kills then keeps its
			// current value.
			if (bufferWrapper.position() < bufferWrapper.length())
			{
				kills = bufferWrapper.getInt();
			}
		}
		
		position = bufferWrapper.position();
		bufferWrapper = null;
		
		return position;
	}
	
	/**
	 * Appends the player fields after Actor's bytes in the order readBuffer expects. The name goes
	 * in as a length followed by its characters, and kills comes last, matching the version 2
	 * layout.
	 */
	public byte[] toByteArray()
	{
		byte[] actorData = super.toByteArray();
		// getName substitutes the localized class name when no custom name was set, so an unnamed
		// player is saved with that class name as its name.
		String name = getName();
		
		// Capacity: Actor bytes, 12 for the three leading ints, one int per inventory slot, one
		// boolean per spell, then activeSpell, the name length, the name's characters and kills.
		ByteArray bufferWrapper = new ByteArray(actorData.length + 12 + (inventory.length * Global.INT_SIZE) + (spells.length * Global.BOOLEAN_SIZE) + Global.INT_SIZE + Global.INT_SIZE + name.length() + Global.INT_SIZE);
		bufferWrapper.putBytes(actorData);
		bufferWrapper.putInt(playerClass);
		bufferWrapper.putInt(gold);
		bufferWrapper.putInt(specialAbilityTurnCount);
		
		for (int i = 0; i < inventory.length; i++)
		{
			bufferWrapper.putInt(inventory[i]);
		}
		
		for (int i = 0; i < spells.length; i++)
		{
			bufferWrapper.putBoolean(spells[i]);
		}

		bufferWrapper.putInt(activeSpell);
		
		bufferWrapper.putInt(name.length());
		bufferWrapper.putString(name);
		bufferWrapper.putInt(kills);

		return bufferWrapper.toByteArray();
	}
	
	/**
	 * Writes a readable debug listing after Actor's own dump: class, name, gold, cooldown, every
	 * inventory slot and spell flag, and the active spell.
	 */
	public void dump(FileWriter fileWriter) throws IOException
	{
		super.dump(fileWriter);
		
		fileWriter.write("Class: ");
		switch (playerClass)
		{
			case Player.WARRIOR:
				fileWriter.write("WARRIOR");
				break;
			case Player.MAGICIAN:
				fileWriter.write("MAGICIAN");
				break;
			case Player.ROGUE:
				fileWriter.write("ROGUE");
				break;
			default:
				fileWriter.write("??? UNKNOWN ???");
		}
		
		fileWriter.write(" - " + getName() + System.lineSeparator());
		fileWriter.write(String.format("gold: %d%n", gold));
		fileWriter.write(String.format("specialAbilityTurnCount: %d%n", specialAbilityTurnCount));
		
		fileWriter.write(String.format("** Inventory:%n"));
		for (int i = 0; i < inventory.length; i++)
		{
			fileWriter.write(String.format("\t%d => %d%n", i, inventory[i]));
		}
		
		fileWriter.write(String.format("** Spells:%n"));
		for (int i = 0; i < spells.length; i++)
		{
			fileWriter.write(String.format("\t%d => %b%n", i, spells[i]));
		}
		
		fileWriter.write(String.format("activeSpell: %d%n", activeSpell));
	}
	
	/**
	 * Sets up a fresh character. It allocates the inventory and spells and derives playerClass
	 * from the object code: 1–2 warrior, 3–4 magician, 5–6 rogue, while any other code leaves
	 * playerClass unchanged. It then copies that class's START_ATTRIBUTES row into the base stats
	 * before running Actor's setup.
	 */
	protected void initializeActor()
	{
		this.inventory = new int[INVENTORY_SIZE];
		this.spells = new boolean[SpellProvider.SPELL_COUNT];
		this.activeSpell = -1;
		
		this.canOpenDoors = true;
		this.aggressive = true;
		
		switch (code)
		{
			case 1:
			case 2:
				this.playerClass = Player.WARRIOR;
				break;
			case 3:
			case 4:
				this.playerClass = Player.MAGICIAN;
				break;
			case 5:
			case 6:
				this.playerClass = Player.ROGUE;
				break;
			default:
				break;
		}
		
		assert this.playerClass >= 0;
		
		// The class stats are assigned before super.initializeActor() runs, so Actor's setup
		// already finds them in place.
		this.maxHitPoints = Player.START_ATTRIBUTES[this.playerClass][Player.PLAYER_INFO_MAXHITPOINTS];
		this.maxManaPoints = Player.START_ATTRIBUTES[this.playerClass][Player.PLAYER_INFO_MAXMANAPOINTS];
		this.meleeBase = Player.START_ATTRIBUTES[this.playerClass][Player.PLAYER_INFO_ATTACKBASE];
		this.projectileBase = Player.START_ATTRIBUTES[this.playerClass][Player.PLAYER_INFO_PROJECTILEBASE];
		this.magicBase = Player.START_ATTRIBUTES[this.playerClass][Player.PLAYER_INFO_MAGICBASE];
		this.defenseBase = Player.START_ATTRIBUTES[this.playerClass][Player.PLAYER_INFO_DEFENSEBASE];
		
		super.initializeActor();
		
		// Sounds are muted while the starting kit is handed out, so these pickups stay silent;
		// they are re-enabled below.
		Audio.get().setSoundsEnabled(false);
		
		// Starting kit per class: the magician learns one random spell from each of the first two
		// circles, and the rogue learns one from the first circle and gets 10 arrows.
		switch (this.playerClass)
		{
			case Player.WARRIOR:
				{
					grabItem(256, false);
					grabItem(264, false);
				}
				break;
			case Player.MAGICIAN:
				{
					grabItem(286, false);
					// Adding SPELLS_PER_CIRCLE shifts the random index into the second circle.
					spells[Global.getRandomNumber(SpellProvider.SPELLS_PER_CIRCLE)] = true;
					spells[SpellProvider.SPELLS_PER_CIRCLE + Global.getRandomNumber(SpellProvider.SPELLS_PER_CIRCLE)] = true;
				}
				break;
			case Player.ROGUE:
				{
					grabItem(262, false);
					this.arrows = 10;
					spells[Global.getRandomNumber(SpellProvider.SPELLS_PER_CIRCLE)] = true;
				}
				break;
		}
		
		gold = 50;
		// Clears anything the kit handout left on the status bar.
		Global.game.statusBar.clear();
		
		Audio.get().setSoundsEnabled(true);
		
		state = STATE_ACTIVE;
	}
	
	/**
	 * Any state except STATE_DEAD lets the player be activated.
	 */
	public boolean canBeActivated()
	{
		switch (state)
		{
			case STATE_DEAD:  // dead
				return false;
		}
		
		return true;
	}
	
	/**
	 * Grants a fixed batch of items through the normal grabItem path, so a full bag still shows
	 * its alert. It also teaches every spell, adds 50 gold and 10 arrows, and makes the special
	 * ability ready at once.
	 */
	public void giveItems()
	{
		Audio.get().setSoundsEnabled(false);
		
		for (int i = 0; i < 16; i++)
		{
			if (256 + i != 276)
			{
				grabItem(256 + i);
			}
		}
		
		grabItem(285);
		grabItem(286);
		grabItem(277);
		grabItem(287);
		
		for (int i = 0; i < spells.length; i++)
		{
			spells[i] = true;
		}
		
		gold += 50;
		arrows += 10;
		specialAbilityTurnCount = 0;
		
		Audio.get().setSoundsEnabled(true);

		Global.game.statusBar.setAlert("Give items!");
	}

	public void giveGold(int amount)
	{
		gold += amount;
	}
	
	/**
	 * For each of the six attributes, the class's LEVEL_ADJUSTMENTS value goes to
	 * shouldIncrementAttribute, and a true result raises that stat by getRandomNumber(1, 2) with a
	 * popup. Afterwards HP and MP are refilled, poison is cleared and the level rises.
	 */
	public void levelUp()
	{
		Global.game.statusBar.setMessage(Global.getString("gained_level"));

		if (shouldIncrementAttribute(Player.LEVEL_ADJUSTMENTS[this.playerClass][Player.PLAYER_INFO_MAXHITPOINTS]))
		{
			int amount = Global.getRandomNumber(1, 2);
			maxHitPoints += amount;
			Global.game.popup(this, Global.getString("increased_hp", amount), false);
		}
		
		if (shouldIncrementAttribute(Player.LEVEL_ADJUSTMENTS[this.playerClass][Player.PLAYER_INFO_MAXMANAPOINTS]))
		{
			int amount = Global.getRandomNumber(1, 2);
			maxManaPoints += amount;
			Global.game.popup(this, Global.getString("increased_mp", amount), false);
		}
		
		if (shouldIncrementAttribute(Player.LEVEL_ADJUSTMENTS[this.playerClass][Player.PLAYER_INFO_ATTACKBASE]))
		{
			int amount = Global.getRandomNumber(1, 2);
			meleeBase += amount;
			Global.game.popup(this, Global.getString("increased_melee", amount), false);
		}
		
		if (shouldIncrementAttribute(Player.LEVEL_ADJUSTMENTS[this.playerClass][Player.PLAYER_INFO_PROJECTILEBASE]))
		{
			int amount = Global.getRandomNumber(1, 2);
			projectileBase += amount;
			Global.game.popup(this, Global.getString("increased_projectile", amount), false);
		}
		
		if (shouldIncrementAttribute(Player.LEVEL_ADJUSTMENTS[this.playerClass][Player.PLAYER_INFO_MAGICBASE]))
		{
			int amount = Global.getRandomNumber(1, 2);
			magicBase += amount;
			Global.game.popup(this, Global.getString("increased_magic", amount), false);
		}
		
		if (shouldIncrementAttribute(Player.LEVEL_ADJUSTMENTS[this.playerClass][Player.PLAYER_INFO_DEFENSEBASE]))
		{
			int amount = Global.getRandomNumber(1, 2);
			defenseBase += amount;
			Global.game.popup(this, Global.getString("increased_defense", amount), false);
		}

		hitPoints = maxHitPoints;
		manaPoints = maxManaPoints;
		
		level++;
		poisoned = false;
		// Uses the level after the increment, so going from level 1 to 2 adds 2 *
		// LEVEL_EXPERIENCE_AMOUNT to the threshold.
		nextLevelAt += level * LEVEL_EXPERIENCE_AMOUNT;
		
		Audio.get().playSound(Audio.LEVEL_UP);

		// magicians learn a new spell on level up
		if (this.playerClass == Player.MAGICIAN)
		{
			openRandomSpellBook();
		}
		
		// reset special ability if it won't be available soon
		if (this.specialAbilityTurnCount < Player.SPECIAL_ABILITY_REFRESH_TURNS || this.playerClass == Player.WARRIOR)
		{
			this.specialAbilityTurnCount = 0;
		}
	}
	
	/**
	 * Localized class label; null for a playerClass outside the three classes.
	 */
	public String getClassName()
	{
		switch (this.playerClass)
		{
			case Player.WARRIOR:
				return Global.getString("class_warrior");
			case Player.MAGICIAN:
				return Global.getString("class_magician");
			case Player.ROGUE:
				return Global.getString("class_rogue");
			default:
				return null;
		}
	}
	
	public String getSpecialAbilityName()
	{
		switch (this.playerClass)
		{
			case Player.WARRIOR:
				return Global.getString("special_ability_warrior");
			case Player.MAGICIAN:
				return Global.getString("special_ability_magician");
			case Player.ROGUE:
				return Global.getString("special_ability_rogue");
			default:
				return null;
		}
	}
	
	public String getSpecialAbilityDescription()
	{
		switch (this.playerClass)
		{
			case Player.WARRIOR:
				return Global.getString("special_ability_warrior_desc");
			case Player.MAGICIAN:
				return Global.getString("special_ability_magician_desc");
			case Player.ROGUE:
				return Global.getString("special_ability_rogue_desc");
			default:
				return null;
		}
	}
	
	/**
	 * Falls back to the class name when no custom name is set.
	 */
	public String getName()
	{
		if (this.name == null)
		{
			return getClassName();
		}
		else
		{
			return this.name;
		}
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Resting gives no actions and webbed gives exactly one, overriding everything else. Otherwise
	 * the class base applies; slime replaces it with CONDITION_SLIMED_AMOUNT, speed then adds
	 * CONDITION_SPEED_AMOUNT, and the result is at least 1. A slimed, sped-up rogue therefore gets
	 * CONDITION_SLIMED_AMOUNT + CONDITION_SPEED_AMOUNT, not 6 plus the bonus.
	 */
	public int getActionsPerTurn()
	{
		// resting
		if (state == STATE_RESTING)
		{
			return 0;
		}
		
		// webbed
		if (hasCondition(CONDITION_WEBBED))
		{
			return 1;
		}

		int actionCount = Player.ACTIONS_PER_TURN[this.getPlayerClass()];
		
		// slimed
		if (hasCondition(CONDITION_SLIMED))
		{
			actionCount = CONDITION_SLIMED_AMOUNT;
		}
		
		if (hasCondition(CONDITION_SPEED))
		{
			actionCount += CONDITION_SPEED_AMOUNT;
		}
		
		if (actionCount < 1)
		{
			actionCount = 1;
		}
		
		return actionCount;
	}
	
	public int getAttackBase()
	{
		return meleeBase;
	}
	
	/**
	 * Returns Actor's modified level for melee, not the raw base.
	 */
	public int getAttackLevel()
	{
		return getModifiedLevel(MELEE);
	}
	
	public int getProjectileBase()
	{
		return projectileBase;
	}
	
	public int getProjectileLevel()
	{
		return getModifiedLevel(PROJECTILE);
	}
	
	public int getDefenseBase()
	{
		return defenseBase;
	}

	public int getDefenseLevel()
	{
		return getModifiedLevel(DEFENSE);
	}
	
	public int getMagicBase()
	{
		return magicBase;
	}

	public int getMagicLevel()
	{
		return getModifiedLevel(MAGIC);
	}
	
	/**
	 * A projectile weapon in either hand takes precedence over a staff; without either the attack
	 * is melee.
	 */
	public int getCurrentAttackType()
	{
		if (isProjectileEquipped())
		{
			return PROJECTILE;
		}
		else if (isMagicStaffEquipped())
		{
			return MAGIC_MISSILE;
		}
		else
		{
			return MELEE;
		}
	}
	
	/**
	 * Moves the player's coordinates and registers the player on the map cell at the new position.
	 */
	public void setPosition(Point position)
	{
		this.x = position.x;
		this.y = position.y;
		GameState.map.setActorAt(x, y, this);
	}
	
	protected void notifySpellEnded(int spell)
	{
		Global.game.popup(this, Global.getString("spell_ended", SpellProvider.getSpellName(spell)), 23);
	}
	
	/**
	 * Runs at the start of this player's turn; a dead player does nothing. A resting player first
	 * regains up to level HP and up to level MP, each capped at its maximum, then becomes active
	 * again. For example, level 3 with 10 of 12 HP gains 2. After Actor's turn start, the room and
	 * draw bounds are refreshed, the route is checked against visible monsters and the cooldown
	 * ticks down.
	 */
	public void startTurn()
	{
		if (state == STATE_DEAD)
		{
			return;
		}
		else if (state == STATE_RESTING)
		{
			// regen
			int addedHitPoints = 0;
			int addedManaPoints = 0;
			
			if (hitPoints < maxHitPoints)
			{
				addedHitPoints = Math.min(level, maxHitPoints - hitPoints);
				hitPoints += addedHitPoints;
			}
			
			if (manaPoints < maxManaPoints)
			{
				addedManaPoints = Math.min(level, maxManaPoints - manaPoints);
				manaPoints += addedManaPoints;
			}
			
			if (addedHitPoints > 0)
			{
				if (addedManaPoints > 0)
				{
					Global.game.popup(this, Global.getString("gained_hp_and_mp", addedHitPoints, addedManaPoints));
				}
				else
				{
					Global.game.popup(this, Global.getString("gained_hp", addedHitPoints));
				}
			}
			else if (addedManaPoints > 0)
			{
				Global.game.popup(this, Global.getString("gained_mp", addedManaPoints));
			}
			
			state = STATE_ACTIVE;
		}
		
		super.startTurn();

		GameState.map.setRoomVisible(this);
		Global.game.setDrawBounds(this);
		
		// An auto-walk route is dropped as soon as any monster is visible to this player's id.
		if(hasPath() && GameState.map.isAnyMonsterVisible(id))
		{
			path = null;
		}
		
		// Counting down from SPECIAL_ABILITY_REFRESH_TURNS makes the ability ready again after
		// that many turn starts; the popup fires only on the step that reaches 0.
		if (specialAbilityTurnCount > 0)
		{
			specialAbilityTurnCount--;
			
			if (specialAbilityTurnCount == 0)
			{
				Global.game.popup(this, Global.getString("special_ability_available", getSpecialAbilityName()));
			}
		}
	}
	
	/**
	 * Returns true when no actions remain. A single-player game ends the turn at once. In
	 * multiplayer the player must press the end-turn key, so only a prompt is shown and any route
	 * is dropped.
	 */
	public boolean checkForEndOfTurn()
	{
		if (actionsRemaining == 0)
		{
			if (Global.game.isSinglePlayerGame())
			{
				endTurn();
			}
			else
			{
				// multiplayer
				Global.game.statusBar.setDefaultMessage(Global.getString("need_to_end_turn", GameKeys.getKeyName(GameKeys.KEY_END_TURN)));
				
				if (path != null)
				{
					path = null;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Called with the tics elapsed since the last call. While a move animation runs, actionTics
	 * counts down and nothing else happens; when it reaches 0 the move costs one action. With
	 * actions left, the next step comes from the path, or without a path from held direction keys
	 * or a tapped attack or special-ability key. A move into a tile that cannot be entered becomes
	 * a bump melee attack.
	 */
	public void doAction(long ticsToProcess)
	{
		int direction = Map.DIRECTION_NONE;

		if (actionTics > 0)
		{
			// handle moving and attacking
			actionTics = (int)(actionTics - ticsToProcess);
			
			if (actionTics < 0)
			{
				actionTics = 0;
			}
			
			if (actionTics > 0)
			{
				// still processing last action
				return;
			}
			
			// The action is paid for when the move animation ends, not when it starts.
			actionsRemaining--;
			
			if (checkForEndOfTurn())
			{
				return;
			}
		}
		
		if (actionsRemaining > 0)
		{
			if (hasPath())
			{
				// The next tile is at index 1 because index 0 is the current one. The x axis is
				// compared before y, and the first difference decides the direction.
				Point pathPoint = path.get(1);

				if (pathPoint.x < x)  // left
				{
					direction = Map.DIRECTION_WEST;
				}
				else if (pathPoint.x > x)  // right
				{
					direction = Map.DIRECTION_EAST;
				}
				else if (pathPoint.y < y)  // up
				{
					direction = Map.DIRECTION_NORTH;
				}
				else if (pathPoint.y > y)  // down
				{
					direction = Map.DIRECTION_SOUTH;
				}
				
				if (direction == Map.DIRECTION_NONE)
				{
					// destination reached or blocked
					path = null;
				}
				else
				{
					// Removes the tile being left, so the following step sits at index 1 again.
					path.remove(0);
				}
			}
			else if (path != null)
			{
				// something killed our path
				path = null;
			}

			// Keyboard input is ignored while a path is being followed.
			if (path == null)
			{
				// check for real user input
				if (KeyboardEx.isDown(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_UP]))
				{
					direction = Map.DIRECTION_NORTH;
				}
				else if (KeyboardEx.isDown(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_DOWN]))
				{
					direction = Map.DIRECTION_SOUTH;
				}
				else if (KeyboardEx.isDown(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_LEFT]))
				{
					direction = Map.DIRECTION_WEST;
				}
				else if (KeyboardEx.isDown(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_RIGHT]))
				{
					direction = Map.DIRECTION_EAST;
				}
				else if(KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_ATTACK]))
				{
					beginAttackMode();
					return;
				}
				else if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_SPECIAL_ABILITY]))
				{
					doSpecialAbility();
					return;
				}
			}
			
			// Only a positive direction starts a move or bump attack; otherwise control falls
			// through to the command keys below.
			if (direction > 0)
			{
				if (move(direction))
				{
					Global.game.animations.disableHoverTargetActive();
					// A successful move starts the animation timer, and a later call deducts the
					// action when that timer expires.
					actionTics = TICS_PER_ACTION;
				}
				else
				{
					// A blocked move is tried as a melee attack in that direction.
					if (doMeleeAttack(direction))
					{
						checkForEndOfTurn();
					}
					else
					{
						// webbed
						if (hasCondition(CONDITION_WEBBED))
						{
							Global.game.statusBar.setAlert(Global.getString("webbed_cannot_move"));
						}
						
						// Releases the held direction key, so a blocked move is not retried every
						// frame while the key stays down.
						switch (direction)
						{
						case Map.DIRECTION_NORTH:
							KeyboardEx.setKeyState(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_UP], false);
							break;
						case Map.DIRECTION_SOUTH:
							KeyboardEx.setKeyState(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_DOWN], false);
							break;
						case Map.DIRECTION_WEST:
							KeyboardEx.setKeyState(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_LEFT], false);
							break;
						case Map.DIRECTION_EAST:
							KeyboardEx.setKeyState(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_RIGHT], false);
							break;
						}
					}
				}
				
				return;
			}
		}
		else if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_UP]) || KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_DOWN]) || KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_LEFT]) || KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_RIGHT]) || KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_ATTACK]) || KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_SPECIAL_ABILITY]))
		{
			// Movement, attack or special-ability keys pressed with no actions left only produce
			// this alert.
			Global.game.statusBar.setAlert(Global.getString("no_actions_left"));
			return;
		}
		
	
		// handle other commands

		if (path == null)
		{			
			// Switching players and ending the turn are available only while no route is being
			// followed.
			if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_PREVIOUS_PLAYER]))
			{
				Game.players.goToPreviousPlayer();
			}
			else if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_NEXT_PLAYER]))
			{
				Game.players.goToNextPlayer();
			}
			else if (KeyboardEx.isTapped(GameKeys.KEY_SPACE))
			{
				endTurn();
			}
			else if (KeyboardEx.isTapped(GameKeys.KEY_END_TURN))
			{
				endTurn();
			}
		}
	}
	
	/**
	 * On a projectile hit with a nonzero amount, the arrows used are added to the target's arrow
	 * count.
	 */
	protected void performExtraAttackCommands(Actor target, int attackType, int amount)
	{
		if (attackType == PROJECTILE)
		{
			if (amount != 0)
			{
				// the used arrows go to the target
				target.arrows += getProjectileArrowNeededAmount();
			}
		}
	}
	
	protected boolean shouldKnockBack()
	{
		// knockback on berserk
		return inBerserk;
	}
	
	/**
	 * Rolls one die per point of the modified level for this attack type, plus BERSERK_MELEE_BONUS
	 * for melee during berserk. It counts the rolls that isAttackRollSuccessful accepts; for
	 * example, melee level 4 in berserk rolls 7 dice.
	 */
	protected int getAttackPoints(int attackType)
	{
		int attackPoints = 0;
		int dieCount = getModifiedLevel(attackType);
		
		if (attackType == MELEE && inBerserk)
		{
			dieCount += Player.BERSERK_MELEE_BONUS;
		}

		for (int i = 0; i < dieCount; i++)
		{
			int roll = Global.getRandomNumber(6);
			boolean success = isAttackRollSuccessful(roll);
			
			if (success)
			{
				attackPoints++;
			}
		}
		
		return attackPoints;
	}
	
	/**
	 * The dice pool depends on what is being defended against: the magic level against magic,
	 * always one die against a magic missile, and the defense level otherwise. Each roll of 4 or 5
	 * scores a point.
	 */
	protected int getDefensePoints(int attackType)
	{
		int defensePoints = 0;
		int dieCount = 0;
		
		switch (attackType) 
		{
			case MAGIC:
				dieCount = getModifiedLevel(MAGIC);
				break;
				
			case MAGIC_MISSILE:
				dieCount = 1;
				break;
				
			default:
				dieCount = getModifiedLevel(DEFENSE);
		}
		
		for (int i = 0; i < dieCount; i++)
		{
			int roll = Global.getRandomNumber(6);
			boolean success = isDefenseRollSuccessful(roll);
			
			if (success)
			{
				defensePoints++;
			}
		}
		
		return defensePoints;
	}
	
	/**
	 * Bonus damage on top of the rolled points: a triple-arrow weapon adds 3, fire and lightning
	 * staves add the scaled weight of spells 3 and 4, and a spell adds the scaled weight of
	 * spellBeingCast.
	 */
	protected int getExtraAttackDamage(int attackType)
	{
		switch (attackType)
		{
			case PROJECTILE:
				{
					switch (getProjectileAttackType())
					{
						case ObjectProvider.TRIPLE_ARROW_ATTACK:
							return 3;
					}
				}
				break;
			case MAGIC_MISSILE:
				{
					switch (getMagicMissileAttackType())
					{
						case ObjectProvider.FIRE_ATTACK:
							return getSpellWeight(3);
						case ObjectProvider.LIGHTNING_ATTACK:
							return getSpellWeight(4);
					}
				}
				break;
			case MAGIC:
				return getSpellWeight(spellBeingCast);
		}

		return 0;
	}
	
	/**
	 * Scales a spell's base weight with level using integer division: level 1 gives ×1, levels 2–3
	 * ×2 and levels 4–5 ×3.
	 */
	private int getSpellWeight(int spell)
	{
		return SpellProvider.getSpellWeight(spell) * ((level / 2) + 1);
	}

	/**
	 * Adds the condition through Actor, then shows a popup for slime, web and poison.
	 */
	public void addCondition(int condition)
	{
		super.addCondition(condition);
		
		switch (condition)
		{
			case CONDITION_SLIMED:
				Global.game.popup(this, Global.getString("slimed"));
				break;
			case CONDITION_WEBBED:
				Global.game.popup(this, Global.getString("trapped"));
				break;
			case CONDITION_POISONED:
				Global.game.popup(this, Global.getString("poisoned"));
				break;
		}
	}
	

	/**
	 * Resting is allowed only when all of these hold: there is something to recover (HP or MP
	 * below max, or the ability still cooling down), no action was spent this turn, the turn's
	 * attack is unused, the ability is not active, and the player is not poisoned.
	 */
	private boolean canRest()
	{
		if (((hitPoints < maxHitPoints || manaPoints < maxManaPoints) || specialAbilityTurnCount > 0) &&
				actionsRemaining == getActionsPerTurn() &&
				canAttack &&
				!isSpecialAbilityActive() &&
				!poisoned)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Ends this player's turn. If canRest allows it, the player enters STATE_RESTING, which the
	 * next startTurn turns into regeneration. Afterwards Actor's end of turn runs and
	 * goToNextPlayerOrEndTurn passes control on.
	 */
	public void endTurn()
	{
		if (inTurn)
		{
			if (canRest())
			{
				state = STATE_RESTING;
				
				boolean playSound = false;
				
				// In single player the resting popup plays a sound only when HP and MP are full
				// and the cooldown has more than one turn left, which is resting purely to wait
				// for the ability. In multiplayer it always plays.
				if (Global.game.isSinglePlayerGame())
				{
					if (hitPoints == maxHitPoints && manaPoints == maxManaPoints && specialAbilityTurnCount > 1)
					{
						playSound = true;
					}
				}
				else
				{
					playSound = true;
				}
				
				Global.game.popup(this, Global.getString("resting"), playSound);
			}

			saveDebugGameState();
		}
		
		super.endTurn();

		Global.game.animations.disableHoverTargetActive();
		Game.players.goToNextPlayerOrEndTurn();
	}
	
	/**
	 * In debug mode this keeps the last five turn-end game states. The loop runs from 4 down to 1
	 * so each file moves into a slot already vacated: debug-4 replaces debug-5, then debug-3 moves
	 * to debug-4, and so on, which leaves debug-1 free for the new save. Save failures are
	 * reported rather than thrown.
	 */
	private void saveDebugGameState()
	{
		if (!Global.debugMode)
		{
			return;
		}
		
		try
		{
			// cycle through debug game states
			for (int i = 4; i > 0; i--)
			{
				File oldGameState = new File(Global.SAVE_GAME_PATH + "/debug-" + i + ".gamestate");
				
				if (oldGameState.exists())
				{
					File newGameState = new File(Global.SAVE_GAME_PATH + "/debug-" + (i + 1) + ".gamestate");
					newGameState.delete();
					oldGameState.renameTo(newGameState);
				}
			}
			
			// save the new game state file
			File newGameState = new File(Global.SAVE_GAME_PATH + "/debug-1.gamestate");
			GameState.save(newGameState.getAbsolutePath());
		}
		catch (IOException ex)
		{
			Global.reportException(ex);
		}
	}
	
	/**
	 * Same as endTurn, with the menu sound first when requested.
	 */
	public void endTurn(boolean playSound)
	{
		if (playSound)
		{
			Audio.get().playSound(Audio.MENU_SELECT);
		}
		
		endTurn();
	}
	
	/**
	 * True only for a route that has a next step beyond the current tile.
	 */
	private boolean hasPath()
	{
		if (path != null && path.size() > 1)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Plans an auto-walk route from the current tile, while a webbed player gets an alert instead.
	 * A route shorter than two points is discarded, so doAction falls back to the keys.
	 */
	public void setDestination(int xTile, int yTile)
	{
		// webbed
		if (hasCondition(CONDITION_WEBBED))
		{
			Global.game.statusBar.setAlert(Global.getString("webbed_cannot_move"));
			return;
		}
		
		path = getShortestPath(x, y, xTile, yTile, false);
		
		if (!hasPath())
		{
			path = null;
		}

	}
	
	/**
	 * Interacts with the object on the neighbouring tile in the given direction and returns true
	 * whenever an object is there, even if nothing happened to it. It refuses when webbed, when
	 * the wall that way is not open, at the map edge, or when an actor stands there. Objects are
	 * handled in this order: container, sack, level exit, pickable item, destructible.
	 */
	protected boolean use(int direction)
	{
		// webbed
		if (hasCondition(CONDITION_WEBBED))
		{
			return false;
		}
		
		if (!GameState.map.isOpenWall(x, y, direction))
		{
			return false;
		}
		
		int tempX = x;
		int tempY = y;
		
		switch (direction)
		{
			case Map.DIRECTION_NORTH:
				tempY--;
				if (tempY < 0)
				{
					return false;
				}
				break;
			case Map.DIRECTION_EAST:
				tempX++;
				if (tempX >= GameState.map.getWidth())
				{
					return false;
				}
				break;
			case Map.DIRECTION_SOUTH:
				tempY++;
				if (tempY >= GameState.map.getHeight())
				{
					return false;
				}
				break;
			case Map.DIRECTION_WEST:
				tempX--;
				if (tempX < 0)
				{
					return false;
				}
				break;
			default:
				return false;
		}
		
		// use the object on the neighbouring tile, if there is one
		
		if (GameState.map.getActorAt(tempX, tempY) != null)
		{
			return false;
		}
		
		int tileObject = GameState.map.getTileObjectCode(tempX, tempY);
		
		if (tileObject == 0)
		{
			return false;
		}
		
		assert tileObject > 0;

		if (ObjectProvider.getObjectHasAttribute(tileObject, ObjectProvider.TYPE_CONTAINER))
		{
			// Containers are swapped for the preceding object code instead of
			// being removed from the tile.
			GameState.map.setTile(Map.OBJECT_PLANE, tempX, tempY, tileObject - 1);
			openContainer(tileObject);
		}
		else if (ObjectProvider.getObjectHasAttribute(tileObject, ObjectProvider.TYPE_SACK))
		{
			// A sack is removed from the tile before its loot is rolled.
			GameState.map.setTile(Map.OBJECT_PLANE, tempX, tempY, 0);
			openContainer(tileObject);
		}
		else if (ObjectProvider.getObjectHasAttribute(tileObject, ObjectProvider.TYPE_MAP_END))
		{
			Global.game.endLevel();
		}
		else if (grabItem(tileObject))
		{
			// The item leaves the map only when grabItem accepted it, so with a full bag it stays
			// where it lies.
			GameState.map.setTile(Map.OBJECT_PLANE, tempX, tempY, 0);
		}
		else if (ObjectProvider.getObjectHasAttribute(tileObject, ObjectProvider.TYPE_DESTRUCTIBLE))
		{
			destroyObject(tempX, tempY, tileObject);
		}
		
		return true;
	}
	
	/**
	 * Adds exactly the experience still missing to nextLevelAt; for example, 35 needed with 20
	 * earned adds 15.
	 */
	public void addExperienceAndLevelUp()
	{
		addExperience(nextLevelAt - experience);
	}

	/**
	 * Replaces a destroyed object with the code tileSize.width below it and plays an explosion on
	 * the object's base tile.
	 */
	private void destroyObject(int xTile, int yTile, int tileObject)
	{
		Dimension tileSize = ObjectProvider.getObjectTileSize(tileObject);
		GameState.map.changeTileObjectCode(xTile, yTile, tileObject - tileSize.width);
		
		Global.game.animations.addLargeExplosionAnimation(GameState.map.getObjectBaseTile(xTile, yTile));
		
		switch (tileObject)
		{
			// For this object, a getRandomNumber(100) roll below 2 grants a level, a roll from 2
			// to 49 yields a sack's loot, and any higher roll gives nothing.
			case 462:
				{
					int chanceOfObject = Global.getRandomNumber(100);
					
					if (chanceOfObject < 2)
					{
						addExperienceAndLevelUp();
					}
					else if (chanceOfObject < 50)
					{
						openContainer(ObjectProvider.SACK);
					}
				}
				break;
		}
	}
	
	/**
	 * Rolls loot for SACK, BARREL_CLOSED or CHEST_1_CLOSED. A sack gives 1 item, a barrel 1 +
	 * getRandomNumber(2), and a chest 1 + getRandomNumber(5) / 2, so a roll of 4 gives 3. Any
	 * other code is reported and ignored. Picks follow the container's weighted list, repeated
	 * items are re-rolled, and what the bag cannot hold is dropped on the map.
	 */
	public void openContainer(int tileObject)
	{
		int maxObjectCount;
		
		switch (tileObject)
		{
			case ObjectProvider.SACK:
				{
					maxObjectCount = 1;
					Audio.get().playSound(Audio.COINS);
				}
				break;
			case ObjectProvider.BARREL_CLOSED:
				{
					maxObjectCount = 1 + Global.getRandomNumber(2);
					Audio.get().playSound(Audio.OPEN_BARREL);
				}
				break;
			case ObjectProvider.CHEST_1_CLOSED:
				{
					maxObjectCount = 1 + (Global.getRandomNumber(5) / 2);
					Audio.get().playSound(Audio.OPEN_CHEST);
				}
				break;
			default:
				{
					Global.reportException("Invalid container object code: " + tileObject);
					return;
				}
		}
		
		Global.debug.println("Container had " + maxObjectCount + " objects.");
		
		// array to hold list of actually grabbed objects
		int[] grabbedObjects = new int[maxObjectCount];
		
		// The list holds pairs of (object code, weight), and maxChance is the sum of the weights;
		// for example, {a, 10, b, 30} gives 40.
		int[] list = ObjectProvider.getContainerItemList(tileObject);
		
		assert list.length % 2 == 0;
		int maxChance = 0;
		
		for (int i = 1; i < list.length; i += 2)
		{
			maxChance += list[i];
		}
		
		Global.debug.println("Maximum object weight: " + maxChance);
		
		int addedItemCount = 0;
		int itemIndex = 0;
		
		while (itemIndex < maxObjectCount)
		{
			// Re-rolls until the code is not already in grabbedObjects, so the recorded items of
			// one container are all different.
			int tileObjectCode = 0;

			// pick a weighted random item not picked yet
			do
			{
				// Walks the running weight sum and takes the first pair whose sum exceeds the
				// roll: with {a, 10, b, 30}, a roll of 25 passes 10 and stops at 40, giving b.
				int chance = Global.getRandomNumber(maxChance);
				int sum = 0;
				tileObjectCode = -1;
				
				for (int i = 1; i < list.length; i += 2)
				{
					sum += list[i];
					
					if (chance < sum)
					{
						tileObjectCode = list[i - 1];
						break;
					}
				}
				
				Global.debug.println("chance = " + chance);
				Global.debug.println("item " + itemIndex + " = " + tileObjectCode);
				assert tileObjectCode > 0;
			} while (Global.arrayContains(grabbedObjects, tileObjectCode));
			
			// With a full bag the item goes to the floor; if that also fails, the item is lost and
			// its code is zeroed so it is not recorded.
			if (!grabItem(tileObjectCode, false))
			{
				// attempt to drop item in current room
				if (!GameState.map.dropObject(x, y, tileObjectCode))
				{
					// there's so much junk here we can't add another item
					tileObjectCode = 0;
				}
			}

			if (tileObjectCode > 0)
			{
				grabbedObjects[addedItemCount] = tileObjectCode;
				addedItemCount++;
			}
			
			itemIndex++;
		}
		
		// Guarantees the status bar shows at least one item: a fixed code is granted when every
		// pick was lost.
		if (addedItemCount == 0)
		{
			// nothing could be added - fall back to a default item
			int tileObjectCode = 274;
			Global.debug.println("defaulting to item " + tileObjectCode);
			grabItem(tileObjectCode, false);
			grabbedObjects[addedItemCount] = tileObjectCode;
			addedItemCount++;
		}
		
		// Trims the array to the items actually obtained, so no empty entries reach the status
		// bar.
		if (addedItemCount != maxObjectCount)
		{
			int[] temp = new int[addedItemCount];
			System.arraycopy(grabbedObjects, 0, temp, 0, addedItemCount);
			grabbedObjects = temp;
		}
		
		// The status bar receives the codes of every item this container produced, whether picked
		// up or dropped.
		Global.game.statusBar.setChestObjectCodes(grabbedObjects);
	}
	
	/**
	 * Counts how many slots, bag and equipment alike, hold this code. Because 0 means empty,
	 * asking for 0 returns 0.
	 */
	public int getInventoryItemCount(int item)
	{
		if (item == 0)
		{
			return 0;
		}
		
		int count = 0;
		
		for (int i = 0; i < inventory.length; i++)
		{
			if (inventory[i] == item)
			{
				count++;
			}
		}
		
		return count;
	}
	
	/**
	 * use runs first, so stepping toward an object opens, picks up or breaks it before the move is
	 * attempted. After a successful move, the visible room, draw bounds and hover actor are
	 * refreshed and the player's flashing highlight stops.
	 */
	public boolean move(int direction, boolean playMoveSound) 
	{
		use(direction);

		boolean moved = super.move(direction, playMoveSound);
	
		if (moved)
		{
			GameState.map.setRoomVisible(this);
			
			Global.game.setDrawBounds(this);
			
	        Global.game.checkForHoverActor();

	        // disable player flashing when movement is used
	        Global.game.animations.disablePlayerFlash();
		}
		
		return moved;
	}
	
	/**
	 * Buys healing with gold. When poisoned and able to pay CURE_POISON_COST, the call only cures
	 * the poison. Otherwise it heals the missing HP at GAIN_HP_COST each, as far as the gold
	 * reaches. Example: 10 HP missing and 20 gold makes the cost 30, so amount becomes 20 / 3 = 6
	 * and the cost 18.
	 */
	public void drinkHealthPotion()
	{
		if (state == STATE_DEAD)
		{
			return;
		}

		boolean hasPoison = hasCondition(CONDITION_POISONED);
		
		if (hitPoints == maxHitPoints && !hasPoison)
		{
			Global.game.statusBar.setAlert(Global.getString("max_health"));
			return;
		}
		
		int amount = 0;
		int cost = 0;

		// Room for the result lines plus the final cost line.
		String[] messages = new String[3];
		int messageCountIndex = 0;

		if (poisoned && gold >= Player.CURE_POISON_COST)
		{
			poisoned = false;
			gold -= Player.CURE_POISON_COST;
			cost += Player.CURE_POISON_COST;

			messages[messageCountIndex] = Global.getString("cured_poison");
			messageCountIndex += 1;
		}
		else
		{
			amount = this.maxHitPoints - this.hitPoints;
			cost = amount * Player.GAIN_HP_COST;
			
			if (cost > gold)
			{
				amount = gold / Player.GAIN_HP_COST;
				cost = amount * Player.GAIN_HP_COST;
			}
			
			if (amount > 0)
			{
				heal(amount);
				gold -= cost;
				
				messages[messageCountIndex] = Global.getString("restored_health", amount);
				messageCountIndex++;
			}
		}
		
		// No line was added when neither the cure nor any healing was affordable.
		if (messageCountIndex == 0)
		{
			Global.game.statusBar.setAlert(Global.getString("not_enough_gold"));	
		}
		else
		{
			messages[messageCountIndex] = Global.getString("cost", cost);
			messageCountIndex++;
			
			Audio.get().playSound(Audio.DRINK);
			Global.game.statusBar.setMessage(Global.combine(messages, "\n", messageCountIndex), TextRenderer.TEXT_COLOR_GREEN);
		}
	}
	
	/**
	 * Refreshes the status bar after Actor changes HP and returns the amount Actor reports.
	 */
	public int heal(int amount)
	{
		amount = super.heal(amount);
		Global.game.statusBar.refresh();
		return amount;
	}

	public int changeMana(int amount)
	{
		amount = super.changeMana(amount);
		Global.game.statusBar.refresh();
		return amount;
	}
	
	/**
	 * Restores missing MP at GAIN_MP_COST each, limited by gold: 4 MP missing with 7 gold gives 7
	 * / 3 = 2 MP for 6 gold.
	 */
	public void drinkManaPotion()
	{
		if (state == STATE_DEAD)
		{
			return;
		}
		
		if (manaPoints == maxManaPoints)
		{
			Global.game.statusBar.setAlert(Global.getString("max_mana"));
			return;
		}
		
		int amount = this.maxManaPoints - this.manaPoints;
		int cost = amount * Player.GAIN_MP_COST;
		
		if (cost > gold)
		{
			amount = gold / Player.GAIN_MP_COST;
			cost = amount * Player.GAIN_MP_COST;
		}
		
		if (amount > 0)
		{
			changeMana(amount);
			gold -= cost;
			
			Audio.get().playSound(Audio.DRINK);
			Global.game.statusBar.setMessage(Global.getString("restored_mana", amount) + "\n" + Global.getString("cost", cost), TextRenderer.TEXT_COLOR_GREEN);
		}
		else
		{
			Global.game.statusBar.setAlert(Global.getString("not_enough_gold"));
		}
	}
	
	/**
	 * Handles the chat box result. OK with non-blank text shows the text as a popup over this
	 * player, cancel only plays a sound, and in both cases the talk instructions are cleared.
	 */
	private InputBoxListener talker = new InputBoxListener()
	{
		public void buttonClicked(ButtonClickEvent ev)
		{
			switch (ev.button)
			{
				case InputBox.BUTTON_OK:  // okay
					{
						String message = Global.game.inputBox.getResult();
						
						if (message != null && !message.trim().isEmpty())
						{
							Global.game.popup(Player.this, message);
						}
					}
					break;
				case InputBox.BUTTON_CANCEL:  // cancel
					Audio.get().playSound(Audio.MENU_SELECT);
					break;
			}
			
			Global.game.statusBar.clearDefaultMessage();
		}
	};
	
	/**
	 * Opens the chat box with instructions on the status bar; talker receives the result.
	 */
	public void talk()
	{
		Global.game.statusBar.clear();
		Global.game.statusBar.clearHoverMessage();
		Global.game.statusBar.setDefaultMessage(Global.getString("talk_instructions"));
		Global.game.inputBox.addInputBoxListener(talker);
		Global.game.inputBox.showChatBox();
	}

	/**
	 * Buys as many arrows as the gold allows, at most BUY_ARROW_LIMIT: 7 gold buys 3 arrows for 6,
	 * and 20 gold buys 5 for 10.
	 */
	public void buyArrows()
	{
		if (state == STATE_DEAD)
		{
			return;
		}
		
		if (gold < Player.BUY_ARROW_COST)
		{
			Global.game.statusBar.setAlert(Global.getString("not_enough_gold"));
			return;
		}
		
		int amount = gold / Player.BUY_ARROW_COST;
		
		if (amount > Player.BUY_ARROW_LIMIT)
		{
			amount = Player.BUY_ARROW_LIMIT;
		}
			
		gold -= amount * Player.BUY_ARROW_COST;
		arrows += amount;
		
		Audio.get().playSound(Audio.COINS);
		Global.game.statusBar.setMessage(Global.getString("bought_arrows", amount), TextRenderer.TEXT_COLOR_GREEN);
	}
	
	public void giveArrows(int amount)
	{
		this.arrows += amount;
	}
	
	/**
	 * Ready only once the cooldown has counted down to 0.
	 */
	public boolean canDoSpecialAbility()
	{
		if (specialAbilityTurnCount == 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Active only while the counter still holds the value set at use, which lasts until this
	 * player's next startTurn lowers it.
	 */
	public boolean isSpecialAbilityActive()
	{
		if (specialAbilityTurnCount == Player.SPECIAL_ABILITY_REFRESH_TURNS)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Checks in order that the player is alive, has an action left, has finished the cooldown and
	 * is not resting, then runs the class ability. Only an ability that was actually used starts
	 * the cooldown and costs an action; an unused one shows an alert and costs nothing. The turn
	 * ends if that was the last action.
	 */
	public void doSpecialAbility()
	{
		if (state == STATE_DEAD)
		{
			return;
		}
		
		if (this.actionsRemaining == 0)
		{
			Global.game.statusBar.setAlert(Global.getString("no_actions_left"));
			return;
		}

		if (!canDoSpecialAbility())
		{
			Global.game.statusBar.setAlert(Global.getString("too_soon_for_special_ability"));
			return;
		}
		
		if (state == STATE_RESTING)
		{
			Global.game.statusBar.setAlert(Global.getString("still_resting"));
			return;
		}
		
		// a used special ability costs exactly one action
		boolean didAction = false;
		// Snapshot taken before the ability runs; only this copy is decremented and then written
		// back.
		int actionsRemaining = this.actionsRemaining;
		
		switch (this.playerClass)
		{
			case Player.WARRIOR:
				didAction = doBerserk();
				break;
			case Player.MAGICIAN:
				didAction = doManaShield();
				break;
			case Player.ROGUE:
				didAction = doSneak();
				break;
		}
		
		if (didAction)
		{
			specialAbilityTurnCount = Player.SPECIAL_ABILITY_REFRESH_TURNS;
			actionsRemaining--;
		}
		else
		{
			Global.game.statusBar.setAlert(Global.getString("no_need_for_special_ability"));
		}
		
		// restore action count in case it was changed by anything from above
		this.actionsRemaining = actionsRemaining;

		checkForEndOfTurn();
	}
	
	/**
	 * Warrior ability: melee-attacks every actor on the eight surrounding tiles, clockwise from
	 * north, with the berserk bonus dice and knockback. canAttack is saved and restored, so these
	 * attacks do not use up the warrior's normal attack for the turn. Returns whether anything was
	 * hit.
	 */
	private boolean doBerserk()
	{
		boolean canAttack = this.canAttack;
		
		inBerserk = true;

		boolean usedAbility = knockbackActorAt(x, y - 1);
		usedAbility |= knockbackActorAt(x + 1, y - 1);
		usedAbility |= knockbackActorAt(x + 1, y);
		usedAbility |= knockbackActorAt(x + 1, y + 1);
		usedAbility |= knockbackActorAt(x, y + 1);
		usedAbility |= knockbackActorAt(x - 1, y + 1);
		usedAbility |= knockbackActorAt(x - 1, y);
		usedAbility |= knockbackActorAt(x - 1, y - 1);
		
		inBerserk = false;
		
		this.canAttack = canAttack;
		
		if (usedAbility)
		{
			Audio.get().playSound(Audio.MELEE_ATTACK);
			Global.game.animations.addActorActionAnimation(this);
			Global.game.addDelayedSound(Audio.KNOCKBACK, 250);
			
			// disable flashing for berserker
			Global.game.animations.disablePlayerFlash();
		}

		return usedAbility;
	}
	
	/**
	 * A neighbour counts only when its tile carries this player's bit in the line-of-sight flags
	 * and holds an actor. canAttack is set before each hit so every neighbour can be struck in the
	 * same berserk. A hit actor of exact class Monster is activated toward the player's tile.
	 */
	private boolean knockbackActorAt(int xTile, int yTile)
	{
		// berserk uses line of sight flags to determine if direction is valid
		if ((GameState.map.getLineOfSightFlags(xTile, yTile) & getIDFlag()) == 0)
		{
			return false;
		}
		
		Actor actor = GameState.map.getActorAt(xTile, yTile);
		
		if (actor == null)
		{
			return false;
		}
		
		canAttack = true;  // allow an attack on every surrounding actor
		attack(actor, MELEE, false);
		
		if (actor.getClass() == Monster.class)
		{
			((Monster)actor).activate(x, y);
		}
		
		return true;
	}

	/**
	 * Magician ability: plays only the effect and always succeeds; while the ability is active,
	 * isReflectingDamage reports true.
	 */
	private boolean doManaShield()
	{
		Audio.get().playSound(Audio.MAGIC);
		Global.game.animations.addSpellAnimation(this, 0);

		return true;
	}
	
	/**
	 * Rogue ability: clears the route of every actor of exact class Monster on the map and always
	 * succeeds; isSneaking stays true while the ability is active.
	 */
	private boolean doSneak()
	{
		Audio.get().playSound(Audio.MAGIC);
		Global.game.animations.addSpellAnimation(this, 0);

		for (int i = 0; i < GameState.map.getActorCount(); i++)
		{
			Actor actor = GameState.map.getActor(i);
			
			if (actor.getClass() == Monster.class)
			{
				((Monster)actor).clearPath();
			}
		}

		return true;
	}
	
	public boolean isSneaking()
	{
		if (this.playerClass == Player.ROGUE && isSpecialAbilityActive())
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isReflectingDamage()
	{
		if (this.playerClass == Player.MAGICIAN && isSpecialAbilityActive())
		{
			return true;
		}
		
		return false;
	}
	
	public int getAttackMode()
	{
		return attackMode;
	}
	
	/**
	 * Starts casting the active spell. With no actions left or too little mana it only alerts. A
	 * range-0 spell is cast on the caster at once, and any other range enters targeting with that
	 * range. With no active spell the spell book is toggled instead.
	 */
	public void beginSpellCast()
	{
		if (actionsRemaining == 0)
		{
			Global.game.statusBar.setAlert(Global.getString("no_actions_left"));
			return;
		}
		
		int spell = getActiveSpell();

		if (spell >= 0)
		{
			if (getManaPoints() >= SpellProvider.getManaCost(spell))
			{
				int range = SpellProvider.getSpellRange(spell);

				if (range == 0)
				{
					// spell without range targets the caster
					if (cast(spell, this))
					{
						checkForEndOfTurn();
					}
				}
				else
				{
					beginAttackMode(MAGIC, range, false);
				}
			}
			else
			{
				Global.game.statusBar.setAlert(Global.getString("not_enough_mana"), TextRenderer.TEXT_COLOR_RED);
			}
		}
		else
		{
			Global.game.toggleSpellBook();
		}
	}
	
	public boolean isInAttackMode()
	{
		if (attackMode >= 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Adds player checks before Actor's cast: an action must remain, and attack spells also need
	 * the turn's attack to be unused.
	 */
	protected boolean cast(int spell, Actor target)
	{
		if (actionsRemaining == 0)
		{
			Global.game.statusBar.setAlert(Global.getString("no_actions_left"));
			return false;
		}
		
		if (SpellProvider.isAttackSpell(spell) && !canAttack)
		{
			Global.game.statusBar.setAlert(Global.getString("no_more_attacks"));
			return false;
		}
		
		return super.cast(spell, target);
	}

	/**
	 * Picks the targeting mode from the equipped weapon: a projectile weapon or staff reaches
	 * every tile on screen (range -1), while melee reaches only the four adjacent tiles.
	 */
	public boolean beginAttackMode()
	{
		Global.game.animations.disablePlayerFlash();
		
		if (isProjectileEquipped())
		{
			return beginAttackMode(PROJECTILE, -1, false);
		}
		else if (isMagicStaffEquipped())
		{
			return beginAttackMode(MAGIC_MISSILE, -1, false);
		}
		else
		{
			return beginAttackMode(MELEE, 1, true);
		}
	}
	
	/**
	 * Builds validTargets and enters targeting. Attack spells and non-spell attacks need
	 * canAttack, projectiles need enough arrows, and missiles need enough mana. Range -1 scans the
	 * tiles on screen; any other range scans a square of side 2 * range + 1 around the player, so
	 * range 2 at (10,10) covers 8 to 12 on both axes. Returns whether any target was found.
	 */
	private boolean beginAttackMode(int attackType, int attackRange, boolean adjacentOnly)
	{
		if (attackType == MAGIC && SpellProvider.isAttackSpell(activeSpell) && !canAttack)
		{
			Global.game.statusBar.setAlert(Global.getString("no_more_attacks"));
			return false;
		}
		else if (attackType != MAGIC && !canAttack)
		{
			Global.game.statusBar.setAlert(Global.getString("no_more_attacks"));
			return false;
		}
		
		switch (attackType)
		{
			case PROJECTILE:
				if (this.arrows == 0)
				{
					Global.game.statusBar.setAlert(Global.getString("no_more_arrows"));
					return false;
				}
				else if (this.arrows < getProjectileArrowNeededAmount())
				{
					Global.game.statusBar.setAlert(Global.getString("not_enough_arrows"));
					return false;
				}
				break;
			case MAGIC_MISSILE:
				if (getManaPoints() < getMagicMissileManaNeededAmount())
				{
					Global.game.statusBar.setAlert(Global.getString("not_enough_mana"));
					return false;
				}
				break;
		}
		
		int px = this.getX();
		int py = this.getY();
		
		boolean playersOnly = false;
		
		// A spell with range -1 may target only player characters, and the caster's own tile is
		// included.
		if (attackType == MAGIC && attackRange == -1)
		{
			playersOnly = true;
		}
		
		if (!adjacentOnly)
		{
			int x1;
			int y1;
			int x2;
			int y2;
			
			if (attackRange == -1)
			{
				Point upperLeft = Global.game.renderer.getUpperLeftTile();
				Point lowerRight = Global.game.renderer.getLowerRightTile();
				
				x1 = upperLeft.x;
				y1 = upperLeft.y;
				// The lower-right tile from the renderer is treated as exclusive, hence the minus
				// one.
				x2 = lowerRight.x - 1;
				y2 = lowerRight.y - 1;
			}
			else
			{
				x1 = px - attackRange;
				y1 = py - attackRange;
				x2 = px + attackRange;
				y2 = py + attackRange;
			}
			
			validTargets.clear();
			
			for (int y = y1; y <= y2; y++)
			{
				for (int x = x1; x <= x2; x++)
				{
					if (x != px || y != py || playersOnly)
					{
						// don't test center tile unless doing player only spell
						testForTargetAt(x, y, playersOnly);
					}
				}
			}
		}
		else
		{
			testForTargetAt(px, py - 1, false);
			testForTargetAt(px, py + 1, false);
			testForTargetAt(px + 1, py, false);
			testForTargetAt(px - 1, py, false);
		}
		
		if (validTargets.size() > 0)
		{
			// With a single candidate, a player-only spell skips selection and is cast on the
			// caster directly.
			if (playersOnly && validTargets.size() == 1)
			{
				// single player spells can be cast immediately
				endAttackMode();
				boolean result = cast(activeSpell, this);
				if (result)
				{
					checkForEndOfTurn();
				}
				return result;
			}
			
			// attackMode is set before selectNextTarget because its asserts require targeting to
			// be active.
			attackMode = attackType;
			selectNextTarget(Map.DIRECTION_NONE);
			Global.game.statusBar.setMessage(Global.getString("select_target"), TextRenderer.TEXT_COLOR_WHITE);
			Global.game.animations.enableHoverTargetActive(validTargets.get(selectedTarget));
		}
		else
		{	
			Global.game.statusBar.setAlert(Global.getString("no_targets"), TextRenderer.TEXT_COLOR_RED);
		}
		
		return validTargets.size() > 0;
	}

	/**
	 * Adds a living actor that is in line of sight on this tile. With playersOnly set, only exact
	 * Player instances qualify, not subclasses.
	 */
	private void testForTargetAt(int xTile, int yTile, boolean playersOnly)
	{
		Actor target = GameState.map.getActorAt(xTile, yTile);

		if (target != null)
		{
			if (target.state == STATE_DEAD)
			{
				return;
			}
			else if (playersOnly && target.getClass() != Player.class)  // test for exact class, don't test for children
			{
				return;
			}
			
			if (GameState.map.hasLineOfSight(xTile, yTile))
			{
				validTargets.add(target);
				Global.game.animations.addTargetAnimation(target);
			}
		}
	}
	
	/**
	 * Leaves targeting and clears all targeting state together with the target and hover
	 * animations.
	 */
	public void endAttackMode()
	{
		attackMode = -1;
		Global.game.animations.clearTargets();
		validTargets.clear();
		selectedTarget = -1;
		Global.game.animations.disableHoverTargetActive();
	}
	
	/**
	 * Attacks the chosen target with the current attack type and leaves targeting whether or not a
	 * target was chosen. A successful attack is followed by the end-of-turn check.
	 */
	public boolean attackSelectedTarget()
	{
		boolean result = false;
		
		if (attackMode >= 0)
		{
			if (selectedTarget >= 0)
			{
				Actor target = validTargets.get(selectedTarget);
				assert target != null;
				result = attack(target, attackMode);
			}
			
			endAttackMode();
		}
		
		if (result)
		{
			checkForEndOfTurn();
		}
		
		return result;
	}

	/**
	 * Player-side checks come before Actor's attack: the turn's attack must be unused, projectiles
	 * need arrows and missiles need mana. MAGIC goes to Actor's cast with the active spell and
	 * returns that result instead of taking the attack path. A successful attack refreshes the
	 * hover actor.
	 */
	public boolean attack(Actor target, int attackType, boolean resetAttacks)
	{
		if (!canAttack)
		{
			Global.game.statusBar.setAlert(Global.getString("no_more_attacks"));
			return false;
		}
		
		switch (attackType)
		{
			case PROJECTILE:
				if (getArrowCount() == 0)
				{
					Global.game.statusBar.setAlert(Global.getString("no_more_arrows"));
					return false;
				}
				else if (this.arrows < getProjectileArrowNeededAmount())
				{
					Global.game.statusBar.setAlert(Global.getString("not_enough_arrows"));
					return false;
				}
				break;
			case MAGIC_MISSILE:
				{
					if (getManaPoints() < getMagicMissileManaNeededAmount())
					{
						Global.game.statusBar.setAlert(Global.getString("not_enough_mana"));
						return false;
					}
				}
				break;
			case MAGIC:
				{
					if (super.cast(activeSpell, target))
					{
						return true;
					}

					return false;
				}
		}
		
		if (super.attack(target, attackType, resetAttacks))
		{
			Global.game.checkForHoverActor();
			return true;
		}

		return false;
	}
	
	/**
	 * Takes damage through Actor, then refreshes the status bar.
	 */
	public void takeDamage(int damage, Actor attacker)
	{
		super.takeDamage(damage, attacker);
		Global.game.statusBar.refresh();
	}
	
	/**
	 * Null when nothing is selected.
	 */
	public Actor getSelectedTarget()
	{
		if (selectedTarget == -1)
		{
			return null;
		}
		else
		{
			return validTargets.get(selectedTarget);
		}
	}
	
	/**
	 * Moves the selection to the best target other than the current one, searching from the
	 * current target's tile, or the player's own tile when none is chosen. A direction keeps only
	 * targets strictly on that side. Any monster beats a player character, then the smaller
	 * Manhattan distance wins, and on a tie the earlier entry stays. Example from (5,5): a monster
	 * at (7,5), distance 2, beats a player at (5,6), distance 1.
	 */
	public void selectNextTarget(int direction)
	{
		assert isInAttackMode();
		assert validTargets.size() > 0;
		
		int startX;
		int startY;
		
		if (selectedTarget == -1)
		{
			// no target selected yet - start from the current position
			startX = this.x;
			startY = this.y;
		}
		else
		{
			Actor currentTarget = validTargets.get(selectedTarget);
			startX = currentTarget.x;
			startY = currentTarget.y;
		}

		Actor target;
		int bestIndex = -1;
		int bestDistance = 0;
		boolean bestIsPlayerCharacter = false;
		
		for (int i = 0; i < validTargets.size(); i++)
		{
			if (i == selectedTarget)
			{
				continue;
			}
			
			target = validTargets.get(i);

			boolean targetIsPlayerCharacter = target.getClass() == Player.class;
			
			int distanceX = Math.abs(startX - target.x);
			int distanceY = Math.abs(startY - target.y);
			int targetDistance = distanceX + distanceY;
			
			switch (direction)
			{
				case Map.DIRECTION_WEST:
					// skip if not left
					if (target.x >= startX)
					{
						continue;
					}
					break;
				case Map.DIRECTION_EAST:
					// skip if not right
					if (target.x <= startX)
					{
						continue;
					}
					break;
				case Map.DIRECTION_NORTH:
					// skip if not above
					if (target.y >= startY)
					{
						continue;
					}
					break;
				case Map.DIRECTION_SOUTH:
					// skip if not below
					if (target.y <= startY)
					{
						continue;
					}
					break;
			}

			// first check will always be true
			if (bestIndex == -1)
			{
				bestIndex = i;
				bestDistance = targetDistance;
				bestIsPlayerCharacter = targetIsPlayerCharacter;
			}
			// monsters take precedence over players
			else if (!targetIsPlayerCharacter && bestIsPlayerCharacter)
			{
				bestIndex = i;
				bestDistance = targetDistance;
				bestIsPlayerCharacter = targetIsPlayerCharacter;
			}
			// otherwise the closer target of the same kind wins
			else if (targetDistance < bestDistance && targetIsPlayerCharacter == bestIsPlayerCharacter)
			{
				bestIndex = i;
				bestDistance = targetDistance;
				bestIsPlayerCharacter = targetIsPlayerCharacter;
			}
		}
		
		// set id
		if (bestIndex > -1)
		{
			selectTarget(bestIndex);
		}
	}
	
	/**
	 * Index -1 clears the selection and the hover marker; any other index must lie inside
	 * validTargets.
	 */
	private  void selectTarget(int index) 
	{
		assert index >= -1;
		assert index < validTargets.size();

		selectedTarget = index;
		
		if (index >= 0)
		{
			Global.game.animations.enableHoverTargetActive(validTargets.get(index));
		}
		else
		{
			Global.game.animations.disableHoverTargetActive();
		}
	}
	
	/**
	 * Selects by actor. An actor missing from validTargets makes indexOf return -1, which clears
	 * the selection just like null.
	 */
	public void selectTarget(Actor target)
	{
		if (target == null)
		{
			selectTarget(-1);
		}
		else
		{
			int index = validTargets.indexOf(target);
			selectTarget(index);
		}
	}
	
	/**
	 * Marks the player dead and removes it from the map. testForPlayerLoss decides between the
	 * game-over path (death sound, playerLost) and the single-death path (popup,
	 * Game.players.playerDied).
	 */
	public void die(Actor cause)
	{
		Global.debug.printf("playerDied: %d%n", id);
		
		state = STATE_DEAD;

		// player death achievement
		if (getKills() == 0)
		{
			Achievements.unlockAchievement(0);
		}

		boolean gameOver = Game.players.testForPlayerLoss();
		
		if (gameOver)
		{
			Audio.get().playSound(Audio.DEATH);
		}
		else
		{
			Audio.get().playSound(Audio.PLAYER_DEATH);
		}

		Global.game.animations.addSmokeAnimation(this.x, this.y);
		
		GameState.map.removeActor(this);
		Global.game.animations.disablePlayerFlash();
		Global.game.animations.disableHoverTargetActive();

		if (gameOver)
		{
			Global.game.playerLost();
		}
		else
		{
			Global.game.popup(this, Global.getString("died"));
			Game.players.playerDied(this);
		}
	}

	public int getGold()
	{
		return gold;
	}

	public int getKills()
	{
		return kills;
	}

	public void setKills(int kills)
	{
		this.kills = kills;
	}
	
	/**
	 * Each kill also triggers the kill-count achievement check.
	 */
	public void incrementKills()
	{
		this.kills++;
		Game.players.checkKillCountAchievements();
	}

	public int getPlayerClass()
	{
		return playerClass;
	}

	/**
	 * Skill bonus an item gives for one modifier. Item data holds (modifier, value) pairs from
	 * ITEM_INFO_MODIFIERS on. A negative value for the requested modifier is returned at once with
	 * no class adjustment; otherwise the last positive match is kept, and no match gives 0. The
	 * class's CLASS_SKILLS entries whose attribute the item has are then added. MELEE, PROJECTILE
	 * and MAGIC entries count only for their own modifier, while the others count for any.
	 */
	public int getItemSkillLevel(int item, int itemModifier)
	{
		int[] data = ObjectProvider.getItemData(item);
		
		int modifierValue = 0;
		int index = ObjectProvider.ITEM_INFO_MODIFIERS;
		
		while (index < data.length)
		{
			switch (data[index])
			{
			case ObjectProvider.MOD_MELEE:
			case ObjectProvider.MOD_DEFENSE:
			case ObjectProvider.MOD_PROJECTILE:
			case ObjectProvider.MOD_MAGIC:
				if (data[index] == itemModifier)
				{
					if (data[index + 1] < 0)
					{
						return data[index + 1];
					}
					else
					{
						modifierValue = data[index + 1];
					}
				}
			}
			
			index += 2;
		}
		
		if (modifierValue == 0)
		{
			// implies modifier not found on this object - don't adjust with PC attributes
			return 0;
		}
		
		int value = modifierValue;
		
		// Example: a warrior asks MOD_MELEE for an item with the MELEE and IRON attributes and
		// MOD_MELEE 3, which gives 3 + 2 + 1 = 6. The MAGIC entry is skipped because the modifier
		// differs.
		for (int i = 0; i < Player.CLASS_SKILLS[this.playerClass].length; i++)
		{
			switch (Player.CLASS_SKILLS[this.playerClass][i][0])
			{
			case ObjectProvider.MELEE:
				if (itemModifier != ObjectProvider.MOD_MELEE)
				{
					continue;
				}
				break;
			case ObjectProvider.PROJECTILE:
				if (itemModifier != ObjectProvider.MOD_PROJECTILE)
				{
					continue;
				}
				break;
			case ObjectProvider.MAGIC:
				if (itemModifier != ObjectProvider.MOD_MAGIC)
				{
					continue;
				}
				break;
			}
			
			if (ObjectProvider.getItemHasAttribute(item, Player.CLASS_SKILLS[this.playerClass][i][0]))
			{
				value += Player.CLASS_SKILLS[this.playerClass][i][1];
			}
		}
		
		return value;
	}

	/**
	 * Picks up with a status message and with the item's effects applied.
	 */
	public boolean grabItem(int item)
	{
		return grabItem(item, true);
	}
	
	public boolean grabItem(int item, boolean sendMessage)
	{
		return grabItem(item, sendMessage, true);
	}
	
	/**
	 * Adds an item to the player and refuses anything that is not an item. An inventory item is
	 * tried in the right hand, the left hand and the armour slot, each silently obeying the equip
	 * rules, and then in the first empty bag slot. When processInventory is set, the item's gold,
	 * spell-book and arrow modifiers take effect afterwards, for inventory items too. Returns
	 * false only for non-items or a full inventory.
	 */
	public boolean grabItem(int item, boolean sendMessage, boolean processInventory)
	{
		int type = ObjectProvider.getObjectType(item);
		
		if (type != ObjectProvider.TYPE_ITEM)
		{
			return false;
		}
		
		// True for items without attribute 32768; only those take an
		// inventory slot, while the others are consumed through their item data below.
		boolean takesInventorySlot = !ObjectProvider.getItemHasAttribute(item, ObjectProvider.NONINVENTORY);
		
		if (takesInventorySlot)
		{
			boolean pickedUp = false;

			if (setInventoryItemIfEmpty(Player.RIGHT_HAND, item, false))
			{
				pickedUp = true;
			}
			else if (setInventoryItemIfEmpty(Player.LEFT_HAND, item, false))
			{
				pickedUp = true;
			}
			else if (setInventoryItemIfEmpty(Player.ARMOR, item, false))
			{
				pickedUp = true;
			}
			else
			{
				for (int i = 0; i < Player.INVENTORY_BAG_SIZE; i++)
				{
					if (inventory[i] == 0)
					{
						inventory[i] = item;
						pickedUp = true;
						break;
					}
				}
			}

			if (!pickedUp && !sendMessage)
			{
				return false;
			}

			if (sendMessage)
			{
				// The inventory-full failure is only reported when sendMessage is set; with
				// sendMessage false a full inventory returns false above, without a message.
				if (!pickedUp)
				{
					Global.game.statusBar.setAlert(Global.getString("inventory_full"));
					return false;
				}
				else
				{
					Global.game.statusBar.setGrabbedObjectCode(item, 24);
				}
			}
		}
		
		if (processInventory)
		{
			int[] data = ObjectProvider.getItemData(item);
			
			for (int i = ObjectProvider.ITEM_INFO_MODIFIERS; i < data.length; i += 2)
			{
				switch (data[i])
				{
				case ObjectProvider.MOD_GOLD:  // gold
					{
						// For a non-inventory item only the first notification is shown; clearing
						// sendMessage keeps later modifiers from repeating it.
						if (sendMessage && !takesInventorySlot)
						{
							Global.game.statusBar.setGrabbedObjectCode(item, 3);
							sendMessage = false;
						}
						
						gold += data[i + 1];
					}
					break;
				case ObjectProvider.MOD_MAGIC_SPELL:  // book
					{
						// a better chance of getting spell books if magic is higher
						boolean spellBookNotRandom = (magicBase * 10) >= Global.getRandomNumber(100);

						if (spellBookNotRandom)
						{
							if (!openRandomSpellBook())
							{
								// all spells are known, revert to random text
								spellBookNotRandom = false;
							}
						}
						
						if (!spellBookNotRandom)
						{
							int rand = Global.getRandomNumber(10);
							// Otherwise a text keyed "book_" plus getRandomNumber(10) is opened.
							Global.game.openBook(Global.getString(new StringBuilder("book_").append(rand).toString()));
						}
					}
					break;
				case ObjectProvider.MOD_ARROW:  // arrows
					{
						if (sendMessage && !takesInventorySlot)
						{
							Global.game.statusBar.setGrabbedObjectCode(item, 24);
							sendMessage = false;
						}

						arrows += data[i + 1];
					}
					break;
				}
			}
		}
		
		return true;
	}

	/**
	 * Teaches one random unknown spell from the lowest circle that still has one, so circles are
	 * completed in order, and shows it in a book. Returns false when every spell is known.
	 * spells.length must be a multiple of SPELLS_PER_CIRCLE because each circle is scanned in
	 * full.
	 */
	private boolean openRandomSpellBook()
	{
		int count = 0;
		int[] unknownSpells = new int[SpellProvider.SPELLS_PER_CIRCLE];

		for (int i = 0; i < spells.length; i += SpellProvider.SPELLS_PER_CIRCLE)
		{
			for (int ii = i; ii < i + SpellProvider.SPELLS_PER_CIRCLE; ii++)
			{
				if (spells[ii] == false)
				{
					unknownSpells[count] = ii;
					count++;
				}
			}

			if (count > 0)
			{
				break;
			}
		}
		
		if (count == 0)
		{
			return false;
		}

		int learnedSpell = unknownSpells[Global.getRandomNumber(count)];
		assert spells[learnedSpell] == false;
		Global.game.openBook(String.format(Global.getString("book_spell"), SpellProvider.getSpellName(learnedSpell)));
		spells[learnedSpell] = true;
		return true;
	}
	
	/**
	 * Refills HP and MP and clears the timed conditions, web, slime, poison, the special ability
	 * cooldown and berserk.
	 */
	public void fullHeal()
	{
		hitPoints = maxHitPoints;
		manaPoints = maxManaPoints;
		shieldTurnCount = 0;
		accuracyTurnCount = 0;
		speedTurnCount = 0;
		webbed = false;
		slimed = false;
		poisoned = false;
		specialAbilityTurnCount = 0;
		inBerserk = false;
	}

	/**
	 * The spell index must lie within the spells array.
	 */
	public boolean knowsSpell(int spell)
	{
		return spells[spell];
	}

	public int getActiveSpell()
	{
		return activeSpell;
	}

	public void setActiveSpell(int spell)
	{
		activeSpell = spell;
	}

	public int getInventoryItem(int slot)
	{
		return inventory[slot];
	}
	
	/**
	 * Adds an item's four skill bonuses to the Actor deltas with multiplier 1, or removes them
	 * with -1. Paired calls on equip and unequip keep the deltas equal to the sum over equipped
	 * items.
	 */
	private void adjustSkills(int item, int multiplier)
	{
		assert multiplier == 1 || multiplier == -1;

		meleeDelta += getItemSkillLevel(item, ObjectProvider.MOD_MELEE) * multiplier;
		magicDelta += getItemSkillLevel(item, ObjectProvider.MOD_MAGIC) * multiplier;
		defenseDelta += getItemSkillLevel(item, ObjectProvider.MOD_DEFENSE) * multiplier;
		projectileDelta += getItemSkillLevel(item, ObjectProvider.MOD_PROJECTILE) * multiplier;

		Global.debug.printf("A/D: %d, %d%n", meleeDelta, defenseDelta);
	}
	
	public boolean isProjectileEquipped()
	{
		// projectile weapon == 32
		if (ObjectProvider.getItemHasAttribute(inventory[Player.RIGHT_HAND], ObjectProvider.PROJECTILE))
		{
			return true;
		}
		else if (ObjectProvider.getItemHasAttribute(inventory[Player.LEFT_HAND], ObjectProvider.PROJECTILE))
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Only a magician can use a staff, so other classes never get the missile attack.
	 */
	public boolean isMagicStaffEquipped()
	{
		if (this.playerClass != Player.MAGICIAN)
		{
			return false;
		}
		
		// staff == 128
		if (ObjectProvider.getItemHasAttribute(inventory[Player.RIGHT_HAND], ObjectProvider.MAGIC_MISSILE))
		{
			return true;
		}
		else if (ObjectProvider.getItemHasAttribute(inventory[Player.LEFT_HAND], ObjectProvider.MAGIC_MISSILE))
		{
			return true;
		}

		return false;
	}
	
	public int getProjectileAttackType()
	{
		if (ObjectProvider.getItemHasAttribute(inventory[Player.RIGHT_HAND], ObjectProvider.TRIPLE_ARROW_ATTACK))
		{
			return ObjectProvider.TRIPLE_ARROW_ATTACK;
		}
		else if (ObjectProvider.getItemHasAttribute(inventory[Player.LEFT_HAND], ObjectProvider.TRIPLE_ARROW_ATTACK))
		{
			return ObjectProvider.TRIPLE_ARROW_ATTACK;
		}
		
		return 0;
	}
	
	/**
	 * Fire in either hand takes precedence over lightning.
	 */
	public int getMagicMissileAttackType()
	{
		if (ObjectProvider.getItemHasAttribute(inventory[Player.RIGHT_HAND], ObjectProvider.FIRE_ATTACK))
		{
			return ObjectProvider.FIRE_ATTACK;
		}
		else if (ObjectProvider.getItemHasAttribute(inventory[Player.LEFT_HAND], ObjectProvider.FIRE_ATTACK))
		{
			return ObjectProvider.FIRE_ATTACK;
		}
		else if (ObjectProvider.getItemHasAttribute(inventory[Player.RIGHT_HAND], ObjectProvider.LIGHTNING_ATTACK))
		{
			return ObjectProvider.LIGHTNING_ATTACK;
		}
		else if (ObjectProvider.getItemHasAttribute(inventory[Player.LEFT_HAND], ObjectProvider.LIGHTNING_ATTACK))
		{
			return ObjectProvider.LIGHTNING_ATTACK;
		}
		
		return 0;
	}

	/**
	 * Makes a ranged attack with the equipped projectile weapon or staff; false when neither is
	 * equipped.
	 */
	public boolean tryDistanceAttack(Actor target)
	{
		if (isProjectileEquipped())
		{
			return attack(target, PROJECTILE);
		}
		else if (isMagicStaffEquipped())
		{
			return attack(target, MAGIC_MISSILE);
		}
		return false;
	}
	
	/**
	 * Puts an item into a slot, or empties it when given 0, and emptying an equipment slot removes
	 * its skill bonuses. Hands accept only HANDHELD items and respect the other hand: a two-handed
	 * item needs it empty, a two-handed item already there blocks, and two weapons or two shields
	 * both need MULTI_EQUIP. Armour accepts only BODY items. Bag slots accept any item and
	 * overwrite. Alerts appear only with sendErrorMessages.
	 */
	public boolean setInventoryItem(int slot, int object, boolean sendErrorMessages)
	{
		if (object == 0)
		{
			if (inventory[slot] != 0)
			{
				switch (slot)
				{
					case Player.RIGHT_HAND:
					case Player.LEFT_HAND:
					case Player.ARMOR:
						adjustSkills(inventory[slot], -1);
						break;
				}

				inventory[slot] = 0;
			}
		}
		else
		{
			int type = ObjectProvider.getObjectType(object);
			
			if (type != ObjectProvider.TYPE_ITEM)
			{
				return false;
			}
			
			switch (slot)
			{
				case Player.RIGHT_HAND:
				case Player.LEFT_HAND:
					{
						// handheld
						if (!ObjectProvider.getItemHasAttribute(object, ObjectProvider.HANDHELD))
						{
							if (sendErrorMessages)
							{
								Global.game.statusBar.setAlert(Global.getString("not_a_handheld_item"));
							}
							return false;
						}

						// The two hand slots are consecutive, so XOR with 1 on the offset gives
						// the other one: RIGHT_HAND yields (28 - 28) ^ 1 = 1, which is LEFT_HAND,
						// and LEFT_HAND yields 0, which is RIGHT_HAND.
						int otherSlot = Player.RIGHT_HAND + (slot - Player.RIGHT_HAND ^ 1);
						
						// two-handed
						if (ObjectProvider.getItemHasAttribute(object, ObjectProvider.TWO_HANDED) && inventory[otherSlot] != 0)
						{
							if (sendErrorMessages)
							{
								Global.game.statusBar.setAlert(Global.getString("need_both_hands"));
							}

							return false;
						}
						
						if (inventory[otherSlot] != 0 && ObjectProvider.getItemHasAttribute(inventory[otherSlot], ObjectProvider.TWO_HANDED))
						{
							if (sendErrorMessages)
							{
								Global.game.statusBar.setAlert(Global.getString("unequip_twohanded_item"));
							}

							return false;
						}
						
						// weapon check
						if (ObjectProvider.getItemHasAttribute(object, ObjectProvider.WEAPON) && inventory[otherSlot] != 0 && ObjectProvider.getItemHasAttribute(inventory[otherSlot], ObjectProvider.WEAPON))
						{
							boolean canSecondaryWield = ObjectProvider.getItemHasAttribute(object, ObjectProvider.MULTI_EQUIP);
							boolean otherCanSecondaryWield = ObjectProvider.getItemHasAttribute(inventory[otherSlot], ObjectProvider.MULTI_EQUIP);
							
							if (!canSecondaryWield || !otherCanSecondaryWield)
							{
								if (sendErrorMessages)
								{
									if (!canSecondaryWield)
									{
										Global.game.statusBar.setAlert(Global.getString("this_weapon_lacks_multi_equip"));
									}
									else
									{
										Global.game.statusBar.setAlert(Global.getString("other_weapon_lacks_multi_equip"));
									}
								}
								
								return false;
							}
						}
						
						// shield check
						if (ObjectProvider.getItemHasAttribute(object, ObjectProvider.SHIELD) && inventory[otherSlot] != 0 && ObjectProvider.getItemHasAttribute(inventory[otherSlot], ObjectProvider.SHIELD))
						{
							boolean canSecondaryWield = ObjectProvider.getItemHasAttribute(object, ObjectProvider.MULTI_EQUIP);
							boolean otherCanSecondaryWield = ObjectProvider.getItemHasAttribute(inventory[otherSlot], ObjectProvider.MULTI_EQUIP);
							
							if (!canSecondaryWield || !otherCanSecondaryWield)
							{
								if (sendErrorMessages)
								{
									if (!canSecondaryWield)
									{
										Global.game.statusBar.setAlert(Global.getString("this_shield_lacks_multi_equip"));
									}
									else
									{
										Global.game.statusBar.setAlert(Global.getString("other_shield_lacks_multi_equip"));
									}
								}

								return false;
							}
						}
						
						// Clearing first removes the outgoing item's bonuses before the new item's
						// bonuses are added.
						setInventoryItem(slot, 0, false);
						adjustSkills(object, 1);
					}
					break;
				case Player.ARMOR:
					{
						// body item
						if (!ObjectProvider.getItemHasAttribute(object, ObjectProvider.BODY))
						{
							if (sendErrorMessages)
							{
								Global.game.statusBar.setAlert(Global.getString("not_a_body_item"));	
							}
							return false;
						}

						setInventoryItem(slot, 0, false);
						adjustSkills(object, 1);
					}
					break;
			}
			
			inventory[slot] = object;
		}
		
		return true;
	}
	
	/**
	 * Places the item only into an empty slot, so existing equipment is never replaced; grabItem
	 * relies on this.
	 */
	private boolean setInventoryItemIfEmpty(int slot, int object, boolean sendMessage)
	{
		assert object > 0;

		int type = ObjectProvider.getObjectType(object);
		
		if (type != ObjectProvider.TYPE_ITEM)
		{
			return false;
		}

		if (getInventoryItem(slot) == 0)
		{
			return setInventoryItem(slot, object, sendMessage);
		}

		return false;
	}
	
	/**
	 * Swaps two slots by clearing both first, so the hand rules do not reject a move blocked only
	 * by the item that is leaving, such as moving a two-handed item between hands. If either
	 * placement fails, both original items are put back.
	 */
	public boolean swapInventoryItems(int slot1, int slot2)
	{
		int oldItem1 = getInventoryItem(slot1);
		int oldItem2 = getInventoryItem(slot2);
		
		// remove both items to allow any combination of weapons to be swapped
		setInventoryItem(slot1, 0, true);
		setInventoryItem(slot2, 0, true);

		if (setInventoryItem(slot2, oldItem1, true) && setInventoryItem(slot1, oldItem2, true))
		{
			return true;
		}
		
		// put back on failure
		setInventoryItem(slot1, oldItem1, true);
		setInventoryItem(slot2, oldItem2, true);
		
		return false;
	}
}

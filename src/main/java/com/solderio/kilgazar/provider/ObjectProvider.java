package com.solderio.kilgazar.provider;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.GameState;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Describes sprite tiles and includes methods for getting sprite properties
 * and drawing them.
 */
public class ObjectProvider {

	/**
	 * Drawables could be a group of actors or non-actors.
	 */
	public static final int TILES_WIDE = 8;
	public static final int ACTOR_GROUP = 0;
	public static final int OBJECT_GROUP = 1;

	/**
	 * The following used to interpret object values to determine the group and
	 * image number. i.e. Object & GROUP_MASK >> 8 to get group, Object &
	 * IMAGE_NUMBER_MASK for image number. These only take a group and image
	 * number.
	 */
	public static final int ACTOR_OFFSET = 0;
	public static final int OBJECT_OFFSET = 256;
	public static final int GROUP_MASK = 256;
	public static final int IMAGE_NUMBER_MASK = 255;

	/**
	 * Player drawables are stored in regions 1-7. Hence they use the same code
	 * values.
	 */
	public static final int NONE = 0;
	public static final int PLAYER_WARRIOR_MALE = 1;
	public static final int PLAYER_WARRIOR_FEMALE = 2;
	public static final int PLAYER_MAGICIAN_MALE = 3;
	public static final int PLAYER_MAGICIAN_FEMALE = 4;
	public static final int PLAYER_ROGUE_MALE = 5;
	public static final int PLAYER_ROGUE_FEMALE = 6;
	public static final int PLAYER_TOMBSTONE = 7;
	public static final int START_MONSTER_CODE = 8;

	/**
	 * Monster Codes for the levels of the dungeons.
	 */
	public static final int MONSTERS_PER_AREA = TILES_WIDE;
	/* set 1: regular monsters */
	public static final int SPIDER = START_MONSTER_CODE;
	public static final int SNAKE = SPIDER + 1;
	public static final int BAT = SPIDER + 2;
	public static final int WOLF = SPIDER + 3;
	public static final int BEAR = SPIDER + 4;
	public static final int ZOMBIE = SPIDER + 6;
	public static final int VAMPIRE = ZOMBIE + 1;
	public static final int RAT = ZOMBIE + 2;
	public static final int SLUG = ZOMBIE + 3;
	public static final int GOBLIN = ZOMBIE + 4;
	public static final int DUNGEON_GUARD = ZOMBIE + 5;
	public static final int EXECUTIONER = ZOMBIE + 6;
	public static final int PRIEST = ZOMBIE + 8;
	public static final int BUTCHER = ZOMBIE + 9;
	public static final int SKELETON = ZOMBIE + 10;
	public static final int ROYAL_GUARD = ZOMBIE + 11;
	public static final int OGRE = ZOMBIE + 12;
	public static final int CAPTAIN = ZOMBIE + 13;
	public static final int DARK_MAGE = ZOMBIE + 14;
	/* set 3: demons and miniboss */
	public static final int MINOR_DEMON = START_MONSTER_CODE + (MONSTERS_PER_AREA * 2) + 6;
	public static final int EVIL_QUEEN = START_MONSTER_CODE + (MONSTERS_PER_AREA * 2) + 7;
	public static final int IMP = START_MONSTER_CODE + (MONSTERS_PER_AREA * 3);
	public static final int SATYR = IMP + 1;
	public static final int GOLEM = IMP + 2;
	public static final int FIRE_SKELETON = IMP + 3;
	public static final int WITCH = IMP + 4;
	/* set 4: end boss demons */
	public static final int HELLHOUND = START_MONSTER_CODE + (MONSTERS_PER_AREA * 3) + 6;
	public static final int LARGE_DEMON = START_MONSTER_CODE + (MONSTERS_PER_AREA * 3) + 7;

	/**
	 * Item codes: weapons, shields, armor, coins and special
	 */
	public static final int CLUB = OBJECT_OFFSET;
	public static final int DAGGER = CLUB + 1;
	public static final int SPEAR = CLUB + 2;
	public static final int SWORD = CLUB + 3;
	public static final int MACE = CLUB + 4;
	public static final int AXE = CLUB + 5;
	public static final int BOW = CLUB + 6;
	public static final int CROSSBOW = CLUB + 7;
	public static final int WOOD_SHIELD = CLUB + 8;
	public static final int BRONZE_SHIELD = CLUB + 9;
	public static final int IRON_SHIELD = CLUB + 10;
	public static final int DIAMOND_SHIELD = CLUB + 11;
	public static final int LEATHER_ARMOR = CLUB + 12;
	public static final int SCALE_ARMOR = CLUB + 13;
	public static final int PLATE_ARMOR = CLUB + 14;
	public static final int DIAMOND_ARMOR = CLUB + 15;
	public static final int COIN = CLUB + 16;
	public static final int COIN3 = CLUB + 17;
	public static final int COIN5 = CLUB + 18;
	public static final int COIN10 = CLUB + 19;
	public static final int SPELL_BOOK = CLUB + 20;
	public static final int FIRE_STAFF = CLUB + 21;
	public static final int ARROW = CLUB + (MONSTERS_PER_AREA * 3);
	public static final int ARROW2 = ARROW + 1;
	public static final int ARROW3 = ARROW + 2;
	public static final int QUIVER = ARROW + 3;
	public static final int SACK = ARROW + 4;
	public static final int TRIPLE_CROSSBOW = ARROW + 5;
	public static final int MAGIC_WAND = ARROW + 6;
	public static final int LIGHTNING_STAFF = ARROW + 7;
	public static final int LAST_ITEM_CODE = LIGHTNING_STAFF; /* item drawables end here */
	/**
	 * Normal object drawables
	 */
	private static final int FIRST_OBJECT_OFFSET = OBJECT_OFFSET + (TILES_WIDE * 4);
	public static final int STAIRS_1_DOWN = FIRST_OBJECT_OFFSET;
	public static final int STAIRS_1_UP = STAIRS_1_DOWN + 2;
	public static final int STAIRS_2_DOWN = FIRST_OBJECT_OFFSET + 4;
	public static final int STAIRS_2_UP = STAIRS_2_DOWN + 2;
	public static final int STAIRS_3_DOWN = FIRST_OBJECT_OFFSET + (TILES_WIDE * 2);
	public static final int STAIRS_3_UP = STAIRS_3_DOWN + 2;
	public static final int STAIRS_4_DOWN = FIRST_OBJECT_OFFSET + 4 + (TILES_WIDE * 2);
	public static final int STAIRS_4_UP = STAIRS_4_DOWN + 2;
	/**
	 * Also, Objects are aligned on 64 by 64 boundaries, so for non-square
	 * objects, I allow for a 2 by 2 space.
	 */
	public static final int STUMP = FIRST_OBJECT_OFFSET + (TILES_WIDE * 4);
	public static final int LARGE_ROCK = STUMP + 2;
	public static final int TABLE_1_H = LARGE_ROCK + 2;
	public static final int TABLE_1_V = TABLE_1_H + 2;
	public static final int DESK_W = STUMP + (TILES_WIDE * 2);
	public static final int DESK_E = DESK_W + 1;
	public static final int DESK_N = DESK_E + 1;
	/**
	 * The south-facing tile sits one row below DESK_N, at DESK_N + TILES_WIDE, while W, E and N
	 * sit side by side. RACKS_S follows the same pattern.
	 */
	public static final int DESK_S = DESK_N + TILES_WIDE;
	public static final int RACKS_W = DESK_N + 2;
	public static final int RACKS_E = RACKS_W + 1;
	public static final int RACKS_N = RACKS_E + 1;
	public static final int RACKS_S = RACKS_N + TILES_WIDE;
	public static final int MUSHROOMS = RACKS_S + 2;
	public static final int BLOOD = MUSHROOMS + 2;
	public static final int CARPET = BLOOD + 2;
	public static final int LAVA_WELL = CARPET + 2;
	public static final int LOG_V = STUMP + (TILES_WIDE * 6);
	public static final int ROCK_WALL_V = LOG_V + 1;
	public static final int LOG_H = LOG_V + 2;
	public static final int ROCK_WALL_H = LOG_H + TILES_WIDE;
	public static final int STONE_1 = ROCK_WALL_V + 3;
	public static final int STONE_2 = STONE_1 + 1;
	public static final int SMALL_STUMP = STONE_1 + TILES_WIDE;
	public static final int STONE_BLOCK_1 = STONE_1 + 2;
	public static final int SMALL_TREE = STONE_2 + 2;
	public static final int STONE_BLOCK_2 = STONE_BLOCK_1 + TILES_WIDE;
	public static final int STONE_BLOCK_3 = SMALL_TREE + TILES_WIDE;
	public static final int BARREL_OPEN = FIRST_OBJECT_OFFSET + (TILES_WIDE * 12);
	public static final int BARREL_CLOSED = BARREL_OPEN + 1;
	public static final int CHEST_1_OPEN = BARREL_OPEN + 2;
	public static final int CHEST_1_CLOSED = CHEST_1_OPEN + 1;
	public static final int LAVA_1 = BARREL_OPEN + 4;
	public static final int LAVA_2 = LAVA_1 + 1;
	public static final int LARGE_TREE = BARREL_OPEN + 8;
	public static final int CASKET_V = LARGE_TREE + 2;
	public static final int ALTAR_V = CASKET_V + 1;
	public static final int CASKET_H = CASKET_V + 2;
	public static final int ALTAR_H = CASKET_H + TILES_WIDE;
	public static final int PILLAR = CASKET_V + 4;
	public static final int CHURCH_WATER = PILLAR + 1;
	public static final int SMALL_TABLE = PILLAR + TILES_WIDE;
	public static final int BOSS_MARKER = SMALL_TABLE + 1;
	public static final int BONES_1 = SMALL_TABLE + 2;
	public static final int BONES_2 = BONES_1 + 1;
	public static final int BONES_3 = BONES_1 + 2;
	public static final int GORE_1 = BONES_1 + 3;
	public static final int CHAIR_1_N = BONES_1 + 4;
	public static final int CHAIR_1_E = CHAIR_1_N + 1;
	public static final int CHAIR_1_S = CHAIR_1_N + 2;
	public static final int CHAIR_1_W = CHAIR_1_N + 3;
	public static final int BONES_4 = CHAIR_1_N + 4;
	public static final int BONES_5 = BONES_4 + 1;
	public static final int FIRE_PIT = BONES_4 + 2;
	public static final int SMALL_TABLE_2 = FIRE_PIT + 1;
	public static final int CHAIR_2_N = SMALL_TABLE_2 + 1;
	public static final int CHAIR_2_E = CHAIR_2_N + 1;
	public static final int CHAIR_2_S = CHAIR_2_N + 2;
	public static final int CHAIR_2_W = CHAIR_2_N + 3;
	public static final int BED_1_H = FIRE_PIT + 6;
	public static final int BED_1_V = BED_1_H + 2;
	public static final int TABLE_2_V = BED_1_H + 4;
	public static final int TABLE_2_H = TABLE_2_V + 9;
	public static final int TABLE_3_V = TABLE_2_V + 3;
	public static final int TABLE_3_H = TABLE_2_V + 1;
	public static final int BED_2_H = BED_1_H + 16;
	public static final int BED_2_V = BED_2_H + 2;
	public static final int SYMBOL = BED_2_H + 6;
	public static final int ROUND_TABLE_1 = SYMBOL + 10;
	public static final int ROUND_TABLE_2 = ROUND_TABLE_1 + 2;
	public static final int SKULL_MONUMENT_RUINS = ROUND_TABLE_1 + 4;
	public static final int SKULL_MONUMENT = SKULL_MONUMENT_RUINS + 2;

	/**
	 * Sprite attribute constants
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_ACTOR = 0x00000001;
	public static final int TYPE_ITEM = 0x00000002;
	public static final int TYPE_OBJECT = 0x00000003;
	public static final int TYPE_DECOR = 0x00000000;
	public static final int TYPE_SOLID = 0x00000004;
	public static final int TYPE_MAP_START = 0x00000008;
	public static final int TYPE_MAP_END = 0x00000010;
	public static final int TYPE_SACK = 0x00000020;
	public static final int TYPE_CONTAINER = 0x00000040;
	public static final int TYPE_CENTERED = 0x00000080;
	public static final int TYPE_DESTRUCTIBLE = 0x00000100;
	public static final int TYPE_INVALID = 0x80000000;

	/**
	 * Only the top left tile of each object is listed. Width and height are in tiles, and
	 * getBaseObjectCode assumes they are at most 2.
	 */
	private static final int[][] OBJECT_INFO = {
			/*				object code		width	height	attributes */
			{ SACK, 1, 1, TYPE_SACK },
			{ STAIRS_1_DOWN, 2, 2, TYPE_MAP_START | TYPE_SOLID },
			{ STAIRS_1_UP, 2, 2, TYPE_MAP_END | TYPE_SOLID },
			{ STAIRS_2_DOWN, 2, 2, TYPE_MAP_START | TYPE_SOLID },
			{ STAIRS_2_UP, 2, 2, TYPE_MAP_END | TYPE_SOLID },
			{ STAIRS_3_DOWN, 2, 2, TYPE_MAP_START | TYPE_SOLID },
			{ STAIRS_3_UP, 2, 2, TYPE_MAP_END | TYPE_SOLID },
			{ STAIRS_4_DOWN, 2, 2, TYPE_MAP_START | TYPE_SOLID },
			{ STAIRS_4_UP, 2, 2, TYPE_MAP_END | TYPE_SOLID },
			{ STUMP, 2, 2, TYPE_SOLID },
			{ LARGE_ROCK, 2, 2, TYPE_SOLID },
			{ TABLE_1_H, 2, 2, TYPE_SOLID },
			{ TABLE_1_V, 2, 2, TYPE_SOLID },
			{ DESK_W, 1, 2, TYPE_SOLID },
			{ DESK_E, 1, 2, TYPE_SOLID },
			{ DESK_N, 2, 1, TYPE_SOLID },
			{ DESK_S, 2, 1, TYPE_SOLID },
			{ RACKS_W, 1, 2, TYPE_SOLID },
			{ RACKS_E, 1, 2, TYPE_SOLID },
			{ RACKS_N, 2, 1, TYPE_SOLID },
			{ RACKS_S, 2, 1, TYPE_SOLID },
			{ MUSHROOMS, 2, 2, TYPE_DECOR },
			{ BLOOD, 2, 2, TYPE_DECOR },
			{ CARPET, 2, 2, TYPE_DECOR },
			{ LAVA_WELL, 2, 2, TYPE_SOLID },
			{ LOG_V, 1, 2, TYPE_SOLID },
			{ ROCK_WALL_V, 1, 2, TYPE_SOLID },
			{ LOG_H, 2, 1, TYPE_SOLID },
			{ ROCK_WALL_H, 2, 1, TYPE_SOLID },
			{ STONE_1, 1, 1, TYPE_SOLID },
			{ STONE_2, 1, 1, TYPE_SOLID },
			{ SMALL_STUMP, 1, 1, TYPE_SOLID },
			{ STONE_BLOCK_1, 1, 1, TYPE_SOLID },
			{ SMALL_TREE, 1, 1, TYPE_SOLID },
			{ STONE_BLOCK_2, 1, 1, TYPE_SOLID },
			{ STONE_BLOCK_3, 1, 1, TYPE_SOLID },
			{ BARREL_OPEN, 1, 1, TYPE_SOLID },
			{ BARREL_CLOSED, 1, 1, TYPE_SOLID | TYPE_CONTAINER },
			{ CHEST_1_OPEN, 1, 1, TYPE_SOLID },
			{ CHEST_1_CLOSED, 1, 1, TYPE_SOLID | TYPE_CONTAINER },
			{ LAVA_1, 1, 1, TYPE_DECOR },
			{ LAVA_2, 1, 1, TYPE_DECOR },
			{ LARGE_TREE, 2, 2, TYPE_SOLID },
			{ CASKET_V, 1, 2, TYPE_SOLID },
			{ ALTAR_V, 1, 2, TYPE_SOLID },
			{ CASKET_H, 2, 1, TYPE_SOLID },
			{ ALTAR_H, 2, 1, TYPE_SOLID },
			{ PILLAR, 1, 1, TYPE_SOLID },
			{ CHURCH_WATER, 1, 1, TYPE_SOLID },
			{ SMALL_TABLE, 1, 1, TYPE_SOLID },
			{ BOSS_MARKER, 1, 1, TYPE_SOLID },
			{ BONES_1, 1, 1, TYPE_DECOR },
			{ BONES_2, 1, 1, TYPE_DECOR },
			{ BONES_3, 1, 1, TYPE_DECOR },
			{ GORE_1, 1, 1, TYPE_DECOR },
			{ CHAIR_1_N, 1, 1, TYPE_SOLID },
			{ CHAIR_1_E, 1, 1, TYPE_SOLID },
			{ CHAIR_1_S, 1, 1, TYPE_SOLID },
			{ CHAIR_1_W, 1, 1, TYPE_SOLID },
			{ BONES_4, 1, 1, TYPE_DECOR },
			{ BONES_5, 1, 1, TYPE_DECOR },
			{ FIRE_PIT, 1, 1, TYPE_SOLID },
			{ SMALL_TABLE_2, 1, 1, TYPE_SOLID },
			{ CHAIR_2_N, 1, 1, TYPE_SOLID },
			{ CHAIR_2_E, 1, 1, TYPE_SOLID },
			{ CHAIR_2_S, 1, 1, TYPE_SOLID },
			{ CHAIR_2_W, 1, 1, TYPE_SOLID },
			{ BED_1_H, 2, 2, TYPE_SOLID },
			{ BED_1_V, 2, 2, TYPE_SOLID },
			{ TABLE_2_V, 1, 2, TYPE_SOLID },
			{ TABLE_2_H, 2, 1, TYPE_SOLID },
			{ TABLE_3_V, 1, 2, TYPE_SOLID },
			{ TABLE_3_H, 2, 1, TYPE_SOLID },
			{ BED_2_H, 2, 2, TYPE_SOLID },
			{ BED_2_V, 2, 2, TYPE_SOLID },
			{ SYMBOL, 2, 2, TYPE_CENTERED },
			{ ROUND_TABLE_1, 2, 2, TYPE_SOLID },
			{ ROUND_TABLE_2, 2, 2, TYPE_SOLID },
			{ SKULL_MONUMENT_RUINS, 2, 2, TYPE_SOLID },
			{ SKULL_MONUMENT, 2, 2, TYPE_DESTRUCTIBLE | TYPE_SOLID } };

	/**
	 * Object Drawable Description Indexes
	 */
	public static final int OBJECT_INFO_CODE = 0;
	public static final int OBJECT_INFO_WIDTH = 1;
	public static final int OBJECT_INFO_HEIGHT = 2;
	public static final int OBJECT_INFO_ATTRIBUTES = 3;

	/**
	 * Basically, for rotation we only have to worry about these cases listed in
	 * this matrix. We can assume that if all these do not apply, then the item
	 * has only one 64 x 64 image.
	 */
	private static final int[][] OBJECT_ROTATION = {
			/* code to be rotated, rotated 1 step, 2 steps, 3 steps */
			{ TABLE_1_V, TABLE_1_H, TABLE_1_V, TABLE_1_H },
			{ TABLE_1_H, TABLE_1_V, TABLE_1_H, TABLE_1_V },
			{ DESK_N, DESK_E, DESK_S, DESK_W },
			{ DESK_E, DESK_S, DESK_W, DESK_N },
			{ DESK_S, DESK_W, DESK_N, DESK_E },
			{ DESK_W, DESK_N, DESK_E, DESK_S },
			{ RACKS_N, RACKS_E, RACKS_S, RACKS_W },
			{ RACKS_E, RACKS_S, RACKS_W, RACKS_N },
			{ RACKS_S, RACKS_W, RACKS_N, RACKS_E },
			{ RACKS_W, RACKS_N, RACKS_E, RACKS_S },
			{ LOG_V, LOG_H, LOG_V, LOG_H },
			{ LOG_H, LOG_V, LOG_H, LOG_V },
			{ ROCK_WALL_V, ROCK_WALL_H, ROCK_WALL_V, ROCK_WALL_H },
			{ ROCK_WALL_H, ROCK_WALL_V, ROCK_WALL_H, ROCK_WALL_V },
			{ CASKET_V, CASKET_H, CASKET_V, CASKET_H },
			{ CASKET_H, CASKET_V, CASKET_H, CASKET_V },
			{ ALTAR_V, ALTAR_H, ALTAR_V, ALTAR_H },
			{ ALTAR_H, ALTAR_V, ALTAR_H, ALTAR_V },
			{ CHAIR_1_N, CHAIR_1_E, CHAIR_1_S, CHAIR_1_W },
			{ CHAIR_1_E, CHAIR_1_S, CHAIR_1_W, CHAIR_1_N },
			{ CHAIR_1_S, CHAIR_1_W, CHAIR_1_N, CHAIR_1_E },
			{ CHAIR_1_W, CHAIR_1_N, CHAIR_1_E, CHAIR_1_S },
			{ CHAIR_2_N, CHAIR_2_E, CHAIR_2_S, CHAIR_2_W },
			{ CHAIR_2_E, CHAIR_2_S, CHAIR_2_W, CHAIR_2_N },
			{ CHAIR_2_S, CHAIR_2_W, CHAIR_2_N, CHAIR_2_E },
			{ CHAIR_2_W, CHAIR_2_N, CHAIR_2_E, CHAIR_2_S },
			{ BED_1_V, BED_1_H, BED_1_V, BED_1_H },
			{ BED_1_H, BED_1_V, BED_1_H, BED_1_V },
			{ TABLE_2_V, TABLE_2_H, TABLE_2_V, TABLE_2_H },
			{ TABLE_2_H, TABLE_2_V, TABLE_2_H, TABLE_2_V },
			{ TABLE_3_V, TABLE_3_H, TABLE_3_V, TABLE_3_H },
			{ TABLE_3_H, TABLE_3_V, TABLE_3_H, TABLE_3_V },
			{ BED_2_V, BED_2_H, BED_2_V, BED_2_H },
			{ BED_2_H, BED_2_V, BED_2_H, BED_2_V }, };

	/**
	 * Some objects also need to be flipped to work properly, this only applies
	 * to specific objects that cannot be flipped using the transform method.
	 */
	private static final int[][] OBJECT_FLIP = {
			/* code to be flipped	flip horiz.		flip vert. */
			{ DESK_N, DESK_N, DESK_S },
			{ DESK_E, DESK_W, DESK_E },
			{ RACKS_N, RACKS_N, RACKS_S },
			{ RACKS_E, RACKS_W, RACKS_E },
			{ CHAIR_1_N, CHAIR_1_N, CHAIR_1_S },
			{ CHAIR_1_E, CHAIR_1_W, CHAIR_1_E },
			{ CHAIR_2_N, CHAIR_2_N, CHAIR_2_S },
			{ CHAIR_2_E, CHAIR_2_W, CHAIR_2_E },
	};

	/**
	 * Item Info Constants
	 */
	public static final int HANDHELD = 0x00000001;
	public static final int BODY = 0x00000002;
	public static final int WEAPON = 0x00000004;
	public static final int SHIELD = 0x00000008;
	public static final int ARMOR = SHIELD | BODY;
	public static final int MELEE = 0x00000010;
	public static final int PROJECTILE = 0x00000020;
	public static final int MAGIC = 0x00000040;
	public static final int MAGIC_MISSILE = 0x00000080;
	public static final int IRON = 0x00000100;
	public static final int DIAMOND = 0x00000200;
	public static final int TWO_HANDED = 0x00001000;
	public static final int MULTI_EQUIP = 0x00002000;
	public static final int NONINVENTORY = 0x00008000;
	public static final int FIRE_ATTACK = 0x00010000;
	public static final int LIGHTNING_ATTACK = 0x00020000;
	public static final int TRIPLE_ARROW_ATTACK = 0x00040000;
	public static final int MOD_MELEE = 1;
	public static final int MOD_DEFENSE = 2;
	public static final int MOD_PROJECTILE = 3;
	public static final int MOD_MAGIC = 4;
	public static final int MOD_GOLD = 5;
	public static final int MOD_MAGIC_SPELL = 9;
	public static final int MOD_ARROW = 10;

	/**
	 * Each row holds the code, the gold cost and the attribute bits, then a variable number of
	 * modifier id and amount pairs starting at ITEM_INFO_MODIFIERS. Row lengths differ, so read
	 * pairs up to the row's length.
	 */
	private static final int[][] ITEM_INFO = {
			/* code gold attributes modifiers */
			{ CLUB, 2, HANDHELD | WEAPON | MELEE, MOD_MELEE, 1 },
			{ DAGGER, 3, HANDHELD | WEAPON | MELEE | MULTI_EQUIP, MOD_MELEE, 1 },
			{ SPEAR, 4, HANDHELD | WEAPON | MELEE, MOD_MELEE, 2, MOD_DEFENSE, 1 },
			{ SWORD, 7, HANDHELD | WEAPON | MELEE | IRON | MULTI_EQUIP, MOD_MELEE, 3, MOD_DEFENSE, 1 },
			{ MACE, 6, HANDHELD | WEAPON | MELEE | IRON, MOD_MELEE, 3 },
			{ AXE, 10, HANDHELD | WEAPON | MELEE | IRON | TWO_HANDED, MOD_MELEE, 5, MOD_DEFENSE, -3 },
			{ BOW, 3, HANDHELD | WEAPON | PROJECTILE | TWO_HANDED, MOD_PROJECTILE, 1, MOD_ARROW, 2 },
			{ CROSSBOW, 8, HANDHELD | WEAPON | PROJECTILE | TWO_HANDED, MOD_PROJECTILE, 3, MOD_ARROW, 4 },
			{ TRIPLE_CROSSBOW, 15, HANDHELD | WEAPON | PROJECTILE | TWO_HANDED | TRIPLE_ARROW_ATTACK, MOD_PROJECTILE, 5,
					MOD_ARROW, 6 },
			{ WOOD_SHIELD, 2, HANDHELD | SHIELD, MOD_DEFENSE, 1 },
			{ BRONZE_SHIELD, 5, HANDHELD | SHIELD, MOD_DEFENSE, 2 },
			{ IRON_SHIELD, 8, HANDHELD | SHIELD | IRON, MOD_DEFENSE, 3 },
			{ DIAMOND_SHIELD, 15, HANDHELD | SHIELD | DIAMOND, MOD_DEFENSE, 4 },
			{ LEATHER_ARMOR, 6, ARMOR, MOD_DEFENSE, 2 },
			{ SCALE_ARMOR, 10, ARMOR, MOD_DEFENSE, 3 },
			{ PLATE_ARMOR, 15, ARMOR | IRON, MOD_DEFENSE, 4 },
			{ DIAMOND_ARMOR, 25, ARMOR | DIAMOND, MOD_DEFENSE, 5 },
			{ COIN, 0, NONINVENTORY, MOD_GOLD, 1 },
			{ COIN3, 0, NONINVENTORY, MOD_GOLD, 3 },
			{ COIN5, 0, NONINVENTORY, MOD_GOLD, 5 },
			{ COIN10, 0, NONINVENTORY, MOD_GOLD, 10 },
			{ SPELL_BOOK, 0, NONINVENTORY, MOD_MAGIC_SPELL, 1 },
			{ FIRE_STAFF, 10, HANDHELD | WEAPON | MELEE | MAGIC | MAGIC_MISSILE | FIRE_ATTACK, MOD_MAGIC, 2, MOD_MELEE, 1 },
			{ MAGIC_WAND, 3, HANDHELD | WEAPON | MELEE | MAGIC | MAGIC_MISSILE, MOD_MAGIC, 1 },
			{ LIGHTNING_STAFF, 15, HANDHELD | WEAPON | MELEE | MAGIC | MAGIC_MISSILE | LIGHTNING_ATTACK, MOD_MAGIC, 3,
					MOD_MELEE, 1 },
			{ ARROW, 0, NONINVENTORY, MOD_ARROW, 1 },
			{ ARROW2, 0, NONINVENTORY, MOD_ARROW, 2 },
			{ ARROW3, 0, NONINVENTORY, MOD_ARROW, 3 },
			{ QUIVER, 0, NONINVENTORY, MOD_ARROW, 5 }, };

	/**
	 * for use in reading the ITEM_INFO array.
	 */
	public static final int ITEM_INFO_CODE = 0;
	public static final int ITEM_INFO_GOLD_COST = 1;
	public static final int ITEM_INFO_ATTRIBUTES = 2;
	public static final int ITEM_INFO_MODIFIERS = 3;

	/**
	 * Used to determine items found in containers, as pairs of item code and
	 * weight
	 */
	private static final int[][] CONTAINER_ITEM_LIST = { { DAGGER, 1, COIN, 3, COIN3, 2, COIN5, 1 },
			{ COIN, 2, COIN3, 4, COIN5, 3, COIN10, 1 },
			new int[] {}, /* build item list for chests on demand. */
			new int[] {}, new int[] {}, new int[] {} /* chest lists, one per map type */
	};
	/**
	 * Must equal the row width of CHEST_ITEM_LIST, one code plus four weights, or rows are read
	 * misaligned.
	 */
	private static final int CHEST_ITEM_LIST_COLUMNS = 5;
	private static final int[] CHEST_ITEM_LIST = {
			/* item code, weight for map type 0, 1, 2, 3 */
			CLUB, 2, 0, 0, 0,
			DAGGER, 8, 2, 0, 0,
			SPEAR, 8, 10, 2, 0,
			SWORD, 0, 3, 8, 8,
			MACE, 0, 0, 8, 8,
			AXE, 0, 3, 0, 2,
			BOW, 14, 8, 0, 0,
			CROSSBOW, 4, 10, 12, 10,
			TRIPLE_CROSSBOW, 0, 0, 6, 8,
			MAGIC_WAND, 6, 4, 0, 0,
			FIRE_STAFF, 4, 6, 6, 4,
			LIGHTNING_STAFF, 0, 0, 4, 6,
			SPELL_BOOK, 8, 8, 8, 8,
			WOOD_SHIELD, 10, 0, 0, 0,
			BRONZE_SHIELD, 8, 10, 0, 0,
			IRON_SHIELD, 0, 8, 11, 9,
			DIAMOND_SHIELD, 0, 0, 7, 9,
			LEATHER_ARMOR, 10, 0, 0, 0,
			SCALE_ARMOR, 8, 10, 6, 0,
			PLATE_ARMOR, 0, 8, 8, 9,
			DIAMOND_ARMOR, 0, 0, 4, 9,
			COIN, 1, 1, 1, 1,
			COIN3, 2, 2, 2, 2,
			COIN5, 5, 5, 5, 5,
			COIN10, 2, 2, 2, 2 };

	/**
	 * Gets the container item distribution for the chest item list
	 *
	 * @param chestObjectCode
	 *            of the container object. Close enough test to determine list.
	 * @return int[] of item code and weight pairs for the container, may be
	 *         empty, or null for an unknown container.
	 */
	public static int[] getContainerItemList(int chestObjectCode) {
		int[] items;
		int index;

		// Only closed containers have a list. Open barrels and chests, like any other code, fall
		// through and get null.
		switch (chestObjectCode) {
		case BARREL_CLOSED:
			// The shared static array is returned, not a copy, so a caller that writes into it
			// changes future drops.
			return CONTAINER_ITEM_LIST[0];
		case SACK:
			return CONTAINER_ITEM_LIST[1];
		case CHEST_1_CLOSED:
			// Chest lists occupy CONTAINER_ITEM_LIST slots 2 to 5, one per map type. The map type
			// must be 0 to 3 or this index and chanceColumn run past the tables.
			index = 2 + GameState.map.getMapType();
			// An empty slot means the list has not been built yet, so each map type's list is
			// built once on first use and then reused. If a map type had no positive weights, its
			// list stays empty and is rebuilt on every call.
			if (CONTAINER_ITEM_LIST[index].length == 0) {
				System.out.println("Building chest item list " + GameState.map.getMapType());
				// Sized for the worst case of every row having a positive weight: 25 rows give 50
				// ints, one code and one weight per row.
				items = new int[((CHEST_ITEM_LIST.length / CHEST_ITEM_LIST_COLUMNS) * 2)];
				// Column 0 of each CHEST_ITEM_LIST row is the item code, and columns 1-4 are the
				// weights for map types 0-3.
				int src, dest = 0, chanceColumn = 1 + GameState.map.getMapType();
				for (src = 0; src < CHEST_ITEM_LIST.length; src += CHEST_ITEM_LIST_COLUMNS) {
					// Zero-weight items are left out, so the result holds only items that can
					// actually drop for this map type.
					if (CHEST_ITEM_LIST[src + chanceColumn] > 0) {
						items[dest] = CHEST_ITEM_LIST[src];
						items[dest + 1] = CHEST_ITEM_LIST[src + chanceColumn];
						System.out.println("Added item: " + getItemName(items[dest]) + ", weight: " + items[dest + 1]);
						dest += 2;
					}
				}
				// Trims to the filled length so the result keeps the same code, weight pair layout
				// as the barrel and sack lists, with no trailing zero pairs.
				if (dest != items.length) {
					int[] temp = new int[dest];
					System.arraycopy(items, 0, temp, 0, dest);
					items = temp;
				}
				CONTAINER_ITEM_LIST[index] = items;
			}
			return CONTAINER_ITEM_LIST[index];
		default:
			break;
		}

		return null;
	}

	/**
	 * Get the index of the Object information for a particular object code.
	 *
	 * @param code
	 *            of the object
	 * @return index to object info array
	 */
	private static int getObjectInfoIndex(int code) {
		for (int i = 0; i < OBJECT_INFO.length; i++) {
			if (OBJECT_INFO[i][OBJECT_INFO_CODE] == code)
				return i;
		}
		return -1;
	}

	/**
	 * Get attributes from an object's code.
	 *
	 * @param code
	 *            of the object
	 * @return attributes describing it.
	 */
	private static int getObjectAttributes(int code) {
		int index;

		/* first check for code specifically */
		if ((index = getObjectInfoIndex(code)) >= 0) {
			return (OBJECT_INFO[index][OBJECT_INFO_ATTRIBUTES]);
		} else
			return 0;
	}

	/**
	 * Returns object code without rotation etc. Assumes that rotation images
	 * are all in order and base object is located in the top left corner.
	 *
	 * @param code
	 *            rotated or something
	 * @return object code
	 */
	public static int getBaseObjectCode(int code) {
		int index;

		// A multi-tile object spans neighbouring codes: one to the right, TILES_WIDE further for
		// the row below. Only the top left tile is listed in OBJECT_INFO, so an unlisted code is
		// walked back to it. The order is left (code - 1), then up (code - TILES_WIDE), then
		// up-left (code - TILES_WIDE - 1).
		if ((index = getObjectInfoIndex(code)) == -1) {
			/* not a base object: look left, up and up-left for one */
			boolean checkLeft = ((code % TILES_WIDE) > 0);
			// The decrement happens even when checkLeft is false, because the following
			// subtraction of TILES_WIDE - 1 relies on it to reach the tile directly above.
			code--;
			if (checkLeft) {
				index = getObjectInfoIndex(code);
			}
			if (index == -1) {
				// Net offset from the input is now -TILES_WIDE, the tile directly above. Example:
				// the bottom right tile of STUMP is STUMP + 9; probes are STUMP + 8, STUMP + 1,
				// then STUMP, which matches.
				code -= (TILES_WIDE - 1);
				index = getObjectInfoIndex(code);
				if (index == -1) {
					code--;
					if (checkLeft) {
						index = getObjectInfoIndex(code);
					}
					if (index == -1) {
						/* we don't recognize it */
						code = -1;
					}
				}
			}
		}
		return code;
	}

	/**
	 * Check whether or not object has attribute
	 *
	 * @param code
	 *            of the type of object
	 * @param attribute
	 *            to check for
	 * @return true if it does have it, false otherwise
	 */
	public static boolean getObjectHasAttribute(int code, int attribute) {
		// A multi-bit attribute passes only if all of its bits are set. A code not in OBJECT_INFO
		// has attributes 0, so asking for 0 (TYPE_DECOR) is true for any code.
		if ((getObjectAttributes(code) & attribute) == attribute) {
			return true;
		}
		return false;
	}

	/**
	 * Fetch index to information about item, if they given
	 *
	 * @param code
	 *            of item
	 * @return -1 if not found else index of information about it
	 */
	private static int getItemInfoIndex(int code) {
		for (int i = 0; i < ITEM_INFO.length; i++) {
			if (ITEM_INFO[i][ITEM_INFO_CODE] == code) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Get descriptive attributes of item
	 *
	 * @param code
	 *            of item
	 * @return int representing attributes
	 */
	public static int getItemAttributes(int code) {
		int i = getItemInfoIndex(code);

		if (i >= 0) {
			return ITEM_INFO[i][ITEM_INFO_ATTRIBUTES];
		}
		return 0;
	}

	/**
	 * Returns the gold cost to buy this item, if any
	 *
	 * @param code
	 * @return 0 if unpurchaseable else cost of item
	 */
	public static int getItemGold(int code) {
		int i = getItemInfoIndex(code);

		if (i >= 0)
			return ITEM_INFO[i][ITEM_INFO_GOLD_COST];
		return 0;
	}

	/**
	 * do item attributes include passed attribute.
	 *
	 * @param code
	 * @param attribute
	 * @return true if it has it else false
	 */
	public static boolean getItemHasAttribute(int code, int attribute) {
		// All bits must match, so ARMOR (SHIELD | BODY) is true only for body armor, not for
		// shields. An unknown code has attributes 0, which makes a test for 0 always true.
		if ((getItemAttributes(code) & attribute) == attribute) {
			return true;
		}
		return false;
	}

	/**
	 * Get list of data concerning an item including how to modify the player.
	 *
	 * @param code
	 *            of the item
	 * @return data
	 */
	public static int[] getItemData(int code) {
		int index = getItemInfoIndex(code);
		if (index >= 0) {
			// Returns the shared table row itself, so callers must not write to it.
			return ITEM_INFO[index];
		}
		return null;
	}

	/**
	 * Get item name
	 *
	 * @param code
	 *            of the item
	 * @return name
	 */
	public static String getItemName(int code) {
		switch (code) {
		case CLUB:
			return Global.getString("club");
		case DAGGER:
			return Global.getString("dagger");
		case SPEAR:
			return Global.getString("spear");
		case SWORD:
			return Global.getString("sword");
		case MACE:
			return Global.getString("mace");
		case AXE:
			return Global.getString("axe");
		case BOW:
			return Global.getString("bow");
		case CROSSBOW:
			return Global.getString("crossbow");
		case WOOD_SHIELD:
			return Global.getString("wood_shield");
		case BRONZE_SHIELD:
			return Global.getString("bronze_shield");
		case IRON_SHIELD:
			return Global.getString("iron_shield");
		case DIAMOND_SHIELD:
			return Global.getString("diamond_shield");
		case LEATHER_ARMOR:
			return Global.getString("leather_armor");
		case SCALE_ARMOR:
			return Global.getString("scale_armor");
		case PLATE_ARMOR:
			return Global.getString("plate_armor");
		case DIAMOND_ARMOR:
			return Global.getString("diamond_armor");
		case COIN:
			return Global.getString("coin");
		case COIN3:
			return Global.getString("coin_3");
		case COIN5:
			return Global.getString("coin_5");
		case COIN10:
			return Global.getString("coin_10");
		case SPELL_BOOK:
			return Global.getString("spell_book");
		case FIRE_STAFF:
			return Global.getString("fire_staff");
		case ARROW:
			return Global.getString("arrow");
		case ARROW2:
			return Global.getString("arrow_2");
		case ARROW3:
			return Global.getString("arrow_3");
		case QUIVER:
			return Global.getString("quiver");
		case TRIPLE_CROSSBOW:
			return Global.getString("triple_crossbow");
		case MAGIC_WAND:
			return Global.getString("magic_wand");
		case LIGHTNING_STAFF:
			return Global.getString("lightning_staff");
		}
		// Item codes with no case here, and non-item codes, yield an empty string rather than
		// null.
		return "";
	}

	/**
	 * Fetch a tile count based on code.
	 *
	 * @param group
	 *            the tile is in
	 * @return tile count
	 */
	public static int getTileCount(int group) {
		switch (group) {
		case ACTOR_GROUP:
			return ImageCache.getTileCount(Global.images.actorsImage);
		case OBJECT_GROUP:
			return ImageCache.getTileCount(Global.images.objectsImage);
		}
		// -1 marks an unknown group, so getCount is only meaningful for the two known groups.
		return -1;
	}

	/**
	 * Fetch a total count of all tiles.
	 *
	 * @return tile count
	 */
	public static int getCount() {
		return getTileCount(ACTOR_GROUP) + getTileCount(OBJECT_GROUP);
	}

	/**
	 * return dimension of a given object
	 *
	 * @param code
	 *            of the object image
	 * @return 1 by 1 or tile size
	 */
	public static Dimension getObjectTileSize(int code) {
		int i = getObjectInfoIndex(code);

		if (i == -1) {
			// Codes not listed, including the non top left tiles of multi-tile objects, count as a
			// single tile.
			return new Dimension(1, 1);
		} else {
			int width = OBJECT_INFO[i][OBJECT_INFO_WIDTH];
			int height = OBJECT_INFO[i][OBJECT_INFO_HEIGHT];
			return new Dimension(width, height);
		}
	}

	/**
	 * Some objects rotate, this returns an object rotated as required.
	 *
	 * @param code
	 *            of the object to rotate
	 * @param steps
	 *            amount, 0 - 3
	 * @return rotated object code
	 */
	public static int getRotatedObjectCode(int code, int steps) {
		// Steps index OBJECT_ROTATION columns directly, so they must be 0 to 3; steps above 3
		// throw ArrayIndexOutOfBounds for rotatable codes. Codes with no row are returned
		// unrotated.
		if (steps == 0)
			return code;

		for (int i = 0; i < OBJECT_ROTATION.length; i++) {
			if (OBJECT_ROTATION[i][0] == code) {
				return OBJECT_ROTATION[i][steps];
			}
		}
		return code;
	}

	/**
	 * flip object code horizontally or vertically
	 *
	 * @param code
	 *            of the object to flip
	 * @param direction
	 *            0 none, 1 horizontal, 2 vertical
	 * @return flipped object code
	 */
	public static int getFlippedObjectCode(int code, int direction) {
		if (direction == 0)
			return code;

		// Each OBJECT_FLIP row is searched both ways, so flipping is its own inverse. DESK_W
		// flipped horizontally finds the DESK_E row and gives DESK_E back. Codes in no row, and
		// flips that leave a code unchanged, such as DESK_N horizontally, return the input. The
		// direction must be 0 to 2.
		for (int i = 0; i < OBJECT_FLIP.length; i++) {
			if (OBJECT_FLIP[i][0] == code)
				return OBJECT_FLIP[i][direction];
			if (OBJECT_FLIP[i][direction] == code)
				return OBJECT_FLIP[i][0];
		}
		return code;
	}

	/**
	 * given the code of an object, return the type of the object
	 *
	 * @param code
	 *            of the object
	 * @return type of object
	 */
	public static int getObjectType(int code) {
		// Only bit 8 is tested, so the ranges are 0-255 and 256-511; larger codes alias back into
		// these.
		switch (code & GROUP_MASK) {
		case ACTOR_OFFSET:
			switch (code) {
			case NONE:
			case PLAYER_TOMBSTONE:
				return TYPE_NONE;
			case PLAYER_WARRIOR_MALE:
			case PLAYER_WARRIOR_FEMALE:
			case PLAYER_MAGICIAN_MALE:
			case PLAYER_MAGICIAN_FEMALE:
			case PLAYER_ROGUE_MALE:
			case PLAYER_ROGUE_FEMALE:
				return TYPE_ACTOR;
			default:
				// Among actor codes, column 5 of each monster row is treated as decoration, not an
				// actor. The monster constants skip that column: ZOMBIE is SPIDER + 6, not + 5.
				if ((code % TILES_WIDE) == 5) {
					return TYPE_DECOR;
				}
				return TYPE_ACTOR;
			}
		case OBJECT_OFFSET:
			// Item codes run from OBJECT_OFFSET to LAST_ITEM_CODE, and every higher object code is
			// a placed object. New items must stay at or below LAST_ITEM_CODE.
			if (code <= LAST_ITEM_CODE) {
				return TYPE_ITEM;
			}
			return TYPE_OBJECT;
		}
		return TYPE_NONE;
	}

	/**
	 * draw sprite image with specific code to x, y pixel coordinates.
	 *
	 * @param code
	 *            of image
	 * @param bounds
	 *            of place to draw image: bounds.x and bounds.y
	 */
	public static void drawImage(int code, Rectangle bounds) {
		drawImage(code, bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
	}

	/**
	 * draw sprite image with specific code to x, y pixel coordinates.
	 *
	 * @param code
	 *            of image
	 * @param dx1
	 *            top left bound of where to draw image on canvas
	 * @param dy1
	 *            top left bound of where to draw image on canvas
	 * @param dx2
	 *            bottom right bound of where to draw image on canvas
	 * @param dy2
	 *            bottom right bound of where to draw image on canvas
	 */
	public static void drawImage(int code, int dx1, int dy1, int dx2, int dy2) {
		// Bit 8 selects the sheet: codes 0-255 are actors, 256-511 objects. Bits above 8 are
		// dropped, so a code of 512 or more aliases into these two sheets. Example: SACK = 256 +
		// 24 + 4 = 284, group (284 & 256) >> 8 = 1, image 284 & 255 = 28.
		int group = (code & GROUP_MASK) >> 8;
		code = code & IMAGE_NUMBER_MASK;
		// Each sheet is a grid TILES_WIDE tiles across, each tile 64 by 64 pixels. Image 28 sits
		// at column 28 % 8 = 4, row 28 / 8 = 3, so the source rectangle is (256, 192)-(320, 256).
		// Multi-tile objects are still drawn from one 64 by 64 source tile here.
		int sx1 = (code % TILES_WIDE) * ImageCache.TILE_SIZE;
		int sy1 = (code / TILES_WIDE) * ImageCache.TILE_SIZE;

		// Any other group draws nothing; with the masks above only 0 and 1 can occur.
		switch (group) {
		case ACTOR_GROUP:
			Global.images.draw(dx1, dy1, dx2, dy2, sx1, sy1, sx1 + ImageCache.TILE_SIZE, sy1 + ImageCache.TILE_SIZE, Global.images.actorsImage.getTextureWidth(),
					Global.images.actorsImage.getTextureHeight());
			break;
		case OBJECT_GROUP:
			Global.images.draw(dx1, dy1, dx2, dy2, sx1, sy1, sx1 + ImageCache.TILE_SIZE, sy1 + ImageCache.TILE_SIZE, Global.images.objectsImage.getTextureWidth(),
					Global.images.objectsImage.getTextureHeight());
			break;
		}
	}
}

/*
 * Describes the fixed set of spells by integer code: a table gives range and minimum range, and
 * switches give the attack flag and weight. Mana cost is worked out from the code. Names come from
 * localized strings keyed by code, and icons are drawn from the spell sheet through the shared
 * ImageCache.
 */
package com.solderio.kilgazar.provider;

import com.solderio.kilgazar.Global;

public class SpellProvider {
	public static final int SPELL_COUNT = 8;
	public static final int SPELLS_PER_CIRCLE = 2;

	public static final int SPELL_ACCURACY = 0;
	public static final int SPELL_SPEED = 1;
	public static final int SPELL_SHIELD = 2;
	public static final int SPELL_FIREBALL = 3;
	public static final int SPELL_LIGHTNING_BOLT = 4;
	public static final int SPELL_MAGIC_BOMB = 5;
	public static final int SPELL_ICE_STORM = 6;
	public static final int SPELL_TIDAL_WAVE = 7;

	// Code, range, min range.
	private static final int SPELL_INFO[][] = {
			{ SPELL_ACCURACY, -1, 0 },
			{ SPELL_SPEED, -1, 0 },
			{ SPELL_SHIELD, -1, 0 },
			{ SPELL_FIREBALL, 5, 1 },
			{ SPELL_LIGHTNING_BOLT, 5, 1 },
			{ SPELL_MAGIC_BOMB, 4, 2 },
			{ SPELL_ICE_STORM, 4, 1 },
			{ SPELL_TIDAL_WAVE, 0, 0 },
	};
	
	/**
	 * Column indices into each SPELL_INFO row; the first three spells have range -1, tidal wave 0.
	 */
	public static final int SPELL_INFO_CODE = 0;
	public static final int SPELL_INFO_RANGE = 1;
	public static final int SPELL_INFO_RANGE_MIN = 2;
	
	/**
	 * Searches by the code column rather than using the code as a row index, so the rows need not
	 * be in code order. An unknown code gives -1, and the range getters then return 0.
	 */
	private static int getSpellInfoIndex(int code) {
		for (int index = 0; index < SPELL_INFO.length; index++) {
			if (SPELL_INFO[index][SPELL_INFO_CODE] == code) {
				return index;
			}
		}
		
		return -1;
	}
	
	public static int getSpellRange(int code) {
		int index = getSpellInfoIndex(code);
		if (index >= 0) {
			return SPELL_INFO[index][SPELL_INFO_RANGE];
		}
		
		return 0;
	}
	
	public static boolean isAttackSpell(int spell) {
		switch (spell) {
		case SPELL_FIREBALL:
		case SPELL_LIGHTNING_BOLT:
		case SPELL_MAGIC_BOMB:
		case SPELL_ICE_STORM:
		case SPELL_TIDAL_WAVE:
			return true;

		default:
			return false;
		}
	}

	public static int getSpellMinimumRange(int code) {
		int index = getSpellInfoIndex(code);
		if (index >= 0) {
			return SPELL_INFO[index][SPELL_INFO_RANGE_MIN];
		}
		
		return 0;
	}

	public static String getSpellName(int code) {
		// Code 3, for example, looks up the key "spell_3".
		return Global.getString("spell_" + code);
	}

	public static int getManaCost(int spell) {
		// Two spells per circle, and the cost is circle + 1: fireball (3) costs 2, tidal wave (7)
		// costs 4.
		return spell / SPELLS_PER_CIRCLE + 1;
	}

	public static int getSpellWeight(int spell) {
		switch (spell) {
		case SPELL_FIREBALL:
			return 1;

		case SPELL_LIGHTNING_BOLT:
			return 2;

		case SPELL_MAGIC_BOMB:
			return 3;

		case SPELL_ICE_STORM:
			return 4;

		case SPELL_TIDAL_WAVE:
			return 3;

		default:
			return 0;
		}
	}

	public static void drawSpellIconImage(int code, int dx1, int dy1, int dx2, int dy2) {
		// The spell icon sheet is 8 tiles wide and 2 tiles high.
		int sx1 = (code % 8) * ImageCache.TILE_SIZE;
		int sy1 = (code / 8) * ImageCache.TILE_SIZE;

		Global.images.draw(dx1, dy1, dx2, dy2,
				sx1, sy1, sx1 + ImageCache.TILE_SIZE, sy1 + ImageCache.TILE_SIZE,
				512, 128);
	}
}

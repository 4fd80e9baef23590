/*
 * Keeps the table of user-configurable key bindings and moves it to and from the settings store as
 * key names. loadKeys fills USER_KEYS by reading each action's named setting, with a built-in
 * default key as fallback, and saveKeys writes each slot back. Both go through getKeyName and
 * getKeyIndex, so a stored name turns back into the same key code. Other code reads USER_KEYS by
 * the ACTION_KEY_ indexes and changes bindings through setActionKey, which keeps each key on at
 * most one action; a slot holding -1 means the action has no key.
 */
package com.solderio.kilgazar.game;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.Settings;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GameKeys {
    public static final int KEY_SPACE = Keyboard.KEY_SPACE;
    public static final int KEY_ENTER = Keyboard.KEY_RETURN;
	public static final int KEY_ESCAPE = Keyboard.KEY_ESCAPE;
	/**
	 * KEY_MENU and KEY_END_TURN reuse the Escape and Return codes, so they share keys that
	 * isAllowedUserKey refuses for user bindings.
	 */
	public static final int KEY_MENU = Keyboard.KEY_ESCAPE;
	public static final int KEY_END_TURN = Keyboard.KEY_RETURN;

	// Array of user-defined keys
	public static int[] USER_KEYS = new int[16];
	/**
	 * Each ACTION_KEY_ value is an index into USER_KEYS; loadKeys and saveKeys handle slots 0 to 8
	 * and 10 to 15.
	 */
	public static final int ACTION_KEY_UP = 0;
	public static final int ACTION_KEY_DOWN = 1;
	public static final int ACTION_KEY_LEFT = 2;
	public static final int ACTION_KEY_RIGHT = 3;
	public static final int ACTION_KEY_DRINK_HEALTH = 4;
	public static final int ACTION_KEY_DRINK_MANA = 5;
	public static final int ACTION_KEY_MAP = 6;
	public static final int ACTION_KEY_INVENTORY = 7;
	public static final int ACTION_KEY_SPELL_BOOK = 8;
	public static final int ACTION_KEY_ATTACK = 10;
	public static final int ACTION_KEY_BUY_ARROWS = 11;
	public static final int ACTION_KEY_SPECIAL_ABILITY = 12;
	public static final int ACTION_KEY_PREVIOUS_PLAYER = 13;
	public static final int ACTION_KEY_NEXT_PLAYER = 14;
	public static final int ACTION_KEY_TALK = 15;

	// Setting keys
	private static final String PROP_KEY_UP = "key_up";
	private static final String PROP_KEY_DOWN = "key_down";
	private static final String PROP_KEY_LEFT = "key_left";
	private static final String PROP_KEY_RIGHT = "key_right";
	private static final String PROP_KEY_DRINK_HEALTH = "key_drink_health";
	private static final String PROP_KEY_DRINK_MANA = "key_drink_mana";
	private static final String PROP_KEY_MAP = "key_map";
	private static final String PROP_KEY_INVENTORY = "key_inventory";
	private static final String PROP_KEY_SPELL_BOOK = "key_spell_book";
	private static final String PROP_KEY_ATTACK = "key_attack";
	private static final String PROP_KEY_BUY_ARROWS = "key_buy_arrows";
	private static final String PROP_KEY_SPECIAL_ABILITY = "key_special_ability";
	private static final String PROP_KEY_PREVIOUS_PLAYER = "key_previous_player";
	private static final String PROP_KEY_NEXT_PLAYER = "key_next_player";
	private static final String PROP_KEY_TALK = "key_talk";

	public GameKeys() {
	}

	/**
	 * Runs each action through getKey with its setting name and built-in default; an action whose
	 * stored name is not recognised ends up as -1 rather than falling back to the default.
	 */
	public static void loadKeys() {
		USER_KEYS[ACTION_KEY_UP]              = getKey(PROP_KEY_UP              , Keyboard.KEY_UP          );
		USER_KEYS[ACTION_KEY_DOWN]            = getKey(PROP_KEY_DOWN            , Keyboard.KEY_DOWN        );
		USER_KEYS[ACTION_KEY_LEFT]            = getKey(PROP_KEY_LEFT            , Keyboard.KEY_LEFT        );
		USER_KEYS[ACTION_KEY_RIGHT]           = getKey(PROP_KEY_RIGHT           , Keyboard.KEY_RIGHT       );
		USER_KEYS[ACTION_KEY_DRINK_HEALTH]    = getKey(PROP_KEY_DRINK_HEALTH    , Keyboard.KEY_H           );
		USER_KEYS[ACTION_KEY_DRINK_MANA]      = getKey(PROP_KEY_DRINK_MANA      , Keyboard.KEY_M           );
		USER_KEYS[ACTION_KEY_MAP]             = getKey(PROP_KEY_MAP             , Keyboard.KEY_TAB         );
		USER_KEYS[ACTION_KEY_INVENTORY]       = getKey(PROP_KEY_INVENTORY       , Keyboard.KEY_I           );
		USER_KEYS[ACTION_KEY_SPELL_BOOK]      = getKey(PROP_KEY_SPELL_BOOK      , Keyboard.KEY_S           );
		USER_KEYS[ACTION_KEY_ATTACK]          = getKey(PROP_KEY_ATTACK          , Keyboard.KEY_A           );
		USER_KEYS[ACTION_KEY_BUY_ARROWS]      = getKey(PROP_KEY_BUY_ARROWS      , Keyboard.KEY_B           );
		USER_KEYS[ACTION_KEY_SPECIAL_ABILITY] = getKey(PROP_KEY_SPECIAL_ABILITY , Keyboard.KEY_X           );
		USER_KEYS[ACTION_KEY_PREVIOUS_PLAYER] = getKey(PROP_KEY_PREVIOUS_PLAYER, Keyboard.KEY_PRIOR       );
		USER_KEYS[ACTION_KEY_NEXT_PLAYER]     = getKey(PROP_KEY_NEXT_PLAYER    , Keyboard.KEY_NEXT        );
		USER_KEYS[ACTION_KEY_TALK]            = getKey(PROP_KEY_TALK           , Keyboard.KEY_T           );
	}

	/**
	 * Writes each slot as a readable key name, so an unbound slot (-1) is stored as the
	 * placeholder from getKeyName, which loadKeys later reads back as -1.
	 */
	public static void saveKeys() {
		putKey(PROP_KEY_UP              , USER_KEYS[ACTION_KEY_UP]              );
		putKey(PROP_KEY_DOWN            , USER_KEYS[ACTION_KEY_DOWN]            );
		putKey(PROP_KEY_LEFT            , USER_KEYS[ACTION_KEY_LEFT]            );
		putKey(PROP_KEY_RIGHT           , USER_KEYS[ACTION_KEY_RIGHT]           );
		putKey(PROP_KEY_DRINK_HEALTH    , USER_KEYS[ACTION_KEY_DRINK_HEALTH]    );
		putKey(PROP_KEY_DRINK_MANA      , USER_KEYS[ACTION_KEY_DRINK_MANA]      );
		putKey(PROP_KEY_MAP             , USER_KEYS[ACTION_KEY_MAP]             );
		putKey(PROP_KEY_INVENTORY       , USER_KEYS[ACTION_KEY_INVENTORY]       );
		putKey(PROP_KEY_SPELL_BOOK      , USER_KEYS[ACTION_KEY_SPELL_BOOK]      );
		putKey(PROP_KEY_ATTACK          , USER_KEYS[ACTION_KEY_ATTACK]          );
		putKey(PROP_KEY_BUY_ARROWS      , USER_KEYS[ACTION_KEY_BUY_ARROWS]      );
		putKey(PROP_KEY_SPECIAL_ABILITY , USER_KEYS[ACTION_KEY_SPECIAL_ABILITY] );
		putKey(PROP_KEY_PREVIOUS_PLAYER , USER_KEYS[ACTION_KEY_PREVIOUS_PLAYER] );
		putKey(PROP_KEY_NEXT_PLAYER     , USER_KEYS[ACTION_KEY_NEXT_PLAYER]     );
		putKey(PROP_KEY_TALK            , USER_KEYS[ACTION_KEY_TALK]            );
	}

	/**
	 * The default is passed as a name, not a code, so a missing setting takes the same path as a
	 * stored one. Example: with no key_map setting, KEY_TAB gives "Tab", uppercased to "TAB",
	 * which getKeyIndex turns back into KEY_TAB.
	 */
	private static int getKey(String key, int def) {
		// Get the string value of the key from the system settings
		// If the system does not include this property, then use the default key code
		String keyName = Settings.getString(key, getKeyName(def)).toUpperCase();
		int index = getKeyIndex(keyName);
		// If the key name is not recognised, leave the action unbound.
		if (index == 0) {
			// Keyboard.getKeyIndex gives 0 for a name it does not know; -1 is the marker that
			// isDown, isTapped and isHeld in KeyboardEx treat as never pressed.
			index = -1;
		}
		return index;
	}

	private static void putKey(String key, int value) {
		Settings.putString(key, getKeyName(value));
	}


	/**
	 * Gives the name used both for display and for storage: -1 gives a placeholder, three keys get
	 * hand-written names, and any other key takes the library name with only its first letter
	 * capitalised, e.g. "RETURN" becomes "Return", while a one-letter name such as "A" is returned
	 * unchanged.
	 */
	public static String getKeyName(int key) {
		if (key == -1) {
			return "?????";
		} else {
			switch (key) {
				case Keyboard.KEY_NUMLOCK:
					return "NumLock";
				// These two names must stay in step with the PAGEUP and PAGEDOWN checks in
				// getKeyIndex so that a saved name loads back to the same code.
				case Keyboard.KEY_PRIOR:
					return "PageUp";
				case Keyboard.KEY_NEXT:
					return "PageDown";
			}
		}

		String name = Keyboard.getKeyName(key);

		if (name.length() > 1) {
			name = name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
		}

		return name;
	}

	/**
	 * Expects an already uppercased name and handles the two custom page names before asking the
	 * library.
	 */
	private static int getKeyIndex(String keyName) {
		if (keyName.equals("PAGEUP")) {
			return Keyboard.KEY_PRIOR;
		} else if (keyName.equals("PAGEDOWN")) {
			return Keyboard.KEY_NEXT;
		} else {
			return Keyboard.getKeyIndex(keyName);
		}
	}

	/**
	 * Buttons 0 to 2 take their labels from Global.getString under mouse_0 to mouse_2; any other
	 * button uses the library's button name.
	 */
	public static String getMouseButtonName(int button) {
		switch (button) {
			case 0: return Global.getString("mouse_0");
			case 1: return Global.getString("mouse_1");
			case 2: return Global.getString("mouse_2");
			default: return Mouse.getButtonName(button);
		}
	}

	/**
	 * Unbinds keyCode from every slot before assigning it, so one key never drives two actions.
	 * Example: if ACTION_KEY_LEFT holds KEY_A and KEY_A is then set for ACTION_KEY_ATTACK, LEFT
	 * becomes -1 and ATTACK becomes KEY_A. An action outside 0 to 15 throws only after the
	 * clearing loop has run.
	 */
	public static void setActionKey(int action, int keyCode) {
		// Remove the same keyCode from any action that could possibly be using it
		for (int x = 0; x < USER_KEYS.length; x++) {
			if (USER_KEYS[x] == keyCode) {
				USER_KEYS[x] = -1;
			}
		}
		// Assign the keyCode to the action
		USER_KEYS[action] = keyCode;
	}

	/**
	 * Escape, Enter and Space are refused because KEY_MENU, KEY_END_TURN and the fixed keys share
	 * those codes; callers check this before setActionKey.
	 */
	public static boolean isAllowedUserKey(int key) {
		return !(key == GameKeys.KEY_ESCAPE || key == GameKeys.KEY_ENTER || key == GameKeys.KEY_SPACE);
	}
}

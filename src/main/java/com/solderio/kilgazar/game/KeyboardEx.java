/*
 * Turns the LWJGL keyboard event queue into per-frame key snapshots so callers can tell a fresh
 * press from a held key. poll drains the queue into eventKeys, then copies the previous snapshot
 * to lastKeys and eventKeys to keys. isDown, isTapped and isHeld read only those snapshots, so
 * poll has to run once per frame before they are asked. poll also records the last key pressed and
 * the characters typed in that batch, while the modifier checks read the live keyboard instead.
 */
package com.solderio.kilgazar.game;

import java.util.Arrays;

import org.lwjgl.input.Keyboard;

public class KeyboardEx {
    public static int lastKeyDown;
    private static String chars;
    /**
     * Indexed by key code: keys is this frame's state, lastKeys the frame before, and eventKeys is
     * updated as events arrive.
     */
    private static boolean[] keys = new boolean[525];
    private static boolean[] eventKeys = new boolean[keys.length];
    private static boolean[] lastKeys = new boolean[keys.length];

    private static void loadKeyState() {
        // Order matters: lastKeys must take keys before keys is overwritten, or a press would look
        // held on its first frame and isTapped would never fire.
        lastKeys = Arrays.copyOf(keys, keys.length);
        keys = Arrays.copyOf(eventKeys, keys.length);
    }

    public static boolean isDown(int keyCode) {
        // -1 is the unbound marker from GameKeys, so an action with no key is never down.
        if (keyCode == -1) {
            return false;
        }
        return keys[keyCode];
    }

    public static void clearLastKeys() {
        // Makes every key that is currently down count as a fresh tap until the next poll.
        lastKeys = new boolean[keys.length];
    }

    public static void clearKeyStates() {
        lastKeys = new boolean[keys.length];
        keys = new boolean[keys.length];
        eventKeys = new boolean[keys.length];
    }

    public static boolean isHeld(int keyCode) {
        if (keyCode == -1) {
            return false;
        }
        if (keys[keyCode] && lastKeys[keyCode]) {
            return true;
        }
        return false;
    }

    public static boolean isTapped(int keyCode) {
        if (keyCode == -1) {
            return false;
        }
        if (keys[keyCode] && !lastKeys[keyCode]) {
            return true;
        }
        return false;
    }

    public static void poll() {
        // lastKeyDown and chars describe only this poll's events; a key pressed and then released
        // within the same batch leaves lastKeyDown at -1.
        lastKeyDown = -1;
        chars = "";
        while (Keyboard.next()) {
            if (Keyboard.getEventKeyState()) {
                lastKeyDown = Keyboard.getEventKey();
                if (Keyboard.getEventCharacter() != 0x00) {
                    chars += Keyboard.getEventCharacter();
                }
            } else {
                if (Keyboard.getEventKey() == lastKeyDown) {
                    lastKeyDown = -1;
                }
            }
            setKeyState(Keyboard.getEventKey(), Keyboard.getEventKeyState());
        }
        loadKeyState();
    }

    public static String getChars() {
        return chars;
    }

    public static void setKeyState(int keyCode, boolean isDown) {
        // Codes at or above the array length are ignored.
        if (keyCode < eventKeys.length) {
            eventKeys[keyCode] = isDown;
        }
    }

    public static boolean isAnyKeyPressed() {
        // Counts only the key pressed in the latest poll, and only if it was not already down the
        // frame before.
        if (lastKeyDown > -1) {
            if (isTapped(lastKeyDown)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isContinueKeyPressed() {
        switch (lastKeyDown) {
            case Keyboard.KEY_ESCAPE:
            case Keyboard.KEY_RETURN:
            case Keyboard.KEY_SPACE:
            case Keyboard.KEY_NUMPADENTER:
                return isTapped(lastKeyDown);
            default:
                return false;
        }
    }

    public static boolean isShiftKeyDown() {
        // Reads the keyboard directly, so within one frame the result can differ from the polled
        // snapshot.
        if (!Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) && !Keyboard.isKeyDown(Keyboard.KEY_RSHIFT)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isCtrlKeyDown() {
        if (!Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) && !Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isAltKeyDown() {
        if (!Keyboard.isKeyDown(Keyboard.KEY_LMENU) && !Keyboard.isKeyDown(Keyboard.KEY_RMENU)) {
            return false;
        } else {
            return true;
        }
    }
}

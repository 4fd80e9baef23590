/*
 * Drives the game's menu screens: it keeps a fixed table of buttons for each menu, remembers which
 * button has focus in each menu, turns mouse and keyboard input into actions, and draws the
 * current menu with OpenGL. Each frame the owner calls doAction with the elapsed tics, which
 * advances the fade and key-repeat timers and polls the keyboard, and then render to draw. Mouse
 * events arrive through handleMouseMoved and handleMousePressed. Menu changes go through setMenu,
 * which starts a cross-fade during which input is ignored; meanwhile render shows the old menu
 * fading out and then the new one fading in. Button actions are dispatched by performAction, which
 * changes settings, starts games or movies, edits the hot-seat player order or rebinds keys;
 * setWindowBounds must be called before render so the 768-pixel menu area is centred and the
 * background has a destination.
 */
package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.Settings;
import com.solderio.kilgazar.actors.Player;
import com.solderio.kilgazar.game.Achievements;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameKeys;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.game.KeyboardEx;
import com.solderio.kilgazar.provider.ObjectProvider;

import java.awt.Desktop;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public class MenuRenderer
{
    /**
     * Set only by setWindowBounds; render stretches the background over it, so it must be set
     * before the first render.
     */
    private Rectangle windowBounds;
    /**
     * A 16-pixel strip along the bottom of the window, where the main menu draws its version text.
     */
    private Rectangle versionBounds;
    /**
     * Opacity used for all menu drawing in the current frame; render recomputes it from fadeTics
     * and sets it to 1 when no fade is running.
     */
    private float alpha = 1.0f;
    /**
     * Volume levels from 0 to 4; ACTION_SOUND and ACTION_MUSIC step them and wrap from 4 back to
     * 0, and loadOptions replaces these defaults with the saved settings.
     */
    private int soundValue = 4;
    private int musicValue = 4;
    private boolean fogValue = true;
    /**
     * Index into displayModes of the mode matching the current display size; the button at that
     * index shows the small check mark.
     */
    private int resolutionValue = 0;
    private boolean fullscreenValue = false;
    private boolean randomizedPlayers = false;
    private static final int MENU_VERT_CHAR_SPACING = 4;
    /**
     * Countdown in tics before a held key repeats; it is set to KEY_DELAY_TICS after each
     * key-driven step.
     */
    private int keyTics = 0;
    private static final int KEY_DELAY_TICS = 200;
    /**
     * Cycles through FLASH_TICS while a key is being rebound; the selected key button's text is
     * drawn only during part of each cycle, so it blinks.
     */
    private int flashTics = TextRenderer.FLASH_TICS;
    /**
     * Key that triggered the last step, or -1; doAction ignores input while this key stays down
     * and keyTics has not run out.
     */
    private int lastActionKey = -1;
    /**
     * True while the class waits for the player to press a new key for a control; it blocks every
     * other input and every selection change.
     */
    private boolean changingUserKey = false;
    /**
     * Tics left in the current menu cross-fade; setMenu starts it at MENU_CHANGE_TICS, and input
     * is blocked until it reaches 0.
     */
    private int fadeTics = 0;
    private static final int MENU_CHANGE_TICS = 250;
    /**
     * Midpoint of the fade: above it the old menu is drawn fading out, below it the new menu is
     * drawn fading in.
     */
    private static final int MENU_HALF_CHANGE_TICS = MENU_CHANGE_TICS / 2;
    /**
     * Menu layout area; all button coordinates are relative to its top-left corner, which
     * setWindowBounds centres in the window.
     */
    private Rectangle menuBounds = new Rectangle(0, 0, 768, 768);
    /**
     * Menu ids, each used as an index into BUTTONS, HEADER_TITLE, selectedButton and lastMenu, so
     * the values must stay contiguous from 0 to 13; NO_MENU means no menu is shown.
     */
    public static final int NO_MENU = -1;
    public static final int MAIN_MENU = 0;
    public static final int GAME_SELECTION_MENU = 1;
    public static final int PLAYER_SELECTION_MENU = 2;
    public static final int HOTSEAT_SELECTION_MENU = 3;
    public static final int OPTIONS_MENU = 4;
    public static final int CREDITS_MENU = 5;
    public static final int DISPLAY_MENU = 6;
    public static final int INGAME_MENU = 7;
    public static final int END_GAME_SAVE_CONFIRMATION_MENU = 8;
    public static final int ACHIEVEMENTS_MENU = 9;
    public static final int RESUME_GAME_MENU = 10;
    public static final int SAVE_CONFIRMATION_MENU = 11;
    public static final int CONTROLS_MENU = 12;
    public static final int DEMO_END_MENU = 13;
    /**
     * oldMenuState holds the menu shown before the last setMenu; it drives the fade and the back
     * targets, and NO_MENU there suppresses the next fade.
     */
    private int menuState = MAIN_MENU;
    private int oldMenuState = NO_MENU;
    /**
     * For each menu, the menu that ACTION_BACK returns to; entries start at 0, which is MAIN_MENU.
     */
    private int[] lastMenu;
    /**
     * Action codes stored on buttons; performAction runs them and drawButton uses them to choose
     * overlays.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_GOTO = 1;
    private static final int ACTION_QUIT = 2;
    private static final int ACTION_BACK = 3;
    private static final int ACTION_SOUND = 4;
    private static final int ACTION_MUSIC = 5;
    private static final int ACTION_FULLSCREEN = 6;
    private static final int ACTION_SELECT_PLAYER = 7;
    private static final int ACTION_SELECT_RESOLUTION = 8;
    private static final int ACTION_RESUME_GAME = 10;
    private static final int ACTION_LOAD_AUTOSAVE = 11;
    private static final int ACTION_SKIP_AUTOSAVE = 12;
    private static final int ACTION_SAVE_GAME = 13;
    private static final int ACTION_CLOSE_CONFIRMATION = 14;
    private static final int ACTION_CHANGE_KEY = 15;
    private static final int ACTION_SHOW_ACHIEVEMENT = 16;
    private static final int ACTION_CHANGE_PAGE = 17;
    private static final int ACTION_PLAY_INTRO_MOVIE = 18;
    private static final int ACTION_OPEN_WEBPAGE = 19;
    private static final int ACTION_TOGGLE_PLAYER = 20;
    private static final int ACTION_START_HOTSEAT_GAME = 21;
    private static final int ACTION_RANDOMIZED_PLAYERS = 22;
    private static final int ACTION_FOG = 23;
    /**
     * Button sizes in pixels; the large button height also sets the row height of the large button
     * sprite sheet.
     */
    private static final int LARGE_BUTTON_WIDTH = 366;
    private static final int LARGE_BUTTON_HEIGHT = 76;
    private static final int ACHIEVEMENT_BUTTON_HEIGHT = LARGE_BUTTON_HEIGHT * 2;
    private static final int SMALL_BUTTON_WIDTH = 224;
    private static final int SMALL_BUTTON_HEIGHT = 32;
    private static final int ACHIEVEMENTS_PER_PAGE = 4;
    /**
     * One button per achievement, built at construction. render draws them a page at a time apart
     * from BUTTONS, so they are never hit-tested or focused.
     */
    private static MenuButton[] ACHIEVEMENT_BUTTONS;
    /**
     * currentAchievementPage is zero-based; achievementPageCount is counted while the buttons are
     * built; firstAchievement and lastAchievement form the half-open index range shown on the
     * current page.
     */
    private int currentAchievementPage = 0;
    private int achievementPageCount = 0;
    private int firstAchievement;
    private int lastAchievement;
    /**
     * Header images are 640 by 230 pixels, stacked in one texture: row 0 is the main menu header
     * and row 1 is a blank header that takes a title.
     */
    private static final int HEADER_HEIGHT = 230;
    private static final int MAIN_MENU_HEADER = 0;
    private static final int BLANK_MENU_HEADER = 1;
    private static final Rectangle[] MENU_HEADER_BOUNDS = {
        new Rectangle(0, 0, 640, HEADER_HEIGHT),
        new Rectangle(0, HEADER_HEIGHT, 640, HEADER_HEIGHT)
    };
    /**
     * Header title for each menu: null draws the main header with no title, an empty string draws
     * no header at all, and any other string is drawn over the blank header.
     */
    private static final String[] HEADER_TITLE;
    /**
     * Indices into BUTTON_BOUNDS. UNSELECTED_BUTTON and SELECTED_BUTTON are also the state passed
     * to drawButton, and adding that state to an arrow's base index picks its selected or
     * unselected sprite.
     */
    private static int UNSELECTED_BUTTON = 0;
    private static int SELECTED_BUTTON = 1;
    private static int LABEL = 2;
    private static int ACHIEVEMENT_LABEL = 3;
    private static int ARROW_LEFT_UNSELECTED = 4;
    private static int ARROW_LEFT_SELECTED = 5;
    private static int ARROW_RIGHT_UNSELECTED = 6;
    private static int ARROW_RIGHT_SELECTED = 7;
    /**
     * Source rectangles in the large button sheet: three 76-pixel rows for the two button states
     * and the label, a 152-pixel achievement label below them, then at y = 5 * 76 = 380 a row of
     * four 64-pixel arrow sprites.
     */
    private static final Rectangle[] BUTTON_BOUNDS = {
        new Rectangle(0, 0, LARGE_BUTTON_WIDTH, LARGE_BUTTON_HEIGHT),                             // Unselected button
        new Rectangle(0, 1 * LARGE_BUTTON_HEIGHT, LARGE_BUTTON_WIDTH, LARGE_BUTTON_HEIGHT),       // Selected button
        new Rectangle(0, 2 * LARGE_BUTTON_HEIGHT, LARGE_BUTTON_WIDTH, LARGE_BUTTON_HEIGHT),       // Label
        new Rectangle(0, 3 * LARGE_BUTTON_HEIGHT, LARGE_BUTTON_WIDTH, ACHIEVEMENT_BUTTON_HEIGHT), // Achievement label
        new Rectangle(0, 1 * LARGE_BUTTON_HEIGHT + 4 * LARGE_BUTTON_HEIGHT, 64, 64),              // Unselected arrow left
        new Rectangle(64, 1 * LARGE_BUTTON_HEIGHT + 4 * LARGE_BUTTON_HEIGHT, 64, 64),             // Selected arrow left
        new Rectangle(128, 1 * LARGE_BUTTON_HEIGHT + 4 * LARGE_BUTTON_HEIGHT, 64, 64),            // Unselected arrow right
        new Rectangle(192, 1 * LARGE_BUTTON_HEIGHT + 4 * LARGE_BUTTON_HEIGHT, 64, 64),            // Selected arrow right
    };
    private static final Rectangle[] SMALL_BUTTON_BOUNDS = {
        new Rectangle(0, 0, SMALL_BUTTON_WIDTH, SMALL_BUTTON_HEIGHT),                        // Unselected small button
        new Rectangle(0, 1 * SMALL_BUTTON_HEIGHT, SMALL_BUTTON_WIDTH, SMALL_BUTTON_HEIGHT),  // Selected small button
    };

    /**
     * Display modes offered in the display menu; each mode's index in this array is stored as its
     * button's value.
     */
    private DisplayMode[] displayModes;
    /**
     * Destination rectangles reused and overwritten by every overlay draw call instead of being
     * allocated each frame.
     */
    Rectangle overlayBounds = new Rectangle(0, 0, 64, 64);
    Rectangle smallOverlayBounds = new Rectangle(0, 0, 32, 32);
    /**
     * The overlay sheet is a 4 by 2 grid of 64-pixel cells: indices 0 to 3 are volume levels 1 to
     * 4, 4 is the "no" mark and 5 the "yes" mark.
     */
    private static int OVERLAY_NO = 4;
    private static int OVERLAY_YES = 5;
    private static final Rectangle[] BUTTON_OVERLAY_SOURCE_BOUNDS = {
        new Rectangle(0, 0, 64, 64),
        new Rectangle(1 * 64, 0, 64, 64),
        new Rectangle(2 * 64, 0, 64, 64),
        new Rectangle(3 * 64, 0, 64, 64),
        new Rectangle(0, 1 * 64, 64, 64),
        new Rectangle(1 * 64, 1 * 64, 64, 64),
        new Rectangle(2 * 64, 1 * 64, 64, 64),
        new Rectangle(3 * 64, 1 * 64, 64, 64),
    };
    /**
     * Frame sprites for 144-pixel character buttons: index 0 is unselected and 1 is selected,
     * chosen directly by drawButton's state.
     */
    private static final Rectangle[] CHARACTER_BUTTON_SOURCE_BOUNDS = {
        new Rectangle(0, 0, 144, 144),
        new Rectangle(1 * 144, 0, 144, 144),
    };
    /**
     * Focused button index per menu, kept between visits, so returning to a menu restores its last
     * selection. Static initialisers run before any instance exists, so BUTTONS.length already
     * counts every menu here.
     */
    private int[] selectedButton = new int[BUTTONS.length];

    /**
     * loadOptions reads the saved settings and builds the display and achievement button lists
     * before lastMenu is created.
     */
    public MenuRenderer()
    {
        loadOptions();
        lastMenu = new int[BUTTONS.length];
    }

    /**
     * Centres the menu area, e.g. a 1024 by 768 window at the origin gives menuBounds.x = (1024 -
     * 768) / 2 = 128 and menuBounds.y = 0.
     */
    public void setWindowBounds(Rectangle windowBounds)
    {
        this.windowBounds = windowBounds;
        versionBounds = new Rectangle(
            windowBounds.x,
            windowBounds.height - 16,
            windowBounds.width,
            16);
        menuBounds.x = windowBounds.x + (windowBounds.width - menuBounds.width) / 2;
        menuBounds.y = windowBounds.y + (windowBounds.height - menuBounds.height) / 2;
    }

    /**
     * Copies the saved settings into the fields drawn as overlays, then builds the two button
     * lists that depend on runtime data.
     */
    private void loadOptions()
    {
        soundValue = Settings.getSoundVolume();
        musicValue = Settings.getMusicVolume();
        fogValue = Settings.isFogEnabled();
        fullscreenValue = Display.isFullscreen();
        randomizedPlayers = Settings.isRandomizedPlayers();
        try {
            displayModes = Settings.getValidDisplayModes();
            // At most 24 modes fit: three columns of eight 40-pixel rows starting at y = 238 end
            // at 550, just above the fullscreen button at 558.
            assert displayModes.length <= 24 : "Number of display modes exceeds screen limit: " + displayModes.length;
            buildDisplayMenuButtonList();
            buildAchievementsMenuButtonList();
        }
        catch (LWJGLException ex) {
            Global.reportException(ex);
        }
    }

    /**
     * Lays the achievements out two per row and four per page, each page restarting at the top,
     * and centres a lone button in a final odd row. Two 366-pixel columns plus the 8-pixel gap are
     * 740 wide, so BUTTON_X = (768 - 740) / 2 = 14. With 7 achievements, page two holds 4 and 5 at
     * y = 310 and then 6 alone at x = (768 - 366) / 2 = 201, y = 470.
     */
    private void buildAchievementsMenuButtonList()
    {
        final int achievementCount = Achievements.getAchievementCount();
        ACHIEVEMENT_BUTTONS = new MenuButton[achievementCount];
        final int COLUMNS = 2;
        final int SPACING = 8;
        final int TOTAL_WIDTH = (LARGE_BUTTON_WIDTH * COLUMNS) + (SPACING * (COLUMNS - 1));
        final int BUTTON_X = (menuBounds.width - TOTAL_WIDTH) / 2;
        int lastRowX = BUTTON_X;
        // Index of the first button in an incomplete last row; with an even count it equals the
        // count, so the test below fails and no index ever matches it.
        final int lastRowIndex = (achievementCount / COLUMNS) * COLUMNS;
        if (lastRowIndex < achievementCount) {
            final int lastRowColumnCount = (achievementCount - lastRowIndex);
            final int lastRowTotalWidth = (LARGE_BUTTON_WIDTH * lastRowColumnCount) + (SPACING * (lastRowColumnCount - 1));
            lastRowX = (menuBounds.width - lastRowTotalWidth) / 2;
        }
        final int TOP_ROW = 310;
        int x = BUTTON_X;
        int y = TOP_ROW;
        for (int index = 0; index < achievementCount; index ++) {
            // Four per page is a multiple of two columns, so every page starts on a first-column
            // button.
            if (index % ACHIEVEMENTS_PER_PAGE == 0) {
                achievementPageCount ++;
                x = BUTTON_X;
                y = TOP_ROW;
            }
            if (index == lastRowIndex) {
                x = lastRowX;
            }
            ACHIEVEMENT_BUTTONS[index] = new MenuButton(
                x, y,
                LARGE_BUTTON_WIDTH, ACHIEVEMENT_BUTTON_HEIGHT,
                "achievement_" + index,
                ACTION_SHOW_ACHIEVEMENT, MenuButton.ACHIEVEMENT_LABEL, index);
            // An odd index is in the second column, so the next button starts a new row 152 + 8 =
            // 160 pixels lower.
            if (index % COLUMNS == 1) {
                x = BUTTON_X;
                y += ACHIEVEMENT_BUTTON_HEIGHT + SPACING;
            }
            else {
                x += LARGE_BUTTON_WIDTH + SPACING;
            }
        }
    }

    /**
     * Builds the display menu: three columns of 224-pixel buttons plus two 8-pixel gaps are 688
     * wide, so BUTTON_X = 40, and rows are 40 pixels apart from y = 238. Resolution buttons come
     * first, so each button's array index equals the display-mode index stored as its value.
     */
    private void buildDisplayMenuButtonList()
    {
        ArrayList<MenuButton> buttons = new ArrayList<MenuButton>();
        final int COLUMNS = 3;
        final int SPACING = 8;
        final int TOTAL_WIDTH = (SMALL_BUTTON_WIDTH * COLUMNS) + (SPACING * (COLUMNS - 1));
        final int BUTTON_X = (menuBounds.width - TOTAL_WIDTH) / 2;
        int x = BUTTON_X;
        int y = 238;
        for (int index = 0; index < displayModes.length; index ++) {
            String text = displayModes[index].getWidth() + " x " + displayModes[index].getHeight();
            MenuButton newButton = new MenuButton(x, y, SMALL_BUTTON_WIDTH, SMALL_BUTTON_HEIGHT, text, ACTION_SELECT_RESOLUTION, MenuButton.SMALL_BUTTON, index);
            buttons.add(newButton);
            if (index % COLUMNS == 2) {
                x = BUTTON_X;
                y += SMALL_BUTTON_HEIGHT + SPACING;
            }
            else {
                x += SMALL_BUTTON_WIDTH + SPACING;
            }
        }
        // Runs before selectedButton is set below, so focus lands on the button of the mode now in
        // use.
        findResolutionValue();
        // The fullscreen toggle is added only on Windows and Linux; on any other OS just the back
        // button follows the resolutions.
        switch (Global.getOS()) {
            case Global.OS_WINDOWS:
            case Global.OS_LINUX:
                buttons.add(new MenuButton(201, 558, "menu_fullscreen", ACTION_FULLSCREEN));
                break;
        }
        buttons.add(new MenuButton(201, 658, "menu_back", ACTION_BACK));
        BUTTONS[DISPLAY_MENU] = buttons.toArray(new MenuButton[0]);
        // Works as a button index because the resolution buttons fill indices 0 to n-1 in the same
        // order as displayModes.
        selectedButton[DISPLAY_MENU] = resolutionValue;
    }

    /**
     * Compares width and height only; when several modes match, the last one wins, and when none
     * matches resolutionValue keeps its previous value.
     */
    private void findResolutionValue()
    {
        for (int index = 0; index < displayModes.length; index ++) {
            if (displayModes[index].getWidth() == Display.getDisplayMode().getWidth()
                && displayModes[index].getHeight() == Display.getDisplayMode().getHeight()) {
                resolutionValue = index;
            }
        }
    }

    /**
     * Input is ignored while a fade runs or while a key is being rebound.
     */
    private boolean isInputBlocked()
    {
        if (fadeTics <= 0 && ! changingUserKey) {
            return false;
        }
        return true;
    }

    /**
     * The next setMenu then skips its fade and sound, since it fades only when oldMenuState is 0
     * or more.
     */
    public void preventMenuFading()
    {
        oldMenuState = NO_MENU;
    }

    /**
     * The order matters: the fade test reads oldMenuState from the previous change before it is
     * overwritten with the menu being left, and ACTION_GOTO then records that value as the back
     * target.
     */
    public void setMenu(int state)
    {
        if (oldMenuState >= 0) {
            fadeTics = MENU_CHANGE_TICS;
            // The save confirmation and demo end menus still fade but switch without a sound when
            // they replace a menu already on screen.
            if ((state == SAVE_CONFIRMATION_MENU || state == DEMO_END_MENU) && menuState != NO_MENU) {
                // No transition sound for these menus
            }
            else {
                Audio.get().playSound(Audio.MENU_SELECT);
            }
        }
        oldMenuState = menuState;
        menuState = state;
        // Leaving the controls menu saves any rebound keys.
        switch (oldMenuState) {
            case CONTROLS_MENU:
                GameKeys.saveKeys();
                break;
        }
        // Entering some menus resets their state: the main menu restarts the menu music and resets
        // global game variables, hot seat clears the picks, and controls refreshes the key names.
        switch (menuState) {
            case MAIN_MENU:
                Audio.get().playMusic(Audio.MENU_SONG);
                GameState.resetGlobalVariables();
                break;
            case HOTSEAT_SELECTION_MENU:
                clearHotSeatCharacterCodes();
                break;
            case CONTROLS_MENU:
                reloadUserKeyValues();
                break;
        }
        // Select the button under the mouse pointer
        selectHoverButton(false);
    }

    /**
     * Unchecks every character, disables Start and zeroes the player order table, so each visit
     * starts with no picks.
     */
    private void clearHotSeatCharacterCodes()
    {
        for (int x = 0; x < BUTTONS[HOTSEAT_SELECTION_MENU].length; x ++) {
            MenuButton button = BUTTONS[HOTSEAT_SELECTION_MENU][x];
            switch (button.action) {
                case ACTION_TOGGLE_PLAYER:
                    // Uncheck all characters
                    button.checked = false;
                    break;
                case ACTION_START_HOTSEAT_GAME:
                    button.enabled = false;
                    break;
            }
        }
        for (int index = 0; index < hotSeatPlayers.length; index ++) {
            hotSeatPlayers[index] = 0;
        }
    }

    /**
     * Start is enabled only when at least two characters are checked; if the menu has no Start
     * button, nothing changes.
     */
    private void enableStartHotSeatPlayButton()
    {
        int enabledCount = 0;
        int startHotSeatButtonIndex = -1;
        for (int x = 0; x < BUTTONS[HOTSEAT_SELECTION_MENU].length; x ++) {
            MenuButton button = BUTTONS[HOTSEAT_SELECTION_MENU][x];
            switch (button.action) {
                case ACTION_TOGGLE_PLAYER:
                    if (button.checked) {
                        enabledCount ++;
                    }
                    break;
                case ACTION_START_HOTSEAT_GAME:
                    startHotSeatButtonIndex = x;
                    break;
            }
        }
        if (startHotSeatButtonIndex > -1) {
            BUTTONS[HOTSEAT_SELECTION_MENU][startHotSeatButtonIndex].enabled = (enabledCount > 1);
        }
    }

    /**
     * One entry in a menu: its rectangle relative to menuBounds, display text and hotkey, action
     * code, visual type and the mutable enabled and checked flags. text and value can be rewritten
     * after construction, as for key names in the controls menu and the achievement page label.
     */
    private static class MenuButton
    {
        public final Rectangle bounds;
        /**
         * Already localized for most actions; null for the page arrows.
         */
        public String text;        
        /**
         * Description lines of an achievement; null for every other action.
         */
        public final String[] extraText;
        /**
         * LWJGL key code looked up from the first character of text, used by doAction as a hotkey;
         * 0 when the button has no text.
         */
        public final int keyCode;
        
        public final int action;
        /**
         * One of the visual types below; it chooses the sprite and whether the button can take
         * focus.
         */
        public final int type;
        
        // Action-specific value: target menu, character code, key action, arrow direction or achievement index
        public int value;
        
        public boolean enabled;
        public boolean checked;
        
        /**
         * Visual types; LABEL, TEXT, LARGE_LABEL and ACHIEVEMENT_LABEL never take focus.
         */
        public static final int PUSH_BUTTON = 0;
        public static final int SMALL_BUTTON = 1;
        public static final int LABEL = 2;
        public static final int TEXT = 3;
        public static final int LARGE_LABEL = 4;
        public static final int ACHIEVEMENT_LABEL = 5;
        public static final int ARROW = 6;
        public static final int CHECK_BUTTON = 7;
        
        public static final int ARROW_DIRECTION_LEFT = 0;
        public static final int ARROW_DIRECTION_RIGHT = 1;

        /**
         * Text is handled per action: resolution text is shown as given in upper case, key button
         * text is a placeholder later replaced by reloadUserKeyValues, achievement keys are looked
         * up and split, page arrows have no text, and all other keys go through Global.getString.
         */
        public MenuButton(Rectangle bounds, String text, int action, int type, int value)
        {
            this.bounds = bounds;
            switch (action) {
                case ACTION_SELECT_RESOLUTION:
                    this.text = text.toUpperCase();
                    this.extraText = null;
                    break;
                case ACTION_CHANGE_KEY:
                    this.text = text;
                    this.extraText = null;
                    break;
                case ACTION_SHOW_ACHIEVEMENT:
                    // Get the name and description of the achievement
                    text = Global.getString(text);
                    // The achievement string must hold a name line, a newline and description
                    // text; the limit of 2 keeps later newlines in the description, which is then
                    // split into its own lines.
                    String[] split = text.split("\\n", 2);
                    this.text = split[0];
                    this.extraText = split[1].split("\\n");
                    break;
                case ACTION_CHANGE_PAGE:
                    this.text = null;
                    this.extraText = null;
                    break;
                default:
                    this.text = Global.getString(text);
                    this.extraText = null;
            }
            if (this.text != null) {
                // Hotkey from the first letter: text starting with "Q" maps to the key that LWJGL
                // names "Q".
                this.keyCode = Keyboard.getKeyIndex(String.valueOf(this.text.charAt(0)));
            }
            else {
                this.keyCode = 0;
            }
            this.action = action;
            this.type = type;
            this.value = value;
            // Buttons start enabled; the hot-seat Start button is the only one this class disables
            // and re-enables.
            this.enabled = true;
        }

        /**
         * The shorter constructors chain to the main one: those without width and height take the
         * size for their type, those without a type use PUSH_BUTTON, and those without a value use
         * 0.
         */
        public MenuButton(int x, int y, int width, int height, String text, int action, int type)
        {
            this(new Rectangle(x, y, width, height), text, action, type, 0);
        }

        public MenuButton(int x, int y, int width, int height, String text, int action, int type, int value)
        {
            this(new Rectangle(x, y, width, height), text, action, type, value);
        }

        public MenuButton(int x, int y, int width, int height, String text, int action)
        {
            this(x, y, width, height, text, action, PUSH_BUTTON);
        }

        public MenuButton(int x, int y, String text, int action)
        {
            this(x, y, LARGE_BUTTON_WIDTH, LARGE_BUTTON_HEIGHT, text, action);
        }

        public MenuButton(int x, int y, String text, int action, int value)
        {
            this(x, y, text, action, PUSH_BUTTON, value);
        }

        public MenuButton(int x, int y, String text, int action, int type, int value)
        {
            this(x, y, getDefaultWidth(type), getDefaultHeight(type), text, action, type, value);
        }

        /**
         * Labels are 188 by 38, small buttons 224 by 32, arrows 64 by 64, and every other type
         * uses the large 366 by 76 size.
         */
        private static int getDefaultWidth(int type)
        {
            switch (type) {
                case SMALL_BUTTON:
                    return SMALL_BUTTON_WIDTH;
                case LABEL:
                    return 188;
                case ARROW:
                    return 64;
                default:
                    return LARGE_BUTTON_WIDTH;
            }
        }

        private static int getDefaultHeight(int type)
        {
            switch (type) {
                case SMALL_BUTTON:
                    return SMALL_BUTTON_HEIGHT;
                case LABEL:
                    return 38;
                case ARROW:
                    return 64;
                default:
                    return LARGE_BUTTON_HEIGHT;
            }
        }

        /**
         * A focusable button can be selected by mouse, arrow keys, Tab or a hotkey; every one of
         * those paths skips disabled buttons and display-only types.
         */
        public boolean canGetFocus()
        {
            if (! enabled) {
                return false;
            }
            switch (type) {
                case LABEL:
                case TEXT:
                case LARGE_LABEL:
                case ACHIEVEMENT_LABEL:
                    return false;
                default:
                    return true;
            }
        }
    }

    /**
     * hotSeatPlayers is indexed by character code minus one and holds that character's player
     * number, 1 to n in pick order, or 0. Checking assigns the next number and unchecking closes
     * the gap, e.g. picking codes 3, 1 and 5 sets entries [2]=1, [0]=2 and [4]=3; unchecking code
     * 1 clears [0] and drops [4] to 2.
     */
    private void toggleHotSeatPlayer(int button)
    {
        BUTTONS[menuState][button].checked = ! BUTTONS[menuState][button].checked;
        int characterIndex = BUTTONS[menuState][button].value - 1;
        if (BUTTONS[menuState][button].checked) {
            int playerCount = 0;
            for (int index = 0; index < hotSeatPlayers.length; index ++) {
                if (hotSeatPlayers[index] > 0) {
                    playerCount ++;
                }
            }
            hotSeatPlayers[characterIndex] = playerCount + 1;
        }
        else {
            int oldPlayer = hotSeatPlayers[characterIndex];
            hotSeatPlayers[characterIndex] = 0;
            for (int index = 0; index < hotSeatPlayers.length; index ++) {
                if (hotSeatPlayers[index] > oldPlayer) {
                    hotSeatPlayers[index] --;
                }
            }
        }
        enableStartHotSeatPlayButton();
    }

    /**
     * Sized to the character count, so the button values 1 to 6 must not exceed
     * PLAYER_CHARACTER_COUNT.
     */
    private int[] hotSeatPlayers = new int[Player.PLAYER_CHARACTER_COUNT];
    /**
     * Puts each checked code at position (player number - 1), giving the codes in pick order, then
     * trims the array to the number picked; the 3, 1, 5 example yields [3, 1, 5]. This relies on
     * the numbers running from 1 without gaps, which toggleHotSeatPlayer keeps, and when
     * randomizedPlayers is set the order is shuffled.
     */
    private int[] getHotSeatCharacterCodes()
    {
        int[] characters = new int[Player.PLAYER_CHARACTER_COUNT];
        int codeCount = 0;
        for (int x = 0; x < BUTTONS[HOTSEAT_SELECTION_MENU].length; x ++) {
            MenuButton button = BUTTONS[HOTSEAT_SELECTION_MENU][x];
            if (button.action == ACTION_TOGGLE_PLAYER && button.checked) {
                characters[hotSeatPlayers[button.value - 1] - 1] = button.value;
                codeCount ++;
            }
        }
        int[] result = new int[codeCount];
        System.arraycopy(characters, 0, result, 0, codeCount);
        if (randomizedPlayers) {
            return Global.randomizeArray(result);
        }
        return result;
    }

    public int getMenu()
    {
        return menuState;
    }

    /**
     * The mouse location is in window coordinates and is translated to menu coordinates before the
     * hit test.
     */
    private void selectHoverButton(boolean playSound)
    {
        Point p = Global.game.getMouseLocation();
        p = translatePoint(p);
        setSelectedButton(p, playSound);
    }

    /**
     * A pointer over no focusable button leaves the selection alone, so a keyboard selection
     * survives when the mouse rests elsewhere.
     */
    private void setSelectedButton(Point p, boolean playSound)
    {
        int button = getButton(p);
        if (button >= 0) {
            setSelectedButton(button, playSound);
        }
    }

    public void setSelectedButton(int button)
    {
        setSelectedButton(button, true);
    }

    /**
     * Wraps one step past either end, so -1 becomes the last index and length becomes 0; other
     * values are stored unchanged. The click sound plays only when the selection actually changes,
     * so moving within one button is silent.
     */
    private void setSelectedButton(int button, boolean playSound)
    {
        if (changingUserKey) {
            return;
        }
        if (button < 0) {
            // Wrap around to the last button
            button += BUTTONS[menuState].length;
        }
        if (button == BUTTONS[menuState].length) {
            // Wrap back to the first button
            button -= BUTTONS[menuState].length;
        }
        if (selectedButton[menuState] != button) {
            selectedButton[menuState] = button;
            if (playSound) {
                Audio.get().playSound(Audio.CLICK);
            }
        }
    }

    /**
     * Subtracts the menu origin, e.g. window point (300, 400) with menuBounds at (128, 0) becomes
     * (172, 400).
     */
    private Point translatePoint(Point p)
    {
        return translatePoint(p.x, p.y);
    }

    private Point translatePoint(int x, int y)
    {
        return new Point(x - menuBounds.x, y - menuBounds.y);
    }

    /**
     * Returns the first focusable button in array order that contains the point, or -1 when none
     * does or no menu is shown.
     */
    private int getButton(Point p)
    {
        if (menuState == NO_MENU) {
            return -1;
        }
        for (int index = 0; index < BUTTONS[menuState].length; index ++) {
            if (BUTTONS[menuState][index].bounds.contains(p) && BUTTONS[menuState][index].canGetFocus())
            {
                return index;
            }
        }
        return -1;
    }

    public void handleMouseMoved(Point p)
    {
        if (isInputBlocked()) {
            return;
        }
        
        p = translatePoint(p);
        setSelectedButton(p, true);
    }

    public void handleMousePressed(Point p)
    {
        // Cleared before the blocked check, so it runs even when the press itself is ignored.
        Global.game.clearLeftMouseDown();
        
        if (isInputBlocked()) {
            return;
        }
        
        p = translatePoint(p);
        int button = getButton(p);
        if (button >= 0) {
            clickButton(button);
        }
    }

    /**
     * Only the action is passed on; actions that need button data read it through selectedButton,
     * so the selection must already be the clicked button, as mouse moves and keyboard navigation
     * set it.
     */
    private void clickButton(int button)
    {
        performAction(BUTTONS[menuState][button].action);
    }

    /**
     * Writes the one-based page label into button 1 of the achievements menu and sets the
     * half-open range, e.g. 10 achievements on page index 2 give first = 8 and last = 12, clamped
     * to 10.
     */
    private void calculateAchievementsPageRange()
    {
        BUTTONS[ACHIEVEMENTS_MENU][1].text = Global.getString("page_number", (currentAchievementPage + 1));
        firstAchievement = currentAchievementPage * ACHIEVEMENTS_PER_PAGE;
        lastAchievement = firstAchievement + ACHIEVEMENTS_PER_PAGE;
        if (lastAchievement > ACHIEVEMENT_BUTTONS.length) {
            lastAchievement = ACHIEVEMENT_BUTTONS.length;
        }
    }

    /**
     * Runs one button action on the current menu; calls are ignored while a key is being rebound
     * or when no menu is shown.
     */
    private void performAction(int action)
    {
        if (changingUserKey) {
            // Ignore action calls
            return;
        }
        if (menuState == NO_MENU) {
            // Ignore if there is no active menu
            return;
        }
        switch (action) {
            case ACTION_NONE:
                break;
            case ACTION_GOTO:
                // The button's value is the target menu id; single player and hot seat first set
                // the game type and go to the resume prompt instead when an autosave exists for
                // that type.
                int newMenu = BUTTONS[menuState][selectedButton[menuState]].value;
                switch (newMenu) {
                    case PLAYER_SELECTION_MENU:
                        Global.game.setGameType(Game.GAME_TYPE_SINGLE_PLAYER);
                        if (GameState.hasAutoSave(Global.game.getGameType())) {
                            newMenu = RESUME_GAME_MENU;
                        }
                        break;
                    case HOTSEAT_SELECTION_MENU:
                        Global.game.setGameType(Game.GAME_TYPE_HOTSEAT);
                        if (GameState.hasAutoSave(Global.game.getGameType())) {
                            newMenu = RESUME_GAME_MENU;
                        }
                        break;
                    case ACHIEVEMENTS_MENU:
                        currentAchievementPage = 0;
                        calculateAchievementsPageRange();
                        break;
                }
                // After setMenu, oldMenuState is the menu just left and becomes the new menu's
                // back target, e.g. going from the in-game menu to options makes Back from options
                // return to the in-game menu.
                setMenu(newMenu);
                lastMenu[menuState] = oldMenuState;
                break;
            case ACTION_QUIT:
                Global.game.exit();
                break;
            case ACTION_BACK:
                // Returns to the recorded menu, which is MAIN_MENU for any menu never entered
                // through ACTION_GOTO.
                setMenu(lastMenu[menuState]);
                break;
            case ACTION_SOUND:
                // Steps through 0 to 4 and wraps from 4 to 0.
                soundValue ++;
                if (soundValue > 4) {
                    soundValue = 0;
                }
                Audio.get().setSoundVolume(soundValue);
                Audio.get().playSound(Audio.CLICK);
                break;
            case ACTION_MUSIC:
                musicValue ++;
                if (musicValue > 4) {
                    musicValue = 0;
                }
                Audio.get().setMusicVolume(musicValue);
                Audio.get().playSound(Audio.CLICK);
                break;
            case ACTION_FULLSCREEN:
                fullscreenValue = ! fullscreenValue;
                Settings.setFullscreen(fullscreenValue);
                Audio.get().playSound(Audio.CLICK);
                break;
            case ACTION_SELECT_PLAYER:
                // oldMenuState = NO_MENU makes the next setMenu skip its fade, and resetting
                // lastActionKey stops a held-key wait from carrying over; the autosave is deleted
                // before the new game starts.
                oldMenuState = NO_MENU;
                lastActionKey = -1;
                Audio.get().playSound(Audio.MENU_SELECT);
                GameState.deleteAutoSave(Global.game.getGameType());
                Global.game.startGame(new int[] {BUTTONS[menuState][selectedButton[menuState]].value}, Game.GAME_TYPE_SINGLE_PLAYER);
                break;
            case ACTION_SELECT_RESOLUTION:
                resolutionValue = BUTTONS[menuState][selectedButton[menuState]].value;
                // findResolutionValue then re-reads the display mode, so the check mark follows
                // the mode Display reports after the change.
                Settings.setResolution(displayModes[resolutionValue]);
                findResolutionValue();
                Audio.get().playSound(Audio.CLICK);
                break;
            case ACTION_RESUME_GAME:
                oldMenuState = NO_MENU;
                lastActionKey = -1;
                Global.game.toggleInGameMenu();
                Audio.get().playSound(Audio.CLICK);
                break;
            case ACTION_LOAD_AUTOSAVE:
                Audio.get().playSound(Audio.MENU_SELECT);
                // The autosave is loaded and then deleted.
                GameState.loadAutoSave(Global.game.getGameType());
                GameState.deleteAutoSave(Global.game.getGameType());
                oldMenuState = NO_MENU;
                lastActionKey = -1;
                break;
            case ACTION_SKIP_AUTOSAVE:
                // Goes to the selection screen for the current game type; any other game type
                // throws.
                switch (Global.game.getGameType()) {
                    case Game.GAME_TYPE_SINGLE_PLAYER:
                        setMenu(PLAYER_SELECTION_MENU);
                        break;
                    case Game.GAME_TYPE_HOTSEAT:
                        setMenu(HOTSEAT_SELECTION_MENU);
                        break;
                    default:
                        throw new RuntimeException("Invalid game type for delete autosave.");
                }
                // Copies the resume prompt's back target to the selection screen, so Back there
                // skips the prompt.
                lastMenu[menuState] = lastMenu[oldMenuState];
                break;
            // Saves the game; from the end-game confirmation it goes to the main menu, otherwise
            // it falls through to the close case and hides the menu.
            case ACTION_SAVE_GAME:
                Global.game.autoSave();
                if (menuState == END_GAME_SAVE_CONFIRMATION_MENU) {
                    setMenu(MAIN_MENU);
                    return;
                }
            case ACTION_CLOSE_CONFIRMATION:
                // Set directly rather than through setMenu, so there is no fade, no sound and no
                // back-target bookkeeping.
                menuState = NO_MENU;
                break;
            case ACTION_CHANGE_KEY:
                Audio.get().playSound(Audio.CLICK);
                // Enters rebind mode; the placeholder text stays until doAction receives a key and
                // reloadUserKeyValues restores the real names.
                changingUserKey = true;
                BUTTONS[menuState][selectedButton[menuState]].text = "?????";
                break;
            case ACTION_SHOW_ACHIEVEMENT:
                // Nothing to do
                break;
            case ACTION_CHANGE_PAGE:
                Audio.get().playSound(Audio.MENU_SELECT);
                // Page changes wrap both ways: with 3 pages, left from 0 sets 3 and then
                // decrements to 2, and right from 2 reaches 3 and resets to 0.
                switch (BUTTONS[menuState][selectedButton[menuState]].value) {
                    case MenuButton.ARROW_DIRECTION_LEFT:
                        if (currentAchievementPage == 0) {
                            currentAchievementPage = achievementPageCount;
                        }
                        currentAchievementPage --;
                        break;
                    case MenuButton.ARROW_DIRECTION_RIGHT:
                        currentAchievementPage ++;
                        if (currentAchievementPage == achievementPageCount) {
                            currentAchievementPage = 0;
                        }
                        break;
                }
                calculateAchievementsPageRange();
                break;
            case ACTION_PLAY_INTRO_MOVIE:
                preventMenuFading();
                lastActionKey = -1;
                Audio.get().playSound(Audio.MENU_SELECT);
                Global.game.startMovie(MovieRenderer.MOVIE_INTRO);
                break;
            case ACTION_OPEN_WEBPAGE:
                lastActionKey = -1;
                Audio.get().playSound(Audio.MENU_SELECT);
                try {
                    // Opens the localized web address in the default browser; an IOException is
                    // ignored and the menu stays as it is.
                    Desktop.getDesktop().browse(URI.create(Global.getString("webpage_address")));
                }
                catch (IOException ex) {
                    // Not much to do except ignore
                }
                break;
            case ACTION_TOGGLE_PLAYER:
                Audio.get().playSound(Audio.CLICK);
                lastActionKey = -1;
                // The selected button is the one being toggled, since the click reached here
                // through clickButton.
                toggleHotSeatPlayer(selectedButton[menuState]);
                break;
            case ACTION_START_HOTSEAT_GAME:
                oldMenuState = NO_MENU;
                lastActionKey = -1;
                Audio.get().playSound(Audio.MENU_SELECT);
                GameState.deleteAutoSave(Global.game.getGameType());
                // The character codes come from the current picks, in pick order or shuffled.
                Global.game.startGame(getHotSeatCharacterCodes(), Game.GAME_TYPE_HOTSEAT);
                break;
            case ACTION_RANDOMIZED_PLAYERS:
                randomizedPlayers = ! randomizedPlayers;
                Settings.setRandomizedPlayers(randomizedPlayers);
                Audio.get().playSound(Audio.CLICK);
                break;
            case ACTION_FOG:
                fogValue = ! fogValue;
                Settings.setFogEnabled(fogValue);
                Audio.get().playSound(Audio.CLICK);
                break;
        }
    }

    /**
     * Each key button's value is a GameKeys action index, and its text becomes the name of the key
     * now bound to that action.
     */
    private void reloadUserKeyValues()
    {
        for (int x = 0; x < BUTTONS[CONTROLS_MENU].length; x ++) {
            if (BUTTONS[CONTROLS_MENU][x].action == ACTION_CHANGE_KEY) {
                BUTTONS[CONTROLS_MENU][x].text = GameKeys.getKeyName(GameKeys.USER_KEYS[BUTTONS[CONTROLS_MENU][x].value]);
            }
        }
    }

    /**
     * Per-frame update: counts down the fade and key-repeat timers, clamped at zero, then either
     * handles a pending key rebind or processes one input, checked in the order Escape, arrows,
     * Tab, Return, hotkeys.
     */
    public void doAction(long tics)
    {
        if (menuState == NO_MENU) {
            return;
        }

        if (fadeTics > 0) {
            fadeTics -= tics;
            if (fadeTics < 0) {
                fadeTics = 0;
            }
        }

        if (keyTics > 0) {
            keyTics -= tics;
            if (keyTics < 0) {
                keyTics = 0;
            }
        }

        // The flash timer wraps by adding FLASH_TICS, so even a large tic step leaves it within
        // one cycle.
        if (changingUserKey) {
            flashTics -= tics;
            while (flashTics < 0) {
                flashTics += TextRenderer.FLASH_TICS;
            }
            // Escape cancels the rebind: the names are restored and the binding is left unchanged.
            if (KeyboardEx.isTapped(Keyboard.KEY_ESCAPE)) {
                keyTics = KEY_DELAY_TICS;
                lastActionKey = Keyboard.KEY_ESCAPE;
                Audio.get().playSound(Audio.CLICK);
                reloadUserKeyValues();
                changingUserKey = false;
            }
            else if (KeyboardEx.isAnyKeyPressed()) {
                // A key GameKeys rejects is consumed but not bound; either way rebind mode ends.
                if (GameKeys.isAllowedUserKey(KeyboardEx.lastKeyDown)) {
                    GameKeys.setActionKey(BUTTONS[menuState][selectedButton[menuState]].value, KeyboardEx.lastKeyDown);
                }
                // Clearing the key state stops the same press being read as navigation or a hotkey
                // next frame, and keyTics with lastActionKey hold off repeats while it stays down.
                KeyboardEx.setKeyState(KeyboardEx.lastKeyDown, false);
                keyTics = KEY_DELAY_TICS;
                lastActionKey = KeyboardEx.lastKeyDown;
                Audio.get().playSound(Audio.CLICK);
                reloadUserKeyValues();
                changingUserKey = false;
            }
            return;
        }

        if (isInputBlocked()) {
            return;
        }

        // Key repeat gate: while the last key is still held and its delay has not run out, nothing
        // happens; once it is released or the delay expires, input continues, so holding Down
        // moves once every 200 tics.
        if (lastActionKey > -1) {
            if (keyTics > 0) {
                if (KeyboardEx.isDown(lastActionKey)) {
                    return;
                }
            }
            keyTics = 0;
        }

        // Escape quits from the main menu, resumes from the in-game menu and goes back from any
        // other menu.
        if (KeyboardEx.isTapped(Keyboard.KEY_ESCAPE)) {
            switch (menuState) {
                case MAIN_MENU:
                    performAction(ACTION_QUIT);
                    break;
                case INGAME_MENU:
                    performAction(ACTION_RESUME_GAME);
                    break;
                default:
                    performAction(ACTION_BACK);
            }
            keyTics = KEY_DELAY_TICS;
            lastActionKey = Keyboard.KEY_ESCAPE;
        }
        else if (KeyboardEx.isDown(Keyboard.KEY_UP)) {
            navigateUp();
            keyTics = KEY_DELAY_TICS;
            lastActionKey = Keyboard.KEY_UP;
        }
        else if (KeyboardEx.isDown(Keyboard.KEY_DOWN)) {
            navigateDown();
            keyTics = KEY_DELAY_TICS;
            lastActionKey = Keyboard.KEY_DOWN;
        }
        else if (KeyboardEx.isDown(Keyboard.KEY_LEFT)) {
            navigateLeft();
            keyTics = KEY_DELAY_TICS;
            lastActionKey = Keyboard.KEY_LEFT;
        }
        else if (KeyboardEx.isDown(Keyboard.KEY_RIGHT)) {
            navigateRight();
            keyTics = KEY_DELAY_TICS;
            lastActionKey = Keyboard.KEY_RIGHT;
        }
        else if (KeyboardEx.isDown(Keyboard.KEY_TAB)) {
            if (KeyboardEx.isDown(Keyboard.KEY_LSHIFT) || KeyboardEx.isDown(Keyboard.KEY_RSHIFT)) {
                navigateShiftTab();
            }
            else {
                navigateTab();
            }
            keyTics = KEY_DELAY_TICS;
            lastActionKey = Keyboard.KEY_TAB;
        }
        else if (KeyboardEx.isDown(Keyboard.KEY_RETURN)) {
            // Return clicks only a focusable button; clearing its state and the repeat gate makes
            // each press trigger one click.
            if (BUTTONS[menuState][selectedButton[menuState]].canGetFocus()) {
                clickButton(selectedButton[menuState]);
            }
            keyTics = 0;
            lastActionKey = -1;
            KeyboardEx.setKeyState(Keyboard.KEY_RETURN, false);
        }
        else {
            // The hotkey scan starts after the current button and wraps, checking every button
            // except the current one, so pressing the same letter again moves on to the next
            // button starting with it; with 6 buttons and 4 selected it tries 5, 0, 1, 2, 3. A
            // hotkey only selects, it does not click.
            for (int button = selectedButton[menuState] + 1; button < selectedButton[menuState] + BUTTONS[menuState].length; button ++) {
                int index = button % BUTTONS[menuState].length;
                if (BUTTONS[menuState][index].canGetFocus() && KeyboardEx.isDown(BUTTONS[menuState][index].keyCode)) {
                    selectedButton[menuState] = index;
                    keyTics = KEY_DELAY_TICS;
                    lastActionKey = BUTTONS[menuState][index].keyCode;
                    Audio.get().playSound(Audio.CLICK);
                    return;
                }
            }
        }
    }
    
    /**
     * Moves to the next focusable button in array order, wrapping; the selection stays if no other
     * button can take focus.
     */
    private void navigateTab()
    {
        final int button = selectedButton[menuState];
        for (int index = 1; index < BUTTONS[menuState].length; index ++) {
            int testButton = (button + index) % BUTTONS[menuState].length;
            if (BUTTONS[menuState][testButton].canGetFocus()) {
                setSelectedButton(testButton);
                return;
            }
        }
    }

    /**
     * Offsets from length - 1 down to 1, taken modulo length, step back by 1, 2 and so on, so this
     * finds the previous focusable button.
     */
    private void navigateShiftTab()
    {
        final int button = selectedButton[menuState];
        for (int index = BUTTONS[menuState].length - 1; index > 0; index --) {
            int testButton = (button + index) % BUTTONS[menuState].length;
            if (BUTTONS[menuState][testButton].canGetFocus()) {
                setSelectedButton(testButton);
                return;
            }
        }
    }

    /**
     * Picks the nearest row above (the greatest y smaller than the current one), preferring a
     * button at the same x in that row and otherwise the first one in array order. With nothing
     * above, it wraps to the last focusable button in the array.
     */
    private void navigateUp()
    {
        final int button = selectedButton[menuState];
        final int buttonX = BUTTONS[menuState][button].bounds.x;
        final int buttonY = BUTTONS[menuState][button].bounds.y;
        int jumpButton = -1;
        
        for (int testButton = 0; testButton < BUTTONS[menuState].length; testButton ++) {
            if (BUTTONS[menuState][testButton].canGetFocus()
                && buttonY > BUTTONS[menuState][testButton].bounds.y
                && (jumpButton == -1 || BUTTONS[menuState][testButton].bounds.y > BUTTONS[menuState][jumpButton].bounds.y
                || (BUTTONS[menuState][testButton].bounds.y == BUTTONS[menuState][jumpButton].bounds.y
                    && BUTTONS[menuState][testButton].bounds.x == buttonX)))
            {
                jumpButton = testButton;
            }
        }
        if (jumpButton == -1) {
            for (int index = BUTTONS[menuState].length - 1; index >= 0; index --) {
                if (BUTTONS[menuState][index].canGetFocus()) {
                    jumpButton = index;
                    break;
                }
            }
        }
        setSelectedButton(jumpButton);
    }

    /**
     * Mirror of navigateUp toward the nearest row below; with nothing below it wraps to button 0.
     */
    private void navigateDown()
    {
        final int button = selectedButton[menuState];
        final int buttonX = BUTTONS[menuState][button].bounds.x;
        final int buttonY = BUTTONS[menuState][button].bounds.y;
        int jumpButton = -1;
        
        for (int testButton = 0; testButton < BUTTONS[menuState].length; testButton ++) {
            if (BUTTONS[menuState][testButton].canGetFocus()
                && buttonY < BUTTONS[menuState][testButton].bounds.y
                && (jumpButton == -1 || BUTTONS[menuState][testButton].bounds.y < BUTTONS[menuState][jumpButton].bounds.y
                || (BUTTONS[menuState][testButton].bounds.y == BUTTONS[menuState][jumpButton].bounds.y
                    && BUTTONS[menuState][testButton].bounds.x == buttonX)))
            {
                jumpButton = testButton;
            }
        }
        if (jumpButton == -1) {
            jumpButton = 0;
        }
        setSelectedButton(jumpButton);
    }

    /**
     * Candidates lie left of the current button and in its row or below. A candidate replaces the
     * pick when it is further right and not lower, or in the pick's column and the current row;
     * there is no wrap. From key map at (584, 238) in the controls menu, key up at (210, 238) is
     * found first, and lower left-column buttons do not replace it.
     */
    private void navigateLeft()
    {
        final int button = selectedButton[menuState];
        final int buttonX = BUTTONS[menuState][button].bounds.x;
        final int buttonY = BUTTONS[menuState][button].bounds.y;
        int jumpButton = -1;
        
        for (int testButton = 0; testButton < BUTTONS[menuState].length; testButton ++) {
            if (BUTTONS[menuState][testButton].canGetFocus()
                && buttonX > BUTTONS[menuState][testButton].bounds.x
                && buttonY <= BUTTONS[menuState][testButton].bounds.y
                && (jumpButton == -1 || (BUTTONS[menuState][testButton].bounds.x > BUTTONS[menuState][jumpButton].bounds.x && BUTTONS[menuState][testButton].bounds.y <= BUTTONS[menuState][jumpButton].bounds.y)
                || (BUTTONS[menuState][testButton].bounds.x == BUTTONS[menuState][jumpButton].bounds.x
                    && BUTTONS[menuState][testButton].bounds.y == buttonY)))
            {
                jumpButton = testButton;
            }
        }
        if (jumpButton == -1) {
            return;
        }
        setSelectedButton(jumpButton);
    }

    /**
     * Mirror of navigateLeft toward the right: the nearest column to the right in the same row or
     * below, with no wrap.
     */
    private void navigateRight()
    {
        final int button = selectedButton[menuState];
        final int buttonX = BUTTONS[menuState][button].bounds.x;
        final int buttonY = BUTTONS[menuState][button].bounds.y;
        int jumpButton = -1;
        
        for (int testButton = 0; testButton < BUTTONS[menuState].length; testButton ++) {
            if (BUTTONS[menuState][testButton].canGetFocus()
                && buttonX < BUTTONS[menuState][testButton].bounds.x
                && buttonY <= BUTTONS[menuState][testButton].bounds.y
                && (jumpButton == -1 || (BUTTONS[menuState][testButton].bounds.x < BUTTONS[menuState][jumpButton].bounds.x && BUTTONS[menuState][testButton].bounds.y <= BUTTONS[menuState][jumpButton].bounds.y)
                || (BUTTONS[menuState][testButton].bounds.x == BUTTONS[menuState][jumpButton].bounds.x
                    && BUTTONS[menuState][testButton].bounds.y == buttonY)))
            {
                jumpButton = testButton;
            }
        }
        if (jumpButton == -1) {
            return;
        }
        setSelectedButton(jumpButton);
    }

    static {
        // One slot per menu id from 0 to 13; the empty string for credits hides its header
        // entirely.
        String[] headerTitles = new String[14];
        headerTitles[MAIN_MENU] = null;
        headerTitles[GAME_SELECTION_MENU] = Global.getString("menu_game_selection");
        headerTitles[PLAYER_SELECTION_MENU] = Global.getString("menu_character_selection");
        headerTitles[HOTSEAT_SELECTION_MENU] = Global.getString("menu_hotseat_selection");
        headerTitles[OPTIONS_MENU] = Global.getString("menu_options");
        headerTitles[CREDITS_MENU] = "";
        headerTitles[DISPLAY_MENU] = Global.getString("menu_display");
        headerTitles[INGAME_MENU] = null;
        headerTitles[END_GAME_SAVE_CONFIRMATION_MENU] = Global.getString("menu_save_confirmation");
        headerTitles[ACHIEVEMENTS_MENU] = Global.getString("menu_achievements");
        headerTitles[RESUME_GAME_MENU] = Global.getString("menu_resume_confirmation");
        headerTitles[SAVE_CONFIRMATION_MENU] = Global.getString("menu_save_confirmation");
        headerTitles[CONTROLS_MENU] = Global.getString("menu_controls");
        headerTitles[DEMO_END_MENU] = null;
        HEADER_TITLE = headerTitles;
    }
    
    /**
     * Per-menu button tables indexed by menu id, with coordinates relative to menuBounds; array
     * order is the Tab order and the index kept in selectedButton, and focusable buttons come
     * before labels. Button 1 of the achievements menu must stay the page label, since
     * calculateAchievementsPageRange writes to it. DISPLAY_MENU is filled by
     * buildDisplayMenuButtonList. Character buttons carry a code from 1 to 6, used for the
     * portrait and passed to the game.
     */
    private static MenuButton[][] BUTTONS = {
        // MAIN_MENU
        {
            new MenuButton(201, 258, "menu_play", ACTION_GOTO, GAME_SELECTION_MENU),
            new MenuButton(201, 338, "menu_achievements", ACTION_GOTO, ACHIEVEMENTS_MENU),
            new MenuButton(201, 418, "menu_options", ACTION_GOTO, OPTIONS_MENU),
            new MenuButton(201, 498, "menu_credits", ACTION_GOTO, CREDITS_MENU),
            new MenuButton(201, 578, "menu_intro", ACTION_PLAY_INTRO_MOVIE),
            new MenuButton(201, 658, "menu_quit", ACTION_QUIT),
        },
        // GAME_SELECTION_MENU
        {
            new MenuButton(201, 258, "menu_game_single_player", ACTION_GOTO, PLAYER_SELECTION_MENU),
            new MenuButton(201, 338, "menu_game_hotseat", ACTION_GOTO, HOTSEAT_SELECTION_MENU),
            new MenuButton(201, 658, "menu_back", ACTION_BACK),
        },
        // PLAYER_SELECTION_MENU
        {
            new MenuButton(88, 275, 144, 144, "class_warrior", ACTION_SELECT_PLAYER, MenuButton.PUSH_BUTTON, 1),
            new MenuButton(312, 275, 144, 144, "class_magician", ACTION_SELECT_PLAYER, MenuButton.PUSH_BUTTON, 3),
            new MenuButton(536, 275, 144, 144, "class_rogue", ACTION_SELECT_PLAYER, MenuButton.PUSH_BUTTON, 5),
            new MenuButton(88, 435, 144, 144, "class_warrior", ACTION_SELECT_PLAYER, MenuButton.PUSH_BUTTON, 2),
            new MenuButton(312, 435, 144, 144, "class_magician", ACTION_SELECT_PLAYER, MenuButton.PUSH_BUTTON, 4),
            new MenuButton(536, 435, 144, 144, "class_rogue", ACTION_SELECT_PLAYER, MenuButton.PUSH_BUTTON, 6),
            new MenuButton(201, 658, "menu_back", ACTION_BACK),
            new MenuButton(66, 233, "class_warrior", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(290, 233, "class_magician", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(514, 233, "class_rogue", ACTION_NONE, MenuButton.LABEL, 0),
        },
        // HOTSEAT_SELECTION_MENU
        {
            new MenuButton(88, 275, 144, 144, "class_warrior", ACTION_TOGGLE_PLAYER, MenuButton.CHECK_BUTTON, 1),
            new MenuButton(312, 275, 144, 144, "class_magician", ACTION_TOGGLE_PLAYER, MenuButton.CHECK_BUTTON, 3),
            new MenuButton(536, 275, 144, 144, "class_rogue", ACTION_TOGGLE_PLAYER, MenuButton.CHECK_BUTTON, 5),
            new MenuButton(88, 435, 144, 144, "class_warrior", ACTION_TOGGLE_PLAYER, MenuButton.CHECK_BUTTON, 2),
            new MenuButton(312, 435, 144, 144, "class_magician", ACTION_TOGGLE_PLAYER, MenuButton.CHECK_BUTTON, 4),
            new MenuButton(536, 435, 144, 144, "class_rogue", ACTION_TOGGLE_PLAYER, MenuButton.CHECK_BUTTON, 6),
            new MenuButton(201, 582, "randomize_players", ACTION_RANDOMIZED_PLAYERS),
            new MenuButton(12, 658, "menu_back", ACTION_BACK),
            new MenuButton(390, 658, "menu_start_game", ACTION_START_HOTSEAT_GAME),
            new MenuButton(66, 233, "class_warrior", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(290, 233, "class_magician", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(514, 233, "class_rogue", ACTION_NONE, MenuButton.LABEL, 0),
        },
        // OPTIONS_MENU
        {
            new MenuButton(201, 258, "menu_controls", ACTION_GOTO, CONTROLS_MENU),
            new MenuButton(201, 338, "menu_sound", ACTION_SOUND),
            new MenuButton(201, 418, "menu_music", ACTION_MUSIC),
            new MenuButton(201, 498, "menu_fog", ACTION_FOG),
            new MenuButton(201, 578, "menu_display", ACTION_GOTO, DISPLAY_MENU),
            new MenuButton(201, 658, "menu_back", ACTION_BACK),
        },
        // CREDITS_MENU
        {
            new MenuButton(201, 658, "menu_back", ACTION_BACK),
            new MenuButton(0, 0, 768, 658, "credits_text", ACTION_NONE, MenuButton.TEXT),
        },
        // DISPLAY_MENU
        {
            // NOTE: This menu is not defined here, but constructed in the constructor
        },
        // INGAME_MENU
        {
            new MenuButton(201, 258, "menu_resume_game", ACTION_RESUME_GAME),
            new MenuButton(201, 338, "menu_achievements", ACTION_GOTO, ACHIEVEMENTS_MENU),
            new MenuButton(201, 418, "menu_options", ACTION_GOTO, OPTIONS_MENU),
            new MenuButton(201, 658, "menu_end_game", ACTION_GOTO, END_GAME_SAVE_CONFIRMATION_MENU),
        },
        // END_GAME_SAVE_CONFIRMATION_MENU
        {
            new MenuButton(12, 423, "menu_yes", ACTION_SAVE_GAME),
            new MenuButton(390, 423, "menu_no", ACTION_GOTO, MAIN_MENU),
        },
        // ACHIEVEMENTS_MENU
        {
            new MenuButton(14, 238, "left", ACTION_CHANGE_PAGE, MenuButton.ARROW, MenuButton.ARROW_DIRECTION_LEFT),
            new MenuButton(201, 232, "page_number", ACTION_NONE, MenuButton.LARGE_LABEL, 0),
            new MenuButton(690, 238, "right", ACTION_CHANGE_PAGE, MenuButton.ARROW, MenuButton.ARROW_DIRECTION_RIGHT),
            new MenuButton(201, 658, "menu_back", ACTION_BACK),
        },
        // RESUME_GAME_MENU
        {
            new MenuButton(12, 423, "menu_yes", ACTION_LOAD_AUTOSAVE),
            new MenuButton(390, 423, "menu_no", ACTION_SKIP_AUTOSAVE),
            new MenuButton(201, 658, "menu_back", ACTION_BACK),
        },
        // SAVE_CONFIRMATION_MENU
        {
            new MenuButton(12, 423, "menu_yes", ACTION_SAVE_GAME),
            new MenuButton(390, 423, "menu_no", ACTION_CLOSE_CONFIRMATION),
        },
        // CONTROLS_MENU
        {
            new MenuButton(210, 238, 170, 38, "key_up", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_UP),
            new MenuButton(584, 238, 170, 38, "key_map", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_MAP),
            new MenuButton(210, 284, 170, 38, "key_down", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_DOWN),
            new MenuButton(584, 284, 170, 38, "key_inventory", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_INVENTORY),
            new MenuButton(210, 330, 170, 38, "key_left", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_LEFT),
            new MenuButton(584, 330, 170, 38, "key_spell_book", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_SPELL_BOOK),
            new MenuButton(210, 376, 170, 38, "key_right", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_RIGHT),
            new MenuButton(584, 376, 170, 38, "key_talk", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_TALK),
            new MenuButton(210, 468, 170, 38, "key_attack", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_ATTACK),
            new MenuButton(584, 468, 170, 38, "key_drink_health", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_DRINK_HEALTH),
            new MenuButton(210, 514, 170, 38, "key_special_ability", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_SPECIAL_ABILITY),
            new MenuButton(584, 514, 170, 38, "key_drink_mana", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_DRINK_MANA),
            new MenuButton(210, 560, 170, 38, "key_previous_player", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_PREVIOUS_PLAYER),
            new MenuButton(584, 560, 170, 38, "key_buy_arrows", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_BUY_ARROWS),
            new MenuButton(210, 606, 170, 38, "key_next_player", ACTION_CHANGE_KEY, MenuButton.SMALL_BUTTON, GameKeys.ACTION_KEY_NEXT_PLAYER),
            new MenuButton(14, 238, "key_up", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(14, 284, "key_down", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(14, 330, "key_left", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(14, 376, "key_right", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(14, 468, "key_attack", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(14, 514, "key_special_ability", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(14, 560, "key_previous_player", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(14, 606, "key_next_player", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(388, 238, "key_map", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(388, 284, "key_inventory", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(388, 330, "key_spell_book", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(388, 376, "key_talk", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(388, 468, "key_drink_health", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(388, 514, "key_drink_mana", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(388, 560, "key_buy_arrows", ACTION_NONE, MenuButton.LABEL, 0),
            new MenuButton(201, 658, "menu_back", ACTION_BACK),
        },
        // DEMO_END_MENU
        {
            new MenuButton(201, 558, "menu_webpage", ACTION_OPEN_WEBPAGE),
            new MenuButton(201, 658, "menu_quit", ACTION_GOTO, MAIN_MENU),
            new MenuButton(0, HEADER_HEIGHT, 768, 328, "demo_text", ACTION_NONE, MenuButton.TEXT),
        },
    };

    /**
     * The header is centred horizontally at the top of the menu area: 640 pixels wide in the
     * 768-pixel area gives an x offset of 64.
     */
    private void drawHeader(int menu)
    {
        if (HEADER_TITLE[menu] == null || !HEADER_TITLE[menu].equals("")) {
            GL11.glColor4f(1.0f, 1.0f, 1.0f, alpha);
            int header = (HEADER_TITLE[menu] == null) ? MAIN_MENU_HEADER : BLANK_MENU_HEADER;
            Rectangle destBounds = new Rectangle(MENU_HEADER_BOUNDS[header]);
            destBounds.x = menuBounds.x + (menuBounds.width - MENU_HEADER_BOUNDS[header].width) / 2;
            destBounds.y = menuBounds.y;
            Global.images.drawImage(Global.images.menuHeaders, destBounds, MENU_HEADER_BOUNDS[header]);
            if (HEADER_TITLE[menu] != null) {
                Global.textRender.drawHeaderText(HEADER_TITLE[menu], destBounds, TextRenderer.TEXT_COLOR_WHITE, alpha);
            }
        }
    }

    /**
     * state is 0 for unselected and 1 for selected. Character buttons draw the portrait inset 8
     * pixels and then the frame sprite over it.
     */
    private void drawButton(MenuButton button, int state)
    {
        final String[] warningText;
        GL11.glColor4f(1.0f, 1.0f, 1.0f, alpha);
        int action = button.action;
        Rectangle destBounds = new Rectangle(button.bounds);
        destBounds.x += menuBounds.x;
        destBounds.y += menuBounds.y;
        boolean drawText = true;
        switch (action) {
            case ACTION_SELECT_PLAYER:
            case ACTION_TOGGLE_PLAYER:
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.actorsImage.getTextureID());
                GL11.glBegin(GL11.GL_QUADS);
                ObjectProvider.drawImage(button.value, new Rectangle(destBounds.x + 8, destBounds.y + 8, destBounds.width - 16, destBounds.height - 16));
                GL11.glEnd();
                Rectangle srcBounds = new Rectangle(CHARACTER_BUTTON_SOURCE_BOUNDS[state]);
                Global.images.drawImage(Global.images.menuCharacterButtons, destBounds, srcBounds);
                // A disabled character button gets a 50% black wash and a warning text centred
                // vertically.
                if (! button.enabled) {
                    GL11.glDisable(GL11.GL_TEXTURE_2D);
                    GL11.glColor4f(0.0f, 0.0f, 0.0f, 0.5f);
                    GL11.glRecti(destBounds.x, destBounds.y, destBounds.x + destBounds.width, destBounds.y + destBounds.height);
                    GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    GL11.glEnable(GL11.GL_TEXTURE_2D);
                    warningText = Global.getString("full_version_only").split("\n");
                    final int textHeight = TextRenderer.calculateTextHeight(warningText);
                    destBounds.y += (destBounds.height - textHeight) / 2;
                    destBounds.height = textHeight;
                    Global.textRender.drawText(warningText, destBounds, TextRenderer.TEXT_COLOR_WHITE, 1, alpha, 1);
                }
                // A checked character gets the yes mark and a 20-pixel dark strip 8 pixels above
                // the bottom showing its player number, or a randomized label when the order will
                // be shuffled.
                if (button.checked) {
                    drawCheckMarkOverlay(destBounds, true, button.type);
                    destBounds.x += 8;
                    destBounds.width -= 16;
                    destBounds.y += destBounds.height - 20 - 8;
                    destBounds.height = 20;
                    GL11.glDisable(GL11.GL_TEXTURE_2D);
                    GL11.glColor4f(0.0f, 0.0f, 0.0f, 0.5f);
                    GL11.glRecti(destBounds.x, destBounds.y, destBounds.x + destBounds.width, destBounds.y + destBounds.height);
                    GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                    GL11.glEnable(GL11.GL_TEXTURE_2D);
                    if (randomizedPlayers) {
                        Global.textRender.drawText(Global.getString("randomized"), destBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER, alpha);
                    }
                    else {
                        Global.textRender.drawText(Global.getString("player_number", hotSeatPlayers[button.value - 1]), destBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER, alpha);
                    }
                }
                break;
            case ACTION_CHANGE_KEY:
                // During a rebind the selected key's text blinks; this case then falls through to
                // the default drawing with drawText possibly false.
                if (changingUserKey && state == SELECTED_BUTTON) {
                    drawText = flashTics < TextRenderer.FLASH_DRAW_TICS;
                }
            default:
                // Disabled buttons are tinted grey, and each return path below restores white.
                if (! button.enabled) {
                    GL11.glColor4f(0.5f, 0.5f, 0.5f, 1.0f);
                }
                switch (button.type) {
                    case MenuButton.TEXT:
                        // TEXT buttons draw multi-line text only and return, with no sprite or
                        // overlay.
                        Global.textRender.drawText(button.text.split("\n"), destBounds, TextRenderer.TEXT_COLOR_WHITE, MENU_VERT_CHAR_SPACING, alpha, 2);
                        if (! button.enabled) {
                            GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                        }
                        return;
                    case MenuButton.SMALL_BUTTON:
                        srcBounds = new Rectangle(SMALL_BUTTON_BOUNDS[state]);
                        Global.images.drawImage(Global.images.menuSmallButtons, destBounds, srcBounds);
                        break;
                    case MenuButton.LARGE_LABEL:
                    case MenuButton.LABEL:
                        // Labels always use the LABEL sprite row whatever the selection, then fall
                        // through to the default drawing.
                        state = LABEL;
                    default:
                        srcBounds = new Rectangle(BUTTON_BOUNDS[state]);
                        Global.images.drawImage(Global.images.menuButtons, destBounds, srcBounds);
                        break;
                    case MenuButton.ACHIEVEMENT_LABEL:
                        srcBounds = new Rectangle(BUTTON_BOUNDS[ACHIEVEMENT_LABEL]);
                        Global.images.drawImage(Global.images.menuButtons, destBounds, srcBounds);
                        break;
                    case MenuButton.ARROW:
                        switch (button.value) {
                            case MenuButton.ARROW_DIRECTION_LEFT:
                                // Adding state 0 or 1 to the arrow base gives left unselected 4 or
                                // selected 5, and right 6 or 7; arrows draw no text.
                                state += ARROW_LEFT_UNSELECTED;
                                break;
                            case MenuButton.ARROW_DIRECTION_RIGHT:
                                state += ARROW_RIGHT_UNSELECTED;
                                break;
                        }
                        srcBounds = new Rectangle(BUTTON_BOUNDS[state]);
                        Global.images.drawImage(Global.images.menuButtons, destBounds, srcBounds);
                        if (! button.enabled) {
                            GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                        }
                        return;
                }

                // Setting overlays are drawn at the button's right side.
                switch (action) {
                    case ACTION_SOUND:
                        drawVolumeOverlay(destBounds, soundValue, button.type);
                        break;
                    case ACTION_MUSIC:
                        drawVolumeOverlay(destBounds, musicValue, button.type);
                        break;
                    case ACTION_FULLSCREEN:
                        drawCheckMarkOverlay(destBounds, fullscreenValue, button.type);
                        break;
                    case ACTION_RANDOMIZED_PLAYERS:
                        drawCheckMarkOverlay(destBounds, randomizedPlayers, button.type);
                        break;
                    case ACTION_FOG:
                        drawCheckMarkOverlay(destBounds, fogValue, button.type);
                        break;
                    case ACTION_SELECT_RESOLUTION:
                        if (button.value == resolutionValue) {
                            drawSmallCheckMarkOverlay(destBounds, true);
                        }
                        break;
                    case ACTION_SHOW_ACHIEVEMENT:
                        // The top 76-pixel band holds the icon, the earned mark and the centred
                        // name; the description starts 5 pixels above that band's bottom edge.
                        final int originalY = destBounds.y;
                        destBounds.height = LARGE_BUTTON_HEIGHT;
                        drawAchievementOverlay(destBounds, button.value);
                        drawCheckMarkOverlay(destBounds, Achievements.hasAchievement(button.value), button.type);
                        destBounds.y += (destBounds.height - 16) / 2;
                        Global.textRender.drawText(button.text, destBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER, alpha);
                        destBounds.y = originalY + LARGE_BUTTON_HEIGHT - 5;
                        destBounds.height -= 5;
                        Global.textRender.drawText(button.extraText, destBounds, TextRenderer.TEXT_COLOR_WHITE, MENU_VERT_CHAR_SPACING, alpha, 1);
                        if (! button.enabled) {
                            GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                        }
                        return;
                }
                if (! button.enabled) {
                    GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                }
                if (drawText) {
                    // Text is centred for a 16-pixel line, e.g. (76 - 16) / 2 = 30 pixels down on
                    // a large button.
                    destBounds.y += (destBounds.height - 16) / 2;
                    Global.textRender.drawText(button.text, destBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER, alpha);
                }
                break;
        }
    }

    /**
     * Volume 0 shows the "no" mark at index 4, and levels 1 to 4 show volume sprites 0 to 3.
     */
    private void drawVolumeOverlay(Rectangle buttonBounds, int value, int buttonType)
    {
        drawButtonOverlay(buttonBounds, (value == 0) ? OVERLAY_NO : value - 1, buttonType);
    }

    private void drawCheckMarkOverlay(Rectangle buttonBounds, boolean value, int buttonType)
    {
        drawButtonOverlay(buttonBounds, (value) ? OVERLAY_YES : OVERLAY_NO, buttonType);
    }

    /**
     * Right-aligns a 64-pixel overlay: labels place it 6 pixels from the right edge, other types
     * 32 pixels further in; e.g. a large button at x 329 gives 329 + 366 - 64 - 32 = 599, and
     * vertical centring gives (76 - 64) / 2 = 6.
     */
    private void drawButtonOverlay(Rectangle buttonBounds, int overlay, int buttonType)
    {
        overlayBounds.x = buttonBounds.x + buttonBounds.width - overlayBounds.width;
        switch (buttonType) {
            case MenuButton.LARGE_LABEL:
            case MenuButton.ACHIEVEMENT_LABEL:
                overlayBounds.x -= 6;
                break;
            default:
                overlayBounds.x -= overlayBounds.width / 2;
                break;
        }
        overlayBounds.y = buttonBounds.y + (buttonBounds.height - overlayBounds.height) / 2;
        Global.images.drawImage(Global.images.menuButtonOverlays, overlayBounds, BUTTON_OVERLAY_SOURCE_BOUNDS[overlay]);
    }

    /**
     * Draws the icon 6 pixels from the left edge, centred vertically; achievementType indexes the
     * icon source table.
     */
    private void drawAchievementOverlay(Rectangle buttonBounds, int achievementType)
    {
        overlayBounds.x = buttonBounds.x + 6;
        overlayBounds.y = buttonBounds.y + (buttonBounds.height - overlayBounds.height) / 2;
        Global.images.drawImage(Global.images.achievementsImage, overlayBounds, Achievements.ACHIEVEMENT_ICON_SOURCE_BOUNDS[achievementType]);
    }

    /**
     * Draws a 64-pixel sprite scaled into 32 pixels, 4 pixels from the right edge; on a 32-pixel
     * small button the vertical offset is 0.
     */
    private void drawSmallCheckMarkOverlay(Rectangle buttonBounds, boolean value)
    {
        int overlay = (value) ? OVERLAY_YES : OVERLAY_NO;
        smallOverlayBounds.x = buttonBounds.x + buttonBounds.width - smallOverlayBounds.width - 4;
        smallOverlayBounds.y = buttonBounds.y + (buttonBounds.height - smallOverlayBounds.height) / 2;
        Global.images.drawImage(Global.images.menuButtonOverlays, smallOverlayBounds, BUTTON_OVERLAY_SOURCE_BOUNDS[overlay]);
    }

    /**
     * Draws the background from a 768-square source stretched over the whole window, so
     * setWindowBounds must have been called first.
     */
    public void render()
    {
        Global.images.drawImage(Global.images.menuBackground, windowBounds, new Rectangle(0, 0, menuBounds.width, menuBounds.height));
        // A local copy lets the first half of a fade draw the old menu without touching the field;
        // e.g. fadeTics 200 gives alpha |200 - 125| / 125 = 0.6 on the old menu, 125 gives 0, and
        // 50 gives 0.6 on the new menu.
        int menuState = this.menuState;
        if (fadeTics > 0) {
            alpha = Math.abs((fadeTics - MENU_HALF_CHANGE_TICS) / (float) MENU_HALF_CHANGE_TICS);
            if (fadeTics > MENU_HALF_CHANGE_TICS) {
                menuState = oldMenuState;
            }
        }
        else {
            alpha = 1.0f;
        }

        drawHeader(menuState);
        
        for (int button = 0; button < BUTTONS[menuState].length; button ++)
        {
            drawButton(BUTTONS[menuState][button], (button == selectedButton[menuState]) ? SELECTED_BUTTON : UNSELECTED_BUTTON);
        }
        
        // The main menu adds its version text; the achievements menu draws the current page's
        // buttons, all unselected.
        switch (menuState) {
            case MAIN_MENU:
                Global.textRender.drawText("v 1.2", versionBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_RIGHT, alpha);
                break;
            case ACHIEVEMENTS_MENU:
                for (int index = firstAchievement; index < lastAchievement; index ++) {
                    drawButton(ACHIEVEMENT_BUTTONS[index], UNSELECTED_BUTTON);
                }
                break;
        }
        // After a fade frame the colour is reset to opaque white, so later drawing does not
        // inherit the fade alpha.
        if (fadeTics > 0) {
            GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }
}

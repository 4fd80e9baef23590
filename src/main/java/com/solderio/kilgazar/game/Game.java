/*
 * Runs the game. main either opens an editor frame or starts the game, and run sets up the LWJGL
 * display, input, audio and image caches. run then loops: it polls keyboard and mouse, advances
 * turns and calls refresh to animate and draw each frame. An integer state decides how input is
 * routed, which window is open and what render draws; every change to it goes through setState,
 * which swaps the open window and refreshes the cursor. Turns alternate between the players and
 * each active actor of the shared GameState map. A close request ends the loop, offers a save and
 * releases everything.
 */
package com.solderio.kilgazar.game;

import com.solderio.kilgazar.Debug;
import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.Settings;
import com.solderio.kilgazar.actors.Actor;
import com.solderio.kilgazar.actors.Monster;
import com.solderio.kilgazar.actors.Player;
import com.solderio.kilgazar.actors.Players;
import com.solderio.kilgazar.editor.AreaEditorFrame;
import com.solderio.kilgazar.editor.EditorImageCache;
import com.solderio.kilgazar.editor.MapEditorFrame;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.map.generator.TiledMapGenerator;
import com.solderio.kilgazar.provider.ActorProvider;
import com.solderio.kilgazar.provider.ImageCache;
import com.solderio.kilgazar.provider.ObjectProvider;
import com.solderio.kilgazar.ui.render.AbstractWindowRenderer;
import com.solderio.kilgazar.ui.render.AnimationRenderer;
import com.solderio.kilgazar.ui.render.BookRenderer;
import com.solderio.kilgazar.ui.render.GameRenderer;
import com.solderio.kilgazar.ui.render.InventoryRenderer;
import com.solderio.kilgazar.ui.render.LoadGameRenderer;
import com.solderio.kilgazar.ui.render.MapRenderer;
import com.solderio.kilgazar.ui.render.MenuRenderer;
import com.solderio.kilgazar.ui.render.MovieRenderer;
import com.solderio.kilgazar.ui.render.SpellBookRenderer;
import com.solderio.kilgazar.ui.render.StatusBarRenderer;
import com.solderio.kilgazar.ui.render.StatusPopupRenderer;
import com.solderio.kilgazar.ui.render.TextRenderer;
import com.solderio.kilgazar.ui.render.inputbox.InputBox;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public class Game {
    /**
     * Map numbers run from 0 to TOTAL_MAP_COUNT - 1; finishing the map with the last number, or
     * trying to go past it in goToNextLevel, ends the game as won, so with 4 maps the story pages
     * story_0 to story_2 sit between them.
     */
    private static final int TOTAL_MAP_COUNT = 4;

    private static boolean isCloseRequested = false;
        // latched once the window or the game asks to close

    private static final int CONSTANT_FRAME_RATE = 30;

    /**
     * Builds each level's map in goToNextLevel; it is created once in run, after main has set up
     * its static data.
     */
    private TiledMapGenerator mapGenerator;

    /**
     * Paints the visible part of the map, and turns a screen point into a tile through its
     * upper-left tile and draw range.
     */
    public GameRenderer renderer;

    // Windows
    private AbstractWindowRenderer openWindow = null;

    public BookRenderer bookWindow;
    protected MapRenderer overheadMapWindow;
    protected InventoryRenderer inventoryWindow;
    protected SpellBookRenderer spellBookWindow;
    protected LoadGameRenderer loadGameWindow;
    public StatusBarRenderer statusBar;
    public InputBox inputBox;
    private StatusPopupRenderer popup;
    public MenuRenderer menu;
    public MovieRenderer movie;
    public AnimationRenderer animations;

    /**
     * Stays false until run has the display and start-up images ready, and becomes false again in
     * destroy, so both refresh methods do nothing before the GL context exists or after it is
     * gone.
     */
    private boolean canRefresh = false;

    // States
    public static final int STATE_MENU = 0;
    public static final int STATE_GAME = 1;
    public static final int STATE_INVENTORY = 2;
    public static final int STATE_MAP = 3;
    public static final int STATE_SPELL_BOOK = 4;
    public static final int STATE_BOOK = 5;
    public static final int STATE_INGAME_MENU = 6;
    public static final int STATE_STORY = 7;
    public static final int STATE_PLAYER_DIED = 8;
    public static final int STATE_PLAYER_WON = 9;
    public static final int STATE_GAME_OVER = 10;
    public static final int STATE_INTRO_STORY = 11;
    public static final int STATE_LOAD_GAME = 12;
    public static final int STATE_SELECT_LOAD_GAME = 13;
    public static final int STATE_MOVIE = 14;
    public static final int STATE_BOSS_DEATH = 15;
    public static final int STATE_MAP_LOADING = 16;

    public static final int STATE_INITIALIZE = -1;

    /**
     * Starts as STATE_INITIALIZE, in which animate does nothing and render draws only a loading
     * line; run sets it the same way before the renderers exist.
     */
    private int state = STATE_INITIALIZE;

    /**
     * Static, and null while no game runs: setState(STATE_MENU) and endGame clear it and startGame
     * replaces it, so code that reads it outside a game must check for null, as setState does.
     */
    public static Players players = null;

    /**
     * One of the GAME_TYPE constants, set by startGame or setGameType; only single player and
     * hotseat games are saved, by autoSave, Ctrl+F5 and the confirmation on exit.
     */
    private int gameType;
    public static final int GAME_TYPE_SINGLE_PLAYER = 1;
    public static final int GAME_TYPE_HOTSEAT = 2;
    public static final int GAME_TYPE_LAN = 3;
    public static final int GAME_TYPE_IP_BASED = 4;

    /**
     * Only one delayed sound is pending at a time: addDelayedSound overwrites both fields, and
     * animate plays the sound when the countdown reaches zero.
     */
    private int delaySound = 0;
    private int delaySoundTics = 0;

    /**
     * Like the sound delay, only one condition is pending at a time; delayConditionPlayerId
     * indexes players when animate applies the condition, and -1 marks none.
     */
    private int delayConditionCode = 0;
    private int delayConditionTics = 0;
    private int delayConditionPlayerId = -1;

    /**
     * Delay length offered to callers of addDelayedSound and addDelayedCondition, counted in the
     * same tics that animate subtracts.
     */
    public static final int DEFAULT_DELAY = 250;

    /**
     * Size of the display mode in pixels, set by setDisplayMode and calculateBounds; x and y stay
     * 0. Its height flips mouse y values to a top-left origin.
     */
    public Rectangle windowBounds = new Rectangle();
    /**
     * Area of the screen the map is drawn in; x and y are zero or negative offsets that let an odd
     * number of whole tiles centre on the player, and calculateBounds widens width and height by
     * the same amounts.
     */
    public Rectangle mapDrawBounds = new Rectangle();
    /**
     * Fixed 512 by 512 area that calculateBounds centres in the window above the status bar.
     */
    public Rectangle innerWindowBounds = new Rectangle(0, 0, 512, 512);
    /**
     * Number of tiles drawn across and down; calculateBounds recomputes both and keeps them odd so
     * that one tile sits in the centre.
     */
    public int drawTilesWide = 15;
    public int drawTilesHigh = 9;

    /**
     * Tracks button 0 between mouse events, so that motion while it is held is reported as a drag
     * instead of a move.
     */
    private boolean leftMouseDown = false;

    /**
     * Status bar default text, saved when a window opens over the game and put back when the last
     * window closes.
     */
    private String mainDefaultMessage;

    /**
     * Turned on in run before the main loop; from then on refresh caps the frame rate with
     * Display.sync.
     */
    private boolean syncDisplay = false;

    /**
     * Measures the time between frames with Global.getTime; the static fields keep the previous
     * reading across calls, so each getDeltaTics call consumes the interval since the last one.
     */
    private static class FPS {
        private static long currentTics;
        private static long previousTics;

        private static int frameCount;
        private static long lastFPS;

        /**
         * Takes one reading, so that the next delta is measured from now and not from zero.
         */
        public static void initialize() {
            getDeltaTics();
            lastFPS = Global.getTime();
        }

        /**
         * Returns the time since the previous call and stores the current reading; the first call,
         * made before any reading, returns the whole clock value, which is why initialize and run
         * call it once and discard the result.
         */
        public static int getDeltaTics() {
            currentTics = Global.getTime();
            int delta = (int) (currentTics - previousTics);
            previousTics = currentTics;
            return delta;
        }

        /**
         * Counts frames. Once more than 1000 time units have passed since lastFPS, it restarts the
         * count and moves lastFPS forward by exactly 1000, so lastFPS stays on whole-interval
         * boundaries even when a frame runs late.
         */
        public static void update() {
            // Update the Frames Per Second
            if (currentTics - lastFPS > 1000) {
                frameCount = 0;
                lastFPS += 1000;
            }
            frameCount++;
        }
    }

    /**
     * Drains LWJGL's queue of mouse events and turns each event into one handler call: button
     * events go to pressed or released, wheel events to mouseWheelMoved, and plain motion to
     * mouseDragged or mouseMoved, depending on leftMouseDown.
     */
    private void pollMouse() {
        while (Mouse.next()) {
            int x = Mouse.getEventX();
            // LWJGL counts y upward from the bottom; this flips it to the top-left origin that
            // glOrtho sets up, e.g. in a window 768 pixels high an event at y 0 becomes 767.
            int y = windowBounds.height - Mouse.getEventY() - 1;

            // A button of -1 means the event carries no button change, so only then are the wheel
            // and motion branches checked.
            if (Mouse.getEventButton() > -1) {
                if (Mouse.getEventButton() == 0) {
                    leftMouseDown  = Mouse.getEventButtonState();
                }

                if (Mouse.getEventButtonState()) {
                    mousePressed(x, y, Mouse.getEventButton());
                } else {
                    mouseReleased(x, y, Mouse.getEventButton());
                }
            } else if (Mouse.getEventDWheel() != 0) {
                mouseWheelMoved(x, y, Mouse.getEventDWheel());
            } else {
                if (leftMouseDown) {
                    mouseDragged(x, y);
                } else {
                    mouseMoved(x, y);
                }
            }
        }
    }

    /**
     * Lets other code forget a held left button, so that later motion events count as moves and
     * not as drags.
     */
    public void clearLeftMouseDown() {
        leftMouseDown = false;
    }

    /**
     * Index of the cursor set last, so repeated calls with the same index, which come with every
     * mouse move, skip the native cursor change.
     */
    private static int lastCursorIndex = -1;
    /**
     * Does nothing when custom cursors are off. Otherwise a negative index puts back LWJGL's
     * default cursor and any other index picks an entry of Global.images.cursor; errors while
     * setting the cursor are dropped.
     */
    public static void setCursor(int index) {
        if (!Global.images.useCustomCursors) {
            return;
        }

        if (index == lastCursorIndex)
        {
            return;
        }

        try {
            lastCursorIndex = index;

            if (index < 0) {
                Mouse.setNativeCursor(null);
            } else {
                Mouse.setNativeCursor(Global.images.cursor[index]);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Saves under a name built from the current date and time as digits, year first, then an
     * underscore and the time, so the names sort by time; the status bar reports the file name.
     */
    private void saveGame() {
        // current date & time
        Date today = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timestamp = sdf.format(today);

        saveGame(timestamp, true);
    }

    /**
     * Each allowed game type keeps one autosave slot, which every later autosave overwrites; LAN
     * and IP-based games have no slot and throw.
     */
    public void autoSave() {
        switch (this.gameType) {
            case Game.GAME_TYPE_SINGLE_PLAYER:
                saveGame("autosave", false);
                break;
            case Game.GAME_TYPE_HOTSEAT:
                saveGame("autosave_hotseat", false);
                break;
            default:
                throw new RuntimeException("Invalid game type for save game.");
        }
    }

    /**
     * Writes GameState to SAVE_GAME_PATH/<filename>.gamestate. An IOException is reported through
     * Global.reportException and the method then returns normally.
     */
    public void saveGame(String filename, boolean doAlert) {
        try {
            File output = new File(Global.SAVE_GAME_PATH + "/" + filename + ".gamestate");

            GameState.save(output.getAbsolutePath());

            if (doAlert) {
                statusBar.setAlert("GameState saved\n" + output.getName());
            }
        } catch (IOException ex) {
            Global.reportException(ex);
        }
    }

    /**
     * Turns the fog clouds on or off for a map type. With fog enabled, forest, dungeon and
     * underworld maps show clouds only when the lowest bit of the map seed is set, so a seed of 7
     * gives clouds and 8 does not; castle maps never show them. Any other type leaves the cloud
     * state as it was.
     */
    private void setClouds(int mapType) {
        if (!Settings.isFogEnabled()) {
            animations.setCloudEnabled(false);
            return;
        }

        switch (mapType) {
            case Map.MAP_TYPE_FOREST:
            case Map.MAP_TYPE_DUNGEON:
                animations.setCloudEnabled((GameState.mapSeed & 0x01) == 0x01);
                // Forest and dungeon maps share one cloud tint; the underworld uses a red one.
                animations.setCloudColor(0.9f, 0.8f, 1.0f);
                break;
            case Map.MAP_TYPE_CASTLE:
                animations.setCloudEnabled(false);
                break;
            case Map.MAP_TYPE_UNDERWORLD:
                animations.setCloudEnabled((GameState.mapSeed & 0x01) == 0x01);
                animations.setCloudColor(0.9f, 0.3f, 0.2f);
                break;
        }
    }

    /**
     * Loads a saved game from file into GameState and shows it. The map type is read before the
     * load because the load replaces GameState.map. When the type differs, and also when loading
     * from the menu with no map, the music switches and the map image group is cached again. A
     * first load also caches the game images. The final STATE_LOAD_GAME is picked up by run, which
     * hands the turn to the players and switches to STATE_GAME.
     */
    public void loadGame(String file) {
        boolean hadMap = GameState.map != null;

        int previousMapType = hadMap ? GameState.map.getMapType() : -1;

        try {
            // A false result leaves state and images untouched; only an exception is reported.
            if (!GameState.load(file)) {
                return;
            }
        } catch (IOException e) {
            Global.reportException(e);
            return;
        }

        // Clouds are set from the loaded map on every load, even when its type has not changed.
        setClouds(GameState.map.getMapType());

        // recache the map images when the map type changes
        if (GameState.map.getMapType() != previousMapType) {
            startMapMusic(GameState.map.getMapType());

            // Switches to the loading screen before the images below are cached.
            setState(Game.STATE_MAP_LOADING);

            if (!hadMap) {
                Global.images.cacheImages(ImageCache.IMAGE_GROUP_GAME);
            }

            Global.images.uncacheImages(ImageCache.IMAGE_GROUP_MAP);
            Global.images.cacheImages(ImageCache.IMAGE_GROUP_MAP);
        }

        Audio.get().playSound(Audio.START_LEVEL);

        setState(Game.STATE_LOAD_GAME);
    }

    /**
     * Each of the three popup overloads forwards its arguments unchanged to the status popup
     * renderer.
     */
    public void popup(Player player, String message) {
        popup.popup(player, message);
    }

    public void popup(Player player, String message, boolean playSound) {
        popup.popup(player, message, playSound);
    }

    public void popup(Player player, String message, int sound) {
        popup.popup(player, message, sound);
    }

    /**
     * Saves the visible frame as a PNG under SCREENSHOT_PATH, named by date and time, and reports
     * the file name on the status bar when ImageIO found a PNG writer.
     */
    private void takeScreenshot() {
        // Reads the front buffer, which holds the frame last shown by Display.update, not the back
        // buffer being drawn.
        GL11.glReadBuffer(GL11.GL_FRONT);
        int width = Display.getDisplayMode().getWidth();
        int height = Display.getDisplayMode().getHeight();
        // GL_RGBA below reads 4 bytes a pixel, whatever the desktop's depth
        int bytesPerPixel = 4;
        Global.debug.printf("size: %d x %d, %d bpp%n", width, height, bytesPerPixel);

        ByteBuffer buffer = BufferUtils.createByteBuffer(width * height * bytesPerPixel);
        GL11.glReadPixels (0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);

        int alpha = 0xFF << 24;
        int index = 0;
        // TYPE_INT_RGB has no alpha channel, so the alpha bits and the fourth byte read for each
        // pixel have no effect on the image.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        for (int y = 0; y < height; y++) {
            // gl screenshot is upside down
            for (int x = 0; x < width; x++) {
                int r = buffer.get(index+0) & 0xFF;
                int g = buffer.get(index+1) & 0xFF;
                int b = buffer.get(index+2) & 0xFF;

                // OpenGL row 0 is the bottom of the screen, so buffer row y goes to image row
                // height - y - 1; with 600 rows, the first row read lands on row 599.
                image.setRGB(x, height - (y + 1), (alpha | (r << 16) | (g << 8) | b));

                index+=bytesPerPixel;
            }
        }
        
        try {
            // current date & time
            Date today = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String timestamp = sdf.format(today);

            // Creates the screenshot folder, and any missing parent folders, on first use.
            new File(Global.SCREENSHOT_PATH).mkdirs();

            File output = new File(Global.SCREENSHOT_PATH
                    + "/Screenshot " + timestamp + ".png");

            if (ImageIO.write(image, "png", output)) {
                statusBar.setAlert("Screenshot saved\n" + output.getName());
            }
        } catch (IOException ex) {
            Global.reportException(ex);
        } finally {
            image = null;
        }
    }

    /**
     * Handles the keys for the current frame in a fixed priority. Boss death ignores input, Ctrl
     * combinations come next and work only in debug mode, and an active input box takes all keys.
     * Modal screens follow, then the user's shortcut keys, and last the movement and attack keys
     * of the game state. Each key that is handled returns at once, so later groups do not see the
     * frame.
     */
    private void doAction(long tics) {
        switch (state) {
            case STATE_BOSS_DEATH:
                return;
            case STATE_MENU:
            case STATE_INGAME_MENU:
                assert false : "Should never get here.";
                menu.doAction(tics);
                return;
            case STATE_SELECT_LOAD_GAME:
                assert false : "Should never get here.";
                loadGameWindow.doAction(tics);
                return;
        }

        // While Ctrl is held outside debug mode, every key is ignored for the frame; in debug
        // mode, a Ctrl combination not listed below falls through to normal handling.
        if (KeyboardEx.isCtrlKeyDown()) {
            if (!Global.debugMode) {
                return;
            }

            // Ctrl+F5 saves only single player and hotseat games; other game types return without
            // saving.
            if (KeyboardEx.isTapped(Keyboard.KEY_F5)) {
                switch (this.gameType) {
                    case Game.GAME_TYPE_SINGLE_PLAYER:
                    case Game.GAME_TYPE_HOTSEAT:
                        saveGame();
                        break;
                }
                return;
            } else if (KeyboardEx.isTapped(Keyboard.KEY_F8)) {
                loadGameWindow.initialize();
                setState(Game.STATE_SELECT_LOAD_GAME);
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_F11)) {
                takeScreenshot();
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_A)) {
                GameRenderer.alwaysPaintActors = !GameRenderer.alwaysPaintActors;
                statusBar.setAlert("Always paint actors: " + GameRenderer.alwaysPaintActors);
                return;
            }

            // cheats
            else if (KeyboardEx.isTapped(Keyboard.KEY_B)) {
                // Boss Taunt
                for (int index = 0; index < GameState.map.getActorCount(); index++) {
                    // Opens the taunt of the first actor in map order whose image number marks a
                    // boss; with no boss on the map, nothing happens.
                    Actor actor = GameState.map.getActor(index);
                    if (Monster.isBoss(actor.getImageNumber())) {
                        openBossTaunt(actor.getImageNumber());
                        break;
                    }
                }
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_E)) {
                // Ctrl+E enters STATE_BOSS_DEATH, so run opens the intermission once the
                // animations finish.
                endLevel();
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_F)) {
                // Ctrl+F opens the save folder through java.awt.Desktop where the platform
                // supports it; a failure is shown in an error dialog.
                File file = new File(Global.SAVE_GAME_PATH);
                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();
                    try {
                        desktop.open(file);
                    } catch (Exception e) {
                        Global.showMessageDialog(Global.getExceptionStackTrace(e), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_G)) {
                players.getActivatedPlayer().giveItems();
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_K)) {
                // Ctrl+K makes every actor on the map die, credited to the activated player.
                for (int index = 0; index < GameState.map.getActorCount(); index++) {
                    GameState.map.getActor(index).die(players.getActivatedPlayer());
                }
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_L)) {
                players.getActivatedPlayer().addExperienceAndLevelUp();
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_M)) {
                GameState.map.showAll();
                statusBar.setAlert("Showing map");
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_P)) {
                players.getActivatedPlayer().addCondition(Actor.CONDITION_POISONED);
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_R)) {
                GameState.map.resetMonsters();
                statusBar.setAlert("Reset monsters");
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_S)) {
                players.getActivatedPlayer().addCondition(Actor.CONDITION_SLIMED);
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_T)) {
                popup(players.getActivatedPlayer(), "Status message!");
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_W)) {
                players.getActivatedPlayer().addCondition(Actor.CONDITION_WEBBED);
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_X)) {
                // Ctrl+X costs the activated player 2 mana and deals 2 damage with no attacker.
                players.getActivatedPlayer().changeMana(-2);
                players.getActivatedPlayer().takeDamage(2, null);
                return;
            }
            else if (KeyboardEx.isTapped(Keyboard.KEY_Z)) {
                statusBar.setMessage("Map Seed: " + GameState.mapSeed);
                return;
            }
        }

        // An open input box receives every key, so none of the shortcuts below fire while the user
        // is typing.
        if (inputBox.isActive()) {
            inputBox.handleKeys();
            return;
        }
        
        switch (state) {
            case Game.STATE_INVENTORY:
                // The inventory and spell book see the keys first; a false result lets the
                // shortcuts and Escape below still act.
                if (inventoryWindow.handleKeys()) {
                    return;
                }
                break;
            case Game.STATE_SPELL_BOOK:
                if (spellBookWindow.handleKeys()) {
                    return;
                }
                break;
            case Game.STATE_BOOK:
                if (KeyboardEx.isContinueKeyPressed()) {
                    // Marks the continue key as released, so that the same press is not read again
                    // by the screen that opens next.
                    KeyboardEx.setKeyState(KeyboardEx.lastKeyDown, false);
                    setState(STATE_GAME);
                }
                return;
            case Game.STATE_STORY:
                if (KeyboardEx.isContinueKeyPressed()) {
                    KeyboardEx.setKeyState(KeyboardEx.lastKeyDown, false);
                    // Continuing from the intermission story builds the next map.
                    goToNextLevel();
                }
                return;
            case STATE_PLAYER_DIED:
            case STATE_PLAYER_WON:
            case STATE_GAME_OVER:
                if (KeyboardEx.isContinueKeyPressed()) {
                    KeyboardEx.setKeyState(KeyboardEx.lastKeyDown, false);
                    endGame();
                }
                return;
            case STATE_INTRO_STORY:
                if (KeyboardEx.isContinueKeyPressed()) {
                    KeyboardEx.setKeyState(KeyboardEx.lastKeyDown, false);
                    closeStoryBook();
                }
                return;
            case STATE_MOVIE:
                if (KeyboardEx.isContinueKeyPressed()) {
                    KeyboardEx.setKeyState(KeyboardEx.lastKeyDown, false);
                    movie.stopMovie();
                }
                return;
        }

        // user key shortcuts only while no animation is running
        if (isKeyEntryAllowed()) {
            // USER_KEYS holds the key bound to each action; the window shortcuts toggle, so
            // pressing the same key again returns to the game.
            if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_MAP])) {
                toggleOverheadMap();
                return;
            }
            if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_DRINK_HEALTH])) {
                players.getCurrentPlayer().drinkHealthPotion();
                return;
            }
            if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_DRINK_MANA])) {
                players.getCurrentPlayer().drinkManaPotion();
                return;
            }
            if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_BUY_ARROWS])) {
                players.getCurrentPlayer().buyArrows();
                return;
            }
            if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_INVENTORY])) {
                toggleInventory();
                return;
            }
            if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_SPELL_BOOK])) {
                toggleSpellBook();
                return;
            }
            if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_TALK])) {
                players.getCurrentPlayer().talk();
                return;
            }
        }

        switch (state) {
            case Game.STATE_GAME:
                // In attack mode the direction keys cycle through targets instead of moving,
                // Escape leaves attack mode and Return attacks the selected target; these keys
                // work even while animations play.
                if (players.getActivatedPlayer().isInAttackMode()) {
                    if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_UP])) {
                        players.getCurrentPlayer().selectNextTarget(Map.DIRECTION_NORTH);
                    } else if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_DOWN])) {
                        players.getCurrentPlayer().selectNextTarget(Map.DIRECTION_SOUTH);
                    } else if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_LEFT])) {
                        players.getCurrentPlayer().selectNextTarget(Map.DIRECTION_WEST);
                    } else if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_RIGHT])) {
                        players.getCurrentPlayer().selectNextTarget(Map.DIRECTION_EAST);
                    } else if (KeyboardEx.isTapped(Keyboard.KEY_ESCAPE)) {
                        players.getCurrentPlayer().endAttackMode();
                    } else if (KeyboardEx.isTapped(Keyboard.KEY_RETURN)) {
                        players.getCurrentPlayer().attackSelectedTarget();
                    }
                } else {
                    // Outside attack mode, nothing is read while an animation plays.
                    if (!isKeyEntryAllowed()) {
                        return;
                    }

                    if (KeyboardEx.isTapped(Keyboard.KEY_ESCAPE)) {
                        toggleInGameMenu();
                    } else {
                        // Any other key is left to the activated player's own doAction.
                        players.getActivatedPlayer().doAction(tics);
                    }
                }
                break;
            case Game.STATE_INVENTORY:
            case Game.STATE_MAP:
            case Game.STATE_SPELL_BOOK:
            case Game.STATE_BOOK:
            case Game.STATE_STORY:
            case Game.STATE_INTRO_STORY:
                // Escape closes the map, inventory and spell book windows.
                if (KeyboardEx.isTapped(Keyboard.KEY_ESCAPE)) {
                    setState(Game.STATE_GAME);
                }
                break;
            case Game.STATE_INGAME_MENU:
                break;
        }
    }

    /**
     * Switches the display to the given width, height and full-screen flag, and records the size
     * in windowBounds. For full screen it looks through the modes of that size that can be full
     * screen. A mode matching the desktop's bit depth and frequency is taken at once. Otherwise it
     * keeps the mode with the highest bit depth seen at a frequency not below the best so far.
     * With no suitable mode, it falls back to a window of the same size.
     */
    public void setDisplayMode(int width, int height, boolean fullscreen) throws LWJGLException {
        Global.debug.println("setDisplayMode: "
                + width + " x " + height + ", fs: " + fullscreen);

        // Asking for the current mode again returns early and leaves windowBounds as it is.
        if ((Display.getWidth() == width)
                && (Display.getHeight() == height)
                && (Display.isFullscreen() == fullscreen))
        {
            Global.debug.println("Already using the desired display mode");
            return;
        }

        DisplayMode targetDisplayMode = null;

        if (fullscreen) {
            DisplayMode[] modes = Display.getAvailableDisplayModes();
            int bpp = Display.getDesktopDisplayMode().getBitsPerPixel();
            int desktopFrequency = Display.getDesktopDisplayMode().getFrequency();
            int freq = 0;

            for (int i = 0; i < modes.length; i++) {
                DisplayMode current = modes[i];

                if (current.isFullscreenCapable()
                        && current.getWidth() == width
                        && current.getHeight() == height)
                {
                    // A mode replaces the current pick only when its frequency is at least the
                    // pick's and its bit depth is higher. So with 60 Hz/16 bit followed by 60
                    // Hz/32 bit, the second wins, while a 75 Hz/16 bit mode after a 60 Hz/32 bit
                    // pick does not.
                    if ((targetDisplayMode == null) || (current.getFrequency() >= freq)) {
                        if ((targetDisplayMode == null) || (current.getBitsPerPixel() > targetDisplayMode.getBitsPerPixel())) {
                            targetDisplayMode = current;
                            freq = targetDisplayMode.getFrequency();
                        }
                    }

                    // if we've found a match for bpp and frequence against the
                    // original display mode then it's probably best to go for this one
                    // since it's most likely compatible with the monitor
                    if ((current.getBitsPerPixel() == bpp)
                            && (current.getFrequency() == desktopFrequency))
                    {
                        targetDisplayMode = current;
                        break;
                    }
                }
            }

            if (targetDisplayMode == null) {
                Global.debug.println("Could not find matching full screen mode.  Trying windowless.");
                // Retries as a window; the recursive call sets the mode and windowBounds itself,
                // so this call returns at once.
                setDisplayMode(width, height, false);
                return;
            }
        } else {
            // A mode built from just the size is used for windowed display.
            targetDisplayMode = new DisplayMode(width, height);
        }

        Display.setDisplayModeAndFullscreen(targetDisplayMode);

        DisplayMode displayMode = Display.getDisplayMode();
        Global.debug.println("The current DisplayMode is now: "
                + displayMode.getWidth() + " x " + displayMode.getHeight()
                + " fs: " + Display.isFullscreen());

        // The size is read back from the mode now in use, not taken from the arguments.
        windowBounds.width = displayMode.getWidth();
        windowBounds.height = displayMode.getHeight();
    }

    /**
     * Sets up the display from the saved resolution and full-screen setting and creates the window
     * with its title and icons, then the keyboard and mouse. Last, it sets the GL state for 2D
     * drawing with alpha blending.
     */
    private void initializeGL() throws LWJGLException {
        Global.debug.println("Initializing LWJGL / OpenGL");

        Dimension dm = Settings.getResolution();
        boolean fullScreen = Settings.isFullscreen();

        Global.debug.println("Setting resolution to " + dm.toString());

        setDisplayMode(dm.width, dm.height, fullScreen);
        Display.setTitle("Kilgazar");
        
        try {
            // Three icon sizes are offered to the platform; if reading one fails, the error is
            // reported and the display is still created.
            ByteBuffer[] images = new ByteBuffer[3];
            images[0] = ImageCache.getImageByteBuffer("icon/kilgazar_128x128.png");
            images[1] = ImageCache.getImageByteBuffer("icon/kilgazar_32x32.png");
            images[2] = ImageCache.getImageByteBuffer("icon/kilgazar_16x16.png");
            int iconsUsed = Display.setIcon(images);
            Global.debug.println("iconsUsed: " + iconsUsed);
        } catch (IOException e) {
            Global.reportException(e);
        }

        Global.debug.println("Creating Display");
        // Keyboard and Mouse are created after the Display, which LWJGL requires.
        Display.create();
        Global.debug.dumpLwjglCapabilities();

        Global.debug.println("Creating Keyboard");
        Keyboard.create();
        Global.debug.println("Creating Mouse");
        Mouse.create();

        Global.debug.println("Enabling GL_TEXTURE_2D");
        GL11.glEnable(GL11.GL_TEXTURE_2D);              // Enable Texture Mapping
        GL11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);      // Black Background
        GL11.glEnable(GL11.GL_BLEND);                   // Enable Blending
        // Standard alpha blending: each drawn pixel covers what lies behind it in proportion to
        // its alpha.
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        // Drawing is 2D and layered by the order of the calls, so no depth test is used.
        GL11.glDisable(GL11.GL_DEPTH_TEST);             // No depth testing

        // Must run after setDisplayMode, since setViewport builds the projection from
        // windowBounds.
        setViewport(dm.width, dm.height);
    }

    /**
     * Maps the viewport to the window and sets an orthographic projection where one unit is one
     * pixel and y grows downward. The width and height arguments size only the viewport; the
     * projection uses windowBounds.
     */
    public void setViewport(int width, int height) {
        Global.debug.println("fullscreen: " + Display.isFullscreen());

        Global.debug.println("glViewport: " + width + "x" + height);
        GL11.glViewport(0,0,width,height);
     
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glLoadIdentity();

        Global.debug.println("glOrtho: " + windowBounds.width + "x" + windowBounds.height);
        GL11.glOrtho(0, windowBounds.width, windowBounds.height, 0, -1, 1);   // origin upper left

        // Maintain the model view matrix stack
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
    }

    /**
     * Creates every window and overlay renderer, then sizes them for the current display; the
     * renderers must exist before setState, render or any input handler runs.
     */
    private void createRenderers() {
        Global.debug.println("Creating renderers");

        renderer = new GameRenderer();
        bookWindow = new BookRenderer();
        menu = new MenuRenderer();
        movie = new MovieRenderer();
        overheadMapWindow = new MapRenderer();
        inventoryWindow = new InventoryRenderer();
        spellBookWindow = new SpellBookRenderer();
        statusBar = new StatusBarRenderer();
        inputBox = new InputBox();
        popup = new StatusPopupRenderer();
        animations = new AnimationRenderer();
        loadGameWindow = new LoadGameRenderer();

        calculateBounds();
    }

    /**
     * Recomputes all layout from the current display mode: the status bar strip, the centred inner
     * window and the map area. Example with a 1024 by 768 window, a 128 pixel status bar and
     * TILE_SIZE equal to the 64 used below: the inner window sits at x 256, y 64. The map area is
     * 1024 by 640, which needs 16 by 10 tiles, made odd as 17 by 11. The offsets are x -32 and y
     * -32, the size grows to 1056 by 672, and visibility reaches 8 tiles across and 5 down from
     * the centre.
     */
    public void calculateBounds() {
        windowBounds.width = Display.getDisplayMode().getWidth();
        windowBounds.height = Display.getDisplayMode().getHeight();

        statusBar.calculateBounds(windowBounds);

        menu.setWindowBounds(windowBounds);

        // center the inner bounds horizontally
        innerWindowBounds.x = (windowBounds.width - innerWindowBounds.width) / 2;

        // center the inner bounds vertically; allow space for the status bar on the bottom
        if (windowBounds.height - statusBar.getHeight() > innerWindowBounds.height) {
            innerWindowBounds.y = (windowBounds.height - statusBar.getHeight() - innerWindowBounds.height) / 2;
        } else {
            // When the window is too short to hold both, the status bar is left out of the
            // centring, and y turns negative when the window is under 512 pixels high.
            innerWindowBounds.y = (windowBounds.height - innerWindowBounds.height) / 2;
        }

        mapDrawBounds.width = windowBounds.width;
        mapDrawBounds.height = windowBounds.height - statusBar.getHeight();

        // Rounds up so that a partly visible tile at the edge is still drawn.
        drawTilesWide = (int) Math.ceil(mapDrawBounds.width / 64.0);
        drawTilesHigh = (int) Math.ceil(mapDrawBounds.height / 64.0);

        // make sure the bounds are always odd
        if ((drawTilesWide & 0x01) == 0x00) {
            // Evening out to an odd count adds one tile, so 16 becomes 17 and the player's tile
            // stays in the middle.
            drawTilesWide++;
        }
        if ((drawTilesHigh & 0x01) == 0x00) {
            drawTilesHigh++;
        }

        // center the map draw bounds to the player
        mapDrawBounds.x = -(((drawTilesWide * ImageCache.TILE_SIZE) - mapDrawBounds.width) / 2);
        mapDrawBounds.y = -(((drawTilesHigh * ImageCache.TILE_SIZE) - mapDrawBounds.height) / 2);

        // correct the width if there is an offset
        mapDrawBounds.width -= mapDrawBounds.x;
        mapDrawBounds.height -= mapDrawBounds.y;

        // set half tiles, since we're applying at a distance of the center
        Map.setVisibilityLengths(drawTilesWide / 2, drawTilesHigh / 2);

        // The status bar image is rebuilt for the new width.
        statusBar.createImage();
    }

    /**
     * Sets the renderer's range to the tiles centred on the player. Only the right and bottom
     * edges are clamped to the map, so near the top-left the start can be negative: a player at x
     * 3 with 17 tiles across gives x1 -5 and x2 12.
     */
    public void setDrawBounds(Player player) {
        int x1 = player.getX() - drawTilesWide / 2;
        int y1 = player.getY() - drawTilesHigh / 2;
        int x2 = x1 + drawTilesWide;
        int y2 = y1 + drawTilesHigh;

        if (x2 > GameState.map.getWidth()) x2 = GameState.map.getWidth();
        if (y2 > GameState.map.getHeight()) y2 = GameState.map.getHeight();

        renderer.setDrawRange(x1, y1, x2, y2);
    }

    /**
     * Returns what the map holds on the tile under a screen point, or null when the point lies
     * outside the drawn tiles.
     */
    private Actor getActorAt(Point p) {
        Point tile = getTileAt(p);
        if (tile == null) {
            return null;
        }
        
        return GameState.map.getActorAt(tile.x, tile.y);
    }

    /**
     * Undoes the draw offset, divides by the tile size and adds the renderer's upper-left tile.
     * With an offset of -32 and TILE_SIZE 64, screen x 100 becomes 132, which is column 2 of the
     * drawn range. Returns null outside the draw range.
     */
    private Point getTileAt(Point p) {
        Point tile = new Point(p.x - mapDrawBounds.x, p.y - mapDrawBounds.y);

        tile.x /= ImageCache.TILE_SIZE;
        tile.y /= ImageCache.TILE_SIZE;

        Point upperLeft = renderer.getUpperLeftTile();
        tile.x += upperLeft.x;
        tile.y += upperLeft.y;

        return renderer.isTileInDrawRange(tile) ? tile : null;
    }

    /**
     * Handles a press of the left button; other buttons do nothing. An active input box takes
     * every press. Otherwise the state decides: menus get the point, the game attacks or sets a
     * move target, the book, story and end screens advance, and other states pass the press to the
     * open window.
     */
    public void mousePressed(int x, int y, int button) {
        Point p = new Point(x, y);

        if (inputBox.isActive()) {
            inputBox.handleMousePressed(p);
            return;
        }

        switch (button) {
            case 0:     // Left mouse button
                switch (state) {
                    case Game.STATE_MENU:
                    case Game.STATE_INGAME_MENU:
                        menu.handleMousePressed(p);
                        return;
                    case Game.STATE_GAME:
                        // clicks on the status bar are ignored
                        if (statusBar.contains(p)) {
                            return;
                        }

                        // Hides the hover target highlight before the click is acted on; the next
                        // hover check can bring it back.
                        animations.disableHoverTargetActive();

                        Player player = players.getCurrentPlayer();
                        // In attack mode a click attacks the selected target if there is one and
                        // always leaves attack mode, so a click with no target only cancels it.
                        if (player.isInAttackMode()) {
                            Actor target = player.getSelectedTarget();
                            if (target != null) {
                                player.attackSelectedTarget();
                            }
                            player.endAttackMode();
                            target = null;
                        } else {
                            // A click does something only while the player has actions left, and
                            // only on a visible tile or a door with a visible side. A visible
                            // actor is shot at if a ranged weapon or staff is equipped. While
                            // webbed, only an adjacent actor is attacked. Any other click
                            // sets a move destination.
                            if (player.getActionsRemaining() > 0) {
                                // getTileAt returns null outside the draw range, so clicks beyond
                                // the drawn tiles do nothing.
                                Point tile = getTileAt(p);
                                if ((tile != null) && (GameState.map.hasLineOfSight(tile.x, tile.y) || GameState.map.isDoorWithVisibleSide(tile))) {
                                    Actor actor = GameState.map.getActorAt(tile.x, tile.y);

                                    if (actor != null
                                            && !actor.equals(player)
                                            && (player.isProjectileEquipped() || player.isMagicStaffEquipped())) {
                                        if (player.tryDistanceAttack(actor)) {
                                            // The turn end is checked only after an attack that
                                            // succeeded, since only that can use up actions here.
                                            player.checkForEndOfTurn();
                                        }
                                    } else if (actor != null && player.hasCondition(Actor.CONDITION_WEBBED) && player.isNextTo(actor)) {
                                        if (player.attack(actor, Actor.MELEE)) {
                                            player.checkForEndOfTurn();
                                        }
                                    } else {
                                        player.setDestination(tile.x, tile.y);
                                    }
                                }
                            } else {
                                Global.game.statusBar.setAlert(Global.getString("no_actions_left"));
                            }
                        }
                        break;
                    case Game.STATE_BOOK:
                        setState(Game.STATE_GAME);
                        break;
                    case Game.STATE_STORY:
                        goToNextLevel();
                        break;
                    case Game.STATE_INTRO_STORY:
                        closeStoryBook();
                        break;
                    case Game.STATE_PLAYER_DIED:
                    case Game.STATE_PLAYER_WON:
                    case Game.STATE_GAME_OVER:
                        endGame();
                        return;
                    case Game.STATE_MOVIE:
                        movie.stopMovie();
                        break;
                    case Game.STATE_BOSS_DEATH:
                        return;
                    default:
                        if (openWindow != null) {
                            // The press goes to the open window, if there is one; otherwise it is
                            // dropped.
                            openWindow.handleMousePressed(p);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Handles button releases. The menu, movie, end screens and boss death ignore them, and the
     * load list takes a release of any button.
     */
    public void mouseReleased(int x, int y, int button) {
        if (inputBox.isActive()) {
            return;
        }
        
        Point p = new Point(x, y);

        switch (state) {
            case Game.STATE_MENU:
            case Game.STATE_INGAME_MENU:
            case Game.STATE_MOVIE:
            case Game.STATE_PLAYER_DIED:
            case Game.STATE_PLAYER_WON:
            case Game.STATE_GAME_OVER:
            case Game.STATE_BOSS_DEATH:
                return;
            case Game.STATE_SELECT_LOAD_GAME:
                loadGameWindow.handleMouseReleased(p);
                return;
        }
        
        switch (button) {
            case 0:     // Left mouse button
                // An item dragged from the inventory ends its drag there, wherever it is released.
                if (statusBar.contains(p) && !(openWindow == inventoryWindow && inventoryWindow.isDragging())) {
                    statusBar.handleMouseReleased(p);
                } else {
                    switch (state) {
                        case Game.STATE_GAME:
                            // In the game, a release refreshes the hover cursor for the point.
                            checkForHoverActor(p);
                            break;
                        default:
                            if (openWindow != null) {
                                openWindow.handleMouseReleased(p);
                            }
                            break;
                    }
                }
                break;
            case 1:     // Right mouse button
                return;
            case 2:     // Middle mouse button
                return;
        }
    }

    /**
     * Only an open window sees drags; in the game state they are dropped.
     */
    public void mouseDragged(int x, int y) {
        if (inputBox.isActive()) {
            return;
        }
        
        Point p = new Point(x, y);
        if (openWindow != null) {
            openWindow.handleMouseDragged(p);
        }
    }

    /**
     * Sends motion to the menu, to the status bar, or, outside the bar, to the hover logic or the
     * open window; the movie, end screens and boss death ignore it.
     */
    public void mouseMoved(int x, int y) {
        if (inputBox.isActive()) {
            return;
        }
        
        Point p = new Point(x, y);

        switch (state) {
            case Game.STATE_MENU:
            case Game.STATE_INGAME_MENU:
                menu.handleMouseMoved(p);
                return;
            case Game.STATE_MOVIE:
            case Game.STATE_PLAYER_DIED:
            case Game.STATE_PLAYER_WON:
            case Game.STATE_GAME_OVER:
            case Game.STATE_BOSS_DEATH:
                return;
        }

        // Over the status bar the system cursor shows and any hover target is hidden.
        if (statusBar.contains(p)) {
            setCursor(ImageCache.SYSTEM_CURSOR);
            animations.disableHoverTargetActive();
            statusBar.handleMouseMoved(p);
        } else {
            statusBar.clearHoverMessage();
            
            switch (state) {
                case Game.STATE_GAME:
                    checkForHoverActor(p);
                    break;
                default:
                    if (openWindow != null) {
                        openWindow.handleMouseMoved(p);
                    }
                    break;
            }
        }
    }

    /**
     * Refreshes the cursor for the current mouse position. setState and the turn loop call it
     * because a change of state or turn changes what the cursor should show even when the mouse
     * has not moved. Outside the game, the system cursor is used.
     */
    public void checkForHoverActor() {
        if (state != Game.STATE_GAME) {
            setCursor(ImageCache.SYSTEM_CURSOR);
            return;
        }

        checkForHoverActor(getMouseLocation());
    }

    /**
     * Picks the cursor and hover highlight for a screen point in the game. The system cursor shows
     * over the status bar, during the actors' turn and over the player itself. The no-way cursor
     * shows when the players can no longer act, or when a target is out of sight or out of reach.
     * Otherwise an actor shows the cursor of the current attack type, and a free tile the move
     * cursor.
     */
    private void checkForHoverActor(Point p) {
        if (statusBar.contains(p)) {
            setCursor(ImageCache.SYSTEM_CURSOR);
            animations.disableHoverTargetActive();
            return;
        }

        // The status bar's flag is false while actors take their turns, as set by the turn loop in
        // run.
        if (!Global.game.statusBar.isPlayersTurn()) {
            setCursor(ImageCache.SYSTEM_CURSOR);
            animations.disableHoverTargetActive();
            return;
        }
        
        Actor actor = getActorAt(p);
        if (!players.isPlayersTurn()) {
            // indicate that you can't interact any more
            setCursor(ImageCache.NO_WAY_CURSOR);
            animations.disableHoverTargetActive();
            return;
        }

        Player player = players.getCurrentPlayer();

        if (actor != null) {
            if (actor == player) {
                setCursor(ImageCache.SYSTEM_CURSOR);
                animations.disableHoverTargetActive();
                return;
            }
            if (!GameState.map.hasLineOfSight(actor.getX(), actor.getY())) {
                // not in view distance
                setCursor(ImageCache.NO_WAY_CURSOR);   // indicate you can't go there
                animations.disableHoverTargetActive();
                return;
            }

            // The cursor shows the current attack type. Melee is limited to adjacent actors while
            // webbed.
            if (player.isAbleToAttack()) {
                switch (player.getCurrentAttackType()) {
                    case Actor.MELEE:
                        if (player.hasCondition(Actor.CONDITION_WEBBED)
                                && !player.isNextTo(actor))
                        {
                            setCursor(ImageCache.NO_WAY_CURSOR);   // indicate you can't go there
                            animations.disableHoverTargetActive();
                            return;
                        }
                        setCursor(ImageCache.MELEE_CURSOR);
                        break;
                    case Actor.PROJECTILE:
                        setCursor(ImageCache.PROJECTILE_CURSOR);
                        break;
                    case Actor.MAGIC:
                    case Actor.MAGIC_MISSILE:
                        setCursor(ImageCache.MAGIC_CURSOR);
                        break;
                }

                // In attack mode, hovering selects the target directly; otherwise the actor only
                // gets the hover highlight.
                if (player.isInAttackMode()) {
                    player.selectTarget(actor);
                } else {
                    animations.enableHoverTargetActive(actor);
                }
            } else {
                setCursor(ImageCache.NO_WAY_CURSOR);   // indicate you can't walk there
                animations.disableHoverTargetActive();
            }
        } else {
            animations.disableHoverTargetActive();
            // Any selected target is cleared once the pointer is off all actors.
            player.selectTarget(null);

            Point tile = getTileAt(p);
            if (tile != null) {
                // A webbed player or one with no actions left cannot move. Hovering then only
                // shows adjacent interactive objects.
                boolean playerTrapped = player.hasCondition(Actor.CONDITION_WEBBED)
                        || player.getActionsRemaining() == 0;
                
                // Reached when the player cannot move, the tile is neither in sight nor a visible
                // side of a door, or the tile is blocked. Only then are objects examined, and a
                // trapped player sees them only on adjacent tiles.
                if (playerTrapped
                        || (!GameState.map.hasLineOfSight(tile.x, tile.y)
                            && !GameState.map.isDoorWithVisibleSide(tile))
                    || GameState.map.isTileBlocked(tile.x, tile.y))
                {
                    if (!playerTrapped || player.isNextTo(tile)) {
                        int objectCode = GameState.map.getTileObjectCode(tile.x, tile.y);

                        // A container shows the walk or interact cursor and a destructible object
                        // shows the use cursor. Any other object blocks the tile.
                        if (objectCode > 0) {
                            if (ObjectProvider.getObjectHasAttribute(objectCode, ObjectProvider.TYPE_CONTAINER)) {
                                // change the cursor to indicate that you can interact
                                setCursor(ImageCache.MOVE_CURSOR);
                            } else if (ObjectProvider.getObjectHasAttribute(objectCode, ObjectProvider.TYPE_DESTRUCTIBLE)) {
                                // indicate you want to use something
                                setCursor(ImageCache.MELEE_CURSOR);
                            } else {
                                // change the cursor to indicate that you can't go beyond
                                setCursor(ImageCache.NO_WAY_CURSOR);
                            }

                            return;
                        }
                    }

                    // change the cursor to indicate that you can't go beyond
                    setCursor(ImageCache.NO_WAY_CURSOR);
                    return;
                }
                
                // change the cursor to indicate that you can walk there
                setCursor(ImageCache.MOVE_CURSOR);
            } else {
                setCursor(ImageCache.SYSTEM_CURSOR);
            }
        }
    }

    /**
     * The wheel goes only to the open window; in the game state it is ignored.
     */
    public void mouseWheelMoved(int x, int y, int delta) {
        if (inputBox.isActive()) {
            return;
        }
        
        Point p = new Point(x, y);

        if (openWindow != null) {
            openWindow.handleMouseWheelMoved(p.x, p.y, delta);
        }
    }

    /**
     * Current mouse position in top-left coordinates, flipped the same way as in pollMouse.
     */
    public Point getMouseLocation() {
        int x = Mouse.getX();
        int y = windowBounds.height - Mouse.getY() - 1;

        return new Point(x, y);
    }

    public int getState() {
        return state;
    }

    public int getGameType() {
        return gameType;
    }

    public boolean isSinglePlayerGame() {
        if (gameType == GAME_TYPE_SINGLE_PLAYER) {
            return true;
        }

        return false;
    }

    public void setGameType(int gameType) {
        this.gameType = gameType;
    }

    public boolean isGameActive() {
        if (state == Game.STATE_GAME) {
            return true;
        }

        return false;
    }

    /**
     * Starts a new game with one player for each entry of playerType, each created by
     * ActorProvider from its type. The loading state is set first and the game images are cached.
     * The global game variables and the spell book are reset before goToNextLevel builds the first
     * map.
     */
    public void startGame(int[] playerType, int gameType) {
        setState(Game.STATE_MAP_LOADING);

        this.gameType = gameType;

        Global.images.cacheImages(ImageCache.IMAGE_GROUP_GAME);

        players = new Players(playerType.length);

        for (int index = 0; index < players.getPlayerCount(); index++) {
            players.setPlayer(index, ActorProvider.createPlayer(playerType[index]));
        }

        GameState.resetGlobalVariables();
        spellBookWindow.reset();
        
        goToNextLevel();
    }

    /**
     * Only switches the state; run keeps ticking and opens the intermission once no animations
     * remain.
     */
    public void endLevel() {
        setState(Game.STATE_BOSS_DEATH);
    }

    /**
     * Plays the intermission music and shows the story page after a map, or the win screen after
     * the last one; killing every actor on the map unlocks the SLAUGHTERHOUSE achievement first.
     */
    private void openIntermission() {
        if (GameState.map.getLivingActorCount() == 0) {
            Achievements.unlockAchievement(Achievements.SLAUGHTERHOUSE);
        }

        // play intermission music
        Audio.get().playMusic(Audio.INTERMISSION_SONG);

        openStoryBook(false);
    }

    /**
     * Plays the song for the map type; any other type leaves the current music playing.
     */
    private void startMapMusic(int mapType) {
        // play map music
        switch (mapType) {
            case Map.MAP_TYPE_FOREST:
                Audio.get().playMusic(Audio.FOREST_SONG);
                break;
            case Map.MAP_TYPE_DUNGEON:
                Audio.get().playMusic(Audio.DUNGEON_SONG);
                break;
            case Map.MAP_TYPE_CASTLE:
                Audio.get().playMusic(Audio.CASTLE_SONG);
                break;
            case Map.MAP_TYPE_UNDERWORLD:
                Audio.get().playMusic(Audio.UNDERWORLD_SONG);
                break;
        }
    }
    
    /**
     * Builds and enters the next map, or declares the players the winners after the last one.
     * Living players are placed on start tiles, healed and activated. The unused start tiles are
     * then removed and the players get the first turn. The intro story opens only before map 0;
     * otherwise the game state starts at once with the level sound.
     */
    private void goToNextLevel() {
        if (GameState.mapNumber == TOTAL_MAP_COUNT - 1) {
            playerWon();
            return;
        }

        // store the current map type if there is one
        int previousMapType = GameState.map != null ? GameState.map.getMapType() : -1;

        // clear out the map
        GameState.map = null;

        // increment the level
        GameState.mapNumber = GameState.mapNumber + 1;
        // Map numbers are used directly as Map type values, so map 1 is generated as type 1.
        int mapType = GameState.mapNumber;

        setState(Game.STATE_MAP_LOADING);
        
        Global.debug.println("nextMap..." + GameState.mapNumber);

        // play map music
        startMapMusic(mapType);

        // generate the map
        GameState.map = mapGenerator.generate(mapType, true, players.getPlayerCount());
        
        setClouds(mapType);
        
        // spawn the map's actors
        GameState.map.spawnActors();

        // recache the map images when the map type changes
        if (previousMapType != GameState.map.getMapType()) {
            // Map images are cached again only when the type changes, so two maps of the same type
            // in a row keep the loaded images.
            Global.images.uncacheImages(ImageCache.IMAGE_GROUP_MAP);
            Global.images.cacheImages(ImageCache.IMAGE_GROUP_MAP);
        }

        // place the living players on their start locations
        for (int index = 0; index < players.getPlayerCount(); index++) {
            // Dead players stay where they are and are not healed or activated.
            if (!players.getPlayer(index).isDead()) {
                Point startTile = GameState.map.getPlayerStart();

                Global.debug.println("player @ " + startTile.toString());

                players.getPlayer(index).setPosition(startTile);
                // Each living player starts the map at full health.
                players.getPlayer(index).fullHeal();
                
                players.getPlayer(index).activate();
            }
        }

        // clear remaining start points from the map
        GameState.map.clearPlayerStarts();

        Global.debug.println("starting turn");
        
        // start the players' turn
        players.startTurn();

        // openStoryBook(true) returns true only for the intro before map 0, and that call sets its
        // own state.
        if (!openStoryBook(true)) {
            setState(Game.STATE_GAME);
            Audio.get().playSound(Audio.START_LEVEL);
        }
    }

    /**
     * Reads the text stored under bookKey and splits it into sections by "||", and each section
     * into alternatives by "|". It picks one alternative per section at random and joins the picks
     * with newlines. For "a|b||c" the result is "a\nc" or "b\nc"; a section with no "|" always
     * gives its whole text.
     */
    private void loadRandomBookText(String bookKey) {
        // decide which of the many possible texts are chosen
        String[] book = Global.getString(bookKey).split("\\|\\|");
        String[] bookTexts = new String[book.length];

        for (int x = 0; x < book.length; x++) {
            String[] texts = book[x].split("\\|");
            bookTexts[x] = texts[Global.getRandomNumber(texts.length)];
        }

        bookWindow.setText(Global.combine(bookTexts, "\n"));
    }

    /**
     * Opens the intro when intro is true and the map is number 0, or the story page for the
     * current map when intro is false; after the last map it calls playerWon instead. Returns
     * whether a screen was opened, which is false only for an intro request past map 0.
     */
    private boolean openStoryBook(boolean intro) {
        if (intro) {
            if (GameState.mapNumber == 0) {
                loadRandomBookText("story_intro");
    
                setState(Game.STATE_INTRO_STORY);
                return true;
            }
        } else {
            if (GameState.mapNumber < TOTAL_MAP_COUNT - 1) {
                loadRandomBookText("story_" + GameState.mapNumber);

                setState(Game.STATE_STORY);
                return true;
            } else {
                playerWon();
                
                return true;
            }
        }

        return false;
    }

    /**
     * Shows the text stored under "boss_" plus the image number in the book window; as in
     * openBook, the state is set before the text.
     */
    public void openBossTaunt(int imageNumber) {
        String text = Global.getString("boss_" + imageNumber);
        setState(STATE_BOOK);
        bookWindow.setText(text, imageNumber);
    }

    /**
     * Leaves the intro or story and starts play with the level sound.
     */
    private void closeStoryBook() {
        setState(Game.STATE_GAME);
        Audio.get().playSound(Audio.START_LEVEL);
    }

    /**
     * Picks the window that belongs to a state; when it changes, the old window closes and the new
     * one opens. The status bar's default message is saved when a window opens over none and
     * restored when the last one closes. A move between states that share the book window neither
     * closes nor reopens it.
     */
    private void changeOpenWindow(int state) {
        AbstractWindowRenderer oldOpenWindow = openWindow;

        switch (state) {
            case Game.STATE_INVENTORY:
                openWindow = inventoryWindow;
                break;
            case Game.STATE_MAP:
                openWindow = overheadMapWindow;
                break;
            case Game.STATE_SPELL_BOOK:
                openWindow = spellBookWindow;
                break;
            case Game.STATE_STORY:
                // Story pages use the book window with its stage-clear message turned on.
                bookWindow.drawStageClearMessage = true;
                // falls through
            case Game.STATE_BOOK:
            case Game.STATE_PLAYER_DIED:
            case Game.STATE_PLAYER_WON:
            case Game.STATE_GAME_OVER:
            case Game.STATE_INTRO_STORY:
                openWindow = bookWindow;
                break;
            case Game.STATE_SELECT_LOAD_GAME:
                openWindow = loadGameWindow;
                break;
            default:
                openWindow = null;
        }

        if (oldOpenWindow != openWindow) {
            if (oldOpenWindow == null) {
                mainDefaultMessage = statusBar.getDefaultMessage();
            } else {
                oldOpenWindow.closeWindow();

                if (state == Game.STATE_GAME) {
                    // The menu sound plays only when a window closes back into the game.
                    Audio.get().playSound(Audio.MENU_SELECT);
                }
            }

            if (openWindow == null) {
                if (mainDefaultMessage != null) {
                    statusBar.setDefaultMessage(mainDefaultMessage);
                    mainDefaultMessage = null;
                }
            } else {
                openWindow.openWindow();
            }
        }
    }

    /**
     * Every state change goes through here, in this order. The window switch and status bar clear
     * come first, and attack mode is ended so that no target carries over. The menu states then
     * reset their parts, and the new state is stored before checkForHoverActor, which reads it.
     */
    private void setState(int state) {
        Global.debug.println("setState: " + state);

        changeOpenWindow(state);
        statusBar.clear();

        if (players != null && players.getActivatedPlayer() != null
                && players.getActivatedPlayer().isInAttackMode())
        {
            players.getActivatedPlayer().endAttackMode();
        }

        switch (state) {
            case Game.STATE_MENU:
                // Returning to the main menu drops the map and players and cancels pending delays,
                // since animate would otherwise apply a delayed condition through players after it
                // has been set to null.
                GameState.map = null;
                players = null;

                // stop any sound delays
                delaySoundTics = 0;

                // stop any condition delays
                delayConditionTics = 0;
                delayConditionPlayerId = -1;

                // remove any left over animations
                animations.clear();

                // open main menu
                menu.setMenu(MenuRenderer.MAIN_MENU);

                break;
            case Game.STATE_INGAME_MENU:
                Audio.get().playSound(Audio.MENU_SELECT);

                // open in game menu
                menu.setMenu(MenuRenderer.INGAME_MENU);

                break;
        }

        this.state = state;

        checkForHoverActor();
    }

    /**
     * Asking for the state already shown returns to the game; any other call switches straight to
     * the new state, e.g. from the map into the inventory.
     */
    private void toggleState(int state) {
        setState(this.state == state ? Game.STATE_GAME : state);
    }

    public void toggleOverheadMap() {
        toggleState(Game.STATE_MAP);
    }
    
    public void toggleInventory() {
        toggleState(Game.STATE_INVENTORY);
    }

    public void toggleSpellBook() {
        toggleState(Game.STATE_SPELL_BOOK);
    }

    /**
     * On return to the game, the clouds are set again from the current fog setting and map type.
     */
    public void toggleInGameMenu() {
        toggleState(Game.STATE_INGAME_MENU);

        if (state == Game.STATE_GAME) {
            setClouds(GameState.map.getMapType());
        }
    }

    public void returnToGame() {
        setState(Game.STATE_GAME);
    }
    
    /**
     * Leaves a game for the main menu and unloads the game and map images; setState also clears
     * the delays and animations.
     */
    public void endGame() {
        statusBar.clear();

        players = null;
        GameState.map = null;

        setState(Game.STATE_MENU);

        // uncache the game art
        Global.images.uncacheImages(ImageCache.IMAGE_GROUP_GAME);
        Global.images.uncacheImages(ImageCache.IMAGE_GROUP_MAP);
    }

    /**
     * Starts the movie, then switches to STATE_MOVIE, where the continue key or a click stops it.
     */
    public void startMovie(int movie) {
        this.movie.startMovie(movie);
        setState(Game.STATE_MOVIE);
    }

    /**
     * Advances timers and animations by tics each frame. Delayed sounds and conditions count down,
     * clamp at zero and fire once, on the frame they reach it: a delay of 250 at 33 tics per frame
     * fires on the eighth frame. The overhead map and the movie animate only while they are shown.
     */
    public void animate(long tics) {
        if (state == STATE_INITIALIZE) {
            return;
        }

        if (delaySoundTics > 0) {
            delaySoundTics -= tics;
            if (delaySoundTics < 0) {
                delaySoundTics = 0;
            }

            if (delaySoundTics == 0) {
                Audio.get().playSound(delaySound);
            }
        }

        if (delayConditionTics > 0) {
            delayConditionTics -= tics;
            if (delayConditionTics < 0) {
                delayConditionTics = 0;
            }

            if (delayConditionTics == 0) {
                // delayConditionPlayerId is used as an index into players.
                players.getPlayer(delayConditionPlayerId).addCondition(delayConditionCode);
                // The countdown is already zero, so the condition is not applied again on later
                // frames.
                delayConditionCode = 0;
            }
        }

        statusBar.animate(tics);
        popup.animate(tics);
        inputBox.animate(tics);

        animations.animate(tics);

        switch (state) {
            case Game.STATE_MAP:
                overheadMapWindow.animate(tics);
                break;
            case Game.STATE_MOVIE:
                movie.animate(tics);
                break;
        }
    }

    public void addDelayedSound(int sound, int delay) {
        this.delaySound = sound;
        this.delaySoundTics = delay;
    }

    public void addDelayedCondition(int conditionPlayerId, int conditionCode, int delay) {
        this.delayConditionPlayerId = conditionPlayerId;
        this.delayConditionCode = conditionCode;
        this.delayConditionTics = delay;
    }

    /**
     * Input that changes the game waits while any animation plays.
     */
    public boolean isKeyEntryAllowed() {
        return !animations.hasAnimations();
    }

    public void openMenu() {
        setState(Game.STATE_MENU);
    }

    public void openBook(String text) {
        setState(Game.STATE_BOOK);
        bookWindow.setText(text);
    }

    /**
     * Shows the death screen with the laugh animation and the death sound; refresh starts the game
     * over music once the sound has ended.
     */
    public void playerLost() {
        Global.debug.println("Player died");

        setState(Game.STATE_PLAYER_DIED);
        animations.setLaughActive(true);

        Audio.get().stopMusic();

        Audio.get().playSound(Audio.PLAYER_DEATH);

        loadRandomBookText("player_died");
    }

    /**
     * Shows the win screen and plays its sound. In single player it unlocks the achievement for
     * the activated player's class; in hotseat it unlocks TEAMWORK when every class is present and
     * all players live. refresh moves on to STATE_GAME_OVER when the sound ends.
     */
    private void playerWon() {
        Global.debug.println("Player won");

        setState(Game.STATE_PLAYER_WON);

        Audio.get().stopMusic();

        Audio.get().playSound(Audio.PLAYER_WON);

        loadRandomBookText("player_won");

        switch (gameType) {
            case Game.GAME_TYPE_SINGLE_PLAYER:
                switch (players.getActivatedPlayer().getPlayerClass()) {
                    case Player.WARRIOR:
                        Achievements.unlockAchievement(Achievements.TOUGH_GUY);
                        break;
                    case Player.MAGICIAN:
                        Achievements.unlockAchievement(Achievements.MASTER_OF_ELEMENTS);
                        break;
                    case Player.ROGUE:
                        Achievements.unlockAchievement(Achievements.DEAD_EYE);
                        break;
                }

                break;
            case Game.GAME_TYPE_HOTSEAT:
                if (players.hasAllPlayerClasses() && players.areAllPlayersAlive()) {
                    Achievements.unlockAchievement(Achievements.TEAMWORK);
                }
                break;
        }
    }

    /**
     * Draws the frame for the current state. Menus and movies draw alone, and the map-loading and
     * start-up states show a loading text. All other states draw the map scene and its overlays
     * from back to front.
     */
    public void render() {
        switch (state) {
            case Game.STATE_MENU:
            case Game.STATE_INGAME_MENU:
                menu.render();
                break;
            case Game.STATE_MOVIE:
                movie.render();
                break;
            case Game.STATE_MAP_LOADING:
                renderer.setDrawOffset(mapDrawBounds.x, mapDrawBounds.y);

                // draw the window background
                GL11.glColor4f(1.0f, 1.0f, 1.0f, 0.5f);
                // The background is drawn at half opacity over the cleared black screen, and the
                // colour is set back to opaque white afterwards.
                Global.images.drawImage(Global.images.menuBackground,
                        mapDrawBounds,
                        new Rectangle(0, 0, Global.images.menuBackground.getImageWidth(), Global.images.menuBackground.getImageHeight()));
                GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

                Global.textRender.drawHeaderText(Global.getString("loading"),
                        mapDrawBounds,
                        TextRenderer.TEXT_COLOR_WHITE,
                        1.0f);

                statusBar.render();
                break;
            case Game.STATE_INITIALIZE:
                Global.textRender.drawText(Global.getString("loading") + "...",
                        windowBounds.width / 2,
                        windowBounds.height - 20,
                        TextRenderer.TEXT_COLOR_WHITE,
                        TextRenderer.TEXT_ALIGN_CENTER);
                break;
            default:
                renderer.setDrawOffset(mapDrawBounds.x, mapDrawBounds.y);

                // With no map or players, e.g. right after the main menu drops them, nothing is
                // drawn here.
                if (GameState.map == null || players == null) {
                    return;
                }

                // paint floor tiles
                renderer.paintFloors();

                // paint floor objects and actors' shadows
                renderer.paintObjects();    // Map
                // Later calls paint over earlier ones, so the shadows go above the actors.
                renderer.paintActors();     // Actors
                renderer.paintShadows();    // Actor shadows

                // paint walls, should be drawn over map objects painted above
                renderer.paintWalls();

                // draw animations
                animations.render();

                // draw the bottom bar
                statusBar.render();

                // draw popup effects
                popup.render();

                // draw the currently open window
                if (openWindow != null) {
                    openWindow.render();
                }

                // draw an input box on top of any other window
                inputBox.render();

                break;
        }
    }

    /**
     * Runs the whole game. It sets up GL, audio, keys, the map generator and the renderers, plays
     * the opening movie, then loops one frame at a time until a close is requested. Afterwards it
     * saves keys and settings, offers a game save and destroys everything. A failure while setting
     * up GL or audio exits the program.
     */
    private void run() {
        try {
            initializeGL();
        } catch (Exception e) {
            Global.reportException(e);
            System.exit(0);
        }

        // Initialize the text renderer
        Global.textRender = new TextRenderer();

        // cache the core images
        Global.images.cacheImages(ImageCache.IMAGE_GROUP_STARTUP);

        state = STATE_INITIALIZE;
        // From here refresh may draw; with STATE_INITIALIZE, render shows only the loading line.
        canRefresh = true;

        try {
            Audio.get().initialize();
        } catch (Exception e) {
            Global.reportException(e);
            System.exit(0);
        }

        FPS.initialize();

        GameKeys.loadKeys();

        // map generator is used for generating maps
        mapGenerator = new TiledMapGenerator();

        // cache the remaining startup images
        Global.images.cacheImages(ImageCache.IMAGE_GROUP_MENU);
        Global.images.cacheImages(ImageCache.IMAGE_GROUP_GLOBAL);

        createRenderers();

        // reset the frame timer
        FPS.getDeltaTics();

        try {
            // The fanfare movie plays first, and the continue key or a click stops it.
            startMovie(MovieRenderer.MOVIE_FANFARE);

            // initialize start conditions
            int actorIndex = -1;
            // actorIndex -1 means the players are acting; otherwise it is the map index of the
            // acting actor, which is held in actor.
            Actor actor = null;

            statusBar.setPlayersTurn(true);

            // From here refresh caps the loop at 30 frames per second.
            syncDisplay = true;

            while (true) {
                // break out when the X is clicked
                if (isCloseRequested()) {
                    // A close during a story page or boss death first builds the next map, so the
                    // save offered on exit starts there. The latch is cleared for the call because
                    // refresh returns early while a close is requested, and then set again so that
                    // the loop exits.
                    switch (state) {
                        case Game.STATE_STORY:
                            isCloseRequested = false;
                            goToNextLevel();

                            // render the action, skip the input
                            refresh(getDeltaTics());

                            isCloseRequested = true;
                            break;
                        case Game.STATE_BOSS_DEATH:
                            // remove animations started on boss map
                            animations.clear();

                            isCloseRequested = false;
                            goToNextLevel();

                            // render the action, skip the input
                            refresh(getDeltaTics());

                            isCloseRequested = true;
                        default:
                            break;
                    }

                    break;
                }

                long tics = getDeltaTics();
                KeyboardEx.poll();
                pollMouse();

                switch (state) {
                    case Game.STATE_MENU:
                    case Game.STATE_INGAME_MENU:
                        // Opening a menu forgets which actor was acting; on return the loop
                        // resumes from the players' side of the turn.
                        if (actor != null) {
                            actorIndex = -1;
                            actor = null;
                        }

                        menu.doAction(tics);
                        break;
                    case Game.STATE_BOOK:
                        GameState.incrementTics(tics);
                        doAction(tics);
                        break;
                    case Game.STATE_STORY:
                    case Game.STATE_INTRO_STORY:
                    case Game.STATE_PLAYER_DIED:
                    case Game.STATE_PLAYER_WON:
                    case Game.STATE_GAME_OVER:
                        doAction(tics);
                        break;
                    // A loaded game resets the turn to the players, enters STATE_GAME directly and
                    // falls into the game logic below in the same frame.
                    case Game.STATE_LOAD_GAME:
                        // a loaded game always starts with the players turn
                        actorIndex = -1;
                        actor = players.getCurrentPlayer();
                        state = Game.STATE_GAME;
                        statusBar.setPlayersTurn(true);
                        // don't break, carry on through the logic now
                    default:
                        // carry on through the logic if the game is occurring
                        boolean doRepeat;
                        // Each pass gives one actor, or the players, a chance to act. The pass
                        // repeats without drawing when the turn came back to players who cannot
                        // act, or when an actor acted out of the player's sight, so unseen turns
                        // use no frames.
                        do {
                            doRepeat = false;

                            // select the next actor to perform tics
                            boolean turnFinished;
                            if (actorIndex == -1) {
                                // it is currently the players turn

                                // if the player turn is over, get the next actor
                                turnFinished = !players.isPlayersTurn();

                                if (turnFinished) {
                                    // end the last players turn
                                    players.endTurn();
                                }
                            } else {
                                // it is currently a monster's turn

                                // if the actor's turn is over, get the next actor
                                turnFinished = actor != null && actor.getActionsRemaining() == 0;

                                if (turnFinished) {
                                    // end the actor's turn
                                    actor.endTurn();
                                }
                            }

                            // The next actor is chosen only after the animations have finished, so
                            // one turn's animations play out before anyone else acts.
                            if (turnFinished && isKeyEntryAllowed()) {
                                boolean foundActor = false;

                                actorIndex++;
                                while (actorIndex < GameState.map.getActorCount()) {
                                    actor = GameState.map.getActor(actorIndex);

                                    // Inactive actors are skipped and get no turn.
                                    if (!actor.isActive()) {
                                        actorIndex++;
                                        continue;
                                    }

                                    // restore finite number of actions to the actor
                                    actor.startTurn();

                                    checkForHoverActor();

                                    statusBar.setPlayersTurn(false);
                                    foundActor = true;
                                    break;
                                }

                                // With no actor left, the round ends and the players start a new
                                // turn; if they still cannot act, the pass repeats to begin the
                                // actors' side again.
                                if (!foundActor) {
                                    // restore finite number of actions to the players
                                    players.startTurn();

                                    if (players.isPlayersTurn()) {
                                        checkForHoverActor();
                                    } else {
                                        doRepeat = true;
                                    }

                                    actorIndex = -1;
                                    actor = null;
                                    statusBar.setPlayersTurn(true);
                                }
                            }

                            // doAction runs on the players' side either way, so windows and menus
                            // still answer keys after the players' actions are used up.
                            if (actorIndex == -1) {
                                if (!players.isPlayersTurn()) {
                                    // player shouldn't be moving now
                                    doAction(tics);
                                } else {
                                    // player can now move
                                    doAction(tics);
                                }
                            } else {
                                // An actor acts only when no animation is playing.
                                if (isKeyEntryAllowed()) {
                                    actor.doAction(tics);

                                    // actions out of the player's sight go on without waiting for a frame
                                    if (!GameState.map.hasLineOfSight(actor.getX(), actor.getY())) {
                                        doRepeat = true;
                                    }
                                }
                            }

                            // Leaving STATE_GAME during the pass, e.g. on death or when a window
                            // opens, drops the current actor and stops the repeats.
                            if (state != Game.STATE_GAME) {
                                actorIndex = -1;
                                actor = null;
                                doRepeat = false;
                            }
                        } while (doRepeat);

                        // Game time advances once per frame, not once per pass.
                        GameState.incrementTics(tics);
                        break;
                    case Game.STATE_SELECT_LOAD_GAME:
                        loadGameWindow.doAction(tics);
                        break;
                    case Game.STATE_MOVIE:
                        doAction(tics);
                        break;
                    case Game.STATE_BOSS_DEATH:
                        GameState.incrementTics(tics);

                        // wait for the animations to conclude
                        if (!animations.hasAnimations()) {
                            // Boss death waits here until every animation has ended, then opens
                            // the intermission.
                            openIntermission();
                        }
                        break;
                }

                // Every frame ends with one refresh, which animates and draws.
                refresh(tics);
            }
        } catch (Exception e) {
            Global.reportException(e);
        }

        // After the loop, a running movie is stopped and an input box is closed before shutting
        // down.
        if (state == Game.STATE_MOVIE) {
            movie.stopMovie(true);
        }

        if (inputBox.isActive()) {
            inputBox.close();
        }

        // save the key mappings
        GameKeys.saveKeys();

        // save the settings
        Settings.save();

        // A save is offered only while a map exists and the game has not ended, and only for
        // single player and hotseat games.
        if (GameState.map != null) {
            switch (state) {
                case Game.STATE_PLAYER_DIED:
                case Game.STATE_PLAYER_WON:
                case Game.STATE_GAME_OVER:
                case Game.STATE_BOSS_DEATH:
                    break;
                default:
                    switch (this.gameType) {
                        case Game.GAME_TYPE_SINGLE_PLAYER:
                        case Game.GAME_TYPE_HOTSEAT:
                            doSaveConfirmation();
                            break;
                    }
                    break;
            }
        }

        destroy();
    }

    /**
     * Adds the window's close button to the latch, so a request stays set once seen.
     */
    private boolean isCloseRequested() {
        if (Display.isCloseRequested()) {
            isCloseRequested = true;
        }

        return isCloseRequested;
    }

    /**
     * Time since the last call; it also counts the frame in the FPS tally.
     */
    public int getDeltaTics() {
        int tics = FPS.getDeltaTics();
        FPS.update();
        return tics;
    }

    /**
     * Asks the main loop to stop at its next check, after putting the system cursor back.
     */
    public void exit() {
        setCursor(ImageCache.SYSTEM_CURSOR);
        isCloseRequested = true;
    }

    /**
     * Refresh is used when drawing is done away from the normal game logic
     * loop, e.g. menu and cutscene drawing.
     */
    public void refresh() {
        if (!canRefresh) {
            return;
        }

        if (isCloseRequested()) {
            return;
        }

        KeyboardEx.poll();

        // cancel the left mouse
        while (Mouse.next()) {
            // Mouse events are dropped without being handled; only the left button state is kept,
            // so that pollMouse later starts from the right value.
            if (Mouse.getEventButton() == 0) {
                leftMouseDown  = Mouse.getEventButtonState();
            }
        }

        refresh(getDeltaTics());
    }

    /**
     * Draws one frame, from the main loop or from elsewhere: end-screen sound checks, animate,
     * clear, render, buffer swap, audio poll, then the frame cap. Nothing happens before set-up is
     * done or after a close request.
     */
    public void refresh(long tics) {
        if (!canRefresh) {
            return;
        }

        // render is called after the close window check,
        // to make sure that the Keyboard and Mouse don't
        // get initialized after they've been released
        if (isCloseRequested()) {
            return;
        }

        // advance the end screens once their sound has finished
        switch (state) {
            // The death screen starts the game over music once the death sound has ended; the
            // state stays the same.
            case Game.STATE_PLAYER_DIED:
                if (!Audio.get().isSoundPlaying(Audio.PLAYER_DEATH)) {
                    Audio.get().playMusic(Audio.GAMEOVER_SONG);
                }
                break;
            case Game.STATE_PLAYER_WON:
                if (!Audio.get().isSoundPlaying(Audio.PLAYER_WON)) {
                    // The win screen becomes STATE_GAME_OVER once its sound ends, so this switch
                    // happens only once.
                    setState(Game.STATE_GAME_OVER);
                    Audio.get().playMusic(Audio.WON_SONG);
                }
                break;
        }

        // advance the animation
        animate(tics);

        // clear the screen
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);

        // render the game to the back buffer
        render();

        // switch the back buffer and the screen
        Display.update();

        // poll for new audio buffering if streaming or if using queued system
        Audio.get().poll();

        if (syncDisplay) {
            Display.sync(CONSTANT_FRAME_RATE);
        }
    }

    /**
     * Runs its own small loop that shows the save menu after the main loop has ended, until a
     * choice changes the menu or the window is closed again. The state is set directly and not
     * through setState, which for STATE_MENU would drop the map and players about to be saved. The
     * close latch is cleared so that the loop can run.
     */
    private void doSaveConfirmation() {
        Audio.get().playSound(Audio.MENU_SELECT);
        menu.setMenu(MenuRenderer.SAVE_CONFIRMATION_MENU);
        state = Game.STATE_MENU;

        setCursor(ImageCache.SYSTEM_CURSOR);

        isCloseRequested = false;

        // The menu is checked after polling and again after doAction, so a frame in which a choice
        // was made is not drawn.
        while ((menu.getMenu() == MenuRenderer.SAVE_CONFIRMATION_MENU)
                && !isCloseRequested())
        {
            long tics = getDeltaTics();

            KeyboardEx.poll();
            pollMouse();

            if (menu.getMenu() != MenuRenderer.SAVE_CONFIRMATION_MENU) {
                break;
            }

            menu.doAction(tics);

            if (menu.getMenu() != MenuRenderer.SAVE_CONFIRMATION_MENU) {
                break;
            }

            // clear the screen
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            render();
            Display.update();
            Audio.get().poll();
            Display.sync(CONSTANT_FRAME_RATE);
        }
    }

    private void doDemoScreen() {
    }

    /**
     * Releases everything in order. refresh is turned off first so that no frame draws with
     * released parts, then audio, renderers and images go, and last the keyboard, mouse and
     * display. The fields are set to null.
     */
    public void destroy() {
        this.canRefresh = false;

        if (Audio.get() != null) {
            Audio.get().destroy();
        }

        mapGenerator = null;

        if (renderer != null) {
            renderer.dispose();
            renderer = null;
        }

        bookWindow = null;
        overheadMapWindow = null;
        inventoryWindow = null;
        spellBookWindow = null;
        loadGameWindow = null;
        inputBox = null;

        if (popup != null) {
            popup.dispose();
            popup = null;
        }

        if (statusBar != null) {
            statusBar.dispose();
            statusBar = null;
        }

        menu = null;
        movie = null;
        
        if (animations != null) {
            animations.clear();
            animations = null;
        }

        Global.textRender = null;

        if (Global.images != null) {
            Global.images.uncacheAllImages();
            Global.images = null;
        }

        Keyboard.destroy();
        Mouse.destroy();
        Display.destroy();

        Global.debug.println("destroyed");
    }

    /**
     * Entry point. It sets the Swing look and feel for dialogs and editor frames, then prepares
     * folders, debug output, the random seed, the map generator data, images, settings and
     * achievements. Depending on the first argument, it then starts the area editor, the map
     * editor or the game.
     */
    public static void main(String[] args) {
        System.out.println("Starting program...");

        try {
            // If this fails, Swing keeps its default look and only a message is printed.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            System.err.println("class not found: " + e.getMessage());
        } catch (InstantiationException e) {
            System.err.println("instantiation: " + e.getMessage());
        } catch (IllegalAccessException e) {
            System.err.println("illegal access: " + e.getMessage());
        } catch (UnsupportedLookAndFeelException e) {
            System.err.println("unsupported laf: " + e.getMessage());
        }

        try {
            Global.initializeFolders();

            Global.debug = new Debug();

            Global.setRandomSeed(System.currentTimeMillis());

            // Debug mode and the editors read the same first argument, so "debug" starts the game
            // in debug mode and the editors never run in debug mode.
            if (args != null && args.length > 0
                    && args[0].toLowerCase().equals("debug"))
            {
                Global.debug.println("Debug mode ON");
                Global.debugMode = true;
            }

            // initialize the map generator's static data
            TiledMapGenerator.initialize();

            Global.images = new ImageCache();

            Settings.initialize();

            Achievements.load();

            // "edit" opens the area editor and "mapedit" the map editor, each with the game and
            // map images cached for editing; the game itself does not start.
            if (args.length > 0 && args[0].toLowerCase().equals("edit")) {
                Global.debug.println("Starting area editor...");

                // cache the images used for editing
                EditorImageCache.cacheImages(ImageCache.IMAGE_GROUP_GAME);
                EditorImageCache.cacheImages(ImageCache.IMAGE_GROUP_MAP);

                AreaEditorFrame frame = new AreaEditorFrame();
                frame.setVisible(true);
            }
            else if (args.length > 0 && args[0].toLowerCase().equals("mapedit")) {
                Global.debug.println("Starting map editor...");

                // cache the images used for editing
                EditorImageCache.cacheImages(ImageCache.IMAGE_GROUP_GAME);
                EditorImageCache.cacheImages(ImageCache.IMAGE_GROUP_MAP);

                MapEditorFrame frame = new MapEditorFrame();
                frame.setVisible(true);
            }
            else {
                Global.debug.dumpSystemInformation();
                Global.debug.dumpLwjglInformation();

                Global.debug.println("Starting game...");

                // The game is stored in Global.game before run, since code elsewhere, such as the
                // alert in mousePressed, reaches it there.
                Global.game = new Game();
                Global.game.run();
            }
        } catch (Exception e) {
            Global.reportException(e);
        }
    }
}

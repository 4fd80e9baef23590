/*
 * Holds the application-wide static state and helpers: the shared game, image cache and text
 * renderer references, one random generator used by every random helper, localized string lookup,
 * OS detection with save and screenshot folder setup, a millisecond timer, and the fatal error
 * path. reportException saves and destroys the running game, shows a modal scrollable dialog
 * through showMessageDialog, then exits. initializeFolders must run before anything reads
 * SAVE_GAME_PATH or SCREENSHOT_PATH, which stay null until then. debug must be assigned before
 * showMessageDialog or the timer methods are used, because they call it with no null check.
 */
package com.solderio.kilgazar;

import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.provider.ImageCache;
import com.solderio.kilgazar.ui.render.TextRenderer;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

public class Global { 
  public static final boolean TEST_MODE = false;
  public static final boolean SHOW_INTRO_MOVIE = true;
  public static final boolean DEMO = false;
  
  // Debug stuff
  public static boolean debugMode = false;
  /**
   * Must be set before showMessageDialog, startTimer or printTime run, since each calls
   * debug.println unguarded; Settings also logs through it.
   */
  public static Debug debug = null;
  
  public static final String VERSION = "v 1.2";
  /**
   * Loaded once when the class initialises; getString throws MissingResourceException for a key
   * the bundle lacks.
   */
  private static final ResourceBundle resource = ResourceBundle.getBundle("com.solderio.kilgazar.res.strings");
  
  public static final int BOOLEAN_SIZE = 1;
  public static final int SHORT_SIZE = 2;

  public static final int INT_SIZE = 4;
  public static final int LONG_SIZE = 8;

  public static final int LEFT_BUTTON = 0;
  public static final int RIGHT_BUTTON = 1;
  
  /**
   * Shared by every random helper below, so reseeding it through setRandomSeed makes all of them
   * repeat the same sequence.
   */
  private static final Random random = new Random();
  
  /**
   * Resolved against the working directory once, at class load.
   */
  public static final String MAP_PATH = System.getProperty("user.dir") + "/res/raw";
  public static String SCREENSHOT_PATH = null;
  public static String SAVE_GAME_PATH = null;
  
  public static ImageCache images;
  public static Game game;
  public static TextRenderer textRender;

  public static final int OS_UNKNOWN = 0;
  public static final int OS_WINDOWS = 1;
  public static final int OS_MACOSX = 2;
  public static final int OS_LINUX = 3;
  
  /**
   * Prints the trace into an in-memory writer; if printing fails, the fixed fallback text is
   * returned instead, and the finally block closes both writers either way.
   */
  public static String getExceptionStackTrace(final Exception e) {
    final StringWriter sw = new StringWriter();
    final PrintWriter pw = new PrintWriter(sw);
    try {
      e.printStackTrace(pw);
      pw.flush();
      sw.flush();
      return sw.toString();
    }
    catch (final Exception ex) {
      return "bad stack2string";
    } finally {
      pw.close();
      try {
        sw.close();
      } catch (final IOException ex) {
        ex.printStackTrace();
      }
    }
  }  

  public static void reportException(final Exception e) {
    e.printStackTrace();
    reportException(getExceptionStackTrace(e));
  }
  
  /**
   * True only while the emergency save runs, so if saveGame or autoSave leads back into
   * reportException, that inner call returns at once instead of recursing.
   */
  private static boolean savingOnError;

  /**
   * Fatal path: saves the game when one is running, tears the game down, shows the message in a
   * modal dialog and exits with status 0. A failure while saving here is not reported again.
   */
  public static void reportException(final String message) {
    if (savingOnError) return;
    // save world and player's current state
    if (game != null && GameState.map != null) {
      savingOnError = true;
      // A failing save is swallowed, so the dialog and exit still happen.
      try {
        game.saveGame("error", false);
        game.autoSave();
      } catch (Exception e) {
      }
      savingOnError = false;
    }
    
    try {
      // Teardown errors are ignored so the dialog and exit still happen.
      if (game != null) game.destroy();
    } catch (Exception e) {
    }
    
    showMessageDialog(message, "Error", JOptionPane.ERROR_MESSAGE);
    // Reached only after the dialog closes, because setVisible on a modal dialog blocks until it
    // is disposed.
    System.exit(0);
  }
  
  /**
   * Builds the option pane by hand inside a JDialog: it first packs with the plain message to
   * measure the pane, then swaps in a read-only scrollable text area sized from that measurement
   * and packs again.
   */
  public static void showMessageDialog(final String message, final String title, int messageType) {
    debug.println("displayMessage: " + message);
    debug.println("Creating JOptionPane");
    final JOptionPane optionPane = new JOptionPane();
    optionPane.setMessage(new Object[] { message });
    optionPane.setMessageType(messageType);
    debug.println("Creating JDialog");
    // A null owner with toolkit modality blocks input to every window of the application until the
    // dialog is disposed.
    final JDialog dialog = new JDialog(null, Dialog.ModalityType.TOOLKIT_MODAL);
    dialog.setContentPane(optionPane);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    // Pressing the pane's button sets its value property; this listener then disposes the dialog,
    // which lets setVisible return.
    optionPane.addPropertyChangeListener(new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        if (dialog.isVisible() && (e.getSource() == optionPane)
              && (prop.equals(JOptionPane.VALUE_PROPERTY))) {
           //If you were going to check something
           //before closing the window, you'd do
           //it here.
           dialog.dispose();
        }
      }
      
    });
    dialog.setTitle(title);
    dialog.pack();
    final int ICON_INSETS = 20;
    final int BUTTON_AREA_HEIGHT = 40;
    // Text width is the measured pane width minus the error icon and a 20-pixel inset, and the
    // height excludes a 40-pixel button strip; a 500x160 pane with a 32-pixel icon gives 448x120.
    final int paneWidth = optionPane.getWidth() - UIManager.getIcon("OptionPane.errorIcon").getIconWidth() - ICON_INSETS;
    final int paneHeight = optionPane.getHeight() - BUTTON_AREA_HEIGHT;
    debug.println("Creating JTextArea");
    final JTextArea textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setFont((Font) UIManager.get("OptionPane.font"));
    textArea.setBackground((Color) UIManager.get("OptionPane.background"));
    // Tabs become single spaces.
    textArea.setText(message.replace("\t", " "));
    debug.println("Creating JScrollPane");
    final JScrollPane scrollPane = new JScrollPane(textArea);
    // Capped at 600x300, so a long stack trace scrolls instead of growing the dialog past that
    // size.
    final Dimension size = new Dimension(Math.min(600, paneWidth), Math.min(300, paneHeight));
    scrollPane.setPreferredSize(size);
    scrollPane.setBorder(null);
    optionPane.setMessage(new Object[] {scrollPane});
    debug.println("Showing dialog");
    dialog.pack();
    // Keeps the user from shrinking the dialog below its packed layout.
    dialog.setMinimumSize(dialog.getSize());
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
    dialog.toFront();
  }
  
  /**
   * Randomly shuffles the array of numbers.
   * @param array
   * @return
   */
  public static int[] randomizeArray(int[] array) {
    for (int index = 0; index < array.length; index++) {
      // get a random index with the array
      int randomPosition = random.nextInt(array.length);
      int temp = array[index];
      array[index] = array[randomPosition];
      array[randomPosition] = temp;
    }
    
    return array;
  }
  
  /**
   * Gets a random integer from min to max value inclusive.
   * @param min
   * @param max
   * @return integer between min and max values.
   */
  public static int getRandomNumber(int min, int max) {
    // With min 3 and max 5, nextInt(3) yields 0..2, so the result is 3..5; max below min gives
    // nextInt a non-positive bound, which throws IllegalArgumentException.
    return min + random.nextInt((max - min) + 1);
  }
  
  public static void setRandomSeed(long seed) {
    // Records the seed in GameState.mapSeed as well as reseeding the shared generator.
    GameState.mapSeed = seed;
    random.setSeed(seed);    
  }
  
  public static int getRandomNumber(int n) {
    // Returns 0 to n-1; n must be positive.
    return random.nextInt(n);    
  }
  
  public static String getString(String key) {
    return resource.getString(key);
  }
  
  public static String getString(String key, Object... args) {
    // The bundle entry serves as a String.format pattern filled with args.
    return String.format(resource.getString(key), args);
  }
    
  public static long getTime()
  {
      // nanoTime counts from an arbitrary origin, so these milliseconds are only meaningful as
      // differences.
      return System.nanoTime() / 1000000;
  }
    
  public static boolean arrayContains(int[] array, int value) {
    for (int index = 0; index < array.length; index++) {
      if (array[index] == value)
          return true;
    }
    
    return false;
    
  }

  public static String combine(final String[] lines, final String separator) {

    return combine(lines, separator, lines.length);

  }

  public static String combine(final String[] lines, final String separator, final int lineCount) {

    // lines[0] is read unconditionally, so an empty array throws ArrayIndexOutOfBoundsException; a
    // lineCount of 1 or less returns the first line alone, and {"a","b","c"} with ", " and 2 gives
    // "a, b".
    String text = lines[0];

    for (int index = 1; index < lineCount; index++) {
      text += separator + lines[index];
    }

    return text;

  }

  public static int getOS() {

    // Tests run in order and the first match wins; "NUX" matches "LINUX".
    final String osName = System.getProperty("os.name").toUpperCase();

    if (osName.contains("WIN")) {
      return Global.OS_WINDOWS;
    }
    else if (osName.contains("MAC")) {
      return Global.OS_MACOSX;
    }
    else if (osName.contains("NUX")) {
      return Global.OS_LINUX;
    }
    else {
      return Global.OS_UNKNOWN;
    }

  }

  /**
   * Base folder for user data per OS; an unrecognised OS falls back to the working directory.
   */
  private static String getAppDataFolder() {
    switch (Global.getOS()) {
      case Global.OS_WINDOWS:
        return System.getenv("APPDATA");
      case Global.OS_MACOSX:
        return System.getProperty("user.home") + "/Library/Application Support";
      case Global.OS_LINUX:
        return System.getProperty("user.home");
      default:
        return System.getProperty("user.dir");
    }
  }
  
  public static void initializeFolders() {
    String path = getAppDataFolder();
    switch (Global.getOS()) {
      case Global.OS_LINUX:
        // Linux gets a hidden dot folder under the home directory; the other systems use a visible
        // folder under their base.
        SAVE_GAME_PATH = path + "/.Solderio/Kilgazar";
        break;
      default:
        SAVE_GAME_PATH = path + "/Solderio/Kilgazar";
        break;
    }
    SCREENSHOT_PATH = SAVE_GAME_PATH + "/Screenshots";
    // mkdirs creates any missing parents; the screenshot folder itself is not created here.
    new File(SAVE_GAME_PATH).mkdirs();
  }
  
  /**
   * Timestamp in milliseconds shared by startTimer and printTime.
   */
  private static long timer;
  
  public static void startTimer() {
    timer = getTime();
    debug.println("Starting timer: " + timer);
  }
  
  public static void stopTimer() {
    printTime("Stopping timer");
  }

  public static void printTime(String text) {
    // Prints the time since the last mark and then resets it, so successive calls report lap
    // times.
    debug.println(text + ": " + (getTime() - timer));
    timer = getTime();
  }
  
  
}

/*
 * Keeps user preferences in a Properties table that is loaded from and written to
 * config.properties in the save folder, and applies display changes through the running game.
 * initialize must be called before any getter or setter, since props is null until then; save
 * writes the whole table back. FILENAME is fixed when this class first loads, so
 * Global.initializeFolders has to run before that. The display helpers build a cached, sorted list
 * of usable modes and choose a resolution from the stored width and height, falling back to other
 * sizes.
 */
package com.solderio.kilgazar;

import com.solderio.kilgazar.game.Game;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

public class Settings {

  private static Properties props;
  /**
   * Built on the first call to getValidDisplayModes and reused afterwards.
   */
  private static DisplayMode[] modeList = null;
  private static final String FILENAME = Global.SAVE_GAME_PATH + "/config.properties";

  public static void initialize() {
    props = new Properties();
    // With no file, props stays empty and every getter returns its default.
    if (!(new File(FILENAME).exists())) return;
    
    FileInputStream in = null;
    
    try {

      in = new FileInputStream(FILENAME);
      props.load(in);
    
    } catch (Exception ex) {
      // Load errors are only logged; any entries already read stay in props.
      Global.debug.println(Global.getExceptionStackTrace(ex));
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
        in = null;
      }
    }
  }

  public static void save() {
    File file = new File(FILENAME);
    // The old file is deleted and then rewritten in full; Properties.store adds the comment header
    // and a timestamp line.
    if (file.exists())
      file.delete();

    FileOutputStream out = null;
    try {
      out = new FileOutputStream(FILENAME);

      props.store(out, "Configuration Settings");
      
    } catch (Exception ex) {
      Global.debug.println(Global.getExceptionStackTrace(ex));
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
        }
        out = null;
      }
    }
  }

  public static String getString(String key, String def) {
    return props.getProperty(key, def);
  }  
  
  public static void putString(String key, String value) {
    props.setProperty(key, value);
  }  
  
  private static int getInt(String key, int def) {
    String value = props.getProperty(key, Integer.toString(def));
    // A stored value that isn't a decimal integer makes parseInt throw NumberFormatException.
    return Integer.parseInt(value);
  }
  
  private static void putInt(String key, int value) {
    props.setProperty(key, Integer.toString(value));
  }

  private static boolean getBoolean(String key, boolean def) {
    String value = props.getProperty(key, Boolean.toString(def));
    // parseBoolean gives true only for "true" in any letter case; any other stored text reads as
    // false.
    return Boolean.parseBoolean(value);
  }
  
  private static void putBoolean(String key, boolean value) {
    props.setProperty(key, Boolean.toString(value));
  }

  public static int getMusicVolume() {
    // Clamped to the 0..4 volume scale, whatever was stored.
    int value = getInt("music_volume", 4);
    if (value < 0) value = 0;
    if (value > 4) value = 4;
    return value;
  }
  
  public static void setMusicVolume(int musicVolume) {
    putInt("music_volume", musicVolume);
  }
  
  public static void setMusicVolume(float musicVolume) {
    // Maps a 0..1 fraction onto 0..4 by truncation: 0.6 gives 2.4, stored as 2, and 1.0 gives 4.
    setMusicVolume((int)(musicVolume * 4));
  }
  
  public static boolean isRandomizedPlayers() {
    return getBoolean("randomized_players", false);
  }
  
  public static void setRandomizedPlayers(boolean value) {
    putBoolean("randomized_players", value);
  }
  
  public static boolean isFogEnabled() {
    return getBoolean("fog_enabled", true);
  }
  
  public static void setFogEnabled(boolean value) {
    putBoolean("fog_enabled", value);
  }
  
  public static int getSoundVolume() {
    int value = getInt("sound_volume", 4);
    if (value < 0) value = 0;
    if (value > 4) value = 4;
    return value;
  }
  
  public static void setSoundVolume(int soundVolume) {
    putInt("sound_volume", soundVolume);
  }
  
  public static void setSoundVolume(float soundVolume) {
    setSoundVolume((int)(soundVolume * 4));
  }

  public static boolean isFullscreen() {
    return getBoolean("fullscreen", false);
  }

  public static void setFullscreen(boolean fullscreen) {
    try {
      
      // check resolution
      int currentWidth = Display.getDisplayMode().getWidth();
      int currentHeight = Display.getDisplayMode().getHeight();
      
      Global.game.setDisplayMode(currentWidth, currentHeight, fullscreen);
      
      // The flag is stored only if setDisplayMode returned without an exception.
      putBoolean("fullscreen", fullscreen);
      
      DisplayMode current = Display.getDisplayMode();
      
      // display mode changed?
      if (currentWidth != current.getWidth() || currentHeight != current.getHeight()) {
        Global.debug.println("Resolution changed during setFullscreen. Old: " + currentWidth + " x " + currentHeight + ", New: " + current.getWidth() + " x " + current.getHeight());
        putInt("width",  current.getWidth());
        putInt("height", current.getHeight());

        Global.game.setViewport(current.getWidth(), current.getHeight());
        Global.game.calculateBounds();
        if (Game.players != null)
          Global.game.setDrawBounds(Game.players.getActivatedPlayer());
      }
      
    } catch (LWJGLException e) {
      Global.reportException(e);
    }
 
  }
  
  /**
   * Keeps only modes at least 1024x768 with the desktop's colour depth and refresh rate, sorted by
   * width and then height, and caches the result.
   */
  public static DisplayMode[] getValidDisplayModes() throws LWJGLException {

    if (modeList == null) {
      // get modes with the desktop's bpp and frequency
      DisplayMode desktop = Display.getDesktopDisplayMode();

      // round frequency up to an even value so odd refresh rates still match
      int desktopBpp = desktop.getBitsPerPixel();
      int desktopFrequency = desktop.getFrequency();
      // 59 becomes 60 and 60 stays 60, so 59 Hz and 60 Hz modes count as the same rate.
      desktopFrequency += desktopFrequency % 2;

      // create an empty array list
      ArrayList<DisplayMode> results = new ArrayList<DisplayMode>();

      // get a list of modes
      DisplayMode[] modes = Display.getAvailableDisplayModes();

      for (int i = 0; i < modes.length; i++) {
        DisplayMode current = modes[i];
        int testFrequency = current.getFrequency(); 
        testFrequency += testFrequency % 2;
        
        if (current.getBitsPerPixel() == desktopBpp && testFrequency == desktopFrequency) {
          // skip modes below the minimum resolution
          if (current.getWidth() < 1024 || current.getHeight() < 768) continue;
          // insert sorted by width, then height
          int index = 0;
          // Finds the first entry that is wider, or as wide but taller; with 1024x768 and
          // 1280x1024 already listed, 1280x800 stops at index 1, and an equal mode goes after its
          // twin.
          for (; index < results.size(); index++) {
            if (current.getWidth() < results.get(index).getWidth())
              break;
            if (current.getWidth() == results.get(index).getWidth() &&
                current.getHeight() < results.get(index).getHeight()) 
              break;
          }
          results.add(index, current);
        }
      }

      modeList = results.toArray(new DisplayMode[0]);
    }

    return modeList;

  }

  public static void setResolution(DisplayMode mode) {
    try {
      // Keeps the current fullscreen state and changes only the size.
      Global.game.setDisplayMode(mode.getWidth(), mode.getHeight(), Display.isFullscreen());

      // Stores the mode actually set, read back from Display, rather than the requested one.
      DisplayMode current = Display.getDisplayMode();
      putInt("width",  current.getWidth());
      putInt("height", current.getHeight());
      
      Global.game.setViewport(current.getWidth(), current.getHeight());
      Global.game.calculateBounds();
      if (Game.players != null) Global.game.setDrawBounds(Game.players.getActivatedPlayer());
    } catch (LWJGLException e) {
      Global.reportException(e);
    }
  }

  private static boolean containsDisplayMode(DisplayMode[] modes, int width, int height) {
    // does the list of modes contain the specified width and height?
    for (int x = 0; x < modes.length; x++) {
      if (modes[x].getWidth() == width && modes[x].getHeight() == height) {
        return true;
      }
    }
    return false;
  }

  public static Dimension getResolution() {
    // A default of 0 means no size has been stored.
    int width = getInt("width", 0);
    int height = getInt("height", 0);
    try {
      
      DisplayMode[] resolutions = Settings.getValidDisplayModes();

      // The stored size is used only if it is still among the valid modes.
      if (width > 0 && height > 0 && containsDisplayMode(resolutions, width, height) == true)
        return new Dimension(width, height);
      
      // Otherwise 1024x768 is tried, and then the desktop size.
      if (containsDisplayMode(resolutions, 1024, 768))
        return new Dimension(1024, 768);
      
      if (containsDisplayMode(resolutions, Display.getDesktopDisplayMode().getWidth(), Display.getDesktopDisplayMode().getHeight()))
        return new Dimension(Display.getDesktopDisplayMode().getWidth(), Display.getDesktopDisplayMode().getHeight());
      
      // Null when none of the three candidates is valid; callers must handle it.
      return null;

    } catch (LWJGLException e) {
      // reportException ends the process, so the return below is not normally reached.
      Global.reportException(e);
    }
    return null;
  }

}

/*
 * Shows a scrollable list of .gamestate files from the save folder and loads the chosen one.
 * initialize fills the file array, reversing the order File.listFiles returns. The selection is
 * then moved by arrow keys, the mouse wheel or hovering, while topRow keeps it in the visible
 * block. Enter or a mouse release over a row passes that file's absolute path to the game's
 * loadGame. render draws at most twenty rows starting at topRow, with the selected row in white.
 */
package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.KeyboardEx;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FilenameFilter;

import org.lwjgl.input.Keyboard;

public class LoadGameRenderer extends AbstractWindowRenderer {
    /**
     * Matches file names by the text after their last dot, ignoring case. The wanted extension is
     * normalised to lowercase with a leading dot, so "GAMESTATE" and ".gamestate" behave alike. A
     * name with no dot never matches.
     */
    private class ExtensionFilenamefilter implements FilenameFilter {
        String extension;

        public ExtensionFilenamefilter(String extension) {
            this.extension = extension.toLowerCase();

            if (!this.extension.startsWith(".")) {
                this.extension = "." + this.extension;
            }
        }

        private String getExtension(String fileName) {
            String result = null;
            int dotIndex = fileName.lastIndexOf('.');

            if (dotIndex >= 0) {
                result = fileName.substring(dotIndex).toLowerCase();
            }

            return result;
        }

        public boolean accept(File dir, String name) {
            String ext = getExtension(name);

            if (ext != null && ext.equals(extension)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Null until initialize runs. Afterwards it is never null, only possibly empty.
     */
    File[] files = null;
    private int topRow = 0;
    private int selectedIndex = 0;

    private static final Rectangle HEADER_BOUNDS = new Rectangle(0, 32, 512, 16);
    private static final int LINE_HEIGHT = 20;
    private static final int LAST_ROW = 19;
    private static final int COL_X = 64;
    private static final int TOP_ROW_Y = 64;

    /**
     * Clamps the index into the list. When the selection changes, it scrolls topRow just far
     * enough to keep the selection in view.
     */
    private void selectFile(int index) {
        if (index < 0) {
            index = 0;
        } else if (index >= files.length) {
            index = files.length - 1;
        }

        if (selectedIndex != index) {
            selectedIndex = index;
            if (index < topRow) {
                topRow = index;
            } else if (index >= topRow + LAST_ROW) {
                topRow = index - LAST_ROW;
            }
        }
    }

    /**
     * Maps a point in window coordinates to a file index, or -1 outside the 64..448 column, above
     * the first row, below the last drawn row, or past the last file.
     */
    private int getFileIndex(Point p) {
        if (p.x >= COL_X && p.x <= 448) {
            // floorDiv makes points just above the first row negative: y = 60 gives -1 and is
            // rejected, where plain division would give row 0. Example: y = 100 gives row 1.
            int index = Math.floorDiv(p.y - TOP_ROW_Y, LINE_HEIGHT);

            if (index < 0 || index > LAST_ROW) {
                return -1;
            }

            index += topRow;
            if (index >= files.length) return -1;
            return index;
        } else {
            return -1;
        }
    }

    public void handleMouseMoved(Point p) {
        p = translatePoint(p);
        int index = getFileIndex(p);

        if (index < 0) {
            return;
        } else {
            selectFile(index);
        }
    }

    public void handleMouseReleased(Point p) {
        p = translatePoint(p);
        int index = getFileIndex(p);

        if (index >= 0) {
            Global.game.loadGame(files[index].getAbsolutePath());
        }
    }

    /**
     * One wheel notch of 120 moves the selection by one row, opposite to the delta's sign. Deltas
     * under 120 in size truncate to no movement.
     */
    public void handleMouseWheelMoved(int x, int y, int delta) {
        selectFile(selectedIndex - delta / 120);
    }

    public void initialize() {
        File folder = new File(Global.SAVE_GAME_PATH);
        // listFiles returns null when the folder is missing or cannot be read, so that case
        // becomes an empty list.
        files = folder.listFiles(new ExtensionFilenamefilter(".gamestate"));
        if (files == null) {
            files = new File[0];
        }

        // Reverse order of files
        for (int i = 0; i < (files.length / 2); i++) {
            File temp = files[i];
            files[i] = files[files.length - 1 - i];
            files[files.length - 1 - i] = temp;
        }
    }

    /**
     * Coordinates are relative to the inner window and are shifted by its origin before drawing.
     */
    private void drawText(String text, int x, int y, int color) {
        x += Global.game.innerWindowBounds.x;
        y += Global.game.innerWindowBounds.y;
        Global.textRender.drawText(text, x, y, color, TextRenderer.TEXT_ALIGN_LEFT);
    }

    /**
     * Handle user input for the load game screen
     *
     * @param tics
     */
    public void doAction(long tics) {
        // Only one key is handled per call. Escape takes priority over navigation and Enter.
        if (KeyboardEx.isTapped(Keyboard.KEY_ESCAPE)) {
            Global.game.returnToGame();
        } else if (KeyboardEx.isTapped(Keyboard.KEY_DOWN)) {
            selectFile(selectedIndex + 1);
        } else if (KeyboardEx.isTapped(Keyboard.KEY_UP)) {
            selectFile(selectedIndex - 1);
        } else if (KeyboardEx.isTapped(Keyboard.KEY_RETURN)) {
            // Guards Enter against an empty list, where selectedIndex would not name a file.
            if (selectedIndex >= 0 && selectedIndex < files.length) {
                Global.game.loadGame(files[selectedIndex].getAbsolutePath());
            }
        }
    }

    public void openWindow() {
        Audio.get().playSound(Audio.MENU_SELECT);
    }

    public void closeWindow() {
    }

    public void render() {
        Global.images.mapBackgroundImage.draw(Global.game.innerWindowBounds.x, Global.game.innerWindowBounds.y);
        drawText("LOAD GAME", HEADER_BOUNDS, TextRenderer.TEXT_COLOR_BLACK, TextRenderer.TEXT_ALIGN_CENTER);

        if (files == null || files.length <= 0) {
            return;
        }

        int y = TOP_ROW_Y;

        // index counts visible rows from topRow. The break after row LAST_ROW limits drawing to
        // twenty rows.
        for (int index = 0; index < files.length; index++) {
            // Selected entry is drawn in white, the rest in black.
            int color = (topRow + index == selectedIndex) ? TextRenderer.TEXT_COLOR_WHITE : TextRenderer.TEXT_COLOR_BLACK;
            drawText(files[topRow + index].getName(), COL_X, y, color);
            y += LINE_HEIGHT;
            if (index >= LAST_ROW) {
                break;
            }
        }
    }
}

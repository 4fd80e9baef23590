package com.solderio.kilgazar.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solderio.kilgazar.TestStart;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/**
 * The Area Editor as Game.main opens it with "edit", on the shipped res/raw/mapareas.data. Needs a
 * display.
 */
public class AreaEditorFrameTest {

	@Test
	public void pickAnAreaAndCycleAWallWithAClick() throws Exception {
		TestStart.start();
		// The editor draws its tiles from this cache, so it is filled before the frame is built.
		EditorImageCache.cacheImages(3);
		EditorImageCache.cacheImages(4);
		AreaEditorFrame frame = new AreaEditorFrame();
		try {
			MapSelectorPanel selector = null;
			// Only the direct children of the content pane are searched. If the selector is not
			// among them, it stays null and the next line fails.
			for (Component component : frame.getContentPane().getComponents()) {
				if (component instanceof MapSelectorPanel) {
					selector = (MapSelectorPanel) component;
				}
			}
			// A new frame opens on area 0.
			assertEquals(0, selector.getMapNumber());

			// area 70 is the first forest boss area; switching to it loads it and changes nothing
			selector.setMapNumber(70);
			assertEquals(70, selector.getMapNumber());
			// Code 15 on the object plane at 8,8 shows that area 70's data was really read.
			assertEquals(15, GameState.map.getTile(Map.OBJECT_PLANE, 8, 8));
			// Saving stays disabled because loading an area marks nothing as changed.
			assertFalse(frame.fileSaveMenuItem.isEnabled());

			// a press near the east edge of tile 3,3 turns the open side into a solid wall
			assertEquals(Map.WALL_NONE, GameState.map.getWallCode(3, 3, Map.DIRECTION_EAST));
			// Tiles are 64 pixels. x = 3*64+60 = 252 is 4 pixels inside the east edge of tile 3,
			// and y = 224 is the tile's vertical middle.
			frame.handleMouseEvent(new MouseEvent(frame.editor, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
					3 * 64 + 60, 3 * 64 + 32, 1, false, MouseEvent.BUTTON1), true);
			assertEquals(Map.WALL_SOLID, GameState.map.getWallCode(3, 3, Map.DIRECTION_EAST));
			// Tiles 3,3 and 4,3 share this wall, so the neighbour's west side changes with it.
			assertEquals(Map.WALL_SOLID, GameState.map.getWallCode(4, 3, Map.DIRECTION_WEST));
			assertTrue(frame.fileSaveMenuItem.isEnabled());
		}
		finally {
			// The frame is disposed in finally, so a failed assertion does not leave the window
			// open.
			frame.dispose();
		}
	}
}

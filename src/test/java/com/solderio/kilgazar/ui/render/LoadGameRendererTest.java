package com.solderio.kilgazar.ui.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.TestStart;
import com.solderio.kilgazar.game.Game;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The debug load list (Ctrl+F8) with more saves than it shows: a click loads the save drawn under
 * it, through Game.loadGame.
 */
public class LoadGameRendererTest {

	@TempDir
	Path folder;

	private String loaded;

	@Test
	public void aClickLoadsOnlyASaveThatIsShown() throws Exception {
		TestStart.start();
		Game game = Global.game;
		// The save path and the game are globals, so they are restored in finally for the other
		// tests.
		String savePath = Global.SAVE_GAME_PATH;
		try {
			Global.SAVE_GAME_PATH = folder.toString();
			// 25 empty saves are more than the 20 rows the list shows.
			for (int index = 0;  index < 25;  index++) {
				new File(Global.SAVE_GAME_PATH, "save" + index + ".gamestate").createNewFile();
			}
			// The override only records the path, so no empty file is actually loaded.
			Global.game = new Game() {
				@Override
				public void loadGame(String file) {
					loaded = file;
				}
			};
			LoadGameRenderer list = new LoadGameRenderer();
			list.initialize();

			// rows are 20 pixels from y 64, twenty of them; the window sits at 0,0
			list.handleMouseReleased(new Point(100, 64 + 20 * 21 + 5));
			assertNull(loaded);
			// y = 64 + 45 = 109 is row 2, which loads files[2].
			list.handleMouseReleased(new Point(100, 64 + 20 * 2 + 5));
			assertEquals(list.files[2].getAbsolutePath(), loaded);
		}
		finally {
			Global.game = game;
			Global.SAVE_GAME_PATH = savePath;
		}
	}
}

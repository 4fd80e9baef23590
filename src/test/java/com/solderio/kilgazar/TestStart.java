package com.solderio.kilgazar;

import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.map.generator.TiledMapGenerator;
import com.solderio.kilgazar.provider.ImageCache;
import com.solderio.kilgazar.ui.render.AnimationRenderer;
import com.solderio.kilgazar.ui.render.GameRenderer;
import com.solderio.kilgazar.ui.render.StatusBarRenderer;
import com.solderio.kilgazar.ui.render.StatusPopupRenderer;

import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Runs, once per test run, what Game.main does before any mode starts (the debug log and the map
 * area table, with a new save folder instead of the player's), and the game object with the
 * renderers that players and monsters report to. Nothing here opens a window.
 */
public class TestStart {

	/**
	 * Setup runs once per JVM; synchronized so test classes running in parallel do not both run
	 * it.
	 */
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (!started) {
			// A new temporary folder keeps test saves away from the player's own.
			Global.SAVE_GAME_PATH = Files.createTempDirectory("kilgazar").toString();
			Global.debug = new Debug();
			TiledMapGenerator.initialize();
			Global.images = new ImageCache();

			Global.game = new Game();
			Global.game.renderer = new GameRenderer();
			Global.game.statusBar = new StatusBarRenderer();
			Global.game.animations = new AnimationRenderer();
			// the popups that players show, private to the game as createRenderers makes it
			Field popup = Game.class.getDeclaredField("popup");
			popup.setAccessible(true);
			popup.set(Global.game, new StatusPopupRenderer());
			// Set last, so setup that throws is tried again by the next test.
			started = true;
		}
	}
}

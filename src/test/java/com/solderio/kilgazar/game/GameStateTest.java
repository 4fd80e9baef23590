/*
 * Builds a two-player hot-seat level with the tiled generator, kills one player and one monster,
 * and saves the game to a temporary file. It then clears the global state and loads the file back.
 * The checks cover the map number, seed, tic count, seen flags and tiles, and that players and
 * living monsters sit again in the map's actor grid.
 */
package com.solderio.kilgazar.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solderio.kilgazar.TestStart;
import com.solderio.kilgazar.actors.Actor;
import com.solderio.kilgazar.actors.Monster;
import com.solderio.kilgazar.actors.Player;
import com.solderio.kilgazar.actors.Players;
import com.solderio.kilgazar.data.DataFileWriter;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.map.generator.TiledMapGenerator;
import com.solderio.kilgazar.provider.ActorProvider;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GameStateTest {

	@TempDir
	Path folder;

	@Test
	public void aSavedGameLoadsBack() throws Exception {
		TestStart.start();

		// a hot-seat level set up the way Game.goToNextLevel does it
		GameState.resetGlobalVariables();
		GameState.mapNumber = 1;
		GameState.incrementTics(125000);
		GameState.map = new TiledMapGenerator().generate(1, true, 2);
		// The seed is read after generate, so the load is checked against the value in effect when
		// the game was saved.
		long seed = GameState.mapSeed;
		GameState.map.spawnActors();
		Game.players = new Players(2);
		int[] codes = {1, 6};
		for (int index = 0;  index < 2;  index++) {
			Game.players.setPlayer(index, ActorProvider.createPlayer(codes[index]));
			Game.players.getPlayer(index).setPosition(GameState.map.getPlayerStart());
			Game.players.getPlayer(index).activate();
		}
		GameState.map.clearPlayerStarts();
		Game.players.startTurn();
		Player rogue = Game.players.getPlayer(1);
		rogue.setName("Rogue Anna");
		// the warrior dies and stays off the map
		Player warrior = Game.players.getPlayer(0);
		// Dealing exactly the current hit points kills the warrior, who is checked as dead after
		// the load.
		warrior.takeDamage(warrior.getHitPoints(), null);
		GameState.map.setHasTileBeenSeen(3, 4, 2);

		// one monster dies; only the living ones are saved
		Map map = GameState.map;
		Monster dead = (Monster) map.getActor(0);
		// The kill is credited to the rogue, which is why the loaded rogue must report one kill.
		dead.die(rogue);
		int living = map.getLivingActorCount();
		assertEquals(map.getActorCount() - 1, living);

		String file = folder.resolve("test.gamestate").toString();
		GameState.save(file);
		// subheader, map, seen tiles, two players, the living monsters
		DataFileWriter chunks = new DataFileWriter(file, "r");
		// The dead warrior still counts among the two player chunks; with 10 living monsters this
		// expects 15 chunks.
		assertEquals(3 + 2 + living, chunks.getChunkCount());
		chunks.close();
		// Globals, the seed and the players are cleared so that every check below can pass only
		// from the file.
		GameState.resetGlobalVariables();
		GameState.mapSeed = 0;
		Game.players = null;

		assertTrue(GameState.load(file));
		assertEquals(1, GameState.mapNumber);
		assertEquals(seed, GameState.mapSeed);
		assertEquals(125000, GameState.getTotalTics());
		assertEquals(1, GameState.map.getMapType());
		assertEquals(2, GameState.map.hasTileBeenSeenFlags(3, 4));
		assertEquals(map.getTile(Map.OBJECT_PLANE, 10, 10), GameState.map.getTile(Map.OBJECT_PLANE, 10, 10));

		assertEquals(2, Game.players.getPlayerCount());
		Player loaded = Game.players.getPlayer(1);
		assertEquals("Rogue Anna", loaded.getName());
		assertEquals(Player.ROGUE, loaded.getPlayerClass());
		assertEquals(1, loaded.getKills());
		assertEquals(rogue.getX(), loaded.getX());
		assertEquals(loaded, GameState.map.getActorAt(loaded.getX(), loaded.getY()));
		assertTrue(Game.players.getPlayer(0).isDead());
		// The dead warrior's tile must stay empty, while the living rogue is found at its saved
		// tile.
		assertEquals(null, GameState.map.getActorAt(warrior.getX(), warrior.getY()));

		assertEquals(living, GameState.map.getActorCount());
		for (int index = 0;  index < living;  index++) {
			Actor monster = GameState.map.getActor(index);
			assertNotNull(GameState.map.getActorAt(monster.getX(), monster.getY()));
			assertTrue(!monster.isDead());
		}
		assertEquals(null, GameState.map.getActorAt(dead.getX(), dead.getY()));
	}
}

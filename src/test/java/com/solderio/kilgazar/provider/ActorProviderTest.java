/*
 * Checks how ActorProvider turns object codes into actors. Monster codes spawn a Monster that
 * keeps its code and the given tile. Player start codes and any other code spawn nothing.
 * createPlayer picks the player class from the start code.
 */
package com.solderio.kilgazar.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solderio.kilgazar.TestStart;
import com.solderio.kilgazar.actors.Actor;
import com.solderio.kilgazar.actors.Monster;
import com.solderio.kilgazar.actors.Player;

import org.junit.jupiter.api.Test;

public class ActorProviderTest {

	@Test
	public void monsterCodesSpawnMonsters() throws Exception {
		TestStart.start();
		// The codes 8 to 39 are spread over the monster range; 40, past the last monster, spawns
		// nothing in the next test.
		for (int code : new int[] {8, 15, 25, 32, 39}) {
			Actor actor = ActorProvider.spawn(code, 4, 5);
			assertEquals(Monster.class, actor.getClass());
			assertEquals(code, actor.getObjectCode());
			assertEquals(4, actor.getX());
			assertEquals(5, actor.getY());
			assertFalse(ActorProvider.isPlayerStart(code));
		}
	}

	@Test
	public void playerStartsStayMarkersAndOtherCodesSpawnNothing() throws Exception {
		TestStart.start();
		// player starts are taken by Map.getPlayerStart after spawnActors, so spawn must skip them
		for (int code = ObjectProvider.PLAYER_WARRIOR_MALE;  code <= ObjectProvider.PLAYER_ROGUE_FEMALE;  code++) {
			assertTrue(ActorProvider.isPlayerStart(code));
			assertNull(ActorProvider.spawn(code, 0, 0));
		}
		// tombstone, decor column, past the last monster, items, stairs, pointer tiles
		for (int code : new int[] {ObjectProvider.PLAYER_TOMBSTONE, 13, 40, 256, 288, -5}) {
			assertFalse(ActorProvider.isPlayerStart(code));
			assertNull(ActorProvider.spawn(code, 0, 0));
		}
	}

	@Test
	public void createPlayerTakesTheClassFromTheCode() throws Exception {
		TestStart.start();
		Player magician = ActorProvider.createPlayer(ObjectProvider.PLAYER_MAGICIAN_FEMALE);
		assertEquals(ObjectProvider.PLAYER_MAGICIAN_FEMALE, magician.getObjectCode());
		assertEquals(Player.MAGICIAN, magician.getPlayerClass());
		// A male start code yields the same class as its female form, shown here for the rogue.
		assertEquals(Player.ROGUE, ActorProvider.createPlayer(ObjectProvider.PLAYER_ROGUE_MALE).getPlayerClass());
	}
}

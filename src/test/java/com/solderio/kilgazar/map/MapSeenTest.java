package com.solderio.kilgazar.map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * What the hot seat overhead map shows: the tiles any player has seen.
 */
public class MapSeenTest {

	@Test
	public void tilesSeenByAPlayerOrShownByShowAllCount() {
		// Tile 0 is ground and seen, tile 1 is ground but unseen, and tile 2 has no ground at all.
		Map map = new Map(3, 1);
		map.setTile(Map.GROUND_PLANE, 0, 0, 1);
		map.setTile(Map.GROUND_PLANE, 1, 0, 1);
		// A single flag value is enough for "any player".
		map.setHasTileBeenSeen(0, 0, 4);
		assertTrue(map.hasTileBeenSeenByAnyPlayer(0, 0));
		assertFalse(map.hasTileBeenSeenByAnyPlayer(1, 0));

		// showAll marks the ground seen by every player, and leaves empty tiles unseen
		map.showAll();
		assertTrue(map.hasTileBeenSeenByAnyPlayer(1, 0));
		// Tile 2,0 has no ground tile, so showAll leaves it unseen.
		assertFalse(map.hasTileBeenSeenByAnyPlayer(2, 0));
	}
}

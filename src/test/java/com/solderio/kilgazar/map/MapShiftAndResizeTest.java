package com.solderio.kilgazar.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solderio.kilgazar.TestStart;
import com.solderio.kilgazar.provider.ObjectProvider;

import java.awt.Point;

import org.junit.jupiter.api.Test;

/**
 * The map editor's Edit menu shift and the info panel's width spinner, on maps that hold objects of
 * two by two tiles.
 */
public class MapShiftAndResizeTest {

	private static Map groundMap(int width, int height) {
		Map map = new Map(width, height);
		for (int y = 0;  y < height;  y++) {
			for (int x = 0;  x < width;  x++) {
				map.setTile(Map.GROUND_PLANE, x, y, 1);
			}
		}
		return map;
	}

	@Test
	public void aShiftedObjectKeepsItsPointersAndItsBlocking() throws Exception {
		TestStart.start();
		Map map = groundMap(8, 8);
		// The table is two by two and based at 2,3, so it covers 2..3 by 3..4.
		map.setObjectTile(2, 3, ObjectProvider.TABLE_1_H);
		map.scanTiles();

		map.shift(Map.DIRECTION_SOUTH);
		// After one step south the base is 2,4, and the bottom-right tile 3,5 still points to it.
		assertEquals(new Point(2, 4), map.getObjectBaseTile(3, 5));
		assertTrue(map.isTileBlocked(3, 5));
		// Tile 3,3 was covered before the shift, so the old blocking must be cleared.
		assertFalse(map.isTileBlocked(3, 3));

		// shifted onto the east edge, the table's right column leaves the map
		for (int step = 0;  step < 5;  step++) {
			map.shift(Map.DIRECTION_EAST);
		}
		// Only the left column remains, and it still points to its base.
		assertEquals(new Point(7, 4), map.getObjectBaseTile(7, 5));
		assertTrue(map.isTileBlocked(7, 5));
	}

	@Test
	public void aNarrowerMapKeepsEveryObjectsPointers() throws Exception {
		TestStart.start();
		Map map = groundMap(8, 8);
		map.setObjectTile(1, 1, ObjectProvider.CARPET);
		map.setObjectTile(6, 5, ObjectProvider.TABLE_1_H);
		map.scanTiles();

		// the carpet does not block; the table is cut by the new edge
		map.setWidth(7);
		assertEquals(new Point(1, 1), map.getObjectBaseTile(2, 2));
		assertFalse(map.isTileBlocked(2, 2));
		// Tile 6,6 still points to the table base at 6,5.
		assertEquals(new Point(6, 5), map.getObjectBaseTile(6, 6));
		assertTrue(map.isTileBlocked(6, 6));
	}
}

/*
 * Saves a 20x12 map with set ground, overlay, wall, object and object-plane tiles over a file that
 * already holds a 64x64 map. It then reads it back and compares width, height, map type and all
 * four planes tile by tile.
 */
package com.solderio.kilgazar.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solderio.kilgazar.TestStart;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MapFileTest {

	@TempDir
	Path folder;

	@Test
	public void aSavedMapReadsBackTheSame() throws Exception {
		TestStart.start();
		File file = folder.resolve("test.map").toFile();

		// a larger map first, so the smaller one must replace the whole file
		new Map(64, 64).save(file);

		Map map = new Map(20, 12);
		map.setMapType(2);
		for (int y = 0;  y < 12;  y++) {
			for (int x = 0;  x < 20;  x++) {
				// Tiles where x + y is a multiple of 3, such as 0,0 or 1,2, get 12 and the rest
				// get 1, so neighbouring tiles differ.
				map.setTile(Map.GROUND_PLANE, x, y, (x + y) % 3 == 0 ? 12 : 1);
			}
		}
		map.setTile(Map.OVERLAY_PLANE, 5, 6, 14);
		map.setWallCode(4, 4, Map.DIRECTION_SOUTH, Map.WALL_CLOSED_DOOR);
		map.setObjectTile(10, 5, 288);
		map.setTile(Map.OBJECT_PLANE, 2, 3, 15);
		map.buildWalls();
		map.scanTiles();
		map.save(file);

		Map loaded = new Map(file);
		assertEquals(20, loaded.getWidth());
		assertEquals(12, loaded.getHeight());
		assertEquals(2, loaded.getMapType());
		for (int plane = 0;  plane < 4;  plane++) {
			for (int y = 0;  y < 12;  y++) {
				for (int x = 0;  x < 20;  x++) {
					// The message names the plane and tile, so a failure points to the first
					// differing cell.
					assertEquals(map.getTile(plane, x, y), loaded.getTile(plane, x, y), "plane " + plane + " at " + x + "," + y);
				}
			}
		}
	}
}

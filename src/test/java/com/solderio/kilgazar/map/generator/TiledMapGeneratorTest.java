package com.solderio.kilgazar.map.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.solderio.kilgazar.TestStart;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.MapAreaTileProvider;
import com.solderio.kilgazar.provider.ObjectProvider;

import org.junit.jupiter.api.Test;

/**
 * The shipped res/raw/mapareas.data, read as a new game reads it: whole levels built from it, and
 * its start areas on their own.
 */
public class TiledMapGeneratorTest {

	/**
	 * Boss object codes, indexed by map type 0 to 3.
	 */
	private static final int[] BOSSES = {15, 23, 31, 39};

	@Test
	public void everyMapTypeHasEachPlayerStartItsBossAndTheStartRoom() throws Exception {
		TestStart.start();
		TiledMapGenerator generator = new TiledMapGenerator();

		for (int mapType = 0;  mapType < 4;  mapType++) {
			// 1 and 6 players, the fewest and the most starts.
			for (int players : new int[] {1, 6}) {
				Map map = generator.generate(mapType, true, players);
				assertNotNull(map, "map type " + mapType + ", " + players + " players");
				// Every level is 64 wide, whatever the map type or number of players.
				assertEquals(64, map.getWidth());
				assertEquals(mapType, map.getMapType());
				// Code 1 on the object plane is counted as a player start, one per player.
				assertEquals(players, count(map, 1), "player starts");
				assertEquals(1, count(map, BOSSES[mapType]), "boss");
				// A wall is shared by two tiles, so one closed door is counted from both sides as
				// 2 faces.
				assertEquals(2, countClosedDoorFaces(map), "closed door");
				assertEquals(1, count(map, ObjectProvider.SKULL_MONUMENT), "skull monument");
			}
		}
	}

	/**
	 * A level removes or opens its containers at random, so the start areas' chest and barrel are
	 * checked in the data file. Each map type has 75 areas, its six start areas at 40 to 45.
	 */
	@Test
	public void everyStartAreaHoldsAClosedChestAndAClosedBarrel() throws Exception {
		TestStart.start();
		MapAreaTileProvider areas = new MapAreaTileProvider(false);

		for (int mapType = 0;  mapType < 4;  mapType++) {
			// Areas 75*mapType+40 to +45; map type 2, for example, gives areas 190 to 195.
			for (int index = 75 * mapType + 40;  index < 75 * mapType + 46;  index++) {
				Map area = areas.getMap(index);
				assertEquals(1, count(area, ObjectProvider.CHEST_1_CLOSED), "closed chest in area " + index);
				assertEquals(1, count(area, ObjectProvider.BARREL_CLOSED), "closed barrel in area " + index);
			}
		}
	}

	/**
	 * Counts only the object-plane tiles that hold exactly this code.
	 */
	private static int count(Map map, int objectCode) {
		int count = 0;
		for (int y = 0;  y < map.getHeight();  y++) {
			for (int x = 0;  x < map.getWidth();  x++) {
				if (map.getTile(Map.OBJECT_PLANE, x, y) == objectCode) {
					count++;
				}
			}
		}
		return count;
	}

	private static int countClosedDoorFaces(Map map) {
		int count = 0;
		for (int y = 0;  y < map.getHeight();  y++) {
			for (int x = 0;  x < map.getWidth();  x++) {
				// This loop relies on NORTH to WEST being consecutive ascending constants.
				for (int direction = Map.DIRECTION_NORTH;  direction <= Map.DIRECTION_WEST;  direction++) {
					if (map.getWallCode(x, y, direction) == Map.WALL_CLOSED_DOOR) {
						count++;
					}
				}
			}
		}
		return count;
	}
}

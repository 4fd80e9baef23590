package com.solderio.kilgazar.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.solderio.kilgazar.TestStart;
import com.solderio.kilgazar.actors.Monster;
import com.solderio.kilgazar.game.GameState;

import java.awt.Point;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A 7x3 floor with a wall down the middle between columns 3 and 4; each test opens it its own way.
 */
public class PathfinderTest {

	/**
	 * The map is rebuilt before each test, so changes to its walls never carry over.
	 */
	private Map map;

	@BeforeEach
	public void setUp() throws Exception {
		TestStart.start();
		map = new Map(7, 3);
		for (int y = 0;  y < 3;  y++) {
			for (int x = 0;  x < 7;  x++) {
				map.setTile(Map.GROUND_PLANE, x, y, 1);
			}
			// The wall runs the full height, so every row is blocked until a test opens a gap.
			map.setWallCode(3, y, Map.DIRECTION_EAST, Map.WALL_SOLID);
		}
		// Pathfinder is given no map, so the map is also installed as GameState.map.
		GameState.map = map;
	}

	private static ArrayList<Point> find(int x1, int y1, int x2, int y2, boolean canOpenDoors, boolean goThroughActors) {
		// A limit of 50 steps is far more than any path on a 7x3 map needs.
		return new Pathfinder(50).findPath(x1, y1, x2, y2, canOpenDoors, goThroughActors);
	}

	// every step is one tile north, east, south or west, and the path starts on the start tile
	private static void assertPath(ArrayList<Point> path, int length, int x1, int y1, int x2, int y2) {
		assertNotNull(path);
		// The length counts tiles, including the start and the goal, so steps = length - 1.
		assertEquals(length, path.size());
		assertEquals(new Point(x1, y1), path.get(0));
		assertEquals(new Point(x2, y2), path.get(path.size() - 1));
		for (int i = 1;  i < path.size();  i++) {
			Point a = path.get(i - 1);
			Point b = path.get(i);
			assertEquals(1, Math.abs(a.x - b.x) + Math.abs(a.y - b.y));
		}
	}

	@Test
	public void goesAroundAWall() {
		map.setWallCode(3, 2, Map.DIRECTION_EAST, Map.WALL_NONE);
		// 3,0 -> 4,0 is walled, so the shortest way goes down to row 2 and back: 2 + 1 + 2 steps
		ArrayList<Point> path = find(3, 0, 4, 0, false, false);
		// 6 tiles are 5 steps: two down, one across, two up.
		assertPath(path, 6, 3, 0, 4, 0);
		assertEquals(new Point(3, 2), path.get(2));
		assertEquals(new Point(4, 2), path.get(3));
	}

	@Test
	public void onlyDoorOpenersPassAClosedDoor() {
		map.setWallCode(3, 1, Map.DIRECTION_EAST, Map.WALL_CLOSED_DOOR);
		// 7 tiles run straight along row 1, from 0 to 6.
		assertPath(find(0, 1, 6, 1, true, false), 7, 0, 1, 6, 1);
		// A path that cannot be found is null, not an empty list.
		assertNull(find(0, 1, 6, 1, false, false));

		map.setWallCode(3, 1, Map.DIRECTION_EAST, Map.WALL_OPEN_DOOR);
		// An open door passes without canOpenDoors.
		assertPath(find(0, 1, 6, 1, false, false), 7, 0, 1, 6, 1);
	}

	@Test
	public void noPathWhenWalledIn() {
		// Allowing doors and actors does not get through a solid wall.
		assertNull(find(0, 0, 6, 2, true, true));
	}

	@Test
	public void actorsBlockTheWayButNotTheGoal() {
		map.setWallCode(3, 1, Map.DIRECTION_EAST, Map.WALL_NONE);
		map.setActorAt(3, 1, new Monster(8, 3, 1));

		// the only gap is taken, yet the actor itself can be reached to attack it
		assertNull(find(0, 1, 6, 1, false, false));
		// 4 tiles, ending on the monster's own tile.
		assertPath(find(0, 1, 3, 1, false, false), 4, 0, 1, 3, 1);
		// the second search of a monster walks through other actors
		assertPath(find(0, 1, 6, 1, false, true), 7, 0, 1, 6, 1);
	}

	@Test
	public void noPathBeyondTheStepLimit() {
		map.setWallCode(3, 1, Map.DIRECTION_EAST, Map.WALL_NONE);
		// 0,1 to 6,1 is 6 steps. A limit of 6 passes and 5 fails, so the limit counts steps, not
		// tiles.
		assertPath(new Pathfinder(6).findPath(0, 1, 6, 1, false, false), 7, 0, 1, 6, 1);
		assertNull(new Pathfinder(5).findPath(0, 1, 6, 1, false, false));
	}
}

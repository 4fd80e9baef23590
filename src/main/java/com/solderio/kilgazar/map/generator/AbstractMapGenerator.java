package com.solderio.kilgazar.map.generator;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.FloorProvider;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * Base for map generators: subclasses build the map, this class runs generation and joins separate
 * open areas with carved paths.
 */
public abstract class AbstractMapGenerator
{
	protected abstract Map generate(int width, int height, int mapType, boolean isBossLevel, int numPlayers);

    public class MapLoader  implements Runnable
	{
		private Map map;
		private int width;
		private int height;
        private int mapType;
        private boolean bossLevel;
        private int playerCount;

		public MapLoader(int width, int height, int mapType, boolean bossLevel, int playerCount)
		{
			this.width = width;
			this.height = height;
            this.mapType = mapType;
            this.bossLevel = bossLevel;
            this.playerCount = playerCount;
		}

		public void run()
		{
			map = generate(width, height, mapType, bossLevel, playerCount);
		}

		public Map getMap() { return map; }
	}

	/**
	 * Maps are always 64x64 here. With no game window the map is built on the calling thread;
	 * otherwise a worker thread builds it while this thread keeps refreshing the game, so the
	 * display stays live during generation.
	 */
	public Map generate(int mapType, boolean bossLevel, int playerCount)
	{
		Global.debug.printf("Generating map type %d (boss: %b, number of players: %d)%n", mapType, bossLevel, playerCount);
		if (Global.game == null)
			return generate(64, 64, mapType, bossLevel, playerCount);
		// generate a new map, show progress
		MapLoader loader = new MapLoader(64, 64, mapType, bossLevel, playerCount);
		Thread t = new Thread(loader);
		t.start();
		while (t.isAlive())
			Global.game.refresh();
		// One more refresh after the worker ends; getMap is read only after the thread is dead, so
		// the finished map is seen.
		Global.game.refresh();
		return loader.getMap();
	}

	protected boolean connectAreas(Map map, boolean reportErrors)
	{
		DisjointSet set = generateDisjointSet(map);
		return connectAreas(map, set, reportErrors);
	}

	/**
	 * Groups open tiles into areas: a tile joins its left or up neighbour only when the shared
	 * wall is open or a door, so adjacent floors behind a wall stay separate areas.
	 */
	private DisjointSet generateDisjointSet(Map map)
	{
		DisjointSet set = new DisjointSet(map.getWidth(), map.getHeight());
		for (int y = 0; y < map.getHeight(); y++)
			for (int x = 0; x < map.getWidth(); x++)
				if (isOpenTile(map, x, y, false))
				{
					if (x > 0 && isOpenTile(map, x - 1, y, false) && (map.isOpenWall(x, y, Map.DIRECTION_WEST) ||
							map.isDoor(x, y, Map.DIRECTION_WEST)))
					{
						int root1 = set.find(x, y);
						int root2 = set.find(x - 1, y);
						if (root1 != root2)
							set.union(root1, root2);
					}
					if (y > 0 && isOpenTile(map, x, y - 1, false) && (map.isOpenWall(x, y, Map.DIRECTION_NORTH) ||
							map.isDoor(x, y, Map.DIRECTION_NORTH)))
					{
						int root1 = set.find(x, y);
						int root2 = set.find(x, y - 1);
						if (root1 != root2)
							set.union(root1, root2);
					}
					// Touching every open tile gives isolated tiles their own set, so each counts
					// as an area in splitSets.
					set.find(x, y);
				}
		return set;
	}

	/**
	 * Uses unblocked tiles instead of floor type; any second area is an error, and the message
	 * carries the map seed so the map can be reproduced.
	 */
	public void validateMap(Map map) throws Exception
	{
		DisjointSet set = new DisjointSet(map.getWidth(), map.getHeight());
		for (int y = 0; y < map.getHeight(); y++)
			for (int x = 0; x < map.getWidth(); x++)
				if (!map.isTileBlocked(x, y))
				{
					if (x > 0 && !map.isTileBlocked(x - 1, y) && (map.isOpenWall(x, y, Map.DIRECTION_WEST) ||
							map.isDoor(x, y, Map.DIRECTION_WEST)))
					{
						int root1 = set.find(x, y);
						int root2 = set.find(x - 1, y);
						if (root1 != root2)
							set.union(root1, root2);
					}
					if (y > 0 && !map.isTileBlocked(x, y - 1) && (map.isOpenWall(x, y, Map.DIRECTION_NORTH) ||
							map.isDoor(x, y, Map.DIRECTION_NORTH)))
					{
						int root1 = set.find(x, y);
						int root2 = set.find(x, y - 1);
						if (root1 != root2)
							set.union(root1, root2);
					}
					set.find(x, y);
				}
		int areaCount = set.splitSets().size();
		if (areaCount > 1)
		{
			set.dump();
			throw new Exception("Map has unconnected areas!  Map seed: " + GameState.mapSeed + ".");
		}
	}

	/**
	 * A tile counts as open only if its floor type is 1 or 2 and it is not blocked; every other
	 * type is closed. The low four bits of layer 0 hold the floor code.
	 */
	private boolean isOpenTile(Map map, int x, int y, boolean checkForConnectibleFloor)
	{
        // Find out whether the tile is open.
		int code = map.getTile(Map.GROUND_PLANE, x, y) & 0xf;
		switch (FloorProvider.getFloorType(code))
		{
			case FloorProvider.TYPE_FLOOR:
				if (checkForConnectibleFloor)
				{
					// when requested, only floors that paths can be opened into count as open
					if (!FloorProvider.isConnectibleFloor(code))
						return false;
				}
				return !map.isTileBlocked(x, y);
			case FloorProvider.TYPE_WATER:
				return !map.isTileBlocked(x, y);
			default:
				return false;
		}
	}

	/**
	 * Joins areas one pair at a time, nearest pair first, until one area remains. Returns false if
	 * no remaining pair can be reached by a straight run.
	 */
	protected boolean connectAreas(Map map, DisjointSet set, boolean reportErrors)
	{
		int roomCount;

		Hashtable<Integer, ArrayList<Point>> sets = set.splitSets();
		Global.debug.println("BEFORE connect: " + sets.size());
		roomCount = sets.size();
		// Each pass merges exactly two sets, so the count falls by one per pass and the loop ends
		// after at most the starting count minus one passes.
		while (roomCount > 1)
		{
			// get the two closest points of different disjoint areas
			Point[] points = getClosestRoomPairPoints(map, set);
			// make sure the points are valid (i.e. we found a suitable distance)
			if (points[0].x == -1)
			{
				Global.debug.println("Can't connect any more areas.");
				sets = set.splitSets();
				if (reportErrors)
				{

					if (Global.game == null)
						Global.showMessageDialog("Could not connect any more areas!\nRemaining area count: " + sets.size(),
								"Error", JOptionPane.ERROR_MESSAGE);
					else
					{
						GameState.map = map;
						Global.reportException("Could not connect any more areas!\nRemaining area count: " + sets.size());
					}
				}
				Global.debug.println("AFTER connect: " + sets.size());
				if (reportErrors)
					set.dump();
				return false;
			}
			// get the roots for the two sets to connect
			int root1 = set.find(points[0]);
			int root2 = set.find(points[1]);
			assert root1 > 0 : String.format("No root found at %d, %d", points[0].x, points[0].y);
			assert root2 > 0 : String.format("No root found at %d, %d", points[1].x, points[1].y);
			assert root1 != root2;
			// The path takes the floor code of its first endpoint.
			int floorCode = map.getTile(Map.GROUND_PLANE, points[0].x, points[0].y) & 0xf;
			// then open a path between them
			// first, check if the path is vertical or horizontal - if the x's are the same, it's vertical
			if (points[0].x == points[1].x)
			{
				// vertical open path
				for (int y = points[0].y; y <= points[1].y; y++)
				{
					setTileToFloor(map, points[0].x, y, floorCode, set, root1);
					// open walls left and right, as necessary
					int sideCode = map.getTile(Map.GROUND_PLANE, points[0].x ^ 1, y);
					if (sideCode == 0 || FloorProvider.isConnectibleFloor(sideCode))
						setTileToFloor(map, points[0].x ^ 1, y, floorCode, set, root1);
				}
			}
			else
			{
				// horizontal open path
				for (int x = points[0].x; x <= points[1].x; x++)
				{
					setTileToFloor(map, x, points[0].y, floorCode, set, root1);
					// open walls above and below, as necessary
					int sideCode = map.getTile(Map.GROUND_PLANE, x, points[0].y ^ 1);
					if (sideCode == 0 || FloorProvider.isConnectibleFloor(sideCode))
						setTileToFloor(map, x, points[0].y ^ 1, floorCode, set, root1);
				}
			}
			// now make sure that the entire disjoint array records these areas as one
			set.union(root1, root2);
			roomCount--;
		}
		sets = set.splitSets();
		Global.debug.println("AFTER connect: " + sets.size());
		return true;
	}

	/**
	 * Searches only straight down and straight right from each connectible open tile, stopping at
	 * the first open tile or at any non-wall tile. Ties are broken by a coin flip. Returns (-1,-1)
	 * points when nothing is found; the starting minimum of width + height is beyond any reachable
	 * distance.
	 */
	private Point[] getClosestRoomPairPoints(Map map, DisjointSet set)
	{
		int minDist = map.getWidth() + map.getHeight();
		int dist;
		Point closestPoint1 = new Point(-1, -1);
		Point closestPoint2 = new Point(-1, -1);

		for (int y = 0; y < map.getHeight(); y++)
			for (int x = 0; x < map.getWidth(); x++)
				// check for an open area
				if (isOpenTile(map, x, y, true))
				{
					int startRoom = set.find(x, y);
					// go down until we hit blocking terrain - test each tile for a new room and distance
					for (int y2 = y + 1; y2 < map.getHeight(); y2++)
						if (isOpenTile(map, x, y2, true))
						{
							// see if this room is different
							int testRoom = set.find(x, y2);
							if (testRoom != startRoom)
							{
								// if it is, see if it is the closest
								dist = y2 - y;
								if (dist < minDist || (dist == minDist && Global.getRandomNumber(2) == 0))
								{
									minDist = dist;
									closestPoint1.x = x;
									closestPoint1.y = y;
									closestPoint2.x = x;
									closestPoint2.y = y2;
								}
							}
							break;
						}
						else if ((map.getTile(Map.GROUND_PLANE, x, y2) & 0xf) != 0)
							break;
					// go right until we hit blocking terrain
					for (int x2 = x + 1; x2 < map.getWidth(); x2++)
						// test each tile for a new room and distance
						if (isOpenTile(map, x2, y, true))
						{
							// see if this room is different
							int testRoom = set.find(x2, y);
							if (testRoom != startRoom)
							{
								// if it is, see if it is the closest
								dist = x2 - x;
								if (dist < minDist || (dist == minDist && Global.getRandomNumber(2) == 0))
								{
									minDist = dist;
									closestPoint1.x = x;
									closestPoint1.y = y;
									closestPoint2.x = x2;
									closestPoint2.y = y;
								}
								else
									break;
							}
							break;
						}
						else if ((map.getTile(Map.GROUND_PLANE, x2, y) & 0xf) != 0)
							break;
				}
		return new Point[] { closestPoint1, closestPoint2 };
	}

	/**
	 * Returns the floor code written, or 0 if the tile was left alone. Each open connectible
	 * neighbour adds one chance in four: with 3 open neighbours the tile opens 3 times in 4.
	 */
	protected int tryToOpenTile(Map map, int x, int y, int newFloorCode)
	{
		if (FloorProvider.getFloorTileGroup(newFloorCode) == FloorProvider.HALLWAY_TILE_GROUP)
			return 0;
        // check to see if the tile for the specified code can become a floor
        if (!FloorProvider.isConnectibleFloor(newFloorCode))
            return 0;
        // try to open it
		// examine the adjacent tiles to see if they are open
		int chance = 0;
		if (x > 0 && isOpenTile(map, x - 1, y, true))
			chance++;
		if (y > 0 && isOpenTile(map, x, y - 1, true))
			chance++;
		if (x < map.getWidth() - 1 && isOpenTile(map, x + 1, y, true))
			chance++;
		if (y < map.getHeight() - 1 && isOpenTile(map, x, y + 1, true))
			chance++;
		// if none of the adjacent tiles are open we have nothing to path
		// to, so we can't open the tile
        if (chance == 0)
            return 0;
		int pick = Global.getRandomNumber(4);
		// there is a chance the tile will be opened
		if (pick < chance)
		{
			// floor codes that can have shorelines are replaced with floor code 1
			if (FloorProvider.floorCodeCanHaveShoreline(newFloorCode))
				newFloorCode = 1;
			setTileToFloor(map, x, y, newFloorCode);
			return newFloorCode;
		}
		return 0;
	}

	/**
	 * A wall (0) always becomes floor; floor code 1 is replaced only by floors of tile group 2 or
	 * 5; other floors are kept. The tile and any connectible neighbours are tagged with root, and
	 * walls toward those neighbours are opened.
	 */
	protected void setTileToFloor(Map map, int x, int y, int newFloorCode, DisjointSet set, int root)
	{
		int floorCode = map.getTile(Map.GROUND_PLANE, x, y) & 0xf;
		boolean changeTile;
		switch (floorCode)
		{
			case 0:
				changeTile = true;
				break;
			case 1:
				switch (FloorProvider.getFloorTileGroup(newFloorCode))
				{
					case FloorProvider.HALLWAY_TILE_GROUP:
					case FloorProvider.PATH_TILE_GROUP:
						changeTile = true;
						break;
					default:
						changeTile = false;
						break;
				}
				break;
			default:
				changeTile = false;
				break;
		}
		if (changeTile)
		{
			map.setTile(Map.GROUND_PLANE, x, y, newFloorCode);
			// Carved tiles must be unblocked or the area checks would still see them as closed.
			map.setTileBlocked(x, y, false);
		}
		set.put(x, y, root);
		// check for adjacent paths
		// only open walls toward floors that can be connected
		if (y > 0 && FloorProvider.isConnectibleFloor(map.getTile(Map.GROUND_PLANE, x, y - 1)))
		{
			map.setWallCode(x, y, Map.DIRECTION_NORTH, Map.WALL_NONE);
			set.put(x, y - 1, root);
		}
		if (y < map.getHeight() - 1 && FloorProvider.isConnectibleFloor(map.getTile(Map.GROUND_PLANE, x, y + 1)))
		{
			map.setWallCode(x, y, Map.DIRECTION_SOUTH, Map.WALL_NONE);
			set.put(x, y + 1, root);
		}
		if (x > 0 && FloorProvider.isConnectibleFloor(map.getTile(Map.GROUND_PLANE, x - 1, y)))
		{
			map.setWallCode(x, y, Map.DIRECTION_WEST, Map.WALL_NONE);
			set.put(x - 1, y, root);
		}
		if (x < map.getWidth() - 1 && FloorProvider.isConnectibleFloor(map.getTile(Map.GROUND_PLANE, x + 1, y)))
		{
			map.setWallCode(x, y, Map.DIRECTION_EAST, Map.WALL_NONE);
			set.put(x + 1, y, root);
		}
	}

	/**
	 * Same as the other overload but changes only wall tiles and keeps no area bookkeeping.
	 */
	protected void setTileToFloor(Map map, int x, int y, int floorCode)
	{
		if ((map.getTile(Map.GROUND_PLANE, x, y) & 0xf) == 0)
		{
			map.setTile(Map.GROUND_PLANE, x, y, floorCode);
			map.setTileBlocked(x, y, false);
		}
		// check for adjacent paths
		if (y > 0 && FloorProvider.isConnectibleFloor(map.getTile(Map.GROUND_PLANE, x, y - 1)))
			map.setWallCode(x, y, Map.DIRECTION_NORTH, Map.WALL_NONE);
		if (y < map.getHeight() - 1 && FloorProvider.isConnectibleFloor(map.getTile(Map.GROUND_PLANE, x, y + 1)))
			map.setWallCode(x, y, Map.DIRECTION_SOUTH, Map.WALL_NONE);
		if (x > 0 && FloorProvider.isConnectibleFloor(map.getTile(Map.GROUND_PLANE, x - 1, y)))
			map.setWallCode(x, y, Map.DIRECTION_WEST, Map.WALL_NONE);
		if (x < map.getWidth() - 1 && FloorProvider.isConnectibleFloor(map.getTile(Map.GROUND_PLANE, x + 1, y)))
			map.setWallCode(x, y, Map.DIRECTION_EAST, Map.WALL_NONE);
	}
}

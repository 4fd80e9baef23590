package com.solderio.kilgazar.map.generator;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.FloorProvider;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds caves with cellular automata on an int grid, then maps grid values to floor codes.
 */
public class CaveGenerator extends AbstractMapGenerator
{
    private static final int WALL_CHANCE = 40;
    private int[][] grid;
    DisjointSet set;
    private static final int STEP_1_CUTOFF = 5;
    private static final int STEP_2_CUTOFF = 2;
	private static final int MAXIMUM_RIVER_WIDTH = 6;
	private static final int MINIMUM_RIVER_WIDTH = 4;
	private static final int VERTICAL = 0;
	private static final int HORIZONTAL = 1;
    private int width;
    private int height;
    private static final int WALL = 0;
    private static final int FLOOR1 = 1;
    private static final int FLOOR2 = 2;
	private static final int FLOOR3 = 4;
	private static final int WATER = 8;

	@Override
	public Map generate(int width, int height, int mapType, boolean isBossLevel, int numPlayers)
	{
        // Seeded from the clock, so each cave differs and cannot be repeated from a stored seed.
        Global.setRandomSeed(System.currentTimeMillis());
        this.width = width;
        this.height = height;
        grid = new int[width][height];
        generateGrid();
        Map map = convertGridToMap();
        map.setMapType(mapType);
        // The grid is released after use; width and height fields are reused on the next call.
        this.grid = null;
        return map;
	}

	/**
	 * Random fill, then three smoothing passes that also seed floor in wide open spaces, then one
	 * pass that only smooths.
	 */
	protected void generateGrid()
	{
		randomizeGrid(this.grid);
		// apply cellular automata a number of times
		for (int pass = 0; pass < 3; pass++)
			performCellularAutomataType1(this.grid);
		for (int pass = 0; pass < 1; pass++)
			performCellularAutomataType2(this.grid);
	}

	/**
	 * Cuts a water band that meanders across the map, drawn as rectangles whose edges shift by
	 * -2..+2 each step and whose width is kept between 4 and 6.
	 */
	protected void generateRiver(int direction)
	{
		int x1, y1, x2, y2, x, y;

		int[][] waterGrid = new int[width][height];
		// randomly generate water for the cave
		int riverWidthRange = 2;
		switch (direction)
		{
			case VERTICAL:
				// generate a line that meanders from top to bottom
				x1 = width / 4 + Global.getRandomNumber(width / 2);
				x2 = x1 + MINIMUM_RIVER_WIDTH + Global.getRandomNumber(riverWidthRange);
				if (x2 >= width)
					x2 = width - 1;
				y1 = 0;
				y2 = MINIMUM_RIVER_WIDTH + Global.getRandomNumber(riverWidthRange);
				while (y1 < height)
				{
					// fill in the square intersections
					for (y = y1; y < y2; y++)
						for (x = x1; x < x2; x++)
							waterGrid[x][y] = 1;
					// change river vector and width
					x1 += Global.getRandomNumber(5) - 2;
					x2 += Global.getRandomNumber(5) - 2;
					if (x1 < 0)
						x1 = 0;
					// make sure the width isn't too large or small
					if (x2 - x1 < MINIMUM_RIVER_WIDTH)
						x2 = x1 + MINIMUM_RIVER_WIDTH;
					if (x2 - x1 > MAXIMUM_RIVER_WIDTH)
						x2 = x1 + MAXIMUM_RIVER_WIDTH;
					if (x2 >= width)
						x2 = width - 1;
					// prepare for next loop
					y1 = y2;
					y2 = y1 + MINIMUM_RIVER_WIDTH + Global.getRandomNumber(riverWidthRange);
					if (y2 >= height)
						y2 = height;
				}
				break;
			case HORIZONTAL:
				// generate a line that meanders from left to right
				y1 = height / 4 + Global.getRandomNumber(height / 2);
				y2 = y1 + MINIMUM_RIVER_WIDTH + Global.getRandomNumber(riverWidthRange);
				if (y2 >= height)
					y2 = height - 1;
				x1 = 0;
				x2 = MINIMUM_RIVER_WIDTH + Global.getRandomNumber(riverWidthRange);
				while (x1 < width)
				{
					// fill in the square intersections
					for (y = y1; y < y2; y++)
						for (x = x1; x < x2; x++)
							waterGrid[x][y] = 1;
					// change river vector and width
					y1 += Global.getRandomNumber(5) - 2;
					y2 += Global.getRandomNumber(5) - 2;
					if (y1 < 0)
						y1 = 0;
					// make sure the width isn't too large or small
					if (y2 - y1 < MINIMUM_RIVER_WIDTH)
						y2 = y1 + MINIMUM_RIVER_WIDTH;
					if (y2 - y1 > MAXIMUM_RIVER_WIDTH)
						y2 = y1 + MAXIMUM_RIVER_WIDTH;
					if (y2 >= height)
						y2 = height - 1;
					// prepare for next loop
					x1 = x2;
					x2 = x1 + MINIMUM_RIVER_WIDTH + Global.getRandomNumber(riverWidthRange);
					if (x2 >= width)
						x2 = width;
				}
				break;
		}
		// now apply the water grid to the map
		for (y = 0; y < height; y++)
			for (x = 0; x < width; x++)
				if (waterGrid[x][y] == 1)
					this.grid[x][y] = WATER;
	}

	/**
	 * Areas of 10 tiles or fewer become wall and are removed from the set.
	 */
	protected void cleanGrid()
	{
		// now remove small areas that have been generated
		Hashtable<Integer, ArrayList<Point>> sets = set.splitSets();

		// see if any of the sets are under our minimum area
		Enumeration<Integer> e = sets.keys();
		int tileCount;
		while (e.hasMoreElements())
		{
			Integer key = e.nextElement();
			ArrayList<Point> points = sets.get(key);
			tileCount = points.size();
			if (tileCount <= 10)
			{
				// remove them from the map, they are far too small
				for (int index = 0; index < tileCount; index++)
				{
					Point tile = points.get(index);
					// make sure to erase the tile and its land type array element
					this.grid[tile.x][tile.y] = WALL;
					set.remove(tile);
				}
			}
		}
	}

	/**
	 * Grid values map to floor codes: wall 0, floors 1, 2, 3, water 12. Unknown values leave the
	 * tile untouched.
	 */
	protected Map convertGridToMap()
	{
		Map map = new Map(width, height);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				switch (this.grid[x][y])
				{
					case WALL:
						map.setTile(Map.GROUND_PLANE, x, y, FloorProvider.SOLID_TILE);
						break;
					case FLOOR1:
						map.setTile(Map.GROUND_PLANE, x, y, FloorProvider.FLOOR_TILE_1);
						break;
					case FLOOR2:
						map.setTile(Map.GROUND_PLANE, x, y, FloorProvider.FLOOR_TILE_2);
						break;
					case FLOOR3:
						map.setTile(Map.GROUND_PLANE, x, y, FloorProvider.FLOOR_TILE_3);
						break;
					case WATER:
						map.setTile(Map.GROUND_PLANE, x, y, FloorProvider.WATER_TILE_1);
						break;
				}
			}
		return map;
	}

	private void randomizeGrid(int[][] grid)
    {
        // randomize the baseline array values based on a predetermined % chance
        for (int y = 0; y < this.height; y++)
            for (int x = 0; x < this.width; x++)
            {
                if (Global.getRandomNumber(100) < WALL_CHANCE)
                    grid[x][y] = WALL;
                else
                    grid[x][y] = FLOOR1;
            }
    }

    /**
     * A cell becomes floor when fewer than 5 of its 3x3 block are walls and more than 2 of its
     * 21-cell radius-2 block are walls; the second rule refills large empty spaces.
     */
    private void performCellularAutomataType1(int[][] grid)
    {
        // Writes into a copy so every cell reads the previous generation, not cells already
        // updated this pass.
        int[][] grid2 = new int[this.width][this.height];
        // apply the algorithm with a 1 step cutoff value of 5, and a 2 step cutoff value of 2
        for (int y = 0; y < this.height; y++)
            for (int x = 0; x < this.width; x++)
            {
                if (getWallCount1Step(grid, x, y) < STEP_1_CUTOFF && getWallCount2Step(grid, x, y) > STEP_2_CUTOFF)
                    grid2[x][y] = FLOOR1;
                else
                    grid2[x][y] = WALL;
            }
        // now apply the changes of the second grid to the first
        for (int y = 0; y < this.height; y++)
            for (int x = 0; x < this.width; x++)
                grid[x][y] = grid2[x][y];
    }

    private void performCellularAutomataType2(int[][] grid)
    {
        int[][] grid2 = new int[this.width][this.height];
        // apply the algorithm with a 1 step cutoff value of 5
        for (int y = 0; y < this.height; y++)
            for (int x = 0; x < this.width; x++)
            {
                if (getWallCount1Step(grid, x, y) >= STEP_1_CUTOFF)
                    grid2[x][y] = WALL;
                else
                    grid2[x][y] = FLOOR1;
            }
        // now apply the changes of the second grid to the first
        for (int y = 0; y < this.height; y++)
            for (int x = 0; x < this.width; x++)
                grid[x][y] = grid2[x][y];
    }

	/**
	 * The 3x3 count includes the cell itself and treats off-map cells as walls, so edges tend
	 * toward wall.
	 */
	private int getWallCount1Step(int[][] grid, int x, int y)
    {
        // count the walls within one step of the specified point
        int count = 0;
        for (int ty = y - 1; ty <= y + 1; ty++)
            for (int tx = x - 1; tx <= x + 1; tx++)
            {
                if (tx < 0 || ty < 0 || tx >= this.width || ty >= this.height)
                    // treat out of bounds as walls
                    count++;
                else if (grid[tx][ty] == WALL)
                    count++;
            }
        return count;
    }

	/**
	 * Covers the 5x5 block minus its four corners, 21 cells, with off-map cells counted as walls.
	 */
	private int getWallCount2Step(int[][] grid, int x, int y)
    {
        // count the walls within two steps of the specified point, excluding the diagonal corners
        int count = 0;
        for (int ty = y - 2; ty <= y + 2; ty++)
            for (int tx = x - 2; tx <= x + 2; tx++)
            {
                if (Math.abs(ty - y) == 2 && Math.abs(tx - x) == 2)
                    continue;
                if (ty < 0 || tx < 0 || ty >= this.height || tx >= width)
                    // treat out of bounds as walls
                    count++;
                else if (grid[tx][ty] == WALL)
                    count++;
            }
        return count;
    }

    // used to print the grid for debugging purposes
    @SuppressWarnings({"unused"})
    private void printGrid(int[][] grid)
    {
        Global.debug.println("Grid....");
        for (int y = 0; y < this.height; y++)
        {
            for (int x = 0; x < this.width; x++)
                Global.debug.printf("%d\t", grid[x][y]);
            Global.debug.println();
        }
        Global.debug.println();
    }
}

package com.solderio.kilgazar.map;

import com.solderio.kilgazar.game.GameState;

import java.awt.Point;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finds the shortest path between two tiles of GameState.map, moving one tile north, east, south
 * or west at a time under the same rules as Actor.canMove.
 */
public class Pathfinder {

	/******************************************************
	 Variables
	******************************************************/
	private final int maximumSteps;



	/******************************************************
	 Constants
	******************************************************/
	// x and y offsets of the directions 1 up, 2 right, 3 down, 4 left
	private static final int[] DX = {0, 1, 0, -1};
	private static final int[] DY = {-1, 0, 1, 0};



	/******************************************************
	 Initialization
	******************************************************/
	public Pathfinder(int maximumSteps) {
		this.maximumSteps = maximumSteps;
	}



	/******************************************************
	 Path finding
	******************************************************/
	/**
	 * Returns the path from start to end, both included, or null when there is none within the
	 * maximum number of steps. The end tile may be blocked (an actor or object to attack or use).
	 */
	public ArrayList<Point> findPath(int startX, int startY, int endX, int endY, boolean canOpenDoors, boolean goThroughActors) {
		Map map = GameState.map;
		// A start or end off the map has no path.
		if (!map.isInBounds(startX, startY) || !map.isInBounds(endX, endY)) {
			return null;
		}

		int width = map.getWidth();
		// breadth-first search; each visited tile remembers the tile it was reached from
		int[] from = new int[width * map.getHeight()];
		int[] steps = new int[from.length];
		Arrays.fill(from, -1);
		int start = startX + startY * width;
		// The start points at itself, so it is never queued again and the walk back stops there.
		from[start] = start;

		ArrayDeque<Integer> queue = new ArrayDeque<>();
		queue.add(start);
		while (!queue.isEmpty()) {
			int tile = queue.poll();
			int x = tile % width;
			int y = tile / width;

			// The goal is checked when taken from the queue; breadth-first order makes the first
			// arrival a shortest path. A start equal to the end gives a one-point path.
			if (x == endX && y == endY) {
				ArrayList<Point> path = new ArrayList<>();
				// Walking back from the end and inserting at the front leaves the points in order
				// from start to end.
				for (int t = tile;  t != start;  t = from[t]) {
					path.add(0, new Point(t % width, t / width));
				}
				path.add(0, new Point(startX, startY));
				return path;
			}

			// Tiles already maximumSteps away are not expanded, so a path has at most maximumSteps
			// moves.
			if (steps[tile] >= maximumSteps) {
				continue;
			}

			for (int direction = 1;  direction <= Map.DIRECTION_COUNT;  direction++) {
				int nx = x + DX[direction - 1];
				int ny = y + DY[direction - 1];
				// The first visit to a tile is already its shortest, so visited tiles are skipped.
				if (!map.isInBounds(nx, ny) || from[nx + ny * width] != -1) {
					continue;
				}

				boolean isEnd = (nx == endX && ny == endY);
				// A blocked tile is passable only when an actor stands on it and goThroughActors
				// is set.
				boolean passable = !map.isTileBlocked(nx, ny) || (goThroughActors && map.getActorAt(nx, ny) != null);
				// The wall test is made from the current tile towards the neighbour, and doors
				// count as open only when canOpenDoors is set.
				if ((isEnd || passable) && map.isTileWallOpenForMove(x, y, direction, canOpenDoors)) {
					int next = nx + ny * width;
					from[next] = tile;
					steps[next] = steps[tile] + 1;
					queue.add(next);
				}
			}
		}
		return null;
	}
}

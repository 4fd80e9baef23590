package com.solderio.kilgazar.editor;

import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.FloorProvider;
import com.solderio.kilgazar.provider.ImageCache;
import com.solderio.kilgazar.provider.ObjectProvider;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Paints GameState.map for the editor canvas with the AWT images of EditorImageCache. It decodes
 * the planes the same way the GL GameRenderer, FloorProvider and ObjectProvider do, but draws
 * every tile (there is no fog in the editor). Coordinates are unzoomed 64-pixel tiles; the
 * canvas has already scaled the Graphics.
 */
public class MapEditorRenderer
{
	/******************************************************
	 Constants
	******************************************************/

	// floor, overlay, actor and object sheets are 8 cells wide; walls and corners 4
	private static final int SHEET_COLUMNS = 8;
	private static final int WALL_SHEET_COLUMNS = 4;

	// multi-tile objects are at most 2 tiles, so their base can lie this far outside the clip
	private static final int OBJECT_MARGIN = 2;

	private static final Color GRID_COLOR = new Color(255, 255, 255, 96);
	private static final Color REFERENCE_COLOR = new Color(255, 0, 255, 192);
	private static final Color BAD_REFERENCE_COLOR = Color.RED;



	/******************************************************
	 Variables
	******************************************************/
	/**
	 * Grid spacing in tiles; MapEditor sets 16 (one area) when zoomed.
	 */
	public int gridStep = 1;



	/******************************************************
	 Painting
	******************************************************/
	public void paintFloors(Graphics g)
	{
		// Floors are drawn in two passes over the visible tiles: base and shoreline cells first,
		// then overlays.
		Map map = GameState.map;
		// No margin here: a floor cell never reaches outside its own tile.
		Rectangle tiles = getVisibleTiles(g, map, 0);

		for (int y = tiles.y; y < tiles.y + tiles.height; y++)
		{
			for (int x = tiles.x; x < tiles.x + tiles.width; x++)
			{
				int code = map.getTile(Map.GROUND_PLANE, x, y);
				// The shoreline index shares the ground code with the floor index; masking and
				// shifting separates them.
				int shoreline = (code & FloorProvider.SHORELINE_MASK) >> FloorProvider.SHORELINE_SHIFT;

				// Code 0 is drawn too: its cell is the "solid" tile, as in the game.
				drawCell(g, EditorImageCache.floorImage, SHEET_COLUMNS, code & FloorProvider.FLOOR_MASK, x * ImageCache.TILE_SIZE, y * ImageCache.TILE_SIZE);

				// The shoreline cell comes from the same sheet, over the base floor.
				if (shoreline > 0)
					drawCell(g, EditorImageCache.floorImage, SHEET_COLUMNS, shoreline, x * ImageCache.TILE_SIZE, y * ImageCache.TILE_SIZE);
			}
		}

		// Overlays go in a second pass so that none is covered by a later floor tile.
		for (int y = tiles.y; y < tiles.y + tiles.height; y++)
		{
			for (int x = tiles.x; x < tiles.x + tiles.width; x++)
			{
				int code = map.getTile(Map.OVERLAY_PLANE, x, y);

				if (code > 0)
					drawCell(g, EditorImageCache.overlayImage, SHEET_COLUMNS, code, x * ImageCache.TILE_SIZE, y * ImageCache.TILE_SIZE);
			}
		}
	}

	public void paintObjects(Graphics g)
	{
		Map map = GameState.map;
		// The margin lets a base tile up to two tiles above or left of the clip still draw the
		// parts that reach into it.
		Rectangle tiles = getVisibleTiles(g, map, OBJECT_MARGIN);

		for (int y = tiles.y; y < tiles.y + tiles.height; y++)
		{
			for (int x = tiles.x; x < tiles.x + tiles.width; x++)
			{
				int code = map.getObject(x, y);

				// Negative codes point at the base tile, which draws the whole object.
				if (code <= 0)
					continue;

				// Width and height of the object in tiles; 1x1 for a plain object.
				Dimension size = ObjectProvider.getObjectTileSize(code);
				boolean centered = ObjectProvider.getObjectHasAttribute(code, ObjectProvider.TYPE_CENTERED);

				for (int partY = 0; partY < size.height; partY++)
				{
					for (int partX = 0; partX < size.width; partX++)
					{
						int drawX = (x + partX) * ImageCache.TILE_SIZE;
						int drawY = (y + partY) * ImageCache.TILE_SIZE;

						// Centred objects sit around their anchor tile instead of to its lower right.
						if (centered)
						{
							// For a 2x2 object both offsets are (2 - 1) * 64 / 2 = 32 pixels; a
							// 3-wide one moves 64 pixels, one whole tile.
							drawX -= (size.width - 1) * ImageCache.TILE_SIZE / 2;
							drawY -= (size.height - 1) * ImageCache.TILE_SIZE / 2;
						}

						// The parts of an object follow its base code, 8 to a sheet row.
						drawObject(g, code + partY * SHEET_COLUMNS + partX, drawX, drawY);
					}
				}
			}
		}
	}

	/**
	 * Outlines every pointer tile of a multi-tile object and draws a line to the base tile it
	 * refers to; a pointer whose base holds no object is drawn in red.
	 */
	public void paintObjectReferences(Graphics g)
	{
		Map map = GameState.map;
		Rectangle tiles = getVisibleTiles(g, map, 0);
		int half = ImageCache.HALF_TILE_SIZE;

		for (int y = tiles.y; y < tiles.y + tiles.height; y++)
		{
			for (int x = tiles.x; x < tiles.x + tiles.width; x++)
			{
				int code = map.getObject(x, y);

				// Only pointer tiles are outlined; empty tiles (0) and base tiles (positive) are
				// skipped.
				if (code >= 0)
					continue;

				Point base = map.getObjectBaseTile(x, y);

				// A pointer whose base holds nothing or another pointer gets the bad colour.
				g.setColor(map.getObject(base.x, base.y) > 0 ? REFERENCE_COLOR : BAD_REFERENCE_COLOR);
				// The outline is inset 2 pixels, so touching tiles keep separate frames.
				g.drawRect(x * ImageCache.TILE_SIZE + 2, y * ImageCache.TILE_SIZE + 2, ImageCache.TILE_SIZE - 5, ImageCache.TILE_SIZE - 5);
				g.drawLine(x * ImageCache.TILE_SIZE + half, y * ImageCache.TILE_SIZE + half, base.x * ImageCache.TILE_SIZE + half, base.y * ImageCache.TILE_SIZE + half);
			}
		}
	}

	public void paintWalls(Graphics g)
	{
		Map map = GameState.map;
		Rectangle tiles = getVisibleTiles(g, map, 0);

		for (int y = tiles.y; y < tiles.y + tiles.height; y++)
		{
			for (int x = tiles.x; x < tiles.x + tiles.width; x++)
			{
				int tile = map.getTile(Map.WALL_PLANE, x, y);

				if (tile == 0)
					continue;

				// One sheet column per direction and one row per wall code.
				for (int direction = Map.DIRECTION_NORTH; direction <= Map.DIRECTION_WEST; direction++)
				{
					int wallCode = map.getWallCode(tile, direction);

					// Code 3 in the second direction gives cell (3 - 1) * 4 + 1 = 9, row 2, column
					// 1 of the wall sheet.
					if (wallCode > 0)
						drawCell(g, EditorImageCache.wallImage, WALL_SHEET_COLUMNS, (wallCode - 1) * WALL_SHEET_COLUMNS + direction - 1,
								x * ImageCache.TILE_SIZE, y * ImageCache.TILE_SIZE);
				}
			}
		}

		// Corners sit on the tile vertices, one more than tiles on each axis; each 4-bit mask is
		// a cell of the corner sheet, centred on its vertex.
		int endX = Math.min(tiles.x + tiles.width, map.getWidth());
		// The loops include endX and endY, so corners must be one longer than the map on each
		// axis.
		int endY = Math.min(tiles.y + tiles.height, map.getHeight());

		for (int y = tiles.y; y <= endY; y++)
		{
			for (int x = tiles.x; x <= endX; x++)
			{
				int mask = map.corners[x][y];

				// Moving back half a tile centres the 64-pixel cell on the vertex.
				if (mask > 0)
					drawCell(g, EditorImageCache.cornerImage, WALL_SHEET_COLUMNS, mask, x * ImageCache.TILE_SIZE - ImageCache.TILE_SIZE / 2, y * ImageCache.TILE_SIZE - ImageCache.TILE_SIZE / 2);
			}
		}
	}

	public void paintGrid(Graphics g)
	{
		Map map = GameState.map;
		int width = map.getWidth() * ImageCache.TILE_SIZE;
		int height = map.getHeight() * ImageCache.TILE_SIZE;
		// A step below 1 counts as 1, so the loops always advance.
		int step = Math.max(1, gridStep) * ImageCache.TILE_SIZE;

		g.setColor(GRID_COLOR);

		// The inclusive bound draws the far edge too when the size is a multiple of the step.
		for (int x = 0; x <= width; x += step)
			g.drawLine(x, 0, x, height);

		for (int y = 0; y <= height; y += step)
			g.drawLine(0, y, width, y);

		// The map border, when the size is not a multiple of the step.
		g.drawRect(0, 0, width, height);
	}



	/******************************************************
	 Helpers
	******************************************************/
	/**
	 * Tiles touched by the clip area, grown by margin tiles up and left; only those are drawn,
	 * since a 100x100 map has 10000 tiles.
	 */
	private static Rectangle getVisibleTiles(Graphics g, Map map, int margin)
	{
		Rectangle all = new Rectangle(0, 0, map.getWidth(), map.getHeight());
		Rectangle clip = g.getClipBounds();

		if (clip == null)
			return all;

		// Clip pixels become tile indices by integer division: a clip at x 100, 50 wide gives x1 =
		// 1 and x2 = 150 / 64 + 1 = 3, so tiles 1 and 2.
		int x1 = clip.x / ImageCache.TILE_SIZE - margin;
		int y1 = clip.y / ImageCache.TILE_SIZE - margin;
		int x2 = (clip.x + clip.width) / ImageCache.TILE_SIZE + 1;
		int y2 = (clip.y + clip.height) / ImageCache.TILE_SIZE + 1;

		// The intersection drops tiles beyond the map and negative ones from the margin; a clip
		// wholly outside the map gives an empty rectangle and nothing is drawn.
		return new Rectangle(x1, y1, x2 - x1, y2 - y1).intersection(all);
	}

	/**
	 * Code bit 8 picks the sheet, actors (0-255) or objects (256-511); the low byte is the cell.
	 */
	private static void drawObject(Graphics g, int code, int x, int y)
	{
		Image sheet = ((code & ObjectProvider.GROUP_MASK) == 0) ? EditorImageCache.actorsImage : EditorImageCache.objectsImage;

		drawCell(g, sheet, SHEET_COLUMNS, code & ObjectProvider.IMAGE_NUMBER_MASK, x, y);
	}

	private static void drawCell(Graphics g, Image sheet, int columns, int cell, int x, int y)
	{
		// A sheet that failed to load is simply left out.
		if (sheet == null)
			return;

		// Cell 9 of an 8-column sheet is column 1, row 1, at source pixel (64, 64).
		int sx = (cell % columns) * ImageCache.TILE_SIZE;
		int sy = (cell / columns) * ImageCache.TILE_SIZE;

		g.drawImage(sheet, x, y, x + ImageCache.TILE_SIZE, y + ImageCache.TILE_SIZE, sx, sy, sx + ImageCache.TILE_SIZE, sy + ImageCache.TILE_SIZE, null);
	}
}

package com.solderio.kilgazar.ui;

import com.solderio.kilgazar.editor.MapEditorRenderer;
import com.solderio.kilgazar.event.MapChangeEvent;
import com.solderio.kilgazar.event.MapChangeListener;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.ImageCache;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.Scrollable;

/**
 * 
 * Renders the map editor with floors, walls and objects.
 * 
 */
public class MapEditor extends JComponent implements Scrollable, MapChangeListener {
	private static final long serialVersionUID = 1L;

	/**
	 * @uml.property  name="drawGrid"
	 */
	protected boolean drawGrid = false;
	/**
	 * @uml.property  name="drawObjects"
	 */
	protected boolean drawObjects = true;
	/**
	 * @uml.property  name="drawObjectReferences"
	 */
	protected boolean drawObjectReferences = false;

	/**
	 * @uml.property  name="renderer"
	 * @uml.associationEnd  
	 */
	protected MapEditorRenderer renderer;
	
	/**
	 * @uml.property  name="zoom"
	 */
	private float zoom = 1.0f;

	/**
	 * Default constructor to editor without a map.
	 */
	public MapEditor() {
		this(null);
	}

	/**
	 * Constructor to create editor for a map.
	 * 
	 * @param newMap
	 */
	public MapEditor(Map newMap) {
		renderer = new MapEditorRenderer();
		setMap(newMap);
	}

	/**
	 * @return
	 * @uml.property  name="drawGrid"
	 */
	public boolean getDrawGrid() {
		return drawGrid;
	}
	
	/**
	 * @param newZoom
	 * @uml.property  name="zoom"
	 */
	public void setZoom(float newZoom) {
		if (zoom != newZoom) {
			zoom = newZoom;
			// The dimensions depend on zoom, so they must be recomputed before repainting or the
			// scroll area keeps the old size.
			loadMapDimensions();
			// The grid step is 1 only at exactly zoom 1.0; any other zoom, larger or smaller,
			// switches it to 16.
			renderer.gridStep = (newZoom == 1.0f ? 1 : 16);
			repaint();
		}
	}
	
	/**
	 * @return
	 * @uml.property  name="zoom"
	 */
	public float getZoom() {
		return zoom;
	}

	/**
	 * @param newDrawGrid
	 * @uml.property  name="drawGrid"
	 */
	public void setDrawGrid(boolean newDrawGrid) {
		drawGrid = newDrawGrid;
		repaint();
	}

	/**
	 * @return
	 * @uml.property  name="drawObjects"
	 */
	public boolean getDrawObjects() {
		return drawObjects;
	}

	/**
	 * @param newDrawObjectReferences
	 * @uml.property  name="drawObjectReferences"
	 */
	public void setDrawObjectReferences(boolean newDrawObjectReferences) {
		drawObjectReferences = newDrawObjectReferences;
		repaint();
	}

	/**
	 * @return
	 * @uml.property  name="drawObjectReferences"
	 */
	public boolean getDrawObjectReferences() {
		return drawObjectReferences;
	}

	/**
	 * @param newDrawObjects
	 * @uml.property  name="drawObjects"
	 */
	public void setDrawObjects(boolean newDrawObjects) {
		drawObjects = newDrawObjects;
		repaint();
	}

	/**
	 * Sets the given map as the current map, moves the change listener to it, updates the
	 * editor's dimensions and repaints the editor.
	 * 
	 * @param newMap
	 */
	public void setMap(Map newMap) {
		// The listener is detached from the old map before the shared map is replaced, so the old
		// map no longer triggers repaints of this editor.
		if (GameState.map != null) {
			GameState.map.removeMapChangedListener(this);
		}
		GameState.map = newMap;
		if (GameState.map != null) {
			GameState.map.addMapChangedListener(this);
		}

		loadMapDimensions();
		repaint();
	}

	/**
	 * Loads the editor's dimensions based on the map's width/height.
	 */
	protected void loadMapDimensions() {
		Dimension d;

		if (GameState.map == null) {
			d = new Dimension(0, 0);
		} else {
			// Each tile is 64 pixels at zoom 1, so a 10x8 map at zoom 0.5 becomes 320x240. The
			// cast truncates any fractional pixel.
			int w = (int) (ImageCache.TILE_SIZE * GameState.map.getWidth() * zoom);
			int h = (int) (ImageCache.TILE_SIZE * GameState.map.getHeight() * zoom);

			d = new Dimension(w, h);
		}

		// All four sizes are set to the same value so that layouts and the scroll pane treat the
		// editor as exactly the map's scaled size.
		setMinimumSize(d);
		setSize(d);
		setPreferredSize(d);
		setMaximumSize(d);
	}
	
	@Override
	public void mapDimensionChanged(MapChangeEvent e) {
		loadMapDimensions();
		repaint();
	}
	
	@Override
	public void mapTypeChanged(MapChangeEvent e) {
		repaint();
	}
	
	/**
	 * Returns the map tile or null if outside the map boundaries.
	 * 
	 * @param mouseX
	 * @param mouseY
	 * @return
	 */
	public Point getTile(int mouseX, int mouseY) {
		// This turns pixels into a tile index. At zoom 2, x=200 gives 200/128 = 1. Negative x
		// rounds down to a negative tile, so it fails the bounds check. This needs a non-null map.
		mouseX = (int) Math.floor(mouseX / (ImageCache.TILE_SIZE * zoom));
		mouseY = (int) Math.floor(mouseY / (ImageCache.TILE_SIZE * zoom));

		if (mouseX < 0 || mouseX >= GameState.map.getWidth()) {
			return null;
		}

		if (mouseY < 0 || mouseY >= GameState.map.getHeight()) {
			return null;
		}

		return new Point(mouseX, mouseY);
	}

	/**
	 * Returns the index code of the wall, to a pixel format. Takes into account many types of
	 * positions.
	 * 
	 * @note Rounding errors will lead to problems here, but it's OK.
	 * 
	 * @param mouseX
	 * @param mouseY
	 * @return
	 */
	public int getWallEdge(int mouseX, int mouseY) {
		final int BORDER_SIZE = 10;
		// Clicks outside the scaled map area return DIRECTION_NONE, the same code as the middle of
		// a tile.
		if (mouseX < 0 || mouseX >= GameState.map.getWidth() * (ImageCache.TILE_SIZE * zoom)) {
			return Map.DIRECTION_NONE;
		}

		if (mouseY < 0 || mouseY >= GameState.map.getHeight() * (ImageCache.TILE_SIZE * zoom)) {
			return Map.DIRECTION_NONE;
		}

		int tileX = (int) (mouseX / (ImageCache.TILE_SIZE * zoom));
		int tileY = (int) (mouseY / (ImageCache.TILE_SIZE * zoom));
		// This is the pixel offset inside the tile. With zoom 1 and x=70, it gives tile 1 and
		// offset 6.
		mouseX = (mouseX - tileX * (int) (ImageCache.TILE_SIZE * zoom))
				% (int) (ImageCache.TILE_SIZE * zoom);
		mouseY = (mouseY - tileY * (int) (ImageCache.TILE_SIZE * zoom))
				% (int) (ImageCache.TILE_SIZE * zoom);

		// The West and East bands are tested before North and South, so a corner click returns West
		// or East. A 10-pixel band scales with zoom, giving 5 pixels at zoom 0.5.
		if (mouseX < (int) (BORDER_SIZE * zoom)) { // West
			return Map.DIRECTION_WEST;
		} else if (mouseX > ImageCache.TILE_SIZE * zoom - (int) (BORDER_SIZE * zoom)) { // East
			return Map.DIRECTION_EAST;
		} else if (mouseY < (int) (BORDER_SIZE * zoom)) { // North
			return Map.DIRECTION_NORTH;
		} else if (mouseY > ImageCache.TILE_SIZE * zoom - (int) (BORDER_SIZE * zoom)) { // South
			return Map.DIRECTION_SOUTH;
		} else {
			return Map.DIRECTION_NONE;
		}
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return null;
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		// Both scroll increments are three tiles at zoom 1 and do not scale with zoom.
		return 3 * ImageCache.TILE_SIZE;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		return 3 * ImageCache.TILE_SIZE;
	}

	@Override
	public void paintComponent(Graphics g1) {
		if (GameState.map == null) {
			return;
		}
		try {
			Graphics2D g = (Graphics2D) g1;
			// Scaling is applied once here, so the renderer draws in unzoomed 64-pixel tile units.
			// The g1 passed on below is the same object as g and so carries this scale.
			g.scale(zoom, zoom);

			// The paint order sets the layering: floors, then objects and references, then walls
			// over them, with the grid last on top.
			renderer.paintFloors(g1);

			if (drawObjects) {
				renderer.paintObjects(g1);
			}

			if (drawObjectReferences) {
				renderer.paintObjectReferences(g1);
			}
			
			renderer.paintWalls(g1);

			if (drawGrid) {
				renderer.paintGrid(g1);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

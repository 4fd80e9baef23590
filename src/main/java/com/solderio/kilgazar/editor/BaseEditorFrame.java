package com.solderio.kilgazar.editor;

import com.solderio.kilgazar.event.MapChangeEvent;
import com.solderio.kilgazar.event.MapChangeListener;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.FloorProvider;
import com.solderio.kilgazar.provider.ImageCache;
import com.solderio.kilgazar.provider.ObjectProvider;
import com.solderio.kilgazar.ui.MapEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Common frame of the Area and Map Editors: the map canvas, the info panel, a tile palette, the
 * View menu and mouse editing. The enabled state of fileSaveMenuItem is the "unsaved changes"
 * flag. Subclasses supply the File menu and saving, and load their first map after this
 * constructor has run; the NORTH slot of the content pane is left for them.
 *
 * Mouse: the left button paints the palette tile, the right button clears the palette's plane.
 * A press in the 10-pixel band at a tile edge cycles that wall (right button backwards) through
 * none, solid, open door, closed door and boss door.
 */
public abstract class BaseEditorFrame extends JFrame implements MapChangeListener
{
	private static final long serialVersionUID = 1L;



	/******************************************************
	 Variables
	******************************************************/
	protected JMenuItem fileSaveMenuItem;
	protected JMenuItem drawGridMenuItem;
	protected MapInfoPanel infoPanel = new MapInfoPanel();
	protected MapEditor editor = new MapEditor();

	private TilePalette palette = new TilePalette();

	// the map this frame listens to, which may already be gone from GameState.map
	private Map listenedMap;



	/******************************************************
	 Initialization
	******************************************************/
	public BaseEditorFrame(String title)
	{
		super(title);

		JMenuBar menuBar = new JMenuBar();
		// createFileMenu runs before subclass fields are initialised, and it must set
		// fileSaveMenuItem, which confirmSave and the mouse handling use.
		menuBar.add(createFileMenu());

		JMenu editMenu = createEditMenu();
		// A null Edit menu is left out of the bar.
		if (editMenu != null)
			menuBar.add(editMenu);

		menuBar.add(createViewMenu());
		setJMenuBar(menuBar);

		add(new JScrollPane(editor), BorderLayout.CENTER);
		add(palette, BorderLayout.WEST);
		add(infoPanel, BorderLayout.EAST);

		MouseAdapter mouseHandler = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				handleMouseEvent(e, true);
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				// Dragging only paints, so a stroke across tile edges leaves the walls alone.
				handleMouseEvent(e, false);
			}
		};
		editor.addMouseListener(mouseHandler);
		editor.addMouseMotionListener(mouseHandler);

		// The editor is the whole process, so closing the window ends it, unless the user
		// cancels the save question.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Yes and No both close. Only Cancel keeps the window.
				if (confirmSave() != JOptionPane.CANCEL_OPTION)
				{
					dispose();
					System.exit(0);
				}
			}
		});

		setSize(1000, 700);
		setLocationRelativeTo(null);
	}



	/******************************************************
	 Menus
	******************************************************/
	protected abstract JMenu createFileMenu();

	/**
	 * The base frame has no Edit items of its own.
	 */
	protected JMenu createEditMenu()
	{
		return null;
	}

	private JMenu createViewMenu()
	{
		JMenu viewMenu = new JMenu("View");
		viewMenu.setMnemonic(KeyEvent.VK_V);

		drawGridMenuItem = viewMenu.add(new JCheckBoxMenuItem("Grid"));
		drawGridMenuItem.setMnemonic(KeyEvent.VK_G);
		drawGridMenuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				editor.setDrawGrid(drawGridMenuItem.isSelected());
			}
		});

		final JMenuItem objectsMenuItem = viewMenu.add(new JCheckBoxMenuItem("Objects", editor.getDrawObjects()));
		objectsMenuItem.setMnemonic(KeyEvent.VK_O);
		objectsMenuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				editor.setDrawObjects(objectsMenuItem.isSelected());
			}
		});

		final JMenuItem referencesMenuItem = viewMenu.add(new JCheckBoxMenuItem("Object References", editor.getDrawObjectReferences()));
		referencesMenuItem.setMnemonic(KeyEvent.VK_R);
		referencesMenuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				editor.setDrawObjectReferences(referencesMenuItem.isSelected());
			}
		});

		viewMenu.addSeparator();

		ButtonGroup zoomGroup = new ButtonGroup();

		for (final int percent : new int[] { 100, 50, 25 })
		{
			// 100% starts selected. The group keeps exactly one zoom selected.
			JMenuItem zoomMenuItem = viewMenu.add(new JRadioButtonMenuItem("Zoom " + percent + "%", percent == 100));
			zoomGroup.add(zoomMenuItem);
			zoomMenuItem.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					editor.setZoom(percent / 100.0f);
					// The canvas changed its size; the scroll pane has to lay it out again.
					editor.revalidate();
				}
			});
		}

		return viewMenu;
	}



	/******************************************************
	 Files
	******************************************************/
	protected abstract void saveFile() throws IOException;

	/**
	 * Asks whether to save unsaved changes. Only CANCEL_OPTION means "stop": closing the dialog
	 * counts as Cancel, and so does a Yes whose save did not happen (a failed save or a cancelled
	 * Save As), so that no change is lost silently.
	 */
	protected int confirmSave()
	{
		// A disabled Save item means there are no unsaved changes, so nothing is asked.
		if (!fileSaveMenuItem.isEnabled())
			return JOptionPane.NO_OPTION;

		int answer = JOptionPane.showConfirmDialog(this, "Save the changes?", getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);

		switch (answer)
		{
		case JOptionPane.YES_OPTION:
			// Save runs the subclass's own logic, including Save As for an untitled map.
			fileSaveMenuItem.doClick();
			// doClick runs the Save action before returning. If Save is still enabled, nothing was
			// saved.
			return fileSaveMenuItem.isEnabled() ? JOptionPane.CANCEL_OPTION : JOptionPane.YES_OPTION;

		case JOptionPane.NO_OPTION:
			return JOptionPane.NO_OPTION;

		default:
			return JOptionPane.CANCEL_OPTION;
		}
	}

	/**
	 * Shows newMap (which also makes it GameState.map) and points the info panel at it. Loading
	 * leaves the unsaved-changes flag as it was.
	 */
	protected void loadMap(Map newMap)
	{
		// Leaving the old map's listener in place would let edits to that map mark this frame
		// dirty.
		if (listenedMap != null)
			listenedMap.removeMapChangedListener(this);

		editor.setMap(newMap);
		infoPanel.setMap(newMap);

		// Registered only now: the info panel re-applies the map type, which is not an edit.
		listenedMap = newMap;
		if (newMap != null)
			newMap.addMapChangedListener(this);

		// Floor and overlay sheets depend on the map type.
		EditorImageCache.uncacheImages(ImageCache.IMAGE_GROUP_MAP);
		EditorImageCache.cacheImages(ImageCache.IMAGE_GROUP_MAP);
		// The palette is reloaded after the sheets, because its cell counts come from them.
		palette.reload();

		editor.revalidate();
		editor.repaint();
	}



	/******************************************************
	 Event Handlers
	******************************************************/
	/**
	 * Edits the tile under the mouse. allowWallDoorChange is true for a press and false for a
	 * drag.
	 */
	protected void handleMouseEvent(MouseEvent e, boolean allowWallDoorChange)
	{
		Map map = GameState.map;

		// Positions left of or above the map are dropped here.
		if (map == null || e.getX() < 0 || e.getY() < 0)
			return;

		Point tile = editor.getTile(e.getX(), e.getY());

		// getTile gives null outside the map, for example right of or below it.
		if (tile == null)
			return;

		int edge = editor.getWallEdge(e.getX(), e.getY());
		boolean rightButton = SwingUtilities.isRightMouseButton(e);
		boolean changed;

		// During a drag an edge press paints the tile instead.
		if (edge != Map.DIRECTION_NONE && allowWallDoorChange)
			changed = cycleWall(map, tile.x, tile.y, edge, rightButton ? -1 : 1);
		else
			changed = paintTile(map, tile.x, tile.y, rightButton ? 0 : palette.getCode());

		if (!changed)
			return;

		// Every change rebuilds walls and rescans tiles, then enables Save as the unsaved flag.
		map.buildWalls();
		map.scanTiles();
		editor.repaint();
		fileSaveMenuItem.setEnabled(true);
	}

	@Override
	public void mapDimensionChanged(MapChangeEvent e)
	{
		fileSaveMenuItem.setEnabled(true);
		// The canvas size follows the map size, so the scroll pane has to lay it out again.
		editor.revalidate();
		editor.repaint();
	}

	@Override
	public void mapTypeChanged(MapChangeEvent e)
	{
		fileSaveMenuItem.setEnabled(true);
		editor.repaint();

		// The new floor and overlay sheets are loaded after this event by whoever changed the
		// type, so the palette is refreshed afterwards.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				palette.reload();
			}
		});
	}



	/******************************************************
	 Editing
	******************************************************/
	private boolean cycleWall(Map map, int x, int y, int direction, int step)
	{
		int wallCode = map.getWallCode(x, y, direction);

		// Adding the count keeps a backward step non-negative. With the five wall types, 0 goes
		// back to 4 and 4 forward to 0.
		wallCode = (wallCode + step + Map.WALL_TYPE_COUNT) % Map.WALL_TYPE_COUNT;

		// Writes both faces of the edge; buildWalls turns an edge next to empty ground back to solid.
		map.setWallCode(x, y, direction, wallCode);
		// An edge press always counts as a change.
		return true;
	}

	private boolean paintTile(Map map, int x, int y, int code)
	{
		switch (palette.getPlane())
		{
		case Map.GROUND_PLANE:
			// Only the floor bits are compared, so painting the same floor is not a change.
			// setTile below writes the whole code.
			int oldCode = map.getTile(Map.GROUND_PLANE, x, y) & FloorProvider.FLOOR_MASK;

			if (oldCode == code)
				return false;

			map.setTile(Map.GROUND_PLANE, x, y, code);

			// buildWalls never removes a wall between two floors, so a tile that gains or loses
			// its floor starts with open sides and gets its outer walls rebuilt.
			if ((oldCode == 0) != (code == 0))
			{
				for (int direction = Map.DIRECTION_NORTH; direction <= Map.DIRECTION_WEST; direction++)
					map.setWallCode(x, y, direction, Map.WALL_NONE);
			}
			return true;

		case Map.OVERLAY_PLANE:
			// Overlay codes are compared whole.
			if (map.getTile(Map.OVERLAY_PLANE, x, y) == code)
				return false;

			map.setTile(Map.OVERLAY_PLANE, x, y, code);
			return true;

		default:
			return placeObject(map, x, y, code);
		}
	}

	private boolean placeObject(Map map, int x, int y, int code)
	{
		// A negative code marks a pointer tile. 0 is empty.
		int oldCode = map.getObject(x, y);

		if (oldCode == code)
			return false;

		// A pointer tile is part of an object based elsewhere; that whole object goes first.
		if (oldCode < 0)
		{
			Point base = map.getObjectBaseTile(x, y);
			map.setObjectTile(base.x, base.y, 0);
		}

		if (code > 0)
		{
			Dimension size = ObjectProvider.getObjectTileSize(code);

			// setObjectTile does not check bounds, so an object must fit inside the map.
			if (x + size.width > map.getWidth() || y + size.height > map.getHeight())
			{
				Toolkit.getDefaultToolkit().beep();
				// If the old pointer's object was already removed above, that removal still counts
				// as a change.
				return oldCode < 0;
			}
		}

		map.setObjectTile(x, y, code);
		return true;
	}



	/******************************************************
	 Tile Palette
	******************************************************/
	/**
	 * Picks the sheet (floor, overlay, actors, objects) and one of its 64-pixel cells, shown at
	 * half size. The cell index becomes the tile code; object sheet codes start at 256.
	 */
	private static class TilePalette extends JPanel implements ListCellRenderer<Integer>
	{
		private static final long serialVersionUID = 1L;

		private static final int SHEET_FLOOR = 0;
		private static final int SHEET_OVERLAY = 1;
		private static final int SHEET_ACTORS = 2;
		private static final int SHEET_OBJECTS = 3;

		private static final int CELL_SIZE = 36;
		private static final int COLUMNS = 4;

		// only the low 4 bits of a ground code are a floor; the cells after them are shorelines
		private static final int FLOOR_CODE_COUNT = FloorProvider.FLOOR_MASK + 1;

		private final JComboBox<String> sheetComboBox = new JComboBox<String>(new String[] { "Floor", "Overlay", "Actors", "Objects" });
		private final DefaultListModel<Integer> cells = new DefaultListModel<Integer>();
		private final JList<Integer> cellList = new JList<Integer>(cells);
		private final JLabel codeLabel = new JLabel(" ");
		private final TileCell tileCell = new TileCell();

		TilePalette()
		{
			super(new BorderLayout(0, 4));

			cellList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			// With HORIZONTAL_WRAP, -1 wraps the cells to the list's width, four columns here.
			cellList.setVisibleRowCount(-1);
			cellList.setFixedCellWidth(CELL_SIZE);
			cellList.setFixedCellHeight(CELL_SIZE);
			cellList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			cellList.setCellRenderer(this);
			cellList.setBackground(Color.DARK_GRAY);

			JScrollPane scrollPane = new JScrollPane(cellList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			// Four cells, plus the scroll bar, plus 4 pixels of border. Height 0 lets BorderLayout
			// stretch the list.
			scrollPane.setPreferredSize(new Dimension(COLUMNS * CELL_SIZE + scrollPane.getVerticalScrollBar().getPreferredSize().width + 4, 0));

			JPanel south = new JPanel(new BorderLayout());
			south.add(codeLabel, BorderLayout.NORTH);
			south.add(new JLabel("<html>Left button paints,<br>right button clears.<br>Click a tile edge<br>to cycle its wall.</html>"),
					BorderLayout.SOUTH);

			add(sheetComboBox, BorderLayout.NORTH);
			add(scrollPane, BorderLayout.CENTER);
			add(south, BorderLayout.SOUTH);

			sheetComboBox.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					reload();
					// Cell 0 of most sheets is "nothing", so a new sheet starts on cell 1.
					cellList.setSelectedIndex(Math.min(1, cells.size() - 1));
					cellList.ensureIndexIsVisible(cellList.getSelectedIndex());
				}
			});

			cellList.addListSelectionListener(new ListSelectionListener()
			{
				@Override
				public void valueChanged(ListSelectionEvent e)
				{
					codeLabel.setText(cellList.isSelectionEmpty() ? " " : "Code " + getCode());
				}
			});
		}

		int getPlane()
		{
			switch (sheetComboBox.getSelectedIndex())
			{
			case SHEET_FLOOR:
				return Map.GROUND_PLANE;
			case SHEET_OVERLAY:
				return Map.OVERLAY_PLANE;
			default:
				return Map.OBJECT_PLANE;
			}
		}

		/**
		 * The code of the selected cell, or 0 (nothing) when no cell is selected.
		 */
		int getCode()
		{
			if (cellList.isSelectionEmpty())
				return 0;

			int cell = cellList.getSelectedValue();

			// Object sheet cells are offset by OBJECT_OFFSET. Actor cells are used as they are.
			return (sheetComboBox.getSelectedIndex() == SHEET_OBJECTS) ? ObjectProvider.OBJECT_OFFSET + cell : cell;
		}

		/**
		 * Refills the cells from the current sheet, whose size can change with the map type.
		 */
		void reload()
		{
			int selected = cellList.getSelectedIndex();
			Image sheet = getSheet();
			int count = (sheet == null) ? 0 : EditorImageCache.getTileCount(sheet);

			switch (sheetComboBox.getSelectedIndex())
			{
			case SHEET_FLOOR:
				count = Math.min(count, FLOOR_CODE_COUNT);
				break;
			case SHEET_ACTORS:
			case SHEET_OBJECTS:
				// the low byte of an object code is the cell
				count = Math.min(count, ObjectProvider.IMAGE_NUMBER_MASK + 1);
				break;
			}

			cells.clear();
			for (int i = 0; i < count; i++)
				cells.addElement(i);

			// The old selection is kept if the new sheet still has that cell. Otherwise cell 1, or
			// 0, or none.
			cellList.setSelectedIndex((selected >= 0 && selected < count) ? selected : Math.min(1, count - 1));
			cellList.repaint();
		}

		private Image getSheet()
		{
			switch (sheetComboBox.getSelectedIndex())
			{
			case SHEET_FLOOR:
				return EditorImageCache.floorImage;
			case SHEET_OVERLAY:
				return EditorImageCache.overlayImage;
			case SHEET_ACTORS:
				return EditorImageCache.actorsImage;
			default:
				return EditorImageCache.objectsImage;
			}
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends Integer> list, Integer cell, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			// One TileCell renders every cell, so each field is set on every call.
			tileCell.sheet = getSheet();
			tileCell.cell = cell;
			tileCell.selected = isSelected;
			return tileCell;
		}

		/**
		 * One palette cell: the sheet cell at half size, framed when selected.
		 */
		private static class TileCell extends JComponent
		{
			private static final long serialVersionUID = 1L;

			Image sheet;
			int cell;
			boolean selected;

			@Override
			protected void paintComponent(Graphics g)
			{
				// 64-pixel cells, 8 to a sheet row, as in MapEditorRenderer
				int sx = (cell % 8) * ImageCache.TILE_SIZE;
				int sy = (cell / 8) * ImageCache.TILE_SIZE;

				if (sheet != null)
					g.drawImage(sheet, 2, 2, CELL_SIZE - 2, CELL_SIZE - 2, sx, sy, sx + ImageCache.TILE_SIZE, sy + ImageCache.TILE_SIZE, null);

				if (selected)
				{
					g.setColor(Color.YELLOW);
					// Two rectangles make a 2-pixel frame inside the 36-pixel cell.
					g.drawRect(0, 0, CELL_SIZE - 1, CELL_SIZE - 1);
					g.drawRect(1, 1, CELL_SIZE - 3, CELL_SIZE - 3);
				}
			}
		}
	}
}

/*
 * Runs a Swing editor window over the list of map areas held by a MapAreaTileProvider. A selector
 * panel at the top chooses a map number, and its change listener loads that map. The File and Edit
 * menu actions generate, add, duplicate, remove or clear maps in the provider and then enable
 * Save, whose enabled state serves as the unsaved-changes flag. Saving goes through the provider
 * and disables Save again.
 */
package com.solderio.kilgazar.editor;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.map.generator.CaveGenerator;
import com.solderio.kilgazar.provider.MapAreaTileProvider;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AreaEditorFrame extends BaseEditorFrame
{
	private static final long serialVersionUID = 1L;

	private MapAreaTileProvider maps = new MapAreaTileProvider(true);
	/**
	 * Built on the same provider instance, so the selector's numbering matches the provider's
	 * list.
	 */
	private MapSelectorPanel mapSelectorPanel = new MapSelectorPanel(maps);
	
	
	//--------------------------------------
	// Constructors
	//--------------------------------------
	
	public AreaEditorFrame() throws IOException
	{
		super("Area Editor");
		
		add(mapSelectorPanel, BorderLayout.NORTH);
		
		mapSelectorPanel.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// Each change of selection reloads the editor from the provider's copy of the
				// chosen map.
				loadMap(maps.getMap(mapSelectorPanel.getMapNumber()));
			}
		});
		
		// Map 0 is shown first; doClick runs the inherited grid item's handler as if it had been
		// clicked.
		loadMap(maps.getMap(0));		
		drawGridMenuItem.doClick();
	}

	
	//----------------------------------------
	// Menus
	//----------------------------------------
	
	@Override
	protected JMenu createFileMenu()
	{
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');

		fileSaveMenuItem = fileMenu.add(new JMenuItem("Save", 'S'));
		fileSaveMenuItem.setAccelerator(KeyStroke.getKeyStroke('S', InputEvent.CTRL_MASK, false));
		fileSaveMenuItem.setEnabled(false);

		fileSaveMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					saveFile();
					// Disabled only after save returns; a failed save leaves it enabled, so the
					// changes still count as unsaved.
					fileSaveMenuItem.setEnabled(false);
				}
				catch (IOException ex)
				{
					Global.reportException(ex);
				}
			}
		});
		
		fileMenu.addSeparator();
		
		JMenuItem menuItem = fileMenu.add(new JMenuItem("Random Area", 'R'));
		menuItem.setAccelerator(KeyStroke.getKeyStroke('R', InputEvent.CTRL_MASK, false));

		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Only Cancel stops generation; any other answer from confirmSave goes ahead and
				// overwrites the current map.
				switch (confirmSave())
				{
				case JOptionPane.CANCEL_OPTION:
					return;
				}

				try
				{
					int currentMapNumber = mapSelectorPanel.getMapNumber();
					
					CaveGenerator generator = new CaveGenerator();
					// Builds a square area of the default size in the map type currently set in
					// the info panel; it replaces the map at the selected number rather than
					// adding one.
					Map map = generator.generate(MapAreaTileProvider.DEFAULT_MAP_SIZE, MapAreaTileProvider.DEFAULT_MAP_SIZE, infoPanel.getMapType(), false, 0);
					maps.setMap(currentMapNumber, map);
					loadMap(maps.getMap(currentMapNumber));
					fileSaveMenuItem.setEnabled(true);
				}
				catch (Exception ex)
				{
					Global.reportException(ex);
				}
			}
		});		
		
		fileMenu.addSeparator();

		JMenuItem fileExitMenuItem = fileMenu.add(new JMenuItem("Exit", 'X'));

		fileExitMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Sends a closing event instead of disposing directly, so the same window-closing
				// handling runs as for the window's own close button.
				dispatchEvent(new WindowEvent(AreaEditorFrame.this, WindowEvent.WINDOW_CLOSING));
			}
		});

		return fileMenu;
	}

	
	@Override
	protected JMenu createEditMenu()
	{
		JMenu editMenu = super.createEditMenu();
		
		// The base menu may be null; the area items then go into a new Edit menu, otherwise they
		// follow a separator.
		if (editMenu != null)
			editMenu.addSeparator();
		else
			editMenu = new JMenu("Edit");
		
		JMenuItem addMapMenuItem = editMenu.add(new JMenuItem("Add Map", 'A'));
		// The true flag makes this shortcut and the other Edit shortcuts fire on key release,
		// while Save and Random Area fire on key press.
		addMapMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK, true));
		
		addMapMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// New maps are inserted right after the selected one and then selected.
				int newMapNumber = mapSelectorPanel.getMapNumber() + 1;

				Map map = new Map(MapAreaTileProvider.DEFAULT_MAP_SIZE, MapAreaTileProvider.DEFAULT_MAP_SIZE);
				map.setMapType(infoPanel.getMapType());

				maps.addMap(newMapNumber, map);
				map = null;
				
				mapSelectorPanel.setMapNumber(newMapNumber);
				fileSaveMenuItem.setEnabled(true);
			}
		});

		
		JMenuItem duplicateMapMenuItem = editMenu.add(new JMenuItem("Duplicate Map", 'D'));
		duplicateMapMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK, true));
		
		duplicateMapMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int newMapNumber = mapSelectorPanel.getMapNumber() + 1;
				
				// Copies the map now loaded in the game state, so edits made to it but not yet
				// saved are part of the copy.
				maps.addMap(newMapNumber, GameState.map.clone());
				mapSelectorPanel.setMapNumber(newMapNumber);
				fileSaveMenuItem.setEnabled(true);
			}
		});

		
		JMenuItem removeMapMenuItem = editMenu.add(new JMenuItem("Remove Map", 'R'));
		removeMapMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK, true));
		
		removeMapMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int currentMapNumber = mapSelectorPanel.getMapNumber();
				
				maps.removeMap(currentMapNumber);
				
				// When the removed map was the last one, the selection moves to the new last map;
				// otherwise the map now holding the same number is loaded, e.g. removing map 0 of
				// 3 shows the former map 1.
				if (currentMapNumber >= maps.getMapCount())
					mapSelectorPanel.setMapNumber(maps.getMapCount() - 1);
				else
					loadMap(maps.getMap(currentMapNumber));

				fileSaveMenuItem.setEnabled(true);
			}
		});
		
		editMenu.addSeparator();

		JMenuItem clearMapMenuItem = editMenu.add(new JMenuItem("Clear Map", 'C'));
		clearMapMenuItem.setAccelerator(KeyStroke.getKeyStroke('X', InputEvent.CTRL_MASK, true));
		
		clearMapMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int result = JOptionPane.showConfirmDialog(null, "Clear current map?", "Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				
				switch (result)
				{
				// No or closing the dialog does nothing.
				case JOptionPane.YES_OPTION:
					int currentMapNumber = mapSelectorPanel.getMapNumber();
					
					maps.clearMap(currentMapNumber);
					loadMap(maps.getMap(currentMapNumber));
					fileSaveMenuItem.setEnabled(true);

					break;
				}
			}
		});
		
		return editMenu;
	}
	
	
	@Override
	protected void saveFile() throws IOException
	{
		// Delegates to the provider, which holds every area map rather than only the one shown.
		maps.save();
	}
}

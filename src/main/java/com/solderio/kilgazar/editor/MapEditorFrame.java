package com.solderio.kilgazar.editor;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.event.MapChangeEvent;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.map.generator.AbstractMapGenerator;
import com.solderio.kilgazar.map.generator.TiledMapGenerator;
import com.solderio.kilgazar.provider.ImageCache;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

///////////////////////////////////////////////////////////////////////////////

public class MapEditorFrame extends BaseEditorFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Written by Save As and read by the Save listener, which clicks Save As when no file is open,
	 * so the two items stay tied to each other.
	 */
	private JMenuItem fileSaveAsMenuItem;	// we sometimes need to simulate a click on this item
	
	
	private Map map;
	
	// file that holds the current map, for File | Save
	private File openFile = null;

	private static final String MAP_EDITOR_TITLE = "Map Editor";
		
	///////////////////////////////////////////////////////////////////////////
	
	public MapEditorFrame() {
		
		// call the base constructor with the window title
		super(MAP_EDITOR_TITLE);

		// initialize the map editor with an "untitled" map
		try {
			// A failure here is only printed, which leaves map null until another map is loaded.
			loadMap(new Map());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////

	protected JMenu createFileMenu() {
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		
		// File | New
		JMenuItem menuItem = fileMenu.add(new JMenuItem("New", KeyEvent.VK_N));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK, false));
		menuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Every choice except Cancel goes ahead, so answering "No" throws away the unsaved
				// changes.
				switch (confirmSave()) {
				case JOptionPane.CANCEL_OPTION: return; 
				
				default:
					// reset the opened file
					openFile = null;

					// load a new map
					loadMap(new Map());
					
					// disable the file save menu item
					fileSaveMenuItem.setEnabled(false);
					
					// set the map editor frame title
					setFrameTitle();
				}
			}
			
		});
		
		// File | Open
		menuItem = fileMenu.add(new JMenuItem("Open", KeyEvent.VK_O));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK, false));
		menuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				switch (confirmSave()) {
				case JOptionPane.CANCEL_OPTION: return; 
				
				default:
					JFileChooser fc = new JFileChooser();
					fc.setCurrentDirectory(new File(Global.MAP_PATH));
					fc.addChoosableFileFilter(new MapFileFilter());
					int result = fc.showOpenDialog(MapEditorFrame.this);
					
					switch (result) {
					case JFileChooser.APPROVE_OPTION:
						openFile = fc.getSelectedFile();
						// The Open dialog has no cancel branch; if the user closes it, openFile
						// and the current map stay as they were.
						loadMap(new Map(openFile));
						
						// disable file save menu item
						fileSaveMenuItem.setEnabled(false);
						
						// set the map editor frame title
						setFrameTitle();
						
						break;
					}
				}
			}
			
		});
		
		fileMenu.addSeparator();
		
		// File | Random Map
		menuItem = fileMenu.add(new JMenuItem("Random Map", KeyEvent.VK_R));
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK, false));
		menuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				switch (confirmSave()) {
				case JOptionPane.CANCEL_OPTION: return;
				default:
					try {
						// reset the opened file
						openFile = null;

						// instantiate a new map generator
						AbstractMapGenerator generator = new TiledMapGenerator();
						
						// generate a map for the given map type
						Map map = generator.generate(infoPanel.getMapType(), infoPanel.isBossLevel(), 6);
							
						// load the map image
						loadMap(map);

						// disable file save menu item
						fileSaveMenuItem.setEnabled(false);
						
						// set the map editor frame title
						setFrameTitle();
						
					} catch (Exception ex) {
						Global.reportException(ex);
					}
				}
			}
			
		});
		
		fileMenu.addSeparator();
		
		// File | Save
		fileSaveMenuItem = fileMenu.add(new JMenuItem("Save", KeyEvent.VK_S));
		fileSaveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK, false));
		fileSaveMenuItem.setEnabled(false);
		fileSaveMenuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// An untitled map has no file to write to, so Save falls through to Save As and
				// lets the user pick one.
				if (openFile == null) {
					
					// no save file selected--use File | Save As's listener
					fileSaveAsMenuItem.doClick();
					
				} else {
					
					// save map to the current file
					try {
						saveFile();
						
						// disable file save menu item
						fileSaveMenuItem.setEnabled(false);
						
						// set the map editor frame title
						setFrameTitle();
					} catch (IOException ex) {
						Global.reportException(ex);
					}
				}
			}
			
		});
		
		
		// File | Save As
		fileSaveAsMenuItem = fileMenu.add(new JMenuItem("Save As...", KeyEvent.VK_A));
		// Index 5 underlines the "A" in "As", so the underline matches the VK_A mnemonic.
		fileSaveAsMenuItem.setDisplayedMnemonicIndex(5);
		fileSaveAsMenuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setCurrentDirectory(new File(Global.MAP_PATH));
				fc.addChoosableFileFilter(new MapFileFilter());
				int result = fc.showSaveDialog(MapEditorFrame.this);
				
				switch(result) {
				case JFileChooser.APPROVE_OPTION:
					// set the file we opened
					openFile = fc.getSelectedFile();
					
					// if the file name doesn't contain a ".", then add the ".map" extension
					if (openFile.getName().contains(".") == false) {
						// A name with no dot gets ".map" added, for example "cave" becomes
						// "cave.map", while "cave.v2" is left as it is.
						openFile = new File(openFile.getPath() + ".map");
					}
					
					// enable the save menu item
					fileSaveMenuItem.setEnabled(true);
					
					// save this map to the file
					fileSaveMenuItem.doClick();

					// set the map editor frame title
					setFrameTitle();
				}	
			}
			
		});
		
		fileMenu.addSeparator();
		
		// File | Exit
		JMenuItem fileExitMenuItem = fileMenu.add(new JMenuItem("Exit", KeyEvent.VK_X));
		fileExitMenuItem.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Sends a window-closing event instead of disposing the frame directly, so any
				// close handler on the window still runs.
				MapEditorFrame.this.dispatchEvent(new WindowEvent(MapEditorFrame.this, WindowEvent.WINDOW_CLOSING));
			}
		});
		
		return fileMenu;
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	protected JMenu createEditMenu() {
		JMenu editMenu = new JMenu("Edit");
		editMenu.setMnemonic(KeyEvent.VK_E);
		
		// Edit | Shift Left/Right/Up/Down
		JMenuItem menuItem = editMenu.add(createShiftMapMenuItem("Left", KeyEvent.VK_L, KeyEvent.VK_LEFT));
		menuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// shift the map cells 
				map.shift(Map.DIRECTION_WEST);
				
				// refresh the map editor display
				editor.repaint();
				
				// enable file save menu item
				fileSaveMenuItem.setEnabled(true);
				
				// set the map editor frame title
				setFrameTitle();
			}

		});

		menuItem = editMenu.add(createShiftMapMenuItem("Right", KeyEvent.VK_R, KeyEvent.VK_RIGHT));
		menuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// shift the map cells
				map.shift(Map.DIRECTION_EAST);
				
				// refresh the map editor display
				editor.repaint();
				
				// enable file save menu item
				fileSaveMenuItem.setEnabled(true);
				
				// set the map editor frame title
				setFrameTitle();
			}

		});

		menuItem = editMenu.add(createShiftMapMenuItem("Up", KeyEvent.VK_U, KeyEvent.VK_UP));
		menuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// shift the map cells
				map.shift(Map.DIRECTION_NORTH);
				
				// refresh the map editor display
				editor.repaint();
				
				// enable file save menu item
				fileSaveMenuItem.setEnabled(true);
				
				// set the map editor frame title
				setFrameTitle();
			}

		});

		menuItem = editMenu.add(createShiftMapMenuItem("Down", KeyEvent.VK_D, KeyEvent.VK_DOWN));
		menuItem.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// shift the map cells
				map.shift(Map.DIRECTION_SOUTH);
				
				// refresh the map editor display
				editor.repaint();
				
				// enable file save menu item
				fileSaveMenuItem.setEnabled(true);
				
				// set the map editor frame title
				setFrameTitle();
			}

		});

		return editMenu;
	}

	///////////////////////////////////////////////////////////////////////////

	private JMenuItem createShiftMapMenuItem(String directionName, int mnemonic, int accelerator) {
		JMenuItem menuItem = new JMenuItem("Shift " + directionName, mnemonic);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(accelerator, ActionEvent.ALT_MASK, false));
		return menuItem;
	}

	///////////////////////////////////////////////////////////////////////////
	
	private void setFrameTitle() {
		String title = MAP_EDITOR_TITLE;
		
		if (openFile != null) {
			title += ": " + openFile.getName();
		}
		
		// The enabled state of Save is the "unsaved changes" flag, so this check is what adds the
		// trailing asterisk to the title.
		if (fileSaveMenuItem.isEnabled()) {
			title += " *";
		}
		
		this.setTitle(title);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	protected void saveFile() throws IOException {
		// Writes to openFile, so every caller must make sure a file has been chosen first; the
		// Save listener only calls here when openFile is not null.
		map.save(openFile);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void loadMap(Map newMap) {
		// The base class sets up its own state first; the local field is assigned afterwards so
		// that setFrameTitle sees the new map.
		super.loadMap(newMap);
		map = newMap;
		
		// set the map editor frame title
		setFrameTitle();
	}

	///////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void handleMouseEvent(MouseEvent e, boolean allowWallDoorChange) {
		super.handleMouseEvent(e, allowWallDoorChange);

		// set the map editor frame title
		setFrameTitle();
	}

	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void mapDimensionChanged(MapChangeEvent e) {
		super.mapDimensionChanged(e);
		
		// set the map editor frame title
		setFrameTitle();
	}

	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void mapTypeChanged(MapChangeEvent e) {
		super.mapTypeChanged(e);

		// set the map editor frame title
		setFrameTitle();
		
		// reload the editor images for the new map type
		EditorImageCache.uncacheImages(ImageCache.IMAGE_GROUP_MAP);
		EditorImageCache.cacheImages(ImageCache.IMAGE_GROUP_MAP);
	}
}

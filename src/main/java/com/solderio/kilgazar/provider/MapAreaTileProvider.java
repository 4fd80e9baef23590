/*
 * Holds the maps read from a chunked data file, one Map per chunk, lets callers read, replace,
 * insert and remove them, and writes them back in list order with save. The list is static, so all
 * instances share it and each new instance discards it and reloads it. Inserting, clearing or
 * removing a map notifies registered MapCountChangedListener objects through fireMapCountChanged;
 * setMap does not. If the file is missing, the list starts with one blank 16x16 map, and removeMap
 * keeps at least one map present.
 */
package com.solderio.kilgazar.provider;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.data.DataFileReader;
import com.solderio.kilgazar.data.DataFileWriter;
import com.solderio.kilgazar.event.MapCountChangedEvent;
import com.solderio.kilgazar.event.MapCountChangedListener;
import com.solderio.kilgazar.map.Map;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.event.EventListenerList;

public class MapAreaTileProvider {

	/******************************************************
	 Variables
	******************************************************/
	protected EventListenerList listenerList = new EventListenerList();
	/**
	 * Static and shared by every instance, yet reassigned by each constructor.
	 */
	private static ArrayList<Map> maps;



	/******************************************************
	 Constants
	******************************************************/
	public static final int DEFAULT_MAP_SIZE = 16;



    /******************************************************
	 Private Constants
	******************************************************/
	// the name of the data file containing the map data
	private static final String filename = "res/raw/mapareas.data";



    /******************************************************
	 Initialization
	******************************************************/
    public MapAreaTileProvider(boolean writable) throws IOException {
		// Starting from a new empty list means a second instance drops any maps added through the
		// first.
		maps = new ArrayList<>();

		try {
			Global.debug.println("Initializing MapAreaTileProvider");

			// create a writer and load each chunk from
			// the data file
			if (writable) {
				// Chunks are read in order, so list index i holds file chunk i.
				DataFileWriter dfw = new DataFileWriter(filename, "r");
				try {
					for (int i = 0;  i < dfw.getChunkCount();  i++) {
						// create the new map and add it to the
						// map/area collection
						maps.add(new Map(dfw.getChunk(i)));
					}

					Global.debug.println("Number of loaded areas: " + maps.size());
				}
				catch (IOException e) {
					Global.debug.println("IOException loading area file!");
					maps.add(new Map(DEFAULT_MAP_SIZE, DEFAULT_MAP_SIZE));
					throw e;
				}
				finally {
					// Closing in finally releases the file whether loading succeeds or fails.
					dfw.close();
					dfw = null;
				}
			}

			// create a reader and load each chunk from
			// the data file
			else {
				DataFileReader dfr = new DataFileReader(filename);
				try {
					for (int i = 0;  i < dfr.getChunkCount();  i++) {
						// create the new map and add it to the
						// list of built-in areas
						maps.add(new Map(dfr.getChunk(i)));
					}

					Global.debug.println("Number of loaded areas: " + maps.size());
				}
				finally {
					dfr.close();
					dfr = null;
				}
			}
		}
		catch (FileNotFoundException e) {
			Global.debug.println("FileNotFoundException loading area file!");
			maps.add(new Map(DEFAULT_MAP_SIZE, DEFAULT_MAP_SIZE));
		}
    }



    /******************************************************
	 Finalization
	******************************************************/
	public void save() throws IOException {
		DataFileWriter dfw = null;
		try {
			dfw = new DataFileWriter(filename, "rw");
			// The chunk count is set before any chunk is added, so it matches the number of maps
			// written.
			dfw.setChunkCount(maps.size());

			for (int i = 0;  i < maps.size();  i++) {
				dfw.addChunk(maps.get(i).toByteArray());
			}
		} finally {
			// dfw stays null if the writer could not be opened, so there is nothing to close.
			if (dfw != null)
				dfw.close();
		}
	}



    /******************************************************
	 Accessors
	******************************************************/
	public int getMapCount() {
		return maps.size();
	}

	public Map getMap(int index) {
		return maps.get(index);
	}

	public Map getMapClone(int index) {
		return getMap(index).clone();
	}



    /******************************************************
	 Mutators
	******************************************************/
	public void addMap(Map map) {
		maps.add(map);
		fireMapCountChanged();
	}

	/**
	 * The count does not change here, so no event is fired.
	 */
	public void setMap(int index, Map map) {
		maps.set(index, map);
	}

	public void addMap(int index, Map map) {
		maps.add(index, map);
		fireMapCountChanged();
	}

	public void clearMap(int index) {
		maps.set(index, new Map(DEFAULT_MAP_SIZE, DEFAULT_MAP_SIZE));
		fireMapCountChanged();
	}

	public void removeMap(int index) {
		maps.remove(index);

		// Keeps the list non-empty by putting a blank 16x16 map in place of the last one removed;
		// addMap fires its own event, so listeners are notified twice in that case.
		if (maps.size() == 0) {
			addMap(new Map(DEFAULT_MAP_SIZE, DEFAULT_MAP_SIZE));
		}

		fireMapCountChanged();
	}



    /******************************************************
	 Event Handlers
	******************************************************/
	public void addMapCountChangedListener(MapCountChangedListener listener) {
		listenerList.add(MapCountChangedListener.class, listener);
	}

	public void removeMapCountChangedListener(MapCountChangedListener listener) {
		listenerList.remove(MapCountChangedListener.class, listener);
	}

	void fireMapCountChanged() {
		Object[] listeners = listenerList.getListenerList();

		// getListenerList returns a flat array of pairs, with the class at an even index and its
		// listener just after it, hence the step of 2.
		for (int i = 0;  i < listeners.length;  i += 2) {
			if (listeners[i] == MapCountChangedListener.class) {
				((MapCountChangedListener) listeners[i + 1]).mapCountChanged(new MapCountChangedEvent(this));
			}
		}
	}
}

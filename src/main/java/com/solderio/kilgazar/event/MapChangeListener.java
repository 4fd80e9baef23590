/*
 * Callbacks through which a Map reports a change of its size or of its map type.
 */
package com.solderio.kilgazar.event;

import java.util.EventListener;

public interface MapChangeListener extends EventListener {

	void mapDimensionChanged(MapChangeEvent e);

	void mapTypeChanged(MapChangeEvent e);
}

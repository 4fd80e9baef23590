/*
 * Callback through which a MapAreaTileProvider reports that areas were added, cleared or removed.
 */
package com.solderio.kilgazar.event;

import java.util.EventListener;

public interface MapCountChangedListener extends EventListener {

	void mapCountChanged(MapCountChangedEvent e);
}

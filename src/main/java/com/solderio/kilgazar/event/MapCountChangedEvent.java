package com.solderio.kilgazar.event;

import java.util.EventObject;

/**
 * Sent by a MapAreaTileProvider when areas are added, cleared or removed.
 */
public class MapCountChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The source is the provider whose area count changed.
	 */
	public MapCountChangedEvent(Object source) {
		super(source);
	}
}

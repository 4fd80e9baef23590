package com.solderio.kilgazar.event;

import java.util.EventObject;

/**
 * Sent by a Map when its dimensions or its map type change.
 */
public class MapChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The source is the Map whose size or type changed.
	 */
	public MapChangeEvent(Object source) {
		super(source);
	}
}

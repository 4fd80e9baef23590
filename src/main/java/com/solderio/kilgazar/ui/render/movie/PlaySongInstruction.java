/*
 * Starts a song when the step is prepared; with every phase at zero, animate passes all tics
 * straight on.
 */
package com.solderio.kilgazar.ui.render.movie;

import com.solderio.kilgazar.game.Audio;

public class PlaySongInstruction extends AbstractInstruction {
	private final int songIndex;
	private final boolean loop;
	
	public PlaySongInstruction(int songIndex, boolean loop) {
		super(0, 0, 0, 0);
		this.songIndex = songIndex;
		this.loop = loop;
	}
	
	public PlaySongInstruction(int songIndex) {
		// Loops by default.
		this(songIndex, true);
	}
	
	@Override
	public void prepare() {
		super.prepare();
		Audio.get().playMusic(songIndex, loop);
	}

	@Override
	protected void internalRender() {
	}
}

package com.solderio.kilgazar.utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The PCM data, OpenAL format and sample rate of a WAV file on disk. The parsing is LWJGL's; its
 * own create(String) looks on the classpath, while the game's sounds are files under res/sound.
 */
public class WaveData {

	/******************************************************
	 Variables
	******************************************************/
	public final ByteBuffer data;
	public final int format;
	public final int samplerate;



	/******************************************************
	 Initialization
	******************************************************/
	private WaveData(org.lwjgl.util.WaveData wave) {
		// The LWJGL buffer is shared, not copied.
		data = wave.data;
		format = wave.format;
		samplerate = wave.samplerate;
	}

	// returns null when the file is not a WAV file that OpenAL can play
	public static WaveData create(String path) throws IOException {
		// the audio parser needs mark and reset, hence the buffered stream
		try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
			org.lwjgl.util.WaveData wave = org.lwjgl.util.WaveData.create(in);
			return (wave == null) ? null : new WaveData(wave);
		}
	}

	public void dispose() {
		// clear only resets position and limit; the sample bytes are not erased.
		data.clear();
	}
}

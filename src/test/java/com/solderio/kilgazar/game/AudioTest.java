package com.solderio.kilgazar.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solderio.kilgazar.Settings;
import com.solderio.kilgazar.TestStart;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

/**
 * Sound and music as the game starts them, from res/sound and res/music (1-second songs). Runs on
 * OpenAL's null device (ALSOFT_DRIVERS=null).
 */
public class AudioTest {

	private static final int MUSIC_SOURCE = 0;

	private static void poll(Audio audio, long milliseconds) throws InterruptedException {
		long end = System.currentTimeMillis() + milliseconds;
		while (System.currentTimeMillis() < end) {
			audio.poll();
			Thread.sleep(30);
		}
	}

	@Test
	public void songsLoopOrEndAndStartAgainFromTheTop() throws Exception {
		TestStart.start();
		Settings.initialize();
		Audio audio = Audio.get();
		audio.initialize();

		// the menu song loops past its end
		audio.playMusic(0);
		poll(audio, 2500);
		assertEquals(AL10.AL_PLAYING, audio.getSourceState(MUSIC_SOURCE));

		// the fanfare plays once
		audio.playMusic(7, false);
		poll(audio, 2500);
		assertEquals(AL10.AL_STOPPED, audio.getSourceState(MUSIC_SOURCE));

		// the same streams play again
		audio.playMusic(0);
		poll(audio, 300);
		assertEquals(AL10.AL_PLAYING, audio.getSourceState(MUSIC_SOURCE));
		audio.stopMusic();
	}
}

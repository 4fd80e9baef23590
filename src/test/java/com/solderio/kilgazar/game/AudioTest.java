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

	/**
	 * The music state is always read from source 0.
	 */
	private static final int MUSIC_SOURCE = 0;

	/**
	 * The wait calls poll every 30 ms rather than sleeping once, so looping and ending are
	 * serviced during it.
	 */
	private static void poll(Audio audio, long milliseconds) throws InterruptedException {
		long end = System.currentTimeMillis() + milliseconds;
		while (System.currentTimeMillis() < end) {
			audio.poll();
			Thread.sleep(30);
		}
	}

	private static Audio start() throws Exception {
		TestStart.start();
		Settings.initialize();
		Audio audio = Audio.get();
		// Both tests share the object from Audio.get(), so it is initialized only once.
		if (!audio.isAudioWorking()) {
			audio.initialize();
		}
		return audio;
	}

	@Test
	public void songsLoopOrEndAndStartAgainFromTheTop() throws Exception {
		Audio audio = start();

		// the menu song loops past its end
		audio.playMusic(0);
		// 2500 ms is more than twice the one-second song, so only a looping song is still playing.
		poll(audio, 2500);
		assertEquals(AL10.AL_PLAYING, audio.getSourceState(MUSIC_SOURCE));

		// the fanfare plays once
		audio.playMusic(7, false);
		poll(audio, 2500);
		assertEquals(AL10.AL_STOPPED, audio.getSourceState(MUSIC_SOURCE));

		// the same streams play again
		audio.playMusic(0);
		// 300 ms is well inside the first second.
		poll(audio, 300);
		assertEquals(AL10.AL_PLAYING, audio.getSourceState(MUSIC_SOURCE));
		audio.stopMusic();
	}

	@Test
	public void stopEndsALoopingSound() throws Exception {
		Audio audio = start();
		int source = audio.playSound(0, 1f, 1f, true);
		assertEquals(AL10.AL_PLAYING, audio.getSourceState(source));
		audio.stop();
		assertEquals(AL10.AL_STOPPED, audio.getSourceState(source));
	}
}

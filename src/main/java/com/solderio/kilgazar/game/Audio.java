package com.solderio.kilgazar.game;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.Settings;
import com.solderio.kilgazar.audio.OggInputStream;
import com.solderio.kilgazar.audio.OggPlayer;
import com.solderio.kilgazar.utils.WaveData;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.OpenALException;

/**
 * Audio class handles sounds and music in Kilgazar.
 * 
 * Implemented as a singleton. Use <code>Audio.get()</code> to get the
 * instance of this singleton object.
 */
public class Audio {

	/**
	 * Singleton object.
	 */
	private static Audio audio = new Audio();

	/**
	 * Number of settings for volume level.
	 */
	public static final int MAX_VOLUME_SETTING = 4;

	/**
	 * Actual number of allocated sources.
	 */
	private int sourceCount = 0;

	/**
	 * Number of sources to allocate.
	 */
	private static final int MAX_SOURCES = 10;

	/**
	 * OggPlayer used to stream music.
	 */
	private OggPlayer player;

	/**
	 * Current song in the musicFilenames array. -1 means no song.
	 */
	private int currentSongIndex = -1;

	/**
	 * Set true to loop currently playing song.
	 */
	private boolean loopCurrentSong = true;

	/**
	 * Volume to play sounds at, between 0.0f and 1.0f.
	 */
	private float soundVolume = 1f;

	/**
	 * Master volume to play music at, between 0.0f and 1.0f. It is scaled by
	 * musicVolume.
	 */
	private float musicMasterVolume = 0.6f;

	/**
	 * Music volume between 0.0f and 1.0f. It is multiplied by
	 * musicMasterVolume when actually setting the gain.
	 */
	private float musicVolume = 1f;

	/**
	 * True if audio functions properly on this platform.
	 */
	private boolean audioWorks;

	/**
	 * Set false to disable sound playing.
	 */
	private boolean soundsEnabled = true;

	/**
	 * Source for the music.
	 */
	public static final int MUSIC_SOURCE = 0;

	/**
	 * Source for the first sound source.
	 */
	private static final int FIRST_SOUND_SOURCE = 1;

	public static final int ATTACK_HIT = 0;
	public static final int OPEN_CHEST = 1;
	public static final int CLICK = 2;
	public static final int COINS = 3;
	public static final int DEATH = 4;
	public static final int DRINK = 5;
	public static final int MAGIC = 6;
	public static final int MELEE_ATTACK = 7;
	public static final int MENU_SELECT = 8;
	public static final int MESSAGE = 9;
	public static final int OPEN_BOOK = 10;
	public static final int PROJECTILE_ATTACK = 11;
	public static final int TAP = 12;
	public static final int DROP_ITEM = 13;
	public static final int PLAYER_DEATH = 14;
	public static final int LIGHTNING = 15;
	public static final int FIRE = 16;
	public static final int BOMB = 17;
	public static final int TIDAL_WAVE = 18;
	public static final int START_LEVEL = 19;
	public static final int MAGIC_PROJECTILE = 20;
	public static final int LEVEL_UP = 22;
	public static final int ALERT = 23;
	public static final int PICKUP_ITEM = 24;
	public static final int OPEN_DOOR = 25;
	public static final int OPEN_BARREL = 26;
	public static final int ATTACK_BLOCKED = 27;
	public static final int WEB = 28;
	public static final int KNOCKBACK = 29;
	public static final int SLIME = 30;
	public static final int LUNGE = 31;
	public static final int GRAPPLE = 32;
	public static final int BREAK_DOOR = 33;
	public static final int PLAYER_WON = 34;
	
	public static final int BUTTON_CLICK = MENU_SELECT;	//Alias

	public static final int ACTIVATE_PLAYER = CLICK;	// Alias for CLICK

	/**
	 * Filenames of sound effects. This array is index according to the constants
	 * in this class.
	 */
	private static final String[] soundFilenames = new String[] {
			"attack_hit.wav",
			"chest_open.wav",
			"click.wav",
			"coins.wav",
			"death.wav",
			"drink.wav",
			"magic.wav",
			"melee_attack.wav",
			"menu_select.wav",
			"message.wav",
			"open_book.wav",
			"projectile_attack.wav",
			"tap.wav",
			"drop_item.wav",
			"player_death.wav",
			"lightning.wav",
			"fire.wav",
			"bomb.wav",
			"tidal_wave.wav",
			"end_level.wav",
			"magic_projectile.wav",
			"item_break.wav",
			"levelup.wav",
			"alert.wav",
			"item_pickup.wav",
			"door_open.wav",
			"barrel_open.wav",
			"attack_blocked.wav",
			"web.wav",
			"knockback.wav",
			"slime.wav",
			"lunge.wav",
			"grapple.wav",
			"door_break.wav",
			"player_won.wav",
	};

	/**
	 * Songs to play in the background.
	 */
	public static final int MENU_SONG = 0;
	public static final int FOREST_SONG = 1;
	public static final int DUNGEON_SONG = 2;
	public static final int CASTLE_SONG = 3;
	public static final int UNDERWORLD_SONG = 4;
	public static final int WON_SONG = 5;
	public static final int INTERMISSION_SONG = 6;
	public static final int FANFARE_SONG = 7;
	
	public static final int GAMEOVER_SONG = INTERMISSION_SONG;	//Alias for INTERMISSION_SONG

	/**
	 * Filenames of background music. This array is indexed according to the constants in
	 * this class.
	 */
	private static final String[] musicFilenames = {
		"menu.ogg",
		"forest.ogg",
		"dungeon.ogg",
		"castle.ogg",
		"underworld.ogg",
		"won.ogg",
		"intermission.ogg",
		"fanfare.ogg",
	};

	/**
	 * Buffers for the sound effects.
	 */
	private IntBuffer soundBuffers;

	/**
	 * Sources for the sound Buffers.
	 */
	private IntBuffer sources;

	/**
	 * Input streams for each song.
	 */
	private OggInputStream[] musicStream;

	/**
	 * Arguments when creating the Audio device, or null to not use any.
	 */
	private static final String DEVICE_ARGUMENTS = null;

	/**
	 * Context frequency passed to AL.create().
	 */
	private static final int CONTEXT_FREQUENCY = 22050;

	/**
	 * Context refresh passed to AL.create().
	 */
	private static final int CONTEXT_REFRESH = 1500 / 100;

	/**
	 * Whether the context is synchronized.
	 */
	private static final boolean CONTEXT_SYNCHRONIZED = true;

	/**
	 * Do not instantiate this class. Get a new instance of this object using
	 * <code>get()</code>.
	 */
	private Audio() {
	}

	/**
	 * Returns the Audio singleton.
	 * @return a reference to the audio singleton.
	 */
	public static Audio get() {
		return audio;
	}

	public boolean isAudioWorking() {
		return audioWorks;
	}

	/**
	 * Initializes audio.
	 * @throws LWJGLException if an error occurs loading OpenAL.
	 * @throws IOException if an error occurs reading audio files.
	 */
	public void initialize() throws LWJGLException, IOException {
		// Initialize the OpenAL utilities
		Global.debug.println("Initializing Audio object");

		AL.create(DEVICE_ARGUMENTS, CONTEXT_FREQUENCY, CONTEXT_REFRESH, CONTEXT_SYNCHRONIZED);

		// If it got here, then audio works
		audioWorks = true;

		// Flush errors
		AL10.alGetError();

		// Generate sources
		Global.debug.println("Generating sources");
		sourceCount = 0;
		sources = BufferUtils.createIntBuffer(MAX_SOURCES);
		// Generates sources one at a time until OpenAL reports an error or MAX_SOURCES exist, so
		// sourceCount may be less than MAX_SOURCES on limited hardware. Index 0 becomes the music
		// source.
		while(AL10.alGetError()==AL10.AL_NO_ERROR) {
			IntBuffer temp = BufferUtils.createIntBuffer(1);
			try {
				AL10.alGenSources(temp);
				if(AL10.alGetError() == AL10.AL_NO_ERROR) {
					sourceCount ++;
					sources.put(temp.get(0));
					if(sourceCount>=MAX_SOURCES) break;
				}
			}
			catch(OpenALException e) {
				break;
			}
		}
		// Ends the buffer at the sources made, so the calls on all of them see only those.
		sources.flip();

		// A failed alGenSources in the loop leaves its error pending here, so this check can throw
		// even after some sources were made.
		if(AL10.alGetError()!=AL10.AL_NO_ERROR) {
			throw new LWJGLException("Error generating sources.");
		}

		// Initialize listener
		Global.debug.println("Initializing listener");
		FloatBuffer listenerOri=BufferUtils.createFloatBuffer(6).put(new float[] {0.0f,0.0f,-1.0f, 0.0f,1.0f,0.0f});

		// Position of the listener.
		FloatBuffer listenerPos=BufferUtils.createFloatBuffer(3).put(new float[] {0.0f,0.0f,0.0f});

		// Velocity of the listener.
		FloatBuffer listenerVel=BufferUtils.createFloatBuffer(3).put(new float[] {0.0f,0.0f,0.0f});

		// The buffers were filled by put, so flip resets the position to 0 before OpenAL reads
		// them.
		listenerPos.flip();
		listenerVel.flip();
		listenerOri.flip();

		AL10.alListener(AL10.AL_POSITION,    listenerPos);
		AL10.alListener(AL10.AL_VELOCITY,    listenerVel);
		AL10.alListener(AL10.AL_ORIENTATION, listenerOri);

		// Create sound buffers
		Global.debug.println("Creating sound buffers");
		soundBuffers=BufferUtils.createIntBuffer(soundFilenames.length);
		AL10.alGenBuffers(soundBuffers);

		if(AL10.alGetError() != AL10.AL_NO_ERROR) {
			throw new LWJGLException("Error generating sound buffers.");
		}

		// Load the wav data from sound filenames
		for(int i=0; i<soundFilenames.length; i++) {
			Global.debug.println("Loading sound: " + soundFilenames[i]);

			// Load the wave file
			WaveData waveFile = loadWaveFile("res/sound/" + soundFilenames[i]);
			if(waveFile==null) {
				throw new IOException("Error loading " + soundFilenames[i]);
			}

			// Buffer i holds soundFilenames[i], so sound constants index soundBuffers directly. A
			// constant past the end of soundFilenames would be out of range here.
			AL10.alBufferData(soundBuffers.get(i), waveFile.format, waveFile.data, waveFile.samplerate);

			// Delete the buffer file
			waveFile.dispose();
		}

		// Create Ogg music streams
		musicStream = new OggInputStream[musicFilenames.length];
		// Every song stream is opened up front, and each getOggStream call also stops the music
		// source.
		for(int i=0; i<musicFilenames.length; i++) {
			Global.debug.println("Loading music: " + musicFilenames[i]);
			musicStream[i] = getOggStream("res/music/" + musicFilenames[i]);
		}

		// Create the player using the music source index.
		Global.debug.println("Creating OggPlayer");
		player = new OggPlayer(getMusicSource());

		// Set initial volume levels
		Global.debug.println("Initializing volumes");
		setSoundVolume(Settings.getSoundVolume());
		setMusicVolume(Settings.getMusicVolume());
		setMusicMasterVolume(musicMasterVolume);

		Global.debug.println("Finished initializing Audio object.");
	}

	/**
	 * Creates, starts, and waits for a WaveLoader's Thread, refreshing the game
	 * while it runs.
	 * @param ref resource name of the wave file.
	 * @return WaveData loaded from file.
	 */
	private static WaveData loadWaveFile(String ref) {
		// Loads on a worker thread and busy-refreshes the game until it finishes, so the window
		// stays responsive. Any load error comes back as null.
		WaveLoader loader = new WaveLoader(ref);
		Thread t = new Thread(loader);
		t.start();
		while(t.isAlive()) {
			// Wait for the thread to die
			Global.game.refresh();
		}
		// Final refresh
		Global.game.refresh();
		
		return loader.getWaveFile();
	}

	/**
	 * Wave Loader class that is threaded.
	 */
	public static class WaveLoader implements Runnable {

		private WaveData waveFile;
		private String resourceName;

		public WaveLoader(String resourceName) {
			this.resourceName = resourceName;
		}

		@Override
		public void run() {
			try {
				waveFile = WaveData.create(resourceName);
			}
			catch(Exception e) {
				waveFile=null;
			}
		}

		public WaveData getWaveFile() {
			return waveFile;
		}
	}

	/**
	 * Returns the source state (AL_PLAYING, etc).
	 * @param sourceIndex index in the sources array.
	 * @return the state of the source.
	 */
	public int getSourceState(int sourceIndex) {
		return AL10.alGetSourcei(sources.get(sourceIndex), AL10.AL_SOURCE_STATE);
	}

	/**
	 * Returns true if the source is playing or paused.
	 * @param sourceIndex index in the sources array.
	 * @return true if source is playing or paused.
	 */
	private boolean isSourcePlaying(int sourceIndex) {
		int state = getSourceState(sourceIndex);
		if(state == AL10.AL_PLAYING || state == AL10.AL_PAUSED) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the sound effect is being played by any source.
	 * @param soundIndex index in the soundBuffers array.
	 * @return true if the sound effect is being played by any source.
	 */
	public boolean isSoundPlaying(int soundIndex) {
		int bufferId = soundBuffers.get(soundIndex);

		// Return true at the first source that is using this buffer and playing it
		for(int i=0; i<sources.limit(); i++) {
			if(AL10.alGetSourcei(sources.get(i), AL10.AL_BUFFER) == bufferId
					&& getSourceState(i) == AL10.AL_PLAYING) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Plays a sound effect.
	 * @param sound index of sound in soundFilenames array.
	 * @return index of source the sound is playing from.
	 * @see #playSound(int, float, float, boolean, float, float, float)
	 */
	public int playSound(int sound) {
		return playSound(sound, 1f, 1f, false, 0f, 0f, 0f);
	}

	/**
	 * Plays a sound effect.
	 * @param sound index of sound in soundFilenames array.
	 * @param pitch higher than 1.0f raises pitch. Less than 1.0f lowers pitch.
	 * @param gain higher than 1.0f raises volume. Less than 1.0f lowers volume.
	 * @param loop true to continue looping sound.
	 * @return index of source the sound is playing from.
	 * @see #playSound(int, float, float, boolean, float, float, float)
	 */
	public int playSound(int sound, float pitch, float gain, boolean loop) {
		return playSound(sound, pitch, gain, loop, 0f, 0f, 0f);
	}

	/**
	 * Plays a sound effect.
	 * @param sound index of sound in soundFilenames array.
	 * @param pitch higher than 1.0f raises pitch. Less than 1.0f lowers pitch.
	 * @param gain higher than 1.0f raises volume. Less than 1.0f lowers volume.
	 * @param loop true to continue looping sound.
	 * @param x position of the sound source.
	 * @param y position of the sound source.
	 * @param z position of the sound source.
	 * @return index of source the sound is playing from. A -1 means an error has
	 * occurred, or the sound could not be played.
	 */
	public int playSound(int sound, float pitch, float gain, boolean loop, float x, float y, float z) {
		if(!soundsEnabled) return -1;

		// If the volume is 0, won't play.
		if(soundVolume==0) return -1;

		gain *= soundVolume;

		// A zero gain from the caller becomes 0.001 so the source still plays, nearly silent.
		if(gain == 0) {
			// Use a tiny gain instead of exactly 0
			gain = 0.001f;
		}

		int sourceIndex = findFreeSource();
		if(sourceIndex==-1) return -1;

		// The chosen source is stopped before its buffer is changed, since OpenAL does not allow
		// rebinding a buffer on a playing source.
		AL10.alSourceStop(sources.get(sourceIndex));

		// Set audio properties
		AL10.alSourcei(sources.get(sourceIndex), AL10.AL_BUFFER,   soundBuffers.get(sound) );
		AL10.alSourcef(sources.get(sourceIndex), AL10.AL_PITCH,    pitch);
		AL10.alSourcef(sources.get(sourceIndex), AL10.AL_GAIN,     gain);

		AL10.alSourcei(sources.get(sourceIndex), AL10.AL_LOOPING,  loop ? AL10.AL_TRUE : AL10.AL_FALSE );

		// Fill in the source position and a zero velocity
		sourcePos.clear();
		sourceVel.clear();
		sourceVel.put(new float[] {0,0,0});
		sourcePos.put(new float[] {x, y, z});
		sourcePos.flip();
		sourceVel.flip();

		// source position and velocity
		AL10.alSource(sources.get(sourceIndex), AL10.AL_POSITION, sourcePos);
		AL10.alSource(sources.get(sourceIndex), AL10.AL_VELOCITY, sourceVel);

		// Play the sound
		AL10.alSourcePlay(sources.get(sourceIndex));

		return sourceIndex;
	}

	/**
	 * A source's Position.
	 */
	private FloatBuffer sourcePos = BufferUtils.createFloatBuffer(3).put(new float[] {0,0,0});

	/**
	 * A source's Velocity.
	 */
	private FloatBuffer sourceVel = BufferUtils.createFloatBuffer(3).put(new float[] {0,0,0});

	/**
	 * Returns a free source index, or -1 if one is not found. Does not return
	 * the MUSIC_SOURCE index of the sources.
	 * @return index of a free source index. -1 if not found.
	 */
	private int findFreeSource() {
		// Starts at FIRST_SOUND_SOURCE so effects never take the music source. Paused sources
		// count as busy.
		for(int i=FIRST_SOUND_SOURCE; i<sourceCount; i++) {
			if(!isSourcePlaying(i)) return i;
		}
		return -1;
	}

	/**
	 * Stops all sounds and music.
	 */
	public void stop() {
		// Stop all sources
		AL10.alSourceStop(sources);
		// Clearing the song index makes the next playMusic call restart even the same song.
		currentSongIndex = -1;
	}

	/**
	 * Stops the specified source.
	 * @param sourceIndex index in the sources array.
	 */
	public void stopSource(int sourceIndex) {
		AL10.alSourceStop(sources.get(sourceIndex));
	}

	/**
	 * Pauses all sounds and music currently playing.
	 */
	public void pause() {
		AL10.alSourcePause(sources);
	}

	/**
	 * Pauses a sound currently playing on the source with the specified index.
	 */
	public void pause(int sourceIndex) {
		AL10.alSourcePause(sources.get(sourceIndex));
	}

	/**
	 * Returns true if music should be played. There are lots of conditions.
	 * @return true if music can be played.
	 */
	private boolean canMusicPlay() {
		// Audio doesn't work
		if(!audioWorks)  return false;

		// Master volume is 0
		if(musicMasterVolume == 0)  return false;

		// Music volume is 0
		if(musicVolume == 0)  return false;

		// Current song is disabled
		if(currentSongIndex == -1) {
			return false;
		}

		// Player is null
		if(player == null) {
			return false;
		}

		return true;
	}

	/**
	 * Gets the source the music is playing on.
	 * @return id of the source the music is playing on.
	 */
	public int getMusicSource() {
		return sources.get(MUSIC_SOURCE);
	}

	/**
	 * Returns the OggInputStream for the given file.
	 * @param file path to music file.
	 * @return OggInputStream.
	 * @throws IOException if an error occurs reading music file.
	 */
	public OggInputStream getOggStream(String file) throws IOException {
		AL10.alSourceStop(getMusicSource());
		return new OggInputStream(file);
	}

	/**
	 * Should be run often to keep the music streaming.
	 */
	public void poll() {
		// No music to play
		if(!canMusicPlay()) {
			return;
		}

		try {
			// Poll the player
			player.update();
		}
		catch(OpenALException e) {
			// Streaming errors are reported and otherwise ignored
			System.err.println("Error with OpenGL Streaming Player on this this platform");
		}
	}

	public void setMusicPitch(float pitch) {
		if(!audioWorks) return;

		AL10.alSourcef(getMusicSource(), AL10.AL_PITCH, pitch);
	}

	public void playMusic(int musicIndex) {
		playMusic(musicIndex, true);
	}

	/**
	 * Plays a music file.
	 * @param musicIndex index of music file in musicFilenames array.
	 * @param loop true to loop music file when it ends.
	 */
	public void playMusic(int musicIndex, boolean loop) {
		// Asking for the song already selected does nothing, even if it has stopped.
		if(currentSongIndex==musicIndex) return;

		currentSongIndex = musicIndex;
		loopCurrentSong = loop;

		playCurrentSong();
	}

	/**
	 * Starts playing the current song.
	 */
	private void playCurrentSong() {

		// No music to play
		if(!canMusicPlay()) {
			return;
		}

		// The player is set up and the stream attached before play. canMusicPlay ensures the index
		// is valid and the player exists.
		player.setup(1f);

		// Apply the stream
		player.setStream(musicStream[currentSongIndex]);

		// Play the stream
		player.play(loopCurrentSong);
	}

	/**
	 * Stops the current song.
	 */
	public void stopMusic() {
		player.stop();
		player.removeBuffers();
	}

	/**
	 * Calling this method with true enables all sounds from being played.
	 * Calling this method with false disables sounds from being played.
	 * Sounds that were playing before this method was called with false will
	 * continue to play.
	 * @param enabled whether sounds should be played.
	 */
	public void setSoundsEnabled(boolean enabled) {
		if(!audioWorks) return;

		soundsEnabled = enabled;
	}

	public float getSoundVolume() {
		return soundVolume;
	}

	/**
	 * Sets the sound effects volume. 0 is muted.
	 * @param volumeSetting value from 0 to MAX_VOLUME_SETTING.
	 */
	public void setSoundVolume(int volumeSetting) {
		// Maps a setting to a fraction, for example 3 of MAX_VOLUME_SETTING 4 gives 0.75.
		setSoundVolume(volumeSetting/(float)MAX_VOLUME_SETTING);
	}

	/**
	 * Sets the sound effects volume. 0f is muted.
	 * @param volume value from 0f to 1f.
	 */
	public void setSoundVolume(float volume) {
		// Clamps to 0..1 and stores the value in Settings even when audio does not work.
		if(volume<0) volume = 0;
		if(volume>1) volume = 1;

		soundVolume = volume;
		
		Settings.setSoundVolume(volume);
	}

	public float getMusicMasterVolume() {
		return musicMasterVolume;
	}

	/**
	 * Sets the music master volume. The music gain is the music volume
	 * multiplied by the master volume.
	 * @param volume value from 0f to 1f.
	 */
	public void setMusicMasterVolume(float volume) {
		if(volume<0) volume = 0;
		if(volume>1) volume = 1;

		musicMasterVolume = volume;

		// The field is updated first, so the gain is applied later even when audio is not working
		// now.
		if(!audioWorks) return;

		// Music gain is musicVolume times master, for example 0.75 * 0.6 = 0.45.
		AL10.alSourcef(sources.get(MUSIC_SOURCE), AL10.AL_GAIN, musicVolume * musicMasterVolume);
	}

	public float getMusicVolume() {
		return musicVolume;
	}

	/**
	 * Sets the music volume. This method starts and stops music if it is made
	 * greater/less than 0.
	 * @param volumeSetting value from 0 to MAX_VOLUME_SETTING.
	 */
	public void setMusicVolume(int volumeSetting) {
		setMusicVolume(volumeSetting/(float)MAX_VOLUME_SETTING);
	}

	/**
	 * Sets the music volume actual. This method starts and stops music if it is
	 * made greater/less than 0.
	 * @param volume value from 0f to 1f.
	 */
	public void setMusicVolume(float volume) {
		if(volume<0) volume = 0;
		if(volume>1) volume = 1;

		// The value is saved before the audioWorks check, so settings persist without audio.
		Settings.setMusicVolume(volume);

		if(!audioWorks) return;

		float oldVolume = musicVolume;
		musicVolume = volume;

		if(volume > 0) {
			AL10.alSourcef(sources.get(MUSIC_SOURCE), AL10.AL_GAIN, musicVolume * musicMasterVolume);
		}

		// Only a change across zero starts or stops the song. Changes between two non-zero levels
		// just adjust the gain.
		if(oldVolume == 0 && volume > 0) {
			// Music was muted before, start playing it now
			playCurrentSong();
		}
		else if(oldVolume > 0 && volume == 0) {
			// Music was not muted before, it is now, so stop it
			stopMusic();
		}
	}

	/**
	 * Deletes the audio buffers and sources, and releases the audio IO.
	 */
	public void destroy() {
		Global.debug.println("Disposing Audio");

		// The player must exist, so this is only valid after a successful initialize.
		player.destroy();
		
		// Delete sources
		if(sources!=null) {
			Global.debug.println("Deleting " + sourceCount + " sources.");
			for(int i=0; i<sourceCount; i++) {
				AL10.alSourceStop(sources.get(i));
				AL10.alDeleteSources(sources.get(i));
			}
		}

		// Delete buffers
		AL10.alDeleteBuffers(soundBuffers);

		// Destroy AL
		Global.debug.println("AL.destroy");
		AL.destroy();

		// Clears the singleton, so get() returns null after this.
		audio = null;
	}
}

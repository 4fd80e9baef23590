package com.solderio.kilgazar.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

/**
 * Streams an OggInputStream through one OpenAL source, using a small queue
 * of buffers that <code>update()</code> keeps refilled.
 */
public class OggPlayer {

	/******************************************************
	 Constants
	******************************************************/

	/**
	 * Number of AL buffers queued on the source.
	 */
	private static final int BUFFER_COUNT = 4;

	/**
	 * Bytes per AL buffer. A multiple of 4 so a buffer always holds whole
	 * 16-bit stereo frames. Four of these hold about 1.5 s of 44.1 kHz stereo,
	 * enough to bridge frames where update() is called late.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	/******************************************************
	 Variables
	******************************************************/

	/**
	 * OpenAL source name the music plays on.
	 */
	private final int source;

	/**
	 * The AL buffers this player owns.
	 */
	private IntBuffer buffers;

	/**
	 * One buffer name, for queueing and unqueueing a single buffer.
	 */
	private final IntBuffer single = BufferUtils.createIntBuffer(1);

	/**
	 * PCM copied from the stream. LWJGL needs a direct buffer.
	 */
	private final ByteBuffer data = BufferUtils.createByteBuffer(BUFFER_SIZE);
	/**
	 * The stream reads into a heap array, which is then copied into the direct buffer for AL.
	 */
	private final byte[] readBuffer = new byte[BUFFER_SIZE];

	/**
	 * Stream to play, or null.
	 */
	private OggInputStream stream;

	/**
	 * AL format and rate of the current stream.
	 */
	private int format;
	private int rate;

	/**
	 * True to rewind the stream when it ends.
	 */
	private boolean loop;

	/**
	 * True while the stream should be playing. update() does nothing otherwise.
	 */
	private boolean playing;

	/******************************************************
	 Initialization
	******************************************************/

	/**
	 * Creates a player and its AL buffers. AL must have been created.
	 * @param source OpenAL source name (not an index) to play on.
	 */
	public OggPlayer(int source) {
		this.source = source;
		buffers = BufferUtils.createIntBuffer(BUFFER_COUNT);
		// Generates BUFFER_COUNT buffer names, one per slot of buffers.
		AL10.alGenBuffers(buffers);
	}

	/**
	 * Prepares the source for streaming.
	 * @param pitch pitch of the source, 1f is normal.
	 */
	public void setup(float pitch) {
		AL10.alSourcef(source, AL10.AL_PITCH, pitch);
		// A looping source never marks buffers processed, so the queue would stall
		AL10.alSourcei(source, AL10.AL_LOOPING, AL10.AL_FALSE);
	}

	/******************************************************
	 Mutators
	******************************************************/

	/**
	 * Sets the stream played by the next play().
	 * @param stream stream to play.
	 */
	public void setStream(OggInputStream stream) {
		this.stream = stream;
	}

	/**
	 * Starts the stream from its beginning. Anything already playing is stopped.
	 * @param loop true to start over when the stream ends.
	 */
	public void play(boolean loop) {
		// The old queue is cleared first: AL will not load new data into a buffer still queued on
		// a source.
		removeBuffers();

		// buffers is null after destroy(), and then nothing can play.
		if(stream == null || buffers == null) {
			return;
		}
		this.loop = loop;

		// Streams are reused, so always start from the beginning of the file
		try {
			stream.rewind();
		}
		catch(IOException e) {
			System.err.println("Cannot rewind music stream: " + e.getMessage());
			return;
		}

		// OggInputStream always outputs 16-bit samples, which matches the *16 formats.
		format = stream.getChannels() == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
		rate = stream.getRate();

		int queued = 0;
		for(int i=0; i<BUFFER_COUNT; i++) {
			// A short stream can fill fewer than BUFFER_COUNT buffers. Only those are queued.
			if(!fill(buffers.get(i))) {
				break;
			}
			queue(buffers.get(i));
			queued++;
		}

		// With nothing queued, playing stays false and update() does nothing.
		if(queued > 0) {
			AL10.alSourcePlay(source);
			playing = true;
		}
	}

	/**
	 * Keeps the source fed. Call often, e.g. once a frame.
	 * May throw the runtime OpenALException.
	 */
	public void update() {
		if(!playing) {
			return;
		}

		// Read the state first: if it is already stopped, every queued buffer counts as processed
		// below, so no stale buffer is left in the queue when the source is restarted
		boolean stopped = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_STOPPED;

		// Refill the buffers the source has finished with and put them back in the queue
		int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
		// Buffers are unqueued one at a time, oldest first.
		while(processed-- > 0) {
			single.clear();
			AL10.alSourceUnqueueBuffers(source, single);
			int buffer = single.get(0);
			// A buffer that gets no data stays unqueued. At the end of a non-looping stream the
			// queue shrinks to zero.
			if(fill(buffer)) {
				queue(buffer);
			}
		}

		// A stopped source either ran dry because update() came late, or has played everything
		if(stopped) {
			// Buffers were refilled above, so a source that ran dry can be restarted.
			if(AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED) > 0) {
				AL10.alSourcePlay(source);
			}
			else {
				playing = false;
			}
		}
	}

	/**
	 * Stops the source. The buffers stay queued until removeBuffers().
	 */
	public void stop() {
		playing = false;
		AL10.alSourceStop(source);
	}

	/**
	 * Removes every queued buffer from the source, stopping it first.
	 */
	public void removeBuffers() {
		// Only a stopped source can drop buffers it has not played yet
		playing = false;
		AL10.alSourceStop(source);
		// Setting AL_BUFFER to 0 on the stopped source unqueues every buffer.
		AL10.alSourcei(source, AL10.AL_BUFFER, 0);
	}

	/**
	 * Stops playing, deletes the AL buffers and closes the stream. The player
	 * cannot be used afterwards.
	 */
	public void destroy() {
		removeBuffers();
		if(buffers != null) {
			// removeBuffers has run, so no deleted buffer is still queued.
			AL10.alDeleteBuffers(buffers);
			buffers = null;
		}
		if(stream != null) {
			try {
				stream.close();
			}
			catch(IOException e) {
				// Nothing to do while shutting down
			}
			stream = null;
		}
	}

	/******************************************************
	 Streaming
	******************************************************/

	/**
	 * Fills an AL buffer with the next PCM from the stream, rewinding at the
	 * end when looping.
	 * @param buffer AL buffer name.
	 * @return false when the stream has no more data.
	 */
	private boolean fill(int buffer) {
		int length = 0;
		boolean rewound = false;
		try {
			while(length < BUFFER_SIZE) {
				int n = stream.read(readBuffer, length, BUFFER_SIZE - length);
				if(n > 0) {
					length += n;
					// New data allows one more rewind, so the next end of the song loops again.
					rewound = false;
				}
				else if(loop && !rewound) {
					// Rewinding only once in a row stops an empty file from looping forever
					stream.rewind();
					rewound = true;
				}
				else {
					break;
				}
			}
		}
		catch(IOException e) {
			// Whatever was read before the error is still played. Only an empty read returns
			// false.
			System.err.println("Error reading music stream: " + e.getMessage());
		}

		if(length == 0) {
			return false;
		}

		data.clear();
		data.put(readBuffer, 0, length);
		data.flip();
		AL10.alBufferData(buffer, format, data, rate);
		return true;
	}

	/**
	 * Queues one AL buffer on the source.
	 * @param buffer AL buffer name.
	 */
	private void queue(int buffer) {
		single.clear();
		// The absolute put leaves the position at 0, so AL sees exactly one buffer name.
		single.put(0, buffer);
		AL10.alSourceQueueBuffers(source, single);
	}
}

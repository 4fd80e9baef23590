package com.solderio.kilgazar.audio;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Decodes an Ogg Vorbis file into 16-bit signed little-endian PCM, with the
 * channels interleaved, using JOrbis.
 * 
 * The stream can be started again from the beginning with <code>rewind()</code>,
 * because Audio opens every song once and replays the same stream.
 */
public class OggInputStream extends InputStream {

	/******************************************************
	 Constants
	******************************************************/

	/**
	 * Number of bytes read from the file at a time.
	 */
	private static final int READ_SIZE = 4096;

	/******************************************************
	 Variables
	******************************************************/

	/**
	 * Path of the Ogg file, kept so the file can be opened again on rewind.
	 */
	private final String file;

	/**
	 * Compressed input from the file.
	 */
	private InputStream in;

	// JOrbis decoder state
	private SyncState syncState;
	private StreamState streamState;
	private Page page;
	private Packet packet;
	private Info info;
	private Comment comment;
	private DspState dspState;
	private Block block;

	/**
	 * Decoded PCM bytes not yet read. Valid from pcmPos to pcmLength.
	 */
	private byte[] pcm = new byte[READ_SIZE * 4];
	private int pcmPos;
	private int pcmLength;

	/**
	 * Samples per channel decoded so far, to trim the padding after the last
	 * packet.
	 */
	private long samplesDecoded;

	/**
	 * Set once the file has no more data to decode.
	 */
	private boolean endOfStream;

	/******************************************************
	 Initialization
	******************************************************/

	/**
	 * Opens an Ogg Vorbis file and reads its headers.
	 * @param file path to the Ogg file.
	 * @throws IOException if the file cannot be read or is not Ogg Vorbis.
	 */
	public OggInputStream(String file) throws IOException {
		this.file = file;
		open();
	}

	/**
	 * Opens the file and sets the decoder up from the three Vorbis headers.
	 * @throws IOException if the file cannot be read or is not Ogg Vorbis.
	 */
	private void open() throws IOException {
		in = new BufferedInputStream(new FileInputStream(file));

		// Every open builds new decoder objects, so a rewind keeps no sync, stream or DSP state
		// from the previous pass.
		syncState = new SyncState();
		streamState = new StreamState();
		page = new Page();
		packet = new Packet();
		info = new Info();
		comment = new Comment();
		dspState = new DspState();

		syncState.init();
		info.init();
		comment.init();

		pcmPos = 0;
		pcmLength = 0;
		samplesDecoded = 0;
		endOfStream = false;

		try {
			// The first page holds the identification header and gives the stream's serial number
			if(!readPage()) {
				throw new IOException(file + " is not an Ogg file");
			}
			// The logical stream takes its serial number from the first page, and packetout then
			// only returns packets of that stream.
			streamState.init(page.serialno());
			streamState.pagein(page);

			// Identification, comment and setup headers
			for(int i=0; i<3; i++) {
				// The three headers must arrive in order. A file that ends before the third one is
				// rejected here.
				if(!readPacket()) {
					throw new IOException(file + " ends inside the Vorbis headers");
				}
				if(info.synthesis_headerin(comment, packet) < 0) {
					throw new IOException(file + " is not Ogg Vorbis");
				}
			}
		}
		catch(IOException e) {
			// The file is closed before rethrowing, so a failed open or rewind leaves no handle
			// open.
			in.close();
			throw e;
		}

		// The decoder can only be set up once info holds all three headers.
		dspState.synthesis_init(info);
		block = new Block(dspState);
	}

	/******************************************************
	 Accessors
	******************************************************/

	/**
	 * @return number of channels (1 mono, 2 stereo).
	 */
	public int getChannels() {
		return info.channels;
	}

	/**
	 * @return sample rate in Hz.
	 */
	public int getRate() {
		return info.rate;
	}

	/******************************************************
	 Mutators
	******************************************************/

	/**
	 * Starts the stream again from the beginning of the file.
	 * @throws IOException if the file cannot be opened again.
	 */
	public void rewind() throws IOException {
		close();
		open();
	}

	/******************************************************
	 InputStream
	******************************************************/

	@Override
	public int read() throws IOException {
		if(!fillPcm()) {
			return -1;
		}
		// The mask returns the byte as 0..255, so a sample byte of 0xff is never mistaken for the
		// -1 end marker.
		return pcm[pcmPos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if(len == 0) {
			return 0;
		}
		if(!fillPcm()) {
			return -1;
		}
		// Returns at most what one decoded batch holds, which may be fewer bytes than len.
		int n = Math.min(len, pcmLength - pcmPos);
		System.arraycopy(pcm, pcmPos, b, off, n);
		pcmPos += n;
		return n;
	}

	@Override
	public int available() {
		return pcmLength - pcmPos;
	}

	@Override
	public void close() throws IOException {
		if(in != null) {
			in.close();
			in = null;
		}
	}

	/******************************************************
	 Decoding
	******************************************************/

	/**
	 * Decodes until there are unread PCM bytes or the file ends.
	 * @return false at the end of the stream.
	 */
	private boolean fillPcm() throws IOException {
		while(pcmPos >= pcmLength) {
			// in is null after close(), so reading a closed stream reports the end instead of
			// failing.
			if(endOfStream || in == null) {
				return false;
			}
			if(!readPacket()) {
				endOfStream = true;
				return false;
			}
			// The last packet's granule position is the true length of the stream. The decoder
			// gives a little padding after it, which would be heard as a gap between loops.
			long end = packet.e_o_s != 0 ? packet.granulepos : -1;
			// A packet that is not audio is not passed to the DSP. decodePcm then finds nothing,
			// and the loop reads another packet.
			if(block.synthesis(packet) == 0) {
				dspState.synthesis_blockin(block);
			}
			decodePcm(end);
		}
		return true;
	}

	/**
	 * Converts the samples the decoder has ready into interleaved 16-bit
	 * little-endian bytes in the pcm buffer.
	 * @param end samples per channel the whole stream holds, or -1 if unknown.
	 */
	private void decodePcm(long end) {
		float[][][] pcmOut = new float[1][][];
		int[] index = new int[info.channels];
		int channels = info.channels;

		// This runs only when every buffered byte has been read, so resetting the positions drops
		// nothing unread.
		pcmPos = 0;
		pcmLength = 0;

		int samples;
		while((samples = dspState.synthesis_pcmout(pcmOut, index)) > 0) {
			// Tell the decoder the samples were used, then keep only those before the end
			dspState.synthesis_read(samples);
			int kept = samples;
			if(end >= 0 && samplesDecoded + kept > end) {
				// Example: end 1000, samplesDecoded 900, samples 256 gives kept 100. Once the end
				// has passed, kept is 0.
				kept = (int)Math.max(0, end - samplesDecoded);
			}
			samplesDecoded += kept;

			// Two bytes per sample per channel. Example: 1024 stereo samples add 4096 bytes.
			int needed = pcmLength + kept * channels * 2;
			if(needed > pcm.length) {
				byte[] bigger = new byte[needed];
				System.arraycopy(pcm, 0, bigger, 0, pcmLength);
				pcm = bigger;
			}

			for(int i=0; i<kept; i++) {
				for(int c=0; c<channels; c++) {
					// Clamp, because Vorbis output may overshoot -1..1 slightly
					int value = (int)(pcmOut[0][c][index[c] + i] * 32767f);
					if(value > 32767) value = 32767;
					if(value < -32768) value = -32768;
					// Low byte first, then high byte, which gives little-endian order. Example: -2
					// is written as 0xfe, 0xff.
					pcm[pcmLength++] = (byte)value;
					pcm[pcmLength++] = (byte)(value >> 8);
				}
			}
		}
	}

	/**
	 * Gets the next packet of the logical stream into <code>packet</code>,
	 * reading pages as needed.
	 * @return false when the file has no more packets.
	 */
	private boolean readPacket() throws IOException {
		while(true) {
			int result = streamState.packetout(packet);
			if(result == 1) {
				return true;
			}
			if(result < 0) {
				// A hole in the data, skip it
				continue;
			}
			if(!readPage()) {
				return false;
			}
			// Pages of another logical stream (chained files) are refused here and skipped
			streamState.pagein(page);
		}
	}

	/**
	 * Gets the next page from the file into <code>page</code>.
	 * @return false at the end of the file.
	 */
	private boolean readPage() throws IOException {
		while(true) {
			int result = syncState.pageout(page);
			if(result == 1) {
				return true;
			}
			if(result < 0) {
				// Lost sync, try again from the next page
				continue;
			}
			// buffer() makes room for READ_SIZE bytes in syncState.data and returns where they go.
			int index = syncState.buffer(READ_SIZE);
			int n = in.read(syncState.data, index, READ_SIZE);
			if(n <= 0) {
				return false;
			}
			syncState.wrote(n);
		}
	}
}

package com.solderio.kilgazar.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file of numbered chunks: an int chunk count, a table of one int length per chunk, then the
 * chunk bytes in slot order (all big-endian). Opened with "r" to read or "rw" to write a new file.
 */
public class DataFileWriter {

	/******************************************************
	 Variables
	******************************************************/
	private final RandomAccessFile file;
	// chunk lengths as read from the table, loaded on first read
	private int[] lengths;
	// next chunk for getChunk() when reading, next slot for addChunk() when writing
	private int cursor = 0;



	/******************************************************
	 Initialization
	******************************************************/
	public DataFileWriter(String filename, String mode) throws FileNotFoundException {
		this(new File(filename), mode);
	}

	public DataFileWriter(File f, String mode) throws FileNotFoundException {
		file = new RandomAccessFile(f, mode);

		// writing always starts a new file, so nothing of a longer old one remains
		if (mode.contains("w")) {
			try {
				file.setLength(0);
			}
			catch (IOException e) {
				throw new FileNotFoundException(f + ": " + e.getMessage());
			}
		}
	}

	public void close() throws IOException {
		file.close();
	}



	/******************************************************
	 Accessors
	******************************************************/
	public int getChunkCount() throws IOException {
		return getLengths().length;
	}

	// the chunk after the one read last, starting with chunk 0
	public byte[] getChunk() throws IOException {
		return getChunk(cursor++);
	}

	public byte[] getChunk(int index) throws IOException {
		int[] table = getLengths();
		// The data follows the count and the length table. Example: lengths 10, 20, 5 put chunk 2
		// at 4 + 12 + 10 + 20 = 46.
		long offset = 4 + 4L * table.length;
		for (int i = 0;  i < index;  i++) {
			offset += table[i];
		}

		// An index outside the table throws ArrayIndexOutOfBoundsException.
		byte[] data = new byte[table[index]];
		file.seek(offset);
		file.readFully(data);
		return data;
	}

	private int[] getLengths() throws IOException {
		if (lengths == null) {
			file.seek(0);
			// The table is read once and cached. Later changes to the file's table are not seen.
			int[] table = new int[file.readInt()];
			for (int i = 0;  i < table.length;  i++) {
				table[i] = file.readInt();
			}
			lengths = table;
		}
		return lengths;
	}



	/******************************************************
	 Mutators
	******************************************************/
	// reserves the table; slots that are never filled stay empty chunks
	public void setChunkCount(int count) throws IOException {
		file.seek(0);
		file.writeInt(count);
		// Call this before addChunk: chunks are appended at the end of the file, which must be
		// past the zeroed table.
		file.write(new byte[4 * count]);
		cursor = 0;
	}

	public void addChunk(byte[] data) throws IOException {
		// Chunks are appended in the order added, and slot numbers follow that order, so offsets
		// summed in getChunk match.
		file.seek(file.length());
		file.write(data);
		// 4L keeps the offset computation in long.
		file.seek(4 + 4L * cursor++);
		file.writeInt(data.length);
	}
}

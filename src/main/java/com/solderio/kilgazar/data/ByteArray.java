package com.solderio.kilgazar.data;

import java.nio.ByteBuffer;

/**
 * A fixed-size byte buffer with a read/write position, used to (de)serialise maps, actors and
 * game states. Values are big-endian; a boolean is one byte and a string one byte per char.
 */
public class ByteArray {

	/******************************************************
	 Variables
	******************************************************/
	private final ByteBuffer buffer;



	/******************************************************
	 Initialization
	******************************************************/
	// wraps existing bytes for reading
	public ByteArray(byte[] data) {
		buffer = ByteBuffer.wrap(data);
	}

	// a new zero-filled buffer for writing
	public ByteArray(int size) {
		buffer = ByteBuffer.allocate(size);
	}



	/******************************************************
	 Accessors
	******************************************************/
	public int position() {
		return buffer.position();
	}

	public int length() {
		return buffer.capacity();
	}

	public byte[] toByteArray() {
		// This is the backing array itself, at full capacity, not only the bytes up to position().
		return buffer.array();
	}

	public int getInt() {
		return buffer.getInt();
	}

	public long getLong() {
		return buffer.getLong();
	}

	public boolean getBoolean() {
		// Any nonzero byte reads as true.
		return buffer.get() != 0;
	}

	public String getString(int length) {
		char[] chars = new char[length];
		for (int i = 0;  i < length;  i++) {
			// Only bytes 0..255 are possible, and putString keeps only the low 8 bits of a char.
			// Chars above 255 do not survive a round trip.
			chars[i] = (char) (buffer.get() & 0xFF);
		}
		return new String(chars);
	}



	/******************************************************
	 Mutators
	******************************************************/
	public void position(int position) {
		// Moves both the read and the write position. Reads and writes follow on from here.
		buffer.position(position);
	}

	public void putInt(int value) {
		buffer.putInt(value);
	}

	public void putLong(long value) {
		buffer.putLong(value);
	}

	public void putBoolean(boolean value) {
		buffer.put((byte) (value ? 1 : 0));
	}

	// writes exactly one byte per char and no length; callers store the length themselves
	public void putString(String value) {
		for (int i = 0;  i < value.length();  i++) {
			buffer.put((byte) value.charAt(i));
		}
	}

	public void putBytes(byte[] data) {
		buffer.put(data);
	}
}

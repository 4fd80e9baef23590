package com.solderio.kilgazar.data;

import java.io.FileNotFoundException;

/**
 * Read-only access to a chunk file written by DataFileWriter.
 */
public class DataFileReader extends DataFileWriter {

	/******************************************************
	 Initialization
	******************************************************/
	public DataFileReader(String filename) throws FileNotFoundException {
		// "r" has no "w", so the file is opened read-only and never truncated.
		super(filename, "r");
	}
}

package com.solderio.kilgazar.editor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for single map files (*.map). Directories pass so the user can still
 * navigate.
 */
public class MapFileFilter extends FileFilter
{
	/******************************************************
	 Constants
	******************************************************/
	private static final String EXTENSION = ".map";



	/******************************************************
	 Accessors
	******************************************************/
	@Override
	public boolean accept(File f)
	{
		// The match ignores case, so DUNGEON.MAP passes as well.
		return f.isDirectory() || f.getName().toLowerCase().endsWith(EXTENSION);
	}

	@Override
	public String getDescription()
	{
		return "Map files (*.map)";
	}
}

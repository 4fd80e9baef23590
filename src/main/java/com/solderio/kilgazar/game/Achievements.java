/*
 * Keeps one unlocked flag per achievement in a static array and saves it to a data file.
 * unlockAchievement sets a flag, rewrites the whole file through save and then shows an alert.
 * load fills the flags back from the file's first chunk. Since save writes only what is in memory,
 * load must run before any unlock, or earlier unlocks are overwritten.
 */
package com.solderio.kilgazar.game;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.data.ByteArray;
import com.solderio.kilgazar.data.DataFileWriter;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

public class Achievements {

/** Name of the data file where achievements are saved */
private static final String FILENAME = Global.SAVE_GAME_PATH + "/filestore.dat";

public static final int EASY_TARGET=0;
public static final int TOUGH_GUY=1;
public static final int MASTER_OF_ELEMENTS=2;
public static final int DEAD_EYE=3;
public static final int SLAUGHTERHOUSE=4;
public static final int DESTROYER=5;
public static final int DOMINATION=6;
public static final int TEAMWORK=7;

public static final int DESTROYER_KILL_COUNT = 150;
public static final int DOMINATION_KILL_COUNT = 300;

/** Number of achievements. */
private static final int ACHIEVEMENT_COUNT=8;

/** List of current achievements. */
private static final boolean[] HAS_ACHIEVEMENT=new boolean[ACHIEVEMENT_COUNT];

/** Source bounds in the achievements spritesheet for achievement icons. */
public static final Rectangle[] ACHIEVEMENT_ICON_SOURCE_BOUNDS= {
	new Rectangle(0, 0, 64, 64),
	new Rectangle(64, 0, 64, 64),
	new Rectangle(128, 0, 64, 64),
	new Rectangle(192, 0, 64, 64),
	new Rectangle(0, 64, 64, 64),
	new Rectangle(64, 64, 64, 64),
	new Rectangle(128, 64, 64, 64),
	new Rectangle(192, 64, 64, 64)
};

public static int getAchievementCount() {
	return ACHIEVEMENT_COUNT;
}

public static String getAchievementName(int type) {
	return Global.getString("achievement_"+type);
}

public static boolean hasAchievement(int type) {
	return HAS_ACHIEVEMENT[type];
}

public static void unlockAchievement(int type) {
	// A repeat unlock returns here, so the file is not rewritten and no second alert appears.
	if(HAS_ACHIEVEMENT[type]) {
		// User already has this achievement
		return;
	}

	Global.debug.println("Unlocking achievement: " + getAchievementName(type));

	HAS_ACHIEVEMENT[type]=true;

	// A failed save is only reported: the flag stays set in memory and the alert still shows.
	try {
		save();
	}
	catch(IOException e) {
		Global.reportException(e);
	}

	Global.game.statusBar.setAlert("Unlocked: " + getAchievementName(type));
}

/**
 * Returns false only when the file is absent; read errors propagate as IOException.
 */
public static boolean load() throws IOException {
	// Make sure file exists
	if(!new File(FILENAME).exists())  return false;
	
	DataFileWriter f=null;
	try {
		f=new DataFileWriter(FILENAME, "r");

		ByteArray subheader=new ByteArray(f.getChunk());

		// Read in the bytes
		int count=Math.min(subheader.length(), HAS_ACHIEVEMENT.length);
		// Reads no more than the shorter of chunk and array, so a chunk of length 5 sets flags 0
		// to 4 and leaves the rest unchanged, while extra entries are ignored.
		for(int x=0; x<count; x++) {
			HAS_ACHIEVEMENT[x]=subheader.getBoolean();
		}
	}
	finally {
		// The file is closed even when reading throws.
		if(f!=null) {
			f.close();
			f=null;
		}
	}

	return true;
}

public static void save() throws IOException {
	DataFileWriter f=null;

	try {
		f=new DataFileWriter(FILENAME, "rw");
		f.setChunkCount(1);

		int bytesPerFlag=1;

		// One byte per flag, so 8 bytes for the 8 achievements.
		ByteArray subheader=new ByteArray(bytesPerFlag*HAS_ACHIEVEMENT.length);
		for(int x=0; x<HAS_ACHIEVEMENT.length; x++) {
			subheader.putBoolean(HAS_ACHIEVEMENT[x]);
		}
		f.addChunk(subheader.toByteArray());
	}
	finally {
		if(f!=null) {
			f.close();
			f=null;
		}
	}
}


}

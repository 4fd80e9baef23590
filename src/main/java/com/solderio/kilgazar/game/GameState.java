package com.solderio.kilgazar.game;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.actors.Actor;
import com.solderio.kilgazar.actors.Monster;
import com.solderio.kilgazar.actors.Player;
import com.solderio.kilgazar.actors.Players;
import com.solderio.kilgazar.data.ByteArray;
import com.solderio.kilgazar.data.DataFileWriter;
import com.solderio.kilgazar.map.Map;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the current map and play time in statics, and reads and writes the chunked save format.
 * Chunk order is subheader, map, tile-seen data, one chunk per player, then one per actor. load
 * and save must agree on this order.
 */
public class GameState {

	private static final int GAMESTATE_HEADER_LENGTH = 3;
	private static final String GAMESTATE_HEADER = "GSF";

	// Versions
	private static final int CURRENT_VERSION = 2;

	// Variables
	public static int mapNumber;
	public static long mapSeed;
	public static Map map;

	public static long totalTics = 0;

	/**
	 * Game type 1 is single player and 2 is hot seat. Any other value throws, including from
	 * hasAutoSave and deleteAutoSave.
	 */
	private static File getAutoSaveFile(int gameType) {
		switch (gameType) {
			case Game.GAME_TYPE_SINGLE_PLAYER:
				return new File(Global.SAVE_GAME_PATH + "/autosave.gamestate");
			case Game.GAME_TYPE_HOTSEAT:
				return new File(Global.SAVE_GAME_PATH + "/autosave_hotseat.gamestate");
			default:
				throw new RuntimeException("Invalid autosave game type.");
		}
	}

	public static boolean hasAutoSave(int gameType) {
		return getAutoSaveFile(gameType).exists();
	}

	public static void deleteAutoSave(int gameType) {
		getAutoSaveFile(gameType).delete();
	}

	public static void loadAutoSave(int gameType) {
		Global.game.loadGame(getAutoSaveFile(gameType).getAbsolutePath());
	}

	/**
	 * Sets mapNumber to -1 and the map to null. Code that uses the map after this must expect it
	 * to be absent.
	 */
	public static void resetGlobalVariables() {
		map = null;
		mapNumber = -1;
		totalTics = 0;
	}

	public static void incrementTics(long amount) {
		totalTics += amount;
	}

	public static long getTotalTics() {
		return totalTics;
	}

	/**
	 * Tics are treated as milliseconds. Seconds are zero-padded, e.g. 125000 tics gives "2:05".
	 * Minutes are not capped.
	 */
	public static String getTotalTimeFromTics() {
		int seconds = (int) (totalTics / 1000);
		int minutes = seconds / 60;
		seconds = seconds % 60;

		if (seconds < 10) {
			return minutes + ":0" + seconds;
		} else {
			return minutes + ":" + seconds;
		}
	}

	public static boolean load(String filename) throws IOException {
		DataFileWriter dataFile = null;
		try {
			// Open file to read
			dataFile = new DataFileWriter(filename, "r");

			// Read in the subheader
			ByteArray subheader = new ByteArray(dataFile.getChunk());
			String header = subheader.getString(GAMESTATE_HEADER_LENGTH);

			if (!header.equals(GAMESTATE_HEADER)) {
				Global.debug.println("Invalid game file header: " + header);
				return false;
			}

			// Version 1 stored the tile-seen data as one boolean per tile. Later versions store an
			// int of flags per tile.
			int fileVersion = subheader.getInt();
			assert(fileVersion <= CURRENT_VERSION);

			mapNumber = subheader.getInt();
			int playerCount = subheader.getInt();
			// Save always writes 0 here. The field is kept only so the later fields stay at fixed
			// offsets.
			subheader.getInt(); // player number, unused
			int actorCount = subheader.getInt();
			mapSeed = subheader.getLong();
			Global.debug.println("mapSeed: " + mapSeed);
			// Save always writes 0, so this override never fires for files written by save.
			int totalKills = subheader.getInt();
			totalTics = subheader.getLong();

			// Read the map
			map = new Map(dataFile.getChunk());

			// Read the discovered areas of the map
			ByteArray buffer = new ByteArray(dataFile.getChunk());
			if (fileVersion == 1) {
				for (int y = 0; y < map.getHeight(); y++) {
					for (int x = 0; x < map.getWidth(); x++) {
						map.setHasTileBeenSeen(x, y, buffer.getBoolean() ? 1 : 0);
					}
				}
			} else {
				for (int y = 0; y < map.getHeight(); y++) {
					for (int x = 0; x < map.getWidth(); x++) {
						map.setHasTileBeenSeen(x, y, buffer.getInt());
					}
				}
			}

			// Read in the players
			Game.players = new Players(playerCount);
			for (int index = 0; index < playerCount; index++) {
				Player player = new Player(dataFile.getChunk(), fileVersion);
				if (totalKills > 0)
					player.setKills(totalKills);
				Game.players.setPlayer(index, player);
				// Living players are placed with setActorAt, while monsters are added with an
				// index through addActor.
				if (!player.isDead())
					map.setActorAt(player.getX(), player.getY(), player);
			}

			// Read in the actors
			for (int index = 0; index < actorCount; index++) {
				Actor actor = new Monster(dataFile.getChunk(), fileVersion);
				map.addActor(actor, index);
			}

			// Activate the first living player
			int currentPlayerIndex = -1;
			for (int index = 0; index < playerCount; index++) {
				if (!Game.players.isPlayerDead(index)) {
					Player player = Game.players.getPlayer(index);
					if (currentPlayerIndex == -1) // First living player found
					{
						currentPlayerIndex = index;
					}
					map.setRoomVisible(player);
					Global.game.setDrawBounds(player);
					player.setInTurn(true);
				}
			}
			Game.players.activatePlayer(currentPlayerIndex);
		} finally {
			if (dataFile != null) {
				dataFile.close();
				dataFile = null;
			}
		}
		return true;
	}

	public static void save(String filename) throws IOException {
		DataFileWriter dataFile = null;
		try {
			// Open file (create a new one if necessary)
			dataFile = new DataFileWriter(filename, "rw");

			// Add the gamestate
			ByteArray subheader = new ByteArray( //
					GAMESTATE_HEADER_LENGTH // File Header
							+ 4  // Version number
							+ 4  // mapNumber
							+ 4  // playerCount
							+ 4  // playerNumber
							+ 4  // actorCount
							+ 8  // map seed
							+ 4  // kills
							+ 8  // time				
			);

			// Count all living actors
			int actorCount = 0;
			for (int index = 0; index < map.getActorCount(); index++) {
				if (map.getActor(index).getState() != Actor.STATE_DEAD) {
					actorCount++;
				}
			}

			Global.debug.printf("saving %d out of %d actors%n", actorCount, map.getActorCount());

			// 3 chunks (subheader, map, tile sight) + 1 for each player + # of living actors
			dataFile.setChunkCount(3 + Game.players.getPlayerCount() + actorCount);

			// Write the values
			subheader.putString(GAMESTATE_HEADER);     // File Header
			subheader.putInt(CURRENT_VERSION);         // Version Number
			subheader.putInt(mapNumber);               // mapNumber
			subheader.putInt(Game.players.getPlayerCount());       // playerCount
			subheader.putInt(0);                       // Player Number
			subheader.putInt(actorCount);              // actorCount
			subheader.putLong(mapSeed);                // map seed
			subheader.putInt(0);                       // kills
			subheader.putLong(totalTics);              // time played on this save

			// Write to file
			dataFile.addChunk(subheader.toByteArray());

			// Add the map
			dataFile.addChunk(map.toByteArray());

			// Byte buffer to store tile seen values
			ByteArray buffer = new ByteArray(map.getWidth() * map.getHeight() * 4);
			for (int y = 0; y < map.getHeight(); y++) {
				for (int x = 0; x < map.getWidth(); x++) {
					buffer.putInt(map.hasTileBeenSeenFlags(x, y));
				}
			}

			// Write to file
			dataFile.addChunk(buffer.toByteArray());

			// Add all the players
			for (int index = 0; index < Game.players.getPlayerCount(); index++) {
				dataFile.addChunk(Game.players.getPlayer(index).toByteArray());
			}

			// Only living actors are saved
			for (int index = 0; index < map.getActorCount(); index++) {
				if (map.getActor(index).getState() != Actor.STATE_DEAD) {
					dataFile.addChunk(map.getActor(index).toByteArray());
				}
			}
		} finally {
			if (dataFile != null) {
				dataFile.close();
				dataFile = null;
			}
		}
	}

	/**
	 * Writes a readable text snapshot. Tile-seen values are shown as T or F. IO errors are printed
	 * rather than thrown.
	 */
	public static void dump() {
		// Format the current date as a timestamp for the file name
		Date today = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timestamp = sdf.format(today);

		FileWriter writer = null;
		try {
			writer = new FileWriter(Global.SAVE_GAME_PATH + "/dump_" + timestamp + ".txt");

			// Add the gamestate
			writer.write(String.format("--- GAMESTATE ---%n"));
			writer.write(String.format("mapNumber: %d%n", mapNumber));
			writer.write(String.format("playerCount: %d%n", Game.players.getPlayerCount()));
			writer.write(String.format("actorCount: %d%n", map.getActorCount()));
			writer.write(String.format("mapSeed: %d%n", mapSeed));
			writer.write(String.format("totalTics: %d%n", totalTics));

			// Add the map
			map.dump(writer);

			// Display which tiles have been visited
			writer.write(String.format("%nhasTileBeenSeen:%n"));
			for (int y = 0; y < map.getHeight(); y++) {
				for (int x = 0; x < map.getWidth(); x++) {
					writer.write(String.format("%s, ", Boolean.valueOf(map.hasTileBeenSeen(x, y)).toString().toUpperCase().substring(0, 1)));
				}
				writer.write(String.format("%n"));
			}

			// Add all the players
			writer.write(String.format("%n--- Player:%n"));
			for (int index = 0; index < Game.players.getPlayerCount(); index++) {
				Game.players.getPlayer(index).dump(writer);
			}

			// Add all the actors
			for (int index = 0; index < map.getActorCount(); index++) {
				writer.write(String.format("%n--- Actor %d%n", index));
				map.getActor(index).dump(writer);
			}

			// The finally block closes the writer again, which FileWriter allows.
			writer.close();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				writer = null;
			}
		}
	}
}

package com.solderio.kilgazar.provider;

import com.solderio.kilgazar.actors.Actor;
import com.solderio.kilgazar.actors.Monster;
import com.solderio.kilgazar.actors.Player;

/**
 * Turns the actor codes of the object plane into actors.
 */
public class ActorProvider {

	/******************************************************
	 Actor creation
	******************************************************/
	// Only monster codes spawn. Player start markers stay on the map for getPlayerStart, and
	// every other code (items, objects, pointer tiles) is left alone.
	public static Actor spawn(int objectCode, int x, int y) {
		// A code without a monster name is not a monster.
		if (Monster.getName(objectCode) == null) {
			return null;
		}
		return new Monster(objectCode, x, y);
	}

	public static boolean isPlayerStart(int objectCode) {
		// Every code from the male warrior to the female rogue, both included, counts as a player
		// start.
		return objectCode >= ObjectProvider.PLAYER_WARRIOR_MALE && objectCode <= ObjectProvider.PLAYER_ROGUE_FEMALE;
	}

	// the player's class follows from its code; the start position is set when a level begins
	public static Player createPlayer(int playerCode) {
		return new Player(playerCode, 0, 0);
	}
}

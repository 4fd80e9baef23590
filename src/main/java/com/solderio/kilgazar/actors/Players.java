/*
 * Keeps a fixed-size array of player actors and tracks two indices: the current player, who acts,
 * and the activated player, whose view is shown. A turn runs startTurn, then activatePlayer, then
 * the next and previous methods, which cycle through activatable players with wraparound. endTurn
 * closes the turn and clears the current index, so getCurrentPlayer picks again lazily. Activation
 * writes the choice into shared game state: map visibility, draw bounds, hover detection and the
 * status bar.
 */
package com.solderio.kilgazar.actors;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.Achievements;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.GameKeys;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.game.KeyboardEx;

public class Players
{
	private Player[] players = null;
	/**
	 * -1 means no current player; getCurrentPlayer then picks one.
	 */
	private int currentPlayerIndex;
	/**
	 * Index of the player whose view was last shown, or -1 before any activation; after
	 * activatePlayerViewOnly it can differ from the current index.
	 */
	private int activatedPlayerIndex;
	
	//--------------------------------------
	// Constructors
	//--------------------------------------
	
	public Players(int count)
	{
		players = new Player[count];
		currentPlayerIndex = -1;
		activatedPlayerIndex = -1;
	}
	
	
	//----------------------------------------
	// Accessors
	//----------------------------------------
	
	public Player getPlayer(int index)
	{
		return players[index];
	}
	
	public Player[] getPlayers()
	{
		return players;
	}
	
	public void setPlayer(int index, Player player)
	{
		players[index] = player;
		// The slot index becomes the player's ID, and playerDied compares that ID with the current
		// index, so IDs must match slots.
		player.setID(index);
	}
	
	public Player getCurrentPlayer()
	{
		if (currentPlayerIndex == -1)
		{
			// Picks the lowest-numbered activatable player; when none qualifies, the index stays
			// -1.
			for (int index = 0; index < players.length; index++)
			{
				if (players[index].canBeActivated())
				{
					activatePlayer(index);
					break;
				}
			}
		}
		
		return players[currentPlayerIndex];
	}
	
	public Player getActivatedPlayer()
	{
		if (activatedPlayerIndex == -1)
			return null;
		
		return players[activatedPlayerIndex];
	}
	
	public int getActivatedPlayerID()
	{
		return activatedPlayerIndex;
	}
	
	public void activatePlayer(int index)
	{
		currentPlayerIndex = index;
		GameState.map.setRoomVisible(players[index]);
		Global.game.setDrawBounds(players[index]);
		Global.game.checkForHoverActor();
		Global.game.statusBar.clearDefaultMessage();
		
		if (!Global.game.isSinglePlayerGame())
		{
			// Checked before activatedPlayerIndex is updated below, so the first activation plays
			// no sound and later switches do.
			if (activatedPlayerIndex >= 0)
				Audio.get().playSound(Audio.ACTIVATE_PLAYER);
			
			// Clearing key states here stops keys held for the previous player from carrying over
			// to the new one.
			KeyboardEx.clearKeyStates();
			Global.game.animations.enablePlayerFlash(players[index]);
		}
		
		activatedPlayerIndex = index;
		
		if (players[index].getActionsRemaining() == 0)
			Global.game.statusBar.setDefaultMessage(Global.getString("need_to_end_turn", GameKeys.getKeyName(GameKeys.KEY_END_TURN)));
	}
	
	/**
	 * Moves only the view and the activated index; the current player, the sound and the flash are
	 * left alone, and repeating the same index does nothing.
	 */
	public void activatePlayerViewOnly(int index)
	{
		if (activatedPlayerIndex != index)
		{
			Global.game.setDrawBounds(players[index]);
			activatedPlayerIndex = index;
		}
	}
	
	public boolean goToNextPlayer()
	{
		// Cannot switch to another player if there is only 1 player
		if (players.length == 1)
			return false;
		
		// Visits the other slots in order after the current one, wrapping with modulo; with 3
		// players and current 2, x runs 3, 4, giving indices 0, 1.
		for (int x = currentPlayerIndex + 1; x < currentPlayerIndex + players.length; x++)
		{
			int index = x % players.length;
			
			if (players[index].canBeActivated())
			{
				activatePlayer(index);
				return true;
			}
		}
		
		Global.game.statusBar.setAlert(Global.getString("no_other_active_players"));
		return false;
	}
	
	public void goToNextPlayerOrEndTurn()
	{
		if (players.length == 1)
		{
			endTurn();
			return;
		}
		
		for (int x = currentPlayerIndex + 1; x < currentPlayerIndex + players.length; x++)
		{
			int index = x % players.length;
			
			// Unlike goToNextPlayer, this also requires the player to be still in the turn; when
			// no other player qualifies, the whole side's turn ends.
			if (players[index].inTurn && players[index].canBeActivated())
			{
				activatePlayer(index);
				return;
			}
		}
		
		endTurn();
	}
	
	/**
	 * A player who dies on its own turn hands over to the next living player, or ends the turn.
	 */
	public void playerDied(Player player)
	{
		// Only the current player's death during its turn moves play on; other deaths leave the
		// current player in place.
		if (currentPlayerIndex == player.getID() && player.inTurn)
			goToNextPlayerOrEndTurn();
	}
	
	public boolean goToPreviousPlayer()
	{
		// Cannot switch to another player if there is only 1 player
		if (players.length == 1)
			return false;
		
		// Walks the other slots backwards; with 3 players and current 0, x runs 2, 1, giving
		// indices 2, 1.
		for (int x = currentPlayerIndex + players.length - 1; x > currentPlayerIndex; x--)
		{
			int index = x % players.length;
			
			if (players[index].canBeActivated())
			{
				activatePlayer(index);
				return true;
			}
		}
		
		Global.game.statusBar.setAlert(Global.getString("no_other_active_players"));
		return false;
	}
	
	public int getPlayerCount()
	{
		return players.length;
	}
	
	public boolean hasAllPlayerClasses()
	{
		// Sets bit n for each class n and is true only when the classes seen are exactly 0, 1 and
		// 2, e.g. classes 2, 0, 1 give 4|1|2 = 7; a class of 3 or more adds an extra bit.
		int flags = 0x0000;
		
		for (int index = 0; index < players.length; index++)
		{
			flags |= 1 << players[index].getPlayerClass();
		}
		
		if (flags == 0x0007)
			return true;
		
		return false;
	}
	
	public boolean areAllPlayersAlive()
	{
		for (int index = 0; index < players.length; index++)
		{
			if (players[index].getState() == Actor.STATE_DEAD)
				return false;
		}
		
		return true;
	}
	
	public boolean isPlayerDead(int index)
	{
		if (players[index].getState() == Actor.STATE_DEAD)
			return true;
		
		return false;
	}
	
	public boolean testForPlayerLoss()
	{
		// An empty array counts as a loss, since no living player is found.
		for (int index = 0; index < players.length; index++)
		{
			if (!isPlayerDead(index))
				return false;
		}
		
		return true;
	}
	
	public boolean isPlayersTurn()
	{
		for (int index = 0; index < players.length; index++)
		{
			if (players[index].inTurn && players[index].canBeActivated())
				return true;
		}
		
		return false;
	}
	
	public int getTotalKills()
	{
		int kills = 0;
		
		for (int index = 0; index < players.length; index++)
		{
			kills += players[index].kills;
		}
		
		return kills;
	}
	
	//----------------------------------------
	// Achievements
	//----------------------------------------
	
	public void checkKillCountAchievements()
	{
		int kills = getTotalKills();
		
		// Matches exact totals only, so it must run after each single kill; a total that steps
		// past 150 or 300 without landing on it unlocks nothing.
		switch (kills)
		{
			case 150:
				Achievements.unlockAchievement(5);
				break;
			case 300:
				Achievements.unlockAchievement(6);
				break;
		}
	}
	
	
	//----------------------------------------
	// Turns
	//----------------------------------------
	
	public void startTurn()
	{
		Global.game.statusBar.clearDefaultMessage();
		Global.game.statusBar.setPlayersTurn(true);
		// The first living player in array order becomes current, and each living player starts
		// its turn.
		currentPlayerIndex = -1;
		
		for (int index = 0; index < players.length; index++)
		{
			if (!isPlayerDead(index))
			{
				if (currentPlayerIndex == -1)
					currentPlayerIndex = index;
				
				players[index].startTurn();
			}
		}
		
		activatePlayer(currentPlayerIndex);
	}
	
	public void endTurn()
	{
		Global.game.statusBar.setDefaultMessage(Global.getString("enemys_turn"));
		// Reset so the next getCurrentPlayer call picks again; only living players still in the
		// turn get endTurn.
		currentPlayerIndex = -1;
		
		for (int index = 0; index < players.length; index++)
		{
			if (!isPlayerDead(index) && players[index].inTurn)
				players[index].endTurn();
		}
	}
}

/*
 * Checks how Players hands the turn between players and how a player's actions end it. Each test
 * first calls start, which resets the shared static game state. It then generates a new tiled
 * level, sets the game type and creates one player for each code. It places and activates those
 * players and opens the players' turn. The tests then act on the returned Players and check the
 * current player, turn state, deaths, spell damage and item pickup.
 */
package com.solderio.kilgazar.actors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.TestStart;
import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.generator.TiledMapGenerator;
import com.solderio.kilgazar.provider.ActorProvider;
import com.solderio.kilgazar.provider.ObjectProvider;
import com.solderio.kilgazar.provider.SpellProvider;

import org.junit.jupiter.api.Test;

/**
 * Turns as Game.startGame sets them up: the players on a new level, the players' turn started.
 */
public class PlayersTest {

	/**
	 * Codes are player codes, one player per code, in turn order.
	 */
	private static Players start(int gameType, int... codes) throws Exception {
		TestStart.start();
		// Map and players are static, so each call must clear what the previous test left behind.
		GameState.resetGlobalVariables();
		// Passes the number of players as the last argument.
		GameState.map = new TiledMapGenerator().generate(0, true, codes.length);
		Global.game.setGameType(gameType);
		Game.players = new Players(codes.length);
		for (int index = 0;  index < codes.length;  index++) {
			Game.players.setPlayer(index, ActorProvider.createPlayer(codes[index]));
			Game.players.getPlayer(index).setPosition(GameState.map.getPlayerStart());
			Game.players.getPlayer(index).activate();
		}
		// Starts are cleared only after every player has taken its position from getPlayerStart.
		GameState.map.clearPlayerStarts();
		// Opened last, after every player is active, so the first code becomes the current player.
		Game.players.startTurn();
		return Game.players;
	}

	@Test
	public void aHotSeatPlayerWhoDiesOnItsTurnHandsOverAndStaysDead() throws Exception {
		Players players = start(Game.GAME_TYPE_HOTSEAT, ObjectProvider.PLAYER_WARRIOR_MALE, ObjectProvider.PLAYER_ROGUE_MALE);
		Player warrior = players.getPlayer(0);
		Player rogue = players.getPlayer(1);
		assertSame(warrior, players.getCurrentPlayer());

		// Losing all hit points on its own turn must pass the turn straight to the rogue.
		warrior.takeDamage(warrior.getHitPoints(), null);
		assertSame(rogue, players.getCurrentPlayer());
		rogue.endTurn(true);
		assertFalse(players.isPlayersTurn());
		assertTrue(warrior.isDead());

		// poison that takes the last point as the round starts passes the turn on too
		players = start(Game.GAME_TYPE_HOTSEAT, ObjectProvider.PLAYER_ROGUE_MALE, ObjectProvider.PLAYER_WARRIOR_MALE);
		rogue = players.getPlayer(0);
		// Leaves exactly one hit point, so the poison's damage when the next round starts is
		// fatal.
		rogue.takeDamage(rogue.getHitPoints() - 1, null);
		rogue.addCondition(Actor.CONDITION_POISONED);
		// Ending and restarting the round is what applies the poison.
		players.endTurn();
		players.startTurn();
		assertTrue(rogue.isDead());
		assertSame(players.getPlayer(1), players.getCurrentPlayer());
		assertTrue(players.isPlayersTurn());
	}

	@Test
	public void aSpellOnTheCasterWithTheLastActionEndsTheSinglePlayerTurn() throws Exception {
		// Shield is cast on the caster at once, Tidal Wave has no range
		for (int spell : new int[] {SpellProvider.SPELL_SHIELD, SpellProvider.SPELL_TIDAL_WAVE}) {
			Players players = start(Game.GAME_TYPE_SINGLE_PLAYER, ObjectProvider.PLAYER_MAGICIAN_FEMALE);
			Player magician = players.getPlayer(0);
			magician.changeMana(100);
			// With a single action left, the cast spends the last one.
			magician.actionsRemaining = 1;
			magician.setActiveSpell(spell);
			magician.beginSpellCast();
			assertFalse(players.isPlayersTurn(), "spell " + spell);
		}
	}

	@Test
	public void everyAttackSpellAddsItsWeightToTheDamage() throws Exception {
		Player magician = start(Game.GAME_TYPE_SINGLE_PLAYER, ObjectProvider.PLAYER_MAGICIAN_FEMALE).getPlayer(0);
		// Every spell index from 0 up to SPELL_COUNT - 1 is checked: positive extra magic damage
		// must occur exactly for attack spells.
		for (int spell = 0;  spell < SpellProvider.SPELL_COUNT;  spell++) {
			magician.spellBeingCast = spell;
			assertEquals(SpellProvider.isAttackSpell(spell), magician.getExtraAttackDamage(Actor.MAGIC) > 0, "spell " + spell);
		}
	}

	@Test
	public void aFullBagTakesNothingSoAChestDropsItsItems() throws Exception {
		Player warrior = start(Game.GAME_TYPE_SINGLE_PLAYER, ObjectProvider.PLAYER_WARRIOR_MALE).getPlayer(0);
		// The results of these forty grabs are not checked; only the next one must be refused.
		for (int item = 0;  item < 40;  item++) {
			warrior.grabItem(ObjectProvider.DAGGER, false);
		}
		assertFalse(warrior.grabItem(ObjectProvider.DAGGER, false));
	}
}

/*
 * Shows the spell book as eight slots in two columns: even indices on the left, odd on the right,
 * two per row. Moving the mouse over a known spell selects it; a click, or Enter on a selection,
 * casts it through beginSpellCast. The arrow keys move the selection only onto spells the current
 * player knows. selectedItem survives between openings and is checked again in openWindow.
 */
package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameKeys;
import com.solderio.kilgazar.game.KeyboardEx;
import com.solderio.kilgazar.provider.SpellProvider;

import java.awt.Point;
import java.awt.Rectangle;

import org.lwjgl.input.Keyboard;

import static org.lwjgl.opengl.GL11.*;

public class SpellBookRenderer extends AbstractWindowRenderer {
	/**
	 * -1 means nothing is selected. The value is kept across openings until reset clears it.
	 */
	private int selectedItem = -1;
	/**
	 * Coordinates are relative to the inner window: the columns start at x 106 and 302, and the
	 * rows step by 112 pixels, so slot i sits in column i % 2 and row i / 2.
	 */
	private static final Rectangle[] SPELL_BUTTON_RECT = {
			new Rectangle(106, 36, 188, 104),
			new Rectangle(302, 36, 188, 104),
			new Rectangle(106, 148, 188, 104),
			new Rectangle(302, 148, 188, 104),
			new Rectangle(106, 260, 188, 104),
			new Rectangle(302, 260, 188, 104),
			new Rectangle(106, 372, 188, 104),
			new Rectangle(302, 372, 188, 104),
	};

	/**
	 * Each 64-pixel icon is centred in its button: 106 + (188 - 64) / 2 = 168.
	 */
	private static final Rectangle[] SPELL_ICON_RECT = {
			new Rectangle(168, 43, 64, 64),
			new Rectangle(364, 43, 64, 64),
			new Rectangle(168, 155, 64, 64),
			new Rectangle(364, 155, 64, 64),
			new Rectangle(168, 267, 64, 64),
			new Rectangle(364, 267, 64, 64),
			new Rectangle(168, 379, 64, 64),
			new Rectangle(364, 379, 64, 64),
	};

	/**
	 * Name strips are inset 16 pixels from each side of the button (122 - 106), with 156 = 188 -
	 * 32.
	 */
	private static final Rectangle[] SPELL_NAME_RECT = {
			new Rectangle(122, 116, 156, 16),
			new Rectangle(318, 116, 156, 16),
			new Rectangle(122, 228, 156, 16),
			new Rectangle(318, 228, 156, 16),
			new Rectangle(122, 340, 156, 16),
			new Rectangle(318, 340, 156, 16),
			new Rectangle(122, 452, 156, 16),
			new Rectangle(318, 452, 156, 16),
	};

	/**
	 * The buttons do not overlap, so at most one slot matches. p must already be relative to the
	 * inner window, which both mouse handlers ensure through translatePoint.
	 */
	private int getSpellItem(Point p) {
		for (int i=0; i < SpellProvider.SPELL_COUNT; ++i) {
			if (SPELL_BUTTON_RECT[i].contains(p)) { return i; }
		}
		return -1;
	}

	public void reset() {
		selectedItem = -1;
	}

	@Override
	public void handleMouseMoved(Point p) {
		p = translatePoint(p);
		int index = getSpellItem(p);
		// Hovering over an unknown spell or an empty area leaves the current selection in place.
		if (index >= 0 && Game.players.getCurrentPlayer().knowsSpell(index)) {
			selectSpellIndex(index);
		}
	}

	@Override
	public void handleMousePressed(Point p) {
		p = translatePoint(p);
		int index = getSpellItem(p);
		if (index >= 0 && Game.players.getCurrentPlayer().knowsSpell(index)) {
			beginSpellCast(index);
		}
	}

	/**
	 * The active spell is set before the book closes, and the cast starts after it closes. The
	 * assert is checked only when assertions are enabled.
	 */
	private void beginSpellCast(int spellIndex) {
		assert Game.players.getCurrentPlayer().knowsSpell(spellIndex);
		Game.players.getCurrentPlayer().setActiveSpell(spellIndex);
		Global.game.toggleSpellBook();
		Game.players.getCurrentPlayer().beginSpellCast();
	}

	private void drawSpellIcon(int icon, Rectangle icoRect) {
		int x1 = icoRect.x + Global.game.innerWindowBounds.x;
		int y1 = icoRect.y + Global.game.innerWindowBounds.y;
		SpellProvider.drawSpellIconImage(icon, x1, y1, x1 + icoRect.width, y1 + icoRect.height);
	}

	public void openWindow() {
		// When the kept selection is not a spell the current player knows, that player's first
		// known spell is selected; if none is known the selection is -1 and Enter just closes the book.
		if (selectedItem == -1 || !Game.players.getCurrentPlayer().knowsSpell(selectedItem)) {
			selectedItem = -1;
			selectNextSpell(0);
		}
		Audio.get().playSound(Audio.MENU_SELECT);
		// This default message stays until closeWindow clears it.
		Global.game.statusBar.setDefaultMessage(Global.getString("spellbook_default_status"));
	}

	public void closeWindow() {
		Global.game.statusBar.clear();
		Global.game.statusBar.clearDefaultMessage();
	}

	/**
	 * Returns true when one of these keys was tapped, and false otherwise so the caller can handle
	 * the key.
	 */
	public boolean handleKeys() {
		// Direction codes for selectNextSpell: 1 is up, 3 is down, 4 is left and 2 is right.
		if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_UP])) {
			selectNextSpell(1);
		} else if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_DOWN])) {
			selectNextSpell(3);
		} else if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_LEFT])) {
			selectNextSpell(4);
		} else if (KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_RIGHT])) {
			selectNextSpell(2);
		} else if (KeyboardEx.isTapped(Keyboard.KEY_RETURN)) {
			// Enter with no selection only closes the book.
			if (selectedItem > -1) {
				beginSpellCast(selectedItem);
			} else {
				Global.game.toggleSpellBook();
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Scans go one row at a time, testing slot i and then its row partner i ^ 1. Example: from
	 * slot 2, down starts at 4, and if 4 is unknown but 5 is known, it selects 5. With no
	 * selection, the scan starts from slot 0.
	 */
	private void selectNextSpell(int direction) {
		int index = selectedItem >= 0 ? selectedItem : 0;

		switch (direction) {
		// This case has no break, so down falls into the forward scan starting one row lower. From
		// the bottom row, the index passes the last slot and the selection stays put.
		case 3:
			index += 2;
		// Direction 0 starts at the current slot itself, so a selection that is still known stays
		// unchanged.
		case 0:
			for (int i=index; i < SpellProvider.SPELL_COUNT; i += 2) {
				if (Game.players.getCurrentPlayer().knowsSpell(i)) {
					selectSpellIndex(i);
					break;
				} else if (Game.players.getCurrentPlayer().knowsSpell(i ^ 1)) {
					selectSpellIndex(i ^ 1);
					break;
				}
			}
			break;
		case 1:
			index -= 2;
			for (int i=index; i >= 0; i -= 2) {
				if (Game.players.getCurrentPlayer().knowsSpell(i)) {
					selectSpellIndex(i);
					break;
				} else if (Game.players.getCurrentPlayer().knowsSpell(i ^ 1)) {
					selectSpellIndex(i ^ 1);
					break;
				}
			}
			break;
		case 2:
			// Right only moves from an even slot. With no selection, -1 % 2 is -1, so right
			// selects slot 0 if that spell is known; left in that state does nothing.
			if (selectedItem % 2 < 1 && Game.players.getCurrentPlayer().knowsSpell(selectedItem + 1)) {
				selectSpellIndex(selectedItem + 1);
			}
			break;
		case 4:
			if (selectedItem % 2 > 0 && Game.players.getCurrentPlayer().knowsSpell(selectedItem - 1)) {
				selectSpellIndex(selectedItem - 1);
			}
			break;
		}
	}

	/**
	 * Only stores the index; selecting the same slot again changes nothing.
	 */
	private void selectSpellIndex(int index) {
		if (index == selectedItem) { return; }
		selectedItem = index;
	}

	public void render() {
		Global.images.spellBookBackgroundImage.draw(Global.game.innerWindowBounds.x, Global.game.innerWindowBounds.y);
		if (selectedItem >= 0) {
			// The highlight is drawn before the icons so they sit on top of it.
			drawImage(Global.images.inventorySelectionImage, SPELL_ICON_RECT[selectedItem]);
		}
		// Every icon is drawn from this one bound texture inside a single quad batch.
		glBindTexture(GL_TEXTURE_2D, Global.images.spellIconImage.getTextureID());
		glBegin(GL_QUADS);
		for (int i=0; i < SpellProvider.SPELL_COUNT; ++i) {
			if (Game.players.getCurrentPlayer().knowsSpell(i)) {
				drawSpellIcon(i, SPELL_ICON_RECT[i]);
			} else {
				// Slots whose spell is unknown draw icon index 8 in place of the spell's own icon.
				drawSpellIcon(8, SPELL_ICON_RECT[i]);
			}
		}
		glEnd();
		for (int i=0; i < SpellProvider.SPELL_COUNT; ++i) {
			// Names appear only for spells the current player knows.
			if (Game.players.getCurrentPlayer().knowsSpell(i)) {
				drawText(SpellProvider.getSpellName(i), SPELL_NAME_RECT[i], TextRenderer.TEXT_COLOR_WHITE);
			}
		}
	}
}

/*
 * Shows a stack of timed popups, each a player image and a message, down the left edge of the
 * window. popup() adds one a slot below the last and recomputes the bottom limit maxY. animate()
 * counts each popup down, removes finished ones and tells later ones how many slots to slide up.
 * render() draws them in list order. A popup whose slot lies below maxY neither draws nor counts
 * down until it moves into view.
 */
package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.actors.Player;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.provider.ObjectProvider;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.opengl.GL11;

public class StatusPopupRenderer {

	private ArrayList<Popup> popups = new ArrayList<>();

	private static final int POPUP_TICS = 4000;
	private static final int MOVE_TICS = 100;
	private static final int POPUP_HEIGHT = 40;
	private static final int POPUP_PADDING = 4;

	private int maxY;

	private class Popup {

		private final String message;
		private final Player player;

		public int tics;

		private Rectangle playerBounds = new Rectangle(0, 0, 32, 32);
		private Point messageLocation = new Point(0, 0);

		private int spacesToMove = 0;
		private int moveTics = 0;
		private int moveOffsetY = 0;

		Popup(Player player, String message) {
			this.player = player;
			this.message = message;
			this.tics = POPUP_TICS;
		}

		/**
		 * Image sits 4 pixels inside the slot, and the text starts 4 pixels past its 32-pixel
		 * width, centred on it vertically: with CHAR_HEIGHT 16 the text top is y + 4 + 8.
		 */
		public void setLocation(int x, int y) {
			playerBounds.x = x + POPUP_PADDING;
			playerBounds.y = y + POPUP_PADDING;
			messageLocation.x = playerBounds.x + playerBounds.width + POPUP_PADDING;
			messageLocation.y = playerBounds.y + (playerBounds.height - TextRenderer.CHAR_HEIGHT) / 2;
		}

		/**
		 * When a slot is owed and no slide runs, the bounds jump up one slot at once while
		 * moveOffsetY starts at a full slot, so the drawn position eases upward: with 50 of 100
		 * tics left the offset is 40 * 50 / 100 = 20 pixels.
		 */
		public void animate(long tics) {

			if (spacesToMove > 0 && moveTics <= 0) {
				playerBounds.y -= POPUP_HEIGHT;
				messageLocation.y -= POPUP_HEIGHT;

				moveOffsetY = POPUP_HEIGHT;
				spacesToMove--;
				moveTics += MOVE_TICS;
			}

			if (moveTics > 0) {
				moveTics -= tics;

				// While more slots are owed, negative time is kept so it is deducted from the next
				// slide's 100 tics.
				if (moveTics < 0 && spacesToMove == 0) {
					moveTics = 0;
				}

				moveOffsetY = (int) (POPUP_HEIGHT * ( 1.0f * moveTics / MOVE_TICS ));
			}

			// Hidden popups keep their whole lifetime until they are on screen.
			if (playerBounds.y + playerBounds.height + moveOffsetY > maxY) {
				return;
			}

			this.tics -= tics;

			if (this.tics < 0) {
				this.tics = 0;
			}

		}

		public boolean isActive() {
			return tics > 0 || spacesToMove > 0 || moveTics > 0;
		}

		public void addSpacesToMove(int amount) {
			spacesToMove += amount;
		}

		public void render() {

			if (playerBounds.y + playerBounds.height + moveOffsetY > maxY) {
				return;
			}

			GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.actorsImage.getTextureID());
			GL11.glBegin(GL11.GL_QUADS);
			{
				ObjectProvider.drawImage(player.getImageNumber(),
						playerBounds.x,
						playerBounds.y + moveOffsetY,
						playerBounds.x + playerBounds.width,
						playerBounds.y + playerBounds.height + moveOffsetY);
			}
			GL11.glEnd();

			Global.textRender.drawText(message, messageLocation.x, messageLocation.y + moveOffsetY, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_LEFT);
		}
	}

	/**
	 * removeCount grows through the pass, so if the first and third popups finish, the fourth is
	 * told to move two slots.
	 */
	public void animate(long tics) {
		Iterator<Popup> i = popups.iterator();
		int removeCount = 0;
		while (i.hasNext()) {
			Popup popup = i.next();

			if (removeCount > 0) {
				popup.addSpacesToMove(removeCount);
			}

			popup.animate(tics);

			if (!popup.isActive()) {
				i.remove();
				removeCount++;
			}
		}
	}

	public void popup(Player player, String message) {
		popup(player, message, true);
	}

	public void popup(Player player, String message, boolean playSound) {
		if (playSound) {
			// The message sound is the default popup sound; -1 means silent, since only non-negative
			// ids are played.
			popup(player, message, Audio.MESSAGE);
        } else {
			popup(player, message, -1);
        }
	}

	public void popup(Player player, String message, int sound) {
		maxY = Global.game.windowBounds.height - Global.game.statusBar.getHeight();
		// Only whole slots count as visible: 600 - 50 = 550 rounds down to 520.
		maxY -= maxY % POPUP_HEIGHT;

		Popup popup = new Popup(player, message);
		popup.setLocation(0, popups.size() * POPUP_HEIGHT);
		popups.add(popup);

		if (sound >= 0) {
			Audio.get().playSound(sound);
		}
	}

	public void dispose() {
		popups.clear();
		popups = null;
	}

	public void render() {
		int index = 0;

		while (index < popups.size()) {
			popups.get(index).render();

			index++;
		}
	}
}

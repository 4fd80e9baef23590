/*
 * Draws the status bar along the bottom of the back buffer and turns pointer movement and clicks
 * over its buttons into hover text and game actions. calculateBounds places the bar, and
 * createImage then composes its static background into one texture and puts every button and
 * readout rectangle in screen coordinates. Both must run before render or the mouse handlers use
 * those rectangles. Each frame, animate counts down a shared lifetime, and render draws the
 * texture, the active player's gauges, then one centre item chosen by priority. The timed setters
 * share one slot, because each calls clear() before storing its own value.
 */
package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.actors.Actor;
import com.solderio.kilgazar.actors.Player;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameKeys;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.provider.ImageCache;
import com.solderio.kilgazar.provider.ObjectProvider;
import com.solderio.kilgazar.utils.Texture;
import com.solderio.kilgazar.utils.TextureLoader;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import static org.lwjgl.opengl.GL11.GL_QUADS;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.glBegin;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glColor4f;
import static org.lwjgl.opengl.GL11.glEnd;

public class StatusBarRenderer {

	/**
	 * Height stays 160; calculateBounds moves y to the bottom of the back buffer and widens the
	 * bar to its width, while x stays 0.
	 */
	private Rectangle statusBarBounds = new Rectangle(0, 0, 1366, 160);
	private Texture statusBarTexture;
	private boolean playersTurn = false;
	/**
	 * Null means no chest contents; any non-null array, even an empty one, counts as present for
	 * hasChestObjectCodes.
	 */
	private int[] chestObjectCodes = null;
	/**
	 * Zero means no picked-up item; hasGrabbedObjectCode tests exactly that.
	 */
	private int grabbedObjectCode = 0;
	private String message = null;
	private String hoverMessage = null;
	private String defaultMessage = null;
	/**
	 * While set, hasMessage reports false even though render still draws the message.
	 */
	private boolean blockUserClear = false;
	/**
	 * Zero means no object details; setStatusObjectCode also treats zero as a request to clear.
	 */
	private int statusObjectCode = 0;
	private String statusObjectName;
	private int objectMeleeAmount;
	private int objectProjectileAmount;
	private int objectMagicAmount;
	private int objectDefenseAmount;
	private int objectGoldAmount;
	private int messageColor = TextRenderer.TEXT_COLOR_WHITE;
	/**
	 * Remaining lifetime of the current timed item, shared by the message, the grabbed item and
	 * the chest contents; animate counts it down and calls clear() at zero.
	 */
	private long messageTics = 0;
	private static final long MESSAGE_TICS = 3000;

	/**
	 * Width 1024 centred in the bar; createImage centres it, draws the text-area art there, then
	 * translates it to screen coordinates, and every layout constant below is offset from its
	 * top-left.
	 */
	public Rectangle statusCenterAreaBounds = new Rectangle(0, 0, 1024, 160);
	/**
	 * Centred in the whole bar rather than in the centre area; render draws every text message
	 * inside it.
	 */
	public Rectangle statusMessageBounds = new Rectangle(256, 15, 512, 128);

	
	/**
	 * Null until createImage clones and translates them, so the mouse handlers must not run before
	 * it.
	 */
	public Rectangle mapButtonBounds;	
	public Rectangle menuButtonBounds;
	public Rectangle inventoryButtonBounds;
	public Rectangle spellBookButtonBounds;
	private Rectangle goldBounds;
	private Rectangle arrowButtonBounds;
	private Rectangle arrowAmountBounds;
	private Rectangle specialAbilityButtonBounds;
	private Rectangle talkButtonBounds;
	private Rectangle endTurnButtonBounds;
	private Rectangle movesLeftBounds;
	
	private Rectangle objectNameBounds;	
	private Rectangle objectMeleeIconBounds;
	private Rectangle objectProjectileIconBounds;
	private Rectangle objectMagicIconBounds;
	private Rectangle objectDefenseIconBounds;
	private Rectangle objectGoldIconBounds;
	private Rectangle objectMeleeAmountBounds;
	private Rectangle objectProjectileAmountBounds;
	private Rectangle objectMagicAmountBounds;
	private Rectangle objectDefenseAmountBounds;
	private Rectangle objectGoldAmountBounds;
	private Rectangle chestObjectBounds;
	/**
	 * Horizontal gap in pixels between neighbouring chest items.
	 */
	private static final int CHEST_OBJECT_SPACING = 6;
	
	private Rectangle healthBarBounds;
	private Rectangle manaBarBounds;	
	
	/**
	 * Offsets from the centre area's top-left. createImage clones them before translating, so the
	 * constants never move and repeated calls do not pile up offsets.
	 */
	private static final Rectangle MAP_BUTTON_BOUNDS = new Rectangle(11, 10, 64, 64);
	private static final Rectangle MENU_BUTTON_BOUNDS = new Rectangle(11, 86, 64, 64);
	private static final Rectangle INVENTORY_BUTTON_BOUNDS = new Rectangle(949, 10, 64, 64);
	private static final Rectangle SPELL_BOOK_BUTTON_BOUNDS = new Rectangle(949, 86, 64, 64);
	private static final Rectangle ARROW_BUTTON_BOUNDS = new Rectangle(87, 10, 64, 64);
	private static final Rectangle ARROW_AMOUNT_BOUNDS = new Rectangle(98, 56, 40, 16);
	private static final Rectangle GOLD_BOUNDS = new Rectangle(89, 132, 60, 16);
	private static final Rectangle SPECIAL_ABILITY_BUTTON_BOUNDS = new Rectangle(873, 10, 64, 64);
	private static final Rectangle TALK_BUTTON_BOUNDS = new Rectangle(873, 86, 64, 26);
	private static final Rectangle END_TURN_BUTTON_BOUNDS = new Rectangle(873, 124, 64, 26);
	private static final Rectangle MOVES_LEFT_BOUNDS = new Rectangle(915, 129, 17, 16);
	
	private static final Rectangle HEALTH_BAR_BOUNDS = new Rectangle(176, 16, 48, 128);
	private static final Rectangle MANA_BAR_BOUNDS = new Rectangle(798, 16, 48, 128);	
	
	private static final Rectangle OBJECT_NAME_BOUNDS = new Rectangle(397, 31, 228, 16);
	
	private static final Rectangle OBJECT_MELEE_ICON_BOUNDS = new Rectangle(404, 56, 32, 32);
	private static final Rectangle OBJECT_PROJECTILE_ICON_BOUNDS = new Rectangle(404, 92, 32, 32);
	private static final Rectangle OBJECT_MAGIC_ICON_BOUNDS = new Rectangle(495, 56, 32, 32);
	private static final Rectangle OBJECT_DEFENSE_ICON_BOUNDS = new Rectangle(495, 92, 32, 32);
	private static final Rectangle OBJECT_GOLD_ICON_BOUNDS = new Rectangle(586, 56, 32, 32);
	
	private static final Rectangle OBJECT_MELEE_AMOUNT_BOUNDS = new Rectangle(446, 64, 32, 16);
	private static final Rectangle OBJECT_PROJECTILE_AMOUNT_BOUNDS = new Rectangle(446, 100, 32, 16);
	private static final Rectangle OBJECT_MAGIC_AMOUNT_BOUNDS = new Rectangle(537, 64, 32, 16);
	private static final Rectangle OBJECT_DEFENSE_AMOUNT_BOUNDS = new Rectangle(537, 100, 32, 16);
	private static final Rectangle OBJECT_GOLD_AMOUNT_BOUNDS = new Rectangle(586, 89, 32, 16);
	
	/**
	 * Only y, width and height are used; the two object-drawing methods compute x themselves so
	 * the items are centred on the bar.
	 */
	private static final Rectangle CHEST_OBJECT_BOUNDS = new Rectangle(0, 58, 64, 64);

	/**
	 * Cells of a 32-pixel grid in the icons image, two per row.
	 */
	private static final Rectangle MELEE_ICON_SOURCE_BOUNDS = new Rectangle(0, 0, 32, 32);
	private static final Rectangle PROJECTILE_ICON_SOURCE_BOUNDS = new Rectangle(32, 0, 32, 32);
	private static final Rectangle MAGIC_ICON_SOURCE_BOUNDS = new Rectangle(0, 32, 32, 32);
	private static final Rectangle DEFENSE_ICON_SOURCE_BOUNDS = new Rectangle(32, 32, 32, 32);
	private static final Rectangle GOLD_ICON_SOURCE_BOUNDS = new Rectangle(0, 64, 32, 32);
	
	/**
	 * Three 48-pixel-wide vertical strips side by side in the health and mana bar image; the
	 * poisoned strip replaces the normal health strip.
	 */
	private static final Rectangle HEALTH_BAR_SOURCE_BOUNDS = new Rectangle(0, 0, 48, 128);
	private static final Rectangle MANA_BAR_SOURCE_BOUNDS = new Rectangle(48, 0, 48, 128);
	private static final Rectangle POISON_HEALTH_BAR_SOURCE_BOUNDS = new Rectangle(96, 0, 48, 128);
	
	/**
	 * render indexes this directly with getPlayerClass(), so that value must stay within 0..3.
	 * Index 3 is drawn over the class icon as the unavailable overlay.
	 */
	private static final Rectangle[] SPECIAL_ABILITY_SOURCE_BOUNDS = { 
		new Rectangle(0, 0, 64, 64), new Rectangle(64, 0, 64, 64),
		new Rectangle(128, 0, 64, 64), new Rectangle(192, 0, 64, 64)
	};
	private static final int SPECIAL_ABILITY_UNAVAILABLE = 3;

	/**
	 * Only drops the reference. render dereferences the texture, so createImage must run again
	 * before the next render.
	 */
	public void dispose() {
		statusBarTexture = null;
	}

	/**
	 * Empties all four timed slots (message, object details, chest, grabbed item) and zeroes the
	 * countdown. Hover and default messages are left alone.
	 */
	public void clear() {
		clearMessage();
		clearStatusObjectCode();
		clearChestObjectCodes();
		clearGrabbedObjectCode();
	}
	
	/**
	 * Re-runs the hover lookup at the current pointer position so hover text such as hit points
	 * stays current without the mouse moving; outside the bar the hover text is left unchanged.
	 */
	public void refresh() {
		Point p = Global.game.getMouseLocation();
		if (this.contains(p)) {
			handleMouseMoved(p);
		}			
	}

	/**
	 * Must precede createImage, which reads the width and y set here. A 1366x768 back buffer gives
	 * y = 768 - 160 = 608 and width 1366.
	 */
	public void calculateBounds(Rectangle backBufferBounds) {
		statusBarBounds.y = backBufferBounds.height - statusBarBounds.height;
		statusBarBounds.width = backBufferBounds.width;
	}

	public int getHeight() {
		return statusBarBounds.height;
	}

	public int getY() {
		return statusBarBounds.y;
	}
	
	public boolean contains(Point p) {
		return statusBarBounds.contains(p);
	}

	public void setPlayersTurn(boolean playersTurn) {
		this.playersTurn = playersTurn;
	}

	public boolean isPlayersTurn() {
		return playersTurn;
	}

	/**
	 * Example for a 1366-wide bar: the centre area gets x = (1366 - 1024) / 2 = 171 and y = 0, and
	 * the message area gets x = (1366 - 512) / 2 = 427 and y = (160 - 128) / 2 = 16. Both stay
	 * bar-relative until the translate step below.
	 */
	public void createImage() {
		statusCenterAreaBounds.x = (statusBarBounds.width - statusCenterAreaBounds.width) / 2;
		statusCenterAreaBounds.y = (statusBarBounds.height - statusCenterAreaBounds.height) / 2;

		statusMessageBounds.x = (statusBarBounds.width - statusMessageBounds.width) / 2;
		statusMessageBounds.y = (statusBarBounds.height - statusMessageBounds.height) / 2;
		
		BufferedImage statusBarImage = new BufferedImage(statusBarBounds.width, statusBarBounds.height,
				BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = statusBarImage.getGraphics();
		try {
			// cacheImages and uncacheImages must stay paired. If drawing throws,
			// uncacheImages is skipped because it sits inside the try rather than in the finally
			// block.
			Global.images.cacheImages(ImageCache.IMAGE_GROUP_STATUS_BAR_PARTS);
			
			// A null observer is passed, so the background image must already be fully loaded for
			// getWidth to return its real size.
			int statusBarBackgroundWidth = Global.images.statusBarBackgroundImage.getWidth(null);

			// A bar wider than the art stretches the whole image across it. Otherwise a centred
			// slice is copied at 1:1; for example, a 1366-wide image and a 1024-wide bar give
			// statusBarX = 171 and copy source columns 171..1195.
			if (statusBarBounds.width > statusBarBackgroundWidth) {
				g.drawImage(Global.images.statusBarBackgroundImage, 0, 0, statusBarBounds.width,
						statusBarBounds.height, 0, 0, statusBarBackgroundWidth, statusBarBounds.height, null);
			} else {
				int statusBarX = (statusBarBackgroundWidth - statusBarBounds.width) / 2;
				
				g.drawImage(Global.images.statusBarBackgroundImage, 0, 0, statusBarBounds.width,
						statusBarBounds.height, statusBarX, 0, statusBarX + statusBarBounds.width,
						statusBarBounds.height, null);
			}

			// The left half of the bar copies the bevel art's left columns at 1:1, and the right
			// half copies the same number of columns from the art's right end. The corners
			// therefore keep their shape at any bar width. With a 1024-wide bar and 1366-wide art,
			// the halves take source columns 0..512 and 854..1366.
			int centerDestX = statusBarBounds.width / 2;

			// draw beveled status bar in two parts; left becomes left corners and right becomes right corners
			g.drawImage(Global.images.statusBarBevelImage, 0, 0, centerDestX, statusBarBounds.height, 0, 0,
					centerDestX, statusBarBounds.height, null);
			
			System.out.println("Bevel: " + centerDestX + " - " + (statusBarBackgroundWidth - centerDestX));
			
			g.drawImage(Global.images.statusBarBevelImage, centerDestX, 0, statusBarBounds.width,
					statusBarBounds.height, statusBarBackgroundWidth - centerDestX, 0, statusBarBackgroundWidth,
					statusBarBounds.height, null);

			// Drawn while statusCenterAreaBounds is still bar-relative, because the texture image
			// starts at the bar's origin; moving the translate step above this line would misplace
			// the art.
			drawImage(g, Global.images.statusTextAreaImage, statusCenterAreaBounds);
			
			Global.images.uncacheImages(ImageCache.IMAGE_GROUP_STATUS_BAR_PARTS);
		} finally {
			g.dispose();
			g = null;
		}

		// From here on the bar is drawn from this texture alone; the BufferedImage is no longer
		// needed.
		statusBarTexture = TextureLoader.getTexture(statusBarImage);
		statusBarImage = null;
		
		// create buttons
		mapButtonBounds = (Rectangle)MAP_BUTTON_BOUNDS.clone();
		menuButtonBounds = (Rectangle)MENU_BUTTON_BOUNDS.clone();
		inventoryButtonBounds = (Rectangle)INVENTORY_BUTTON_BOUNDS.clone();
		spellBookButtonBounds = (Rectangle)SPELL_BOOK_BUTTON_BOUNDS.clone();
		arrowButtonBounds = (Rectangle)ARROW_BUTTON_BOUNDS.clone();
		arrowAmountBounds = (Rectangle)ARROW_AMOUNT_BOUNDS.clone();
		goldBounds = (Rectangle)GOLD_BOUNDS.clone();
		healthBarBounds = (Rectangle)HEALTH_BAR_BOUNDS.clone();
		manaBarBounds = (Rectangle)MANA_BAR_BOUNDS.clone();
		specialAbilityButtonBounds = (Rectangle)SPECIAL_ABILITY_BUTTON_BOUNDS.clone();
		talkButtonBounds = (Rectangle)TALK_BUTTON_BOUNDS.clone();
		endTurnButtonBounds = (Rectangle)END_TURN_BUTTON_BOUNDS.clone();
        movesLeftBounds = (Rectangle)MOVES_LEFT_BOUNDS.clone();
        
		objectNameBounds = (Rectangle)OBJECT_NAME_BOUNDS.clone();
		objectMeleeIconBounds = (Rectangle)OBJECT_MELEE_ICON_BOUNDS.clone();
		objectProjectileIconBounds = (Rectangle)OBJECT_PROJECTILE_ICON_BOUNDS.clone();
		objectMagicIconBounds = (Rectangle)OBJECT_MAGIC_ICON_BOUNDS.clone();
		objectDefenseIconBounds = (Rectangle)OBJECT_DEFENSE_ICON_BOUNDS.clone();
		objectGoldIconBounds = (Rectangle)OBJECT_GOLD_ICON_BOUNDS.clone();
		objectMeleeAmountBounds = (Rectangle)OBJECT_MELEE_AMOUNT_BOUNDS.clone();
		objectProjectileAmountBounds = (Rectangle)OBJECT_PROJECTILE_AMOUNT_BOUNDS.clone();
		objectMagicAmountBounds = (Rectangle)OBJECT_MAGIC_AMOUNT_BOUNDS.clone();
		objectDefenseAmountBounds = (Rectangle)OBJECT_DEFENSE_AMOUNT_BOUNDS.clone();
		objectGoldAmountBounds = (Rectangle)OBJECT_GOLD_AMOUNT_BOUNDS.clone();
		chestObjectBounds = (Rectangle)CHEST_OBJECT_BOUNDS.clone();
		
		// translate bounds to parent status bar location (render)
		statusCenterAreaBounds.translate(statusBarBounds.x, statusBarBounds.y);
		statusMessageBounds.translate(statusBarBounds.x, statusBarBounds.y);

		// Relies on statusCenterAreaBounds having just been moved to screen coordinates. With the
		// bar at y = 608 and the centre area at x = 171, the map button lands at (182, 618).
		mapButtonBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		menuButtonBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		inventoryButtonBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		spellBookButtonBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		goldBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		arrowButtonBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		arrowAmountBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		healthBarBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		manaBarBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		specialAbilityButtonBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		talkButtonBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		endTurnButtonBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		movesLeftBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		
		objectNameBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);
		objectMeleeIconBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);		
		objectProjectileIconBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);		
		objectMagicIconBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);		
		objectDefenseIconBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);		
		objectGoldIconBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);		
		objectMeleeAmountBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);		
		objectProjectileAmountBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);		
		objectMagicAmountBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);		
		objectDefenseAmountBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);		
		objectGoldAmountBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);		
		chestObjectBounds.translate(statusCenterAreaBounds.x, statusCenterAreaBounds.y);		
		
		Global.debug.println("statusBarBounds: " + statusBarBounds.toString());
		Global.debug.println("statusMessageBounds: " + statusMessageBounds.toString());
		Global.debug.println("statusCenterAreaBounds: " + statusCenterAreaBounds.toString());
		Global.debug.println("chestObjectBounds: " + chestObjectBounds.toString());
	}

	/**
	 * Plays the sound even when item is 0, though nothing is then drawn. The countdown is set
	 * after clear(), because clear() zeroes it.
	 */
	public void setGrabbedObjectCode(int item, int sound) {
		clear();
		Audio.get().playSound(sound);
		grabbedObjectCode = item;
		messageTics = MESSAGE_TICS;
	}

	/**
	 * Zeroing the countdown here, and in the other clear helpers, is why every timed setter
	 * assigns messageTics only after calling clear().
	 */
	private void clearGrabbedObjectCode() {
		grabbedObjectCode = 0;
		messageTics = 0;
	}

	public boolean hasGrabbedObjectCode() {
		if (grabbedObjectCode != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Centres one 64-pixel item across the full bar width, which equals the centre area's centre
	 * because the area itself is centred.
	 */
	private void drawGrabbedObject() {
		if (!hasGrabbedObjectCode()) return;
		
		Global.textRender.drawText(Global.getString("picked_up"), objectNameBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER);
		Rectangle drawBounds = new Rectangle((statusBarBounds.width - chestObjectBounds.width) / 2, chestObjectBounds.y, chestObjectBounds.width, chestObjectBounds.height);
		glBindTexture(GL_TEXTURE_2D, Global.images.objectsImage.getTextureID());
		glBegin(GL_QUADS);
		ObjectProvider.drawImage(grabbedObjectCode, drawBounds);
		glEnd();
	}
	
	public void setChestObjectCodes(int[] items) {
		clear();
		chestObjectCodes = items;
		messageTics = MESSAGE_TICS;
	}

	private void clearChestObjectCodes() {
		chestObjectCodes = null;
		messageTics = 0;
	}

	public boolean hasChestObjectCodes() {
		if (chestObjectCodes != null) {
			return true;
		}
		return false;
	}

	/**
	 * The row is centred on the bar. Three items need 64*3 + 6*2 = 204 pixels; on a 1366-wide bar
	 * they start at x = 581, then 651 and 721. An empty array draws only the label.
	 */
	private void drawChestObjectCodes() {
		if (!hasChestObjectCodes()) return;
		
		Global.textRender.drawText(Global.getString("open_chest"), objectNameBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER);
		int width = chestObjectBounds.width * chestObjectCodes.length + CHEST_OBJECT_SPACING * (chestObjectCodes.length - 1);
		Rectangle drawBounds = new Rectangle((statusBarBounds.width - width) / 2, chestObjectBounds.y, chestObjectBounds.width, chestObjectBounds.height);
		glBindTexture(GL_TEXTURE_2D, Global.images.objectsImage.getTextureID());
		glBegin(GL_QUADS);
		for (int index = 0; index < chestObjectCodes.length; index++) {
			ObjectProvider.drawImage(chestObjectCodes[index], drawBounds);
			drawBounds.x += (drawBounds.width + CHEST_OBJECT_SPACING);
		}
		glEnd();		
	}

	/**
	 * Setting the code already shown returns early, so repeated calls with the same object do not
	 * wipe a newer message. Any other code clears the timed slots first and zeroes the countdown,
	 * so object details stay until replaced or cleared. A nonzero code needs an activated player,
	 * whose skill levels fill the modifier fields.
	 */
	public void setStatusObjectCode(int objectCode) {
		if (statusObjectCode == objectCode) return;
		
		clear();
		statusObjectCode = objectCode;
		if (objectCode == 0) {
			return;
		}

		statusObjectName = ObjectProvider.getItemName(objectCode);
		Player player = Game.players.getActivatedPlayer();
		objectMeleeAmount = player.getItemSkillLevel(objectCode, ObjectProvider.MOD_MELEE);
		objectProjectileAmount = player.getItemSkillLevel(objectCode, ObjectProvider.MOD_PROJECTILE);
		objectMagicAmount = player.getItemSkillLevel(objectCode, ObjectProvider.MOD_MAGIC);
		objectDefenseAmount = player.getItemSkillLevel(objectCode, ObjectProvider.MOD_DEFENSE);
		objectGoldAmount = ObjectProvider.getItemGold(objectCode);
	}

	public void clearStatusObjectCode() {
		statusObjectCode = 0;
		statusObjectName = null;
		objectMeleeAmount = 0;
		objectProjectileAmount = 0;
		objectMagicAmount = 0;
		objectDefenseAmount = 0;
		objectGoldAmount = 0;
	}

	public boolean hasStatusObjectCode() {
		if (statusObjectCode != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Positive values are drawn with a plus sign in green, negative values in red, and
	 * zero as a dash in white.
	 */
	private void drawModifierAmount(int value, Rectangle bounds) {
		if (value > 0) {
			Global.textRender.drawText("+" + value, bounds, TextRenderer.TEXT_COLOR_GREEN, TextRenderer.TEXT_ALIGN_CENTER);
		} else if (value < 0) {
			Global.textRender.drawText(value, bounds, TextRenderer.TEXT_COLOR_RED, TextRenderer.TEXT_ALIGN_CENTER);
		} else {
			Global.textRender.drawText("-", bounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER);
		}
	}
	
	/**
	 * The five icons share one texture bind and one quad batch. The text is drawn only after
	 * glEnd, because the text renderer issues its own drawing.
	 */
	private void drawStatusObject() {
		if (!hasStatusObjectCode()) return;

		Global.textRender.drawText(statusObjectName, objectNameBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER);
		glBindTexture(GL_TEXTURE_2D, Global.images.iconsImage.getTextureID());
		glBegin(GL_QUADS);
		Global.images.draw(Global.images.iconsImage, objectMeleeIconBounds, MELEE_ICON_SOURCE_BOUNDS);
		Global.images.draw(Global.images.iconsImage, objectProjectileIconBounds, PROJECTILE_ICON_SOURCE_BOUNDS);
		Global.images.draw(Global.images.iconsImage, objectMagicIconBounds, MAGIC_ICON_SOURCE_BOUNDS);
		Global.images.draw(Global.images.iconsImage, objectDefenseIconBounds, DEFENSE_ICON_SOURCE_BOUNDS);
		Global.images.draw(Global.images.iconsImage, objectGoldIconBounds, GOLD_ICON_SOURCE_BOUNDS);
		glEnd();
		
		drawModifierAmount(objectMeleeAmount, objectMeleeAmountBounds);
		drawModifierAmount(objectProjectileAmount, objectProjectileAmountBounds);
		drawModifierAmount(objectMagicAmount, objectMagicAmountBounds);
		drawModifierAmount(objectDefenseAmount, objectDefenseAmountBounds);
		// Gold has no sign or colour rule, unlike the four modifiers above it.
		Global.textRender.drawText(objectGoldAmount, objectGoldAmountBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER);
	}

	/**
	 * Alerts set blockUserClear and play the alert sound; plain messages set neither.
	 */
	public void setAlert(String message) {
		setAlert(message, TextRenderer.TEXT_COLOR_WHITE);
	}
	
	public void setAlert(String message, int messageColor) {
		setMessage(message, messageColor, true, true);
	}
	
	public void setMessage(String message) {
		setMessage(message, TextRenderer.TEXT_COLOR_WHITE);
	}
	
	public void setMessage(String message, int messageColor) {
		setMessage(message, messageColor, false, false);
	}
	
	/**
	 * Replaces whatever timed item was showing, and the message takes top priority in render for
	 * MESSAGE_TICS tics.
	 */
	public void setMessage(String message, int messageColor, boolean blockUserClear, boolean playAlertSound) {
		clear();

		this.message = message;
		this.messageColor = messageColor;
		messageTics = MESSAGE_TICS;
		this.blockUserClear = blockUserClear;
		
		if (playAlertSound) {
			Audio.get().playSound(Audio.ALERT);
		}
	}
	
	private void clearMessage() {
		message = null;
		messageTics = 0;
		blockUserClear = false;
	}

	/**
	 * Hover text sits outside the timed slots: clear() never touches it, and it shows only when no
	 * timed item is present.
	 */
	public void setHoverMessage(String message) {
		hoverMessage = message;
	}

	public void clearHoverMessage() {
		hoverMessage = null;
	}
	
	/**
	 * Lowest-priority text; render shows it only when nothing else is set.
	 */
	public void setDefaultMessage(String message) {
		defaultMessage = message;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}

	public void clearDefaultMessage() {
		defaultMessage = null;
	}

	/**
	 * Reports false for alerts, so alerts are not seen as ordinary messages here.
	 */
	public boolean hasMessage() {
		if (message != null && !blockUserClear) {
			return true;
		}
		return false;
	}

	private void drawImage(Graphics g, Image img, Rectangle bounds) {
		g.drawImage(img, bounds.x, bounds.y, bounds.width, bounds.height, null);
	}
	
	/**
	 * Fills from the bottom in proportion to current/max. With a 128-high bar, 30 of 100 gives
	 * 3840 / 100 = 38.4, truncated to 38, so the quad starts 90 pixels down. The source is cropped
	 * to its bottom 38 rows as well, so the art is revealed rather than squashed. Zero or negative
	 * current draws nothing.
	 */
	private void drawAmountBar(int current, int max, Rectangle drawBounds, Rectangle sourceBounds) {
		if (current <= 0) return;
		
		int height = (int)(((float)(drawBounds.height * current) / max));
		if (height <= 0) return;
		
		Rectangle adjustedDrawBounds = new Rectangle(drawBounds.x, drawBounds.y + drawBounds.height - height,
													 drawBounds.width, height);

		Rectangle adjustedSourceBounds = new Rectangle(sourceBounds.x, sourceBounds.y + sourceBounds.height - height,
				 									   sourceBounds.width, height);

		Global.images.drawImage(Global.images.healthAndManaBarImage, adjustedDrawBounds, adjustedSourceBounds);
	}

	/**
	 * The first matching rectangle wins, and a point over no button clears the hover text. The
	 * special ability, health and mana branches read the activated player, so one must exist.
	 */
	public void handleMouseMoved(Point p) {
		if (mapButtonBounds.contains(p)) {							
			setHoverMessage(Global.getString("hover_map", GameKeys.getKeyName(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_MAP])));
		} else if (menuButtonBounds.contains(p)) {
			setHoverMessage(Global.getString("hover_menu", GameKeys.getKeyName(GameKeys.KEY_MENU)));
		} else if (inventoryButtonBounds.contains(p)) {							
			setHoverMessage(Global.getString("hover_inventory", GameKeys.getKeyName(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_INVENTORY])));
		} else if (spellBookButtonBounds.contains(p)) {
			setHoverMessage(Global.getString("hover_spell_book", GameKeys.getKeyName(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_SPELL_BOOK])));
		} else if (talkButtonBounds.contains(p)) {
			setHoverMessage(Global.getString("hover_talk", GameKeys.getKeyName(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_TALK])));
		} else if (endTurnButtonBounds.contains(p)) {
			setHoverMessage(Global.getString("hover_end_turn", GameKeys.getKeyName(GameKeys.KEY_END_TURN)));			
		} else if (arrowButtonBounds.contains(p)) {
			setHoverMessage(Global.getString("hover_purchase_arrows", Player.BUY_ARROW_LIMIT, 10, GameKeys.getKeyName(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_BUY_ARROWS])));
		} else if (specialAbilityButtonBounds.contains(p)) {
			setHoverMessage(Global.getString("hover_special_ability", Game.players.getActivatedPlayer().getSpecialAbilityName(), Game.players.getActivatedPlayer().getSpecialAbilityDescription(), GameKeys.getKeyName(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_SPECIAL_ABILITY])));
		} else if (healthBarBounds.contains(p)) {
			String message;
			if (Game.players.getActivatedPlayer().hasCondition(Actor.CONDITION_POISONED)) {
				message = Global.getString("hover_health_bar_poisoned", Game.players.getActivatedPlayer().getHitPoints(), Game.players.getActivatedPlayer().getMaximumHitPoints(),
						 Player.GAIN_HP_COST, Player.CURE_POISON_COST,
						 GameKeys.getKeyName(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_DRINK_HEALTH]));				
			} else {
				message = Global.getString("hover_health_bar", Game.players.getActivatedPlayer().getHitPoints(), Game.players.getActivatedPlayer().getMaximumHitPoints(),
						 Player.GAIN_HP_COST, Player.CURE_POISON_COST,
						 GameKeys.getKeyName(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_DRINK_HEALTH]));
			}
			setHoverMessage(message);
		} else if (manaBarBounds.contains(p)) {
			setHoverMessage(Global.getString("hover_mana_bar", Game.players.getActivatedPlayer().getManaPoints(), Game.players.getActivatedPlayer().getMaximumManaPoints(),
					 Player.GAIN_MP_COST,
					 GameKeys.getKeyName(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_DRINK_MANA])));
		} else {
			clearHoverMessage();
		}
	}
	
	/**
	 * Needs createImage to have run, since it reads the button rectangles. The first chain and the
	 * end turn/talk check are separate, so a click can reach both only if the rectangles overlap.
	 */
	public void handleMouseReleased(Point p) {
		// The buttons act only on the players' turn, as their keys do.
		if (!playersTurn) {
			return;
		}
		if (mapButtonBounds.contains(p)) {							
			Global.game.toggleOverheadMap();
		} else if (menuButtonBounds.contains(p)) {
			Global.game.toggleInGameMenu();
		} else if (inventoryButtonBounds.contains(p)) {							
			Global.game.toggleInventory();
		} else if (spellBookButtonBounds.contains(p)) {
			Global.game.toggleSpellBook();
		} else if (healthBarBounds.contains(p)) {
			Game.players.getActivatedPlayer().drinkHealthPotion();
		} else if (manaBarBounds.contains(p)) {
			Game.players.getActivatedPlayer().drinkManaPotion();
		} else if (arrowButtonBounds.contains(p)) {
			Game.players.getActivatedPlayer().buyArrows();
		} else if (specialAbilityButtonBounds.contains(p)) {
			Game.players.getActivatedPlayer().doSpecialAbility();
		}
		
		// End turn and talk act only while the game is active as well.
		if (Global.game.isGameActive()) {
			if (endTurnButtonBounds.contains(p)) {
				Game.players.getActivatedPlayer().endTurn(true);
			} else if (talkButtonBounds.contains(p)) {
				Game.players.getActivatedPlayer().talk();
			}
		}
	}

	/**
	 * The clamp makes an overshooting step still reach exactly zero, so clear() runs once. For
	 * example, 3000 tics at 16 per frame reaches zero on the 188th call. clear() also removes
	 * object details, but those set the countdown to 0 and so never expire here.
	 */
	public void animate(long tics) {
		if (messageTics > 0) {
			messageTics -= tics;
			if (messageTics < 0) {
				messageTics = 0;
			}
			if (messageTics == 0) {
				clear();
			}
		}
	}
	
	/**
	 * Draws the whole baked texture stretched to the bar. The image and texture sizes are passed
	 * separately because the texture may be larger than the image it holds.
	 */
	public void render() {		
		glBindTexture(GL_TEXTURE_2D, statusBarTexture.getTextureID());
		glBegin(GL_QUADS);
		Global.images.draw(statusBarBounds.x, statusBarBounds.y, statusBarBounds.x + statusBarBounds.width, statusBarBounds.y + statusBarBounds.height,
				0, 0, statusBarTexture.getImageWidth(), statusBarTexture.getImageHeight(),
				statusBarTexture.getTextureWidth(), statusBarTexture.getTextureHeight());		
		glEnd();
		
		// While a map loads only the background is shown, with no gauges or messages.
		if (Global.game.getState() == Game.STATE_MAP_LOADING) return;
		
		Player player;
		
		if (Game.players != null) {
			player = Game.players.getActivatedPlayer();
			if (player != null) {
				Global.textRender.drawText(player.getArrowCount(), arrowAmountBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER);			
				Global.textRender.drawText(player.getGold(), goldBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER);
				// The poisoned strip replaces the normal health art while the condition lasts;
				// mana always uses its own strip.
				drawAmountBar(player.getHitPoints(), player.getMaximumHitPoints(), healthBarBounds, player.hasCondition(Actor.CONDITION_POISONED) ? 
						POISON_HEALTH_BAR_SOURCE_BOUNDS : HEALTH_BAR_SOURCE_BOUNDS);
				drawAmountBar(player.getManaPoints(), player.getMaximumManaPoints(), manaBarBounds, MANA_BAR_SOURCE_BOUNDS);
		        
				// The moves left count is drawn red when moves remain but the player
				// cannot attack, and white otherwise.
				Global.textRender.drawText(player.getActionsRemaining(), movesLeftBounds,
						player.getActionsRemaining() != 0 && !player.isAbleToAttack() ? 
        					TextRenderer.TEXT_COLOR_RED : 
    						TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER);
				// A red tint marks an active ability and is reset to white right after so later
				// draws are not tinted. An inactive ability that cannot be used gets the overlay
				// drawn over the class icon instead.
				boolean abilityActive = player.isSpecialAbilityActive();
				if (abilityActive) {
					glColor4f(1.0f, 0.2f, 0.2f, 1.0f);
				}
				Global.images.drawImage(Global.images.specialAbilityImage, specialAbilityButtonBounds,
                        SPECIAL_ABILITY_SOURCE_BOUNDS[player.getPlayerClass()]);
				if (abilityActive) {
					glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				} else if (!player.canDoSpecialAbility()) {
					Global.images.drawImage(Global.images.specialAbilityImage, specialAbilityButtonBounds, 
                            SPECIAL_ABILITY_SOURCE_BOUNDS[SPECIAL_ABILITY_UNAVAILABLE]);
				}
			}

			// In the story and end-of-game states the end statistics replace every message, and
			// the method returns before the priority chain.
			switch (Global.game.getState()) {
			case Game.STATE_STORY:
			case Game.STATE_PLAYER_DIED:
			case Game.STATE_PLAYER_WON:
			case Game.STATE_GAME_OVER:
				Global.textRender.drawText(
						Global.getString("end_stats", Game.players.getTotalKills(), GameState.getTotalTimeFromTics()).split("\n"), 
						statusMessageBounds, TextRenderer.TEXT_COLOR_WHITE);
				return;
				
			default:
				break;
			}
		}
		
		// Only one centre item draws, in this order: message, object details, grabbed item, chest
		// contents, hover text, default text. Text is split on newlines into separate lines.
		if (message != null) {
			Global.textRender.drawText(message.split("\n"), statusMessageBounds, messageColor);
		} else if (hasStatusObjectCode()) {
			drawStatusObject();
		} else if (hasGrabbedObjectCode()) {
			drawGrabbedObject();
		} else if (hasChestObjectCodes()) {
			drawChestObjectCodes();
		} else if (hoverMessage != null) {
			Global.textRender.drawText(hoverMessage.split("\n"), statusMessageBounds, TextRenderer.TEXT_COLOR_WHITE);
		} else if (defaultMessage != null) {
			Global.textRender.drawText(defaultMessage.split("\n"), statusMessageBounds, TextRenderer.TEXT_COLOR_WHITE);
		}		
	}

}

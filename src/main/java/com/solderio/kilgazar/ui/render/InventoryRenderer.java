/*
 * Draws the inventory window for the current player and handles mouse and key input on it. The
 * window shows the player's stats, three equipment slots and a grid of carried items. In
 * multiplayer games it also shows one panel per player in the margin to the right of the window.
 * Mouse handlers receive screen points: they test the player panels first, then run the point
 * through translatePoint and test it against the window-relative rectangles. A press on an item
 * starts a drag, drag events move it, and the release swaps it, gives it away or sells it.
 * openWindow must run before the panel rectangles are used, because it places those rectangles
 * relative to innerWindowBounds.
 */
package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.actors.Actor;
import com.solderio.kilgazar.actors.Player;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameKeys;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.game.KeyboardEx;
import com.solderio.kilgazar.provider.ImageCache;
import com.solderio.kilgazar.provider.ObjectProvider;
import com.solderio.kilgazar.ui.render.inputbox.ButtonClickEvent;
import com.solderio.kilgazar.ui.render.inputbox.InputBoxListener;

import java.awt.Point;
import java.awt.Rectangle;

import static org.lwjgl.opengl.GL11.GL_QUADS;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.glBegin;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glColor4f;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glEnd;
import static org.lwjgl.opengl.GL11.glRecti;

/**
 * Holds the per-window drag and hover state as instance fields, while the panel rectangles are
 * static arrays shared by every instance and repositioned by each openWindow call.
 */
public class InventoryRenderer extends AbstractWindowRenderer {
    /**
     * Text and icon rectangles relative to the top-left of the inner window. They are tested
     * against translated points, and drawing adds the innerWindowBounds offset to them.
     */
    private static final Rectangle PLAYER_NAME_BOUNDS = new Rectangle(25, 27, 128, 16);
	private static final Rectangle PLAYER_LEVEL_BOUNDS = new Rectangle(77, 45, 51, 16);
    private static final Rectangle PLAYER_EXPERIENCE_BOUNDS = new Rectangle(235, 25, 134, 16);
    private static final Rectangle PLAYER_ICON_BOUNDS = new Rectangle(25, 79, 128, 128);
    private static final Rectangle PLAYER_MELEE_BOUNDS = new Rectangle(244, 66, 32, 16);
    private static final Rectangle PLAYER_PROJECTILE_BOUNDS = new Rectangle(244, 102, 32, 16);
    private static final Rectangle PLAYER_MAGIC_BOUNDS = new Rectangle(335, 66, 32, 16);
    private static final Rectangle PLAYER_DEFENSE_BOUNDS = new Rectangle(335, 102, 32, 16);
    private static final Rectangle PLAYER_KILLS_TOTAL_AMOUNT_BOUNDS = new Rectangle(415, 82, 56, 16);
    private static final Rectangle TOTAL_TIME_BOUNDS = new Rectangle(415, 179, 56, 16);

    /**
     * Equipment slots are fixed rectangles. INV_ITEM_RECT is grid cell 0, and later cells step by
     * 66 pixels (64 plus 2 padding) in each direction across 7 columns.
     */
    private static final Rectangle INV_RIGHT_HAND_RECT = new Rectangle(183, 143, 64, 64);
    private static final Rectangle INV_ARMOR_RECT = new Rectangle(253, 143, 64, 64);
    private static final Rectangle INV_LEFT_HAND_RECT = new Rectangle(323, 143, 64, 64);
    private static final Rectangle INV_ITEM_RECT = new Rectangle(25, 223, 64, 64);
    private static final int INVENTORY_ITEM_PADDING = 2;
    private static final int INVENTORY_COLUMNS = 7;
        
    /**
     * Index of the inventory slot being dragged, or -1 when no drag is in progress; every exit
     * from handleMouseReleased resets it to -1.
     */
    private int dragItemIndex = -1;
    /**
     * Window-relative rectangle that follows the cursor during a drag, offset by half a tile so
     * the 64-pixel image is centred on the pointer.
     */
    private Rectangle dragItemBounds = new Rectangle(0, 0, 64, 64);
    private static final int HALF_TILE_SIZE = 32;
    /**
     * Slot currently under the pointer, or -1. It lets setStatusToHoverItem skip repeated status
     * and cursor updates, and it lets render draw the selection highlight.
     */
    private int hoverItem = -1;
    /**
     * Offsets inside a player panel. openWindow adds them to each panel's top-left corner to get
     * screen positions for the icon, name, buttons and counts.
     */
    private static final Point OTHER_PLAYER_ICON_LOCATION = new Point(9, 8);
    private static final Point OTHER_PLAYER_NAME_LOCATION = new Point(84, 6);
    private static final Point OTHER_PLAYER_ARROWS_LOCATION = new Point(84, 26);
    private static final Point OTHER_PLAYER_ARROW_COUNT_LOCATION = new Point(99, 53);
    private static final Point OTHER_PLAYER_GOLD_LOCATION = new Point(161, 26);
    private static final Point OTHER_PLAYER_GOLD_COUNT_LOCATION = new Point(166, 53);
    private static final int OTHER_PLAYER_BOUNDS_WIDTH = 240;
    private static final int OTHER_PLAYER_BOUNDS_HEIGHT = 80;
    private static final int OTHER_PLAYER_NAME_BOUNDS_WIDTH = 148;
    private static final int OTHER_PLAYER_NAME_BOUNDS_HEIGHT = 16;
    private static final int OTHER_PLAYER_BUTTON_BOUNDS_WIDTH = 70;
    private static final int OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT = 48;
    private static final int OTHER_PLAYER_ARROW_COUNT_WIDTH = 40;
    private static final int OTHER_PLAYER_GOLD_COUNT_WIDTH = 60;
    /**
     * Screen-space panel rectangles, one per player index. The loops over getPlayerCount index
     * these six-entry arrays, so player indices must stay below 6. They are not final because
     * openWindow rewrites their positions in place.
     */
    private static Rectangle[] OTHER_PLAYER_BOUNDS = {
        new Rectangle(0, 0, OTHER_PLAYER_BOUNDS_WIDTH, OTHER_PLAYER_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BOUNDS_WIDTH, OTHER_PLAYER_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BOUNDS_WIDTH, OTHER_PLAYER_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BOUNDS_WIDTH, OTHER_PLAYER_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BOUNDS_WIDTH, OTHER_PLAYER_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BOUNDS_WIDTH, OTHER_PLAYER_BOUNDS_HEIGHT)
    };
    private static Rectangle[] OTHER_PLAYER_ICON_BOUNDS = {
        new Rectangle(0, 0, HALF_TILE_SIZE * 2, HALF_TILE_SIZE * 2),
        new Rectangle(0, 0, HALF_TILE_SIZE * 2, HALF_TILE_SIZE * 2),
        new Rectangle(0, 0, HALF_TILE_SIZE * 2, HALF_TILE_SIZE * 2),
        new Rectangle(0, 0, HALF_TILE_SIZE * 2, HALF_TILE_SIZE * 2),
        new Rectangle(0, 0, HALF_TILE_SIZE * 2, HALF_TILE_SIZE * 2),
        new Rectangle(0, 0, HALF_TILE_SIZE * 2, HALF_TILE_SIZE * 2)
    };
    private static Rectangle[] OTHER_PLAYER_NAME_BOUNDS = {
        new Rectangle(0, 0, OTHER_PLAYER_NAME_BOUNDS_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_NAME_BOUNDS_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_NAME_BOUNDS_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_NAME_BOUNDS_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_NAME_BOUNDS_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_NAME_BOUNDS_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT)
    };
    private static Rectangle[] OTHER_PLAYER_ARROWS_BOUNDS = {
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT)
    };
    private static Rectangle[] OTHER_PLAYER_ARROW_COUNT_BOUNDS = {
        new Rectangle(0, 0, OTHER_PLAYER_ARROW_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_ARROW_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_ARROW_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_ARROW_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_ARROW_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_ARROW_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT)
    };
    private static Rectangle[] OTHER_PLAYER_GOLD_BOUNDS = {
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_BUTTON_BOUNDS_WIDTH,
            OTHER_PLAYER_BUTTON_BOUNDS_HEIGHT)
    };
    private static Rectangle[] OTHER_PLAYER_GOLD_COUNT_BOUNDS = {
        new Rectangle(0, 0, OTHER_PLAYER_GOLD_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_GOLD_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_GOLD_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_GOLD_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_GOLD_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT),
        new Rectangle(0, 0, OTHER_PLAYER_GOLD_COUNT_WIDTH,
            OTHER_PLAYER_NAME_BOUNDS_HEIGHT)
    };			
    /**
     * Two source rectangles stacked vertically in playerInfoImage: row 0 is the normal panel and
     * row 1, starting at y=80, is the highlighted panel for the activated player.
     */
    private static final Rectangle PLAYER_INFO_SOURCE_BOUNDS[] = {
        new Rectangle(0, 0, OTHER_PLAYER_BOUNDS_WIDTH,
            OTHER_PLAYER_BOUNDS_HEIGHT),
        new Rectangle(0, OTHER_PLAYER_BOUNDS_HEIGHT,
            OTHER_PLAYER_BOUNDS_WIDTH, OTHER_PLAYER_BOUNDS_HEIGHT)
    };
    /**
     * Indices into PLAYER_INFO_SOURCE_BOUNDS chosen in render by whether the panel's player is
     * activated.
     */
    private static final int OTHER_PLAYER = 0;
    private static final int SELECTED_PLAYER = 1;
	/**
	 * Recipient chosen on a press on a give button; the input box listener reads it and clears it
	 * once the dialog is confirmed or dismissed.
	 */
	private Player clickedPlayer;

    /**
     * Scans slots in index order and returns the first whose rectangle contains the
     * window-relative point, or -1 when the point is over no slot.
     */
    private int getInventoryItem(Point point) {
        for (int i = 0; i < Player.INVENTORY_SIZE; i++) {
            if (getInventoryItemBounds(i).contains(point)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Equipment indices map to their fixed rectangles. Every other index gets a grid cell computed
     * from the raw index, so grid positions belonging to equipment indices are never used.
     */
    private Rectangle getInventoryItemBounds(int index) {
        switch (index) {
            case Player.RIGHT_HAND:
                return INV_RIGHT_HAND_RECT;
            case Player.LEFT_HAND:
                return INV_LEFT_HAND_RECT;
            case Player.ARMOR:
                return INV_ARMOR_RECT;
            default:
                // Clones because INV_ITEM_RECT is shared and static; shifting it directly would
                // move every later cell. For example, index 9 is column 2, row 1, giving x = 25 +
                // 66*2 = 157 and y = 223 + 66 = 289.
                Rectangle bounds = (Rectangle)INV_ITEM_RECT.clone();
                bounds.x += (INV_ITEM_RECT.width + INVENTORY_ITEM_PADDING)
                    * (index % INVENTORY_COLUMNS);
                bounds.y += (INV_ITEM_RECT.height + INVENTORY_ITEM_PADDING)
                    * (index / INVENTORY_COLUMNS);
                return bounds;
        }
    }

    /**
     * A code of 0 marks an empty slot and draws nothing. render calls this inside a GL_QUADS batch
     * with the objects texture bound, after converting the window-relative bounds to screen
     * coordinates.
     */
    private void drawInventoryObject(int objectCode, Rectangle bounds) {
        if(objectCode == 0) {
            return;
        }
        int left = Global.game.innerWindowBounds.x + bounds.x;
        int top = Global.game.innerWindowBounds.y + bounds.y;
        ObjectProvider.drawImage(objectCode, left, top, left + bounds.width,
            top + bounds.height);
    }

    /**
     * Skipped while dragging, so the status bar keeps describing the dragged item rather than
     * whatever lies under it.
     */
    private void setStatusToHoverItem(Point point) {
        if (dragItemIndex >= 0) {
            return;
        }
        int item = getInventoryItem(point);
        // Only an occupied slot counts as a hover. Status and cursor change only when the hovered
        // slot differs from the last one, so steady movement inside one slot does no redundant
        // work.
        if (item >= 0) {
            int itemCode = Game.players.getCurrentPlayer()
                .getInventoryItem(item);
            if (itemCode > 0) {
                if (hoverItem != item) {
                    hoverItem = item;
                    Global.game.statusBar.setStatusObjectCode(itemCode);
                    Game.setCursor(ImageCache.HAND_CURSOR);
                }
                return;
            }
        }
        // Reached when the point is over no slot or over an empty one: clears the hover, restores
        // the system cursor and empties the status bar.
        hoverItem = -1;
        Game.setCursor(ImageCache.SYSTEM_CURSOR);
        Global.game.statusBar.clear();
    }

    @Override
    public void handleMouseDragged(Point p) {
        // The inside/outside test uses the untranslated screen point, because innerWindowBounds is
        // in screen space. Leaving the window shows the discard hint, and coming back removes it
        // and restores the dragged item's status if a message is present.
        if(dragItemIndex >= 0) {
            if(Global.game.innerWindowBounds.contains(p)) {
                Global.game.statusBar.clearHoverMessage();
                if(Global.game.statusBar.hasMessage()) {
                    Global.game.statusBar.setStatusObjectCode(Game.players
                        .getCurrentPlayer().getInventoryItem(dragItemIndex));
                }
            }
            else {
                Global.game.statusBar.setHoverMessage(
                    Global.getString("discard"));
            }
        }
        // Translated only after the screen-space test; dragItemBounds and the slot rectangles are
        // window-relative.
        p = translatePoint(p);
        if(dragItemIndex >= 0) {
            dragItemBounds.setLocation(p.x - HALF_TILE_SIZE, p.y
                - HALF_TILE_SIZE);
        }
        setStatusToHoverItem(p);
    }

    @Override
    public void handleMouseMoved(Point p) {
        // Player panels take precedence over the inventory. Within a panel the checks run in a
        // fixed order: own panel, dead player, arrows button, gold button, and otherwise the hint
        // to select that player.
        for (int i = 0; i < Game.players.getPlayerCount(); i++) {
            if (OTHER_PLAYER_BOUNDS[i].contains(p)) {
                if(i == Game.players.getActivatedPlayerID()) {
                    Global.game.statusBar.setHoverMessage(
                        Global.getString("player_is_you"));
                    return;
                }
                if(Game.players.getPlayer(i).isDead()) {
                    Global.game.statusBar.setHoverMessage(
                        Global.getString("player_is_dead"));
                    return;
                }
                if(OTHER_PLAYER_ARROWS_BOUNDS[i].contains(p)) {
                    Global.game.statusBar.setHoverMessage(
                        Global.getString("give_arrows"));
                    return;
                }
                if(OTHER_PLAYER_GOLD_BOUNDS[i].contains(p)) {
                    Global.game.statusBar.setHoverMessage(
                        Global.getString("give_gold"));
                    return;
                }
                Global.game.statusBar.setHoverMessage(
                    Global.getString("select_player"));
                return;
            }
        }
        // Outside every panel the name field gets the rename hint; otherwise hover falls through
        // to the item slots.
        p = translatePoint(p);
        if (PLAYER_NAME_BOUNDS.contains(p)) {
            Global.game.statusBar.setHoverMessage(
                Global.getString("change_name"));
            return;
        }
        setStatusToHoverItem(p);
    }
    
    /**
     * Handles the give-arrows dialog. Button 0 parses the entered text, and any parse failure
     * counts as 0. A positive amount within the giver's stock moves arrows from the activated
     * player to clickedPlayer. For example, holding 10 and entering 4 gives the recipient +4 and
     * the giver -4.
     */
    private InputBoxListener arrowGiver = new InputBoxListener() {
        @Override
        public void buttonClicked(ButtonClickEvent ev) {
            switch(ev.button) {
                case 0:
                    int amount;
                    try {
                        amount = Integer.parseInt(Global.game.inputBox
                            .getResult());                        
                    }
                    catch(Exception ex) {
                        amount = 0;
                    }
                    // A zero or negative amount has no break, so case 0 falls through into default
                    // and only plays the menu sound before clickedPlayer is cleared.
                    if (amount > 0) {
                        if(amount <= Game.players.getActivatedPlayer()
                            .getArrowCount()) {
                            clickedPlayer.giveArrows(amount);
                            Game.players.getActivatedPlayer().giveArrows(
                                -amount);
                            Audio.get().playSound(Audio.PICKUP_ITEM);
                            break;
                        }
                        else { // Too many arrows.
                            // Over-asking, such as entering 15 while holding 10, raises an alert,
                            // sets ev.cancel and returns before clickedPlayer is reset, so the
                            // recipient stays set for another attempt.
                            Global.game.statusBar.setAlert(Global.getString(
                                "too_many_arrows"));
                            ev.cancel = true;
                            return;
                        }
                    } // Otherwise, nothing was done.
                default:
                    Audio.get().playSound(Audio.MENU_SELECT);
            }
            clickedPlayer = null;
        }
    };
    
    /**
     * Same flow as arrowGiver but for gold: the amount is parsed, 0 is used on failure, the amount
     * is checked against the activated player's gold and then moved to clickedPlayer with the coin
     * sound.
     */
    private InputBoxListener goldGiver = new InputBoxListener() {
        @Override
        public void buttonClicked(ButtonClickEvent ev) {
            switch(ev.button) {
                case 0:
                    int amount;
                    try {
                        amount = Integer.parseInt(Global.game.inputBox
                            .getResult());                        
                    }
                    catch(Exception ex) {
                        amount = 0;
                    }
                    if (amount > 0) {
                        if(amount <= Game.players.getActivatedPlayer()
                            .getGold()) {
                            clickedPlayer.giveGold(amount);
                            Game.players.getActivatedPlayer().giveGold(-amount);
                            Audio.get().playSound(Audio.COINS);
                            break;
                        }
                        else { // Too much gold.
                            Global.game.statusBar.setAlert(Global.getString(
                                "too_much_gold"));
                            // Rejects amounts above the giver's gold by cancelling the event and
                            // returning early, which leaves clickedPlayer set.
                            ev.cancel = true;
                            return;
                        }
                    } // Otherwise, nothing was done.
                default:                        
                    Audio.get().playSound(Audio.MENU_SELECT);
            }
            clickedPlayer = null;
        }
    };
    
    /**
     * Handles the rename dialog: button 0 accepts any name that is not null and not all
     * whitespace; a blank name alerts and cancels the event, and any other button just plays the
     * menu sound.
     */
    private InputBoxListener renamer = new InputBoxListener() {
        @Override
        public void buttonClicked(ButtonClickEvent ev) {
            switch(ev.button) {
                case 0:
                    String name = Global.game.inputBox.getResult();
                    if(name != null && !name.trim().isEmpty()) {
                        Game.players.getActivatedPlayer().setName(name);
                        Audio.get().playSound(Audio.MENU_SELECT);
                        break;
                    }
                    else { // Invalid name
                        Global.game.statusBar.setAlert(Global.getString(
                            "invalid_name"));
                        ev.cancel = true;
                        return;
                    }
                default:                    
                    Audio.get().playSound(Audio.MENU_SELECT);
            }
        }
    };

    @Override
    public void handleMousePressed(Point p) {
        // Same panel precedence as handleMouseMoved, but here the results act or alert instead of
        // showing hints. A click on a give button opens the input box anchored at that button's
        // screen rectangle and passes the giver's current count.
        for (int i = 0; i < Game.players.getPlayerCount(); i++) {
            if (OTHER_PLAYER_BOUNDS[i].contains(p)) {
                if(i == Game.players.getActivatedPlayerID()) {
                    Global.game.statusBar.setAlert(Global.getString(
                        "player_is_you"));
                    return;
                }
                if(Game.players.getPlayer(i).isDead()) {
                    Global.game.statusBar.setAlert(Global.getString(
                        "cannot_select_dead_players"));
                    return;
                }
                if(OTHER_PLAYER_ARROWS_BOUNDS[i].contains(p)) {
                    // With nothing to give no dialog opens and clickedPlayer is left unchanged.
                    if(Game.players.getActivatedPlayer().getArrowCount() == 0) {
                        Global.game.statusBar.setAlert(Global.getString(
                            "no_arrows"));
                    }
                    else {
                        clickedPlayer = Game.players.getPlayer(i);
                        Global.game.inputBox.addInputBoxListener(arrowGiver);
                        Global.game.inputBox.show(Global.getString(
                            "give_arrows_caption"),
                            OTHER_PLAYER_ARROWS_BOUNDS[i], true, Game.players
                            .getActivatedPlayer().getArrowCount());
                    }
                    return;
                }
                if(OTHER_PLAYER_GOLD_BOUNDS[i].contains(p)) {
                    if(Game.players.getActivatedPlayer().getGold() == 0) {
                        Global.game.statusBar.setAlert(Global.getString(
                            "no_gold"));
                    }
                    else {
                        clickedPlayer = Game.players.getPlayer(i);
						Global.game.inputBox.addInputBoxListener(goldGiver);
						Global.game.inputBox.show(Global.getString(
                            "give_gold_caption"),
                            OTHER_PLAYER_GOLD_BOUNDS[i], true, Game.players
                            .getActivatedPlayer().getGold());
                    }
                    return;
                }
                // A click on any other part of a live player's panel activates that player and
                // refreshes the default status message.
                Game.players.activatePlayer(i);
                setDefaultMessage();
                return;
            }
        }
        p = translatePoint(p);
        if (PLAYER_NAME_BOUNDS.contains(p)) {
            // Copies the shared rectangle before translating it to screen coordinates for the
            // input box, so PLAYER_NAME_BOUNDS itself stays window-relative.
            Rectangle showBounds = new Rectangle(PLAYER_NAME_BOUNDS);
            showBounds.translate(Global.game.innerWindowBounds.x, 
                Global.game.innerWindowBounds.y);
            Global.game.inputBox.addInputBoxListener(renamer);
            Global.game.inputBox.show(Global.getString("change_name_caption"),
                showBounds, false, Game.players.getActivatedPlayer().getName());
            return;
        }
        // A press on an occupied slot starts a drag, with the grab cursor and the tile centred on
        // the pointer; a press on an empty slot does nothing.
        int itemIndex = getInventoryItem(p);
        if(itemIndex >= 0) {
            if(Game.players.getCurrentPlayer().getInventoryItem(itemIndex)
                > 0) {
                Game.setCursor(ImageCache.GRAB_CURSOR);
                dragItemIndex = itemIndex;
                dragItemBounds.setLocation(p.x - HALF_TILE_SIZE, p.y
                    - HALF_TILE_SIZE);
                Audio.get().playSound(Audio.CLICK);
            }
        }
    }

    /**
     * Lets callers know a drag is in progress, for example so they can avoid closing the window in
     * the middle of one.
     */
    public boolean isDragging() {
        return dragItemIndex >= 0;
    }

    @Override
    public void handleMouseReleased(Point p) {
        // Resolves a drag in one of three ways. Released outside the window over a player panel,
        // it gives the item; outside the window elsewhere, it sells the item; inside the window,
        // it swaps slots. Every path ends with dragItemIndex and hoverItem set to -1.
        if(dragItemIndex >= 0) {
            Player player = Game.players.getCurrentPlayer();
            if (!Global.game.innerWindowBounds.contains(p)) { // It was thrown.
                Global.game.statusBar.clearStatusObjectCode();
                Global.game.statusBar.clearHoverMessage(); // In case.
                int itemCode = player.getInventoryItem(dragItemIndex);
                // Stays -1 unless the screen point lies in a panel; the first matching panel wins.
                int give_to_player = -1; // set this to the player to give to, if any
                for(int i = 0; i < Game.players.getPlayerCount(); i++) {
                    if (OTHER_PLAYER_BOUNDS[i].contains(p)) {
                        give_to_player = i;
                        break;
                    }
                }
                if(give_to_player > -1) {
                    // Compares against the ID of the current player, the one whose inventory is
                    // shown, rather than getActivatedPlayerID as the other handlers do.
                    if(give_to_player == player.getID()) {
                        Global.game.statusBar.setAlert(
                            Global.getString("player_is_you"));
                        Game.setCursor(ImageCache.SYSTEM_CURSOR);
                        hoverItem = -1;
                        dragItemIndex = -1;
                        return;
                    }
                    if(Game.players.getPlayer(give_to_player).isDead()) {
                        Global.game.statusBar.setAlert(
                            Global.getString("player_is_dead"));
                        Game.setCursor(ImageCache.SYSTEM_CURSOR);
                        hoverItem = -1;
                        dragItemIndex = -1;
                        return;
                    }
                    // The item is cleared from its slot only after grabItem reports success, so a
                    // failed trade leaves the inventory unchanged.
                    if(Game.players.getPlayer(give_to_player).grabItem(itemCode,
                        true, false)) {
                        player.setInventoryItem(dragItemIndex,
                            0, false); // remove item
                        }
                    else {
                        Global.game.statusBar.setMessage(
                            Global.getString("trade_failed"));
                        Game.setCursor(ImageCache.SYSTEM_CURSOR);
                        hoverItem = -1;
                        dragItemIndex = -1;
                        return;
                    }
                }
                else {
                    // Dropping outside the window and outside any panel sells the item: its gold
                    // value is credited to the current player and the slot is emptied.
                    player.giveGold(ObjectProvider.getItemGold(itemCode));
                    player.setInventoryItem(dragItemIndex, 0, false);
                    Audio.get().playSound(Audio.DROP_ITEM);
                }
                // Translated so the closing setStatusToHoverItem call tests window-relative slot
                // rectangles.
                p = translatePoint(p);
            }
            else { // Swap.
                p = translatePoint(p);
                // Released over no slot leaves dropIndex at -1: nothing moves, and the item shows
                // back in its slot once dragItemIndex resets.
                int dropIndex = getInventoryItem(p);
                if(dropIndex >= 0) {
                    // A refused swap resets the drag state without the click sound and without
                    // recomputing the hover.
                    if(!player.swapInventoryItems(dragItemIndex, dropIndex)) {
                        Game.setCursor(ImageCache.SYSTEM_CURSOR);
                        hoverItem = -1;
                        dragItemIndex = -1;
                        return;
                    }
                }
                Audio.get().playSound(Audio.CLICK);
            }
            Game.setCursor(ImageCache.HAND_CURSOR);
            // hoverItem is reset before setStatusToHoverItem so that the slot under the pointer
            // counts as a change and refreshes the status and cursor.
            hoverItem = -1;
            dragItemIndex = -1;
            setStatusToHoverItem(p);
        }
    }

    /**
     * For example, base 5 and current 4 draws red even with alert set; base 5, current 5 and alert
     * set draws green.
     */
    private void drawLevelAmount(Rectangle bounds, int levelBase,
	    int currentLevel, boolean alert) {
        int color;
        // A skill below its base is drawn red, which takes precedence over the alert
        // green.
        if(currentLevel < levelBase) { // The skill has been reduced.
            color = TextRenderer.TEXT_COLOR_RED;
        }
        else if(alert) {
            color = TextRenderer.TEXT_COLOR_GREEN;
        }
        else {
            color = TextRenderer.TEXT_COLOR_WHITE;
        }
        drawText(currentLevel, bounds, color, TextRenderer.TEXT_ALIGN_CENTER);
    }

    /**
     * Binds the actors texture and wraps a single GL_QUADS batch around one image placed at the
     * window-relative bounds plus the window offset.
     */
    private void paintPlayerImage(int image, Rectangle bounds) {
        glBindTexture(GL_TEXTURE_2D, Global.images.actorsImage.getTextureID());
        glBegin(GL_QUADS);
        int left = Global.game.innerWindowBounds.x + bounds.x;
        int top = Global.game.innerWindowBounds.y + bounds.y;
        ObjectProvider.drawImage(image, left, top, left + bounds.width,
            top + bounds.height);
        glEnd();
    }

    /**
     * Picks the single-player or multiplayer help text; called on opening and after activating
     * another player.
     */
    private void setDefaultMessage() {
        if (Global.game.isSinglePlayerGame()) {
            Global.game.statusBar.setDefaultMessage(Global.getString(
                "inventory_default_status_single"));
        }
        else {
            Global.game.statusBar.setDefaultMessage(Global.getString(
                "inventory_default_status_multi"));
        }
    }

    @Override
    public void openWindow() {
        Audio.get().playSound(Audio.MENU_SELECT);
        setDefaultMessage();
        // Places all six panels whether or not that many players exist. x centres a 240-pixel
        // panel in a right margin the width of innerWindowBounds.x. For inner x=280 and width=600
        // that gives 280+600+(280-240)/2 = 900. Panels stack down with an 86-pixel pitch, so panel
        // 2 sits 172 pixels below the window top.
        for(int i = 0; i < OTHER_PLAYER_BOUNDS.length; i++) {
            OTHER_PLAYER_BOUNDS[i].x = Global.game.innerWindowBounds.x
                + Global.game.innerWindowBounds.width + (Global.game
                .innerWindowBounds.x - OTHER_PLAYER_BOUNDS[i].width) / 2;
            OTHER_PLAYER_BOUNDS[i].y = Global.game.innerWindowBounds.y
                + (OTHER_PLAYER_BOUNDS[i].height + 6) * i;
            // Each sub-rectangle first takes the panel's corner and then shifts by its fixed
            // offset, so reopening recomputes positions from scratch instead of accumulating
            // shifts.
            OTHER_PLAYER_ICON_BOUNDS[i].setLocation(OTHER_PLAYER_BOUNDS[i]
                .getLocation());
            OTHER_PLAYER_ICON_BOUNDS[i].translate(OTHER_PLAYER_ICON_LOCATION.x,
				OTHER_PLAYER_ICON_LOCATION.y);
            OTHER_PLAYER_NAME_BOUNDS[i].setLocation(OTHER_PLAYER_BOUNDS[i]
				.getLocation());
			OTHER_PLAYER_NAME_BOUNDS[i].translate(OTHER_PLAYER_NAME_LOCATION.x,
                    OTHER_PLAYER_NAME_LOCATION.y);
            OTHER_PLAYER_ARROWS_BOUNDS[i].setLocation(OTHER_PLAYER_BOUNDS[i]
                    .getLocation());
            OTHER_PLAYER_ARROWS_BOUNDS[i].translate(
                OTHER_PLAYER_ARROWS_LOCATION.x, OTHER_PLAYER_ARROWS_LOCATION.y);
            OTHER_PLAYER_ARROW_COUNT_BOUNDS[i].setLocation(OTHER_PLAYER_BOUNDS[i]
                    .getLocation());
            OTHER_PLAYER_ARROW_COUNT_BOUNDS[i].translate(
                OTHER_PLAYER_ARROW_COUNT_LOCATION.x,
				OTHER_PLAYER_ARROW_COUNT_LOCATION.y);
            OTHER_PLAYER_GOLD_BOUNDS[i].setLocation(OTHER_PLAYER_BOUNDS[i]
                    .getLocation());
            OTHER_PLAYER_GOLD_BOUNDS[i].translate(OTHER_PLAYER_GOLD_LOCATION.x,
                    OTHER_PLAYER_GOLD_LOCATION.y);
            OTHER_PLAYER_GOLD_COUNT_BOUNDS[i].setLocation(OTHER_PLAYER_BOUNDS[i]
                    .getLocation());
            OTHER_PLAYER_GOLD_COUNT_BOUNDS[i].translate(
                OTHER_PLAYER_GOLD_COUNT_LOCATION.x,
				OTHER_PLAYER_GOLD_COUNT_LOCATION.y);
        }
    }

    /**
     * Returns true when a previous- or next-player key was tapped and handled. Only one is
     * processed per call, and previous is checked first.
     */
    public boolean handleKeys() {
        if(KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_PREVIOUS_PLAYER])) {
            Game.players.goToPreviousPlayer();
            return true;
		}
		if(KeyboardEx.isTapped(GameKeys.USER_KEYS[GameKeys.ACTION_KEY_NEXT_PLAYER])) {
            Game.players.goToNextPlayer();
            return true;
        }
        return false;
    }

    @Override
    public void render() {
		// Draws in back-to-front order: background, hover highlight, stats, player panels, and
		// finally the items, so the highlight sits under the item it marks.
		Global.images.inventoryBackgroundImage.draw(Global.game.innerWindowBounds.x,
			Global.game.innerWindowBounds.y);
        Player player = Game.players.getCurrentPlayer();
        // The highlight appears only when no drag is active and the hovered slot still holds an
        // item; the slot may have been emptied since the hover was recorded.
        if (hoverItem >= 0 && dragItemIndex < 0
			&& player.getInventoryItem(hoverItem) > 0) {
            drawImage(Global.images.inventorySelectionImage, getInventoryItemBounds(hoverItem));
        }
        paintPlayerImage(player.getImageNumber(), PLAYER_ICON_BOUNDS);
        drawText(player.getName(), PLAYER_NAME_BOUNDS, TextRenderer.TEXT_COLOR_WHITE);
        drawText(player.getLevel(), PLAYER_LEVEL_BOUNDS, TextRenderer.TEXT_COLOR_WHITE);
        drawText(player.getExperience() + " / " + player.getNextLevelAt(),
            PLAYER_EXPERIENCE_BOUNDS, TextRenderer.TEXT_COLOR_WHITE);
        // The accuracy condition turns only the skill matching the player's class green: melee for
        // warriors, projectile for rogues, magic for magicians. The non-short-circuit & gives the
        // same result as && for these booleans.
        boolean alert = player.hasCondition(Actor.CONDITION_ACCURACY);
        int playerClass = player.getPlayerClass();
        drawLevelAmount(PLAYER_MELEE_BOUNDS, player.getAttackBase(),
            player.getAttackLevel(), alert & playerClass
			== Player.WARRIOR);
        drawLevelAmount(PLAYER_PROJECTILE_BOUNDS, player.getProjectileBase(),
            player.getProjectileLevel(), alert & playerClass
			== Player.ROGUE);
        drawLevelAmount(PLAYER_MAGIC_BOUNDS, player.getMagicBase(),
            player.getMagicLevel(), alert & playerClass
			== Player.MAGICIAN);
        // Defense turns green under the shield condition regardless of class.
        drawLevelAmount(PLAYER_DEFENSE_BOUNDS, player.getDefenseBase(),
            player.getDefenseLevel(), player.hasCondition(Actor.CONDITION_SHIELD));
        drawText(player.getKills(), PLAYER_KILLS_TOTAL_AMOUNT_BOUNDS,
            TextRenderer.TEXT_COLOR_WHITE);
        drawText(GameState.getTotalTimeFromTics(), TOTAL_TIME_BOUNDS,
            TextRenderer.TEXT_COLOR_WHITE);
        // Panels for every player, the activated one included, are drawn only in multiplayer
        // games; the mouse handlers test the panel rectangles either way.
        if (!Global.game.isSinglePlayerGame()) {
            for (int i = 0; i < Game.players.getPlayerCount(); i++) {
                boolean selected = i == Game.players.getActivatedPlayerID();
                Player otherPlayer = Game.players.getPlayer(i);
                Global.images.drawImage(Global.images.playerInfoImage,
                        OTHER_PLAYER_BOUNDS[i],
                        PLAYER_INFO_SOURCE_BOUNDS[selected?SELECTED_PLAYER:OTHER_PLAYER]);
                int imageNumber;
                // Dead players show a tombstone instead of their character image.
                if (otherPlayer.isDead()) {
                    imageNumber = ObjectProvider.PLAYER_TOMBSTONE;
                }
                else {
                    imageNumber = otherPlayer.getImageNumber();
                }
                glBindTexture(GL_TEXTURE_2D,
					Global.images.actorsImage.getTextureID());
                glBegin(GL_QUADS);
                ObjectProvider.drawImage(imageNumber,
                    OTHER_PLAYER_ICON_BOUNDS[i]);
                glEnd();
                // At most one overlay is drawn, in priority order: web over slime over resting.
                if (otherPlayer.hasCondition(Actor.CONDITION_WEBBED)) {
                    Global.images.drawImage(Global.images.projectilesImage,
                        OTHER_PLAYER_ICON_BOUNDS[i],
                        GameRenderer.WEB_SOURCE_BOUNDS);
                }
                else if (otherPlayer.hasCondition(Actor.CONDITION_SLIMED)) {
                    Global.images.drawImage(Global.images.projectilesImage,
                        OTHER_PLAYER_ICON_BOUNDS[i],
                        GameRenderer.SLIME_SOURCE_BOUNDS);
                }
                else if (otherPlayer.getState() == Actor.STATE_RESTING) {
                    Global.images.drawImage(Global.images.projectilesImage,
                        OTHER_PLAYER_ICON_BOUNDS[i],
                        GameRenderer.SLEEPING_SOURCE_BOUNDS);
                }
                Global.textRender.drawText(otherPlayer.getName(),
					OTHER_PLAYER_NAME_BOUNDS[i], TextRenderer.TEXT_COLOR_WHITE,
                    TextRenderer.TEXT_ALIGN_CENTER);
                Global.textRender.drawText(otherPlayer.getArrowCount(),
					OTHER_PLAYER_ARROW_COUNT_BOUNDS[i], TextRenderer.TEXT_COLOR_WHITE,
                    TextRenderer.TEXT_ALIGN_CENTER);
                Global.textRender.drawText(otherPlayer.getGold(),
					OTHER_PLAYER_GOLD_COUNT_BOUNDS[i], TextRenderer.TEXT_COLOR_WHITE,
                    TextRenderer.TEXT_ALIGN_CENTER);
                // Disables texturing so glRecti fills a flat half-transparent black rectangle over
                // the icon. The colour is reset to opaque white afterwards so later textured draws
                // are not tinted.
                if (!selected) { //Give translucency to people that are not selected.
					glDisable(GL_TEXTURE_2D);
					glColor4f(0, 0, 0, 0.5f);
					glRecti(OTHER_PLAYER_ICON_BOUNDS[i].x,
						OTHER_PLAYER_ICON_BOUNDS[i].y,
						OTHER_PLAYER_ICON_BOUNDS[i].x 
						+ OTHER_PLAYER_ICON_BOUNDS[i].width,
						OTHER_PLAYER_ICON_BOUNDS[i].y
						+ OTHER_PLAYER_ICON_BOUNDS[i].height);
					glColor4f(1, 1, 1, 1);
					glEnable(GL_TEXTURE_2D);
				}
            }
        }
        // All inventory images go into one GL_QUADS batch with the objects texture bound, which
        // drawInventoryObject relies on. The dragged slot is skipped here.
        glBindTexture(GL_TEXTURE_2D, Global.images.objectsImage.getTextureID());
        glBegin(GL_QUADS);
        for (int i = 0; i < Player.INVENTORY_SIZE; i++) {
            if(dragItemIndex != i) { // Item not being dragged.
                if(player.getInventoryItem(i) > 0) { // There is an item.
                    drawInventoryObject(player.getInventoryItem(i),
                        getInventoryItemBounds(i));
                }
            }
        }
        // Drawn last inside the same batch so the dragged item appears on top of the grid, at its
        // window-relative drag position.
        if(dragItemIndex >= 0) { // A item is being dragged.
            drawInventoryObject(player.getInventoryItem(dragItemIndex),
                dragItemBounds);
        }
        glEnd();
    }
}

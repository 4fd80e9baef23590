/*
 * Draws the visible part of the dungeon map with OpenGL textured quads: ground and overlay floors,
 * fog shadows, wall sides and corners, multi-tile objects, and then players and other actors.
 * Callers set a half-open tile window with setDrawRange and a pixel origin with setDrawOffset, and
 * every paint method converts tile (x, y) to a screen pixel as offset + (tile - startTile) *
 * TILE_SIZE. Most paint methods draw only tiles the map reports as seen. Each pass binds one
 * texture sheet and wraps its quads in a single glBegin/glEnd pair. A Swing timer started in the
 * constructor advances a shared floor animation frame until dispose stops it.
 */
package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.actors.Actor;
import com.solderio.kilgazar.actors.Player;
import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.FloorProvider;
import com.solderio.kilgazar.provider.ImageCache;
import com.solderio.kilgazar.provider.ObjectProvider;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.lwjgl.opengl.GL11;

/**
 * Renders the map, floors, walls, corners, objects, actors, and players.
 */
public class GameRenderer {
    /**
     * Upper-left tile of the draw window, inclusive; endTile is the exclusive lower-right bound,
     * except in the corner pass, which reaches it.
     */
    protected Point startTile = new Point();
    protected Point endTile = new Point();
    /**
     * When true, paintActors also draws non-player actors on tiles without line of sight.
     */
    public static boolean alwaysPaintActors = false;
    /**
     * Screen pixel position where the tile at startTile is drawn.
     */
    protected int drawOffsetX = 0;
    protected int drawOffsetY = 0;

    public static final int DEFAULT_DRAW_TILES_WIDE = 9;
    public static final int DEFAULT_DRAW_TILES_HIGH = 9;

    /**
     * Source rectangles in the projectiles sheet for the webbed, slimed and resting overlays drawn
     * over a player.
     */
    public static final Rectangle WEB_SOURCE_BOUNDS = new Rectangle(128, 0, 64, 64);
    public static final Rectangle SLIME_SOURCE_BOUNDS = new Rectangle(192, 64, 64, 64);
    public static final Rectangle SLEEPING_SOURCE_BOUNDS = new Rectangle(0, 128, 64, 64);

    /**
     * Runs on the Swing event thread and cycles the shared FloorProvider.animationFrame through
     * 0..3, so one full floor cycle takes one second.
     */
    private Timer animationTimer;

    public GameRenderer() {
        animationTimer = new Timer(250, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FloorProvider.animationFrame = (FloorProvider.animationFrame + 1) % 4;
            }
        });
        animationTimer.start();
    }

    /**
     * Must be called to stop the timer, or it keeps changing the shared frame counter after the
     * renderer is dropped. The field is null afterwards, so a second call throws.
     */
    public void dispose() {
        animationTimer.stop();
        animationTimer = null;
    }

    public Point getUpperLeftTile() {
        return startTile;
    }

    public Point getLowerRightTile() {
        return endTile;
    }

    /**
     * Half-open test that matches the paint loops: with a range of (0,0) to (9,9), tile (9,4) is
     * outside.
     */
    public boolean isTileInDrawRange(Point tile) {
        if (tile.x >= startTile.x && tile.x < endTile.x && tile.y >= startTile.y && tile.y < endTile.y) {
            return true;
        } else {
            return false;
        }
    }

    public void setDrawRange(int x1, int y1, int x2, int y2) {
        startTile.x = x1;
        startTile.y = y1;
        endTile.x = x2;
        endTile.y = y2;
    }

    public void setDrawOffset(int x, int y) {
        drawOffsetX = x;
        drawOffsetY = y;
    }

    /**
     * Draws floors in two passes. Ground tiles are drawn for every seen tile, then overlay tiles
     * only where the overlay value is positive. The overlay pass comes second so it lands on top.
     */
    public void paintFloors() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.floorImage.getTextureID());
        GL11.glBegin(GL11.GL_QUADS);

        for (int y = startTile.y;y < endTile.y;y++) {
            for (int x = startTile.x;x < endTile.x;x++) {
                if (GameState.map.hasTileBeenSeen(x, y)) {
                    int tile = GameState.map.getTile(Map.GROUND_PLANE, x, y);
                    int drawX = drawOffsetX + (x - startTile.x) * ImageCache.TILE_SIZE;
                    int drawY = drawOffsetY + (y - startTile.y) * ImageCache.TILE_SIZE;
                    FloorProvider.drawImage(tile, drawX, drawY, drawX + ImageCache.TILE_SIZE, drawY + ImageCache.TILE_SIZE);
                }
            }
        }
        GL11.glEnd();

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.overlayImage.getTextureID());
        GL11.glBegin(GL11.GL_QUADS);
        for (int y = startTile.y;y < endTile.y;y++) {
            for (int x = startTile.x;x < endTile.x;x++) {
                if (GameState.map.hasTileBeenSeen(x, y)) {
                    int tile = GameState.map.getTile(Map.OVERLAY_PLANE, x, y);
                    int drawX = drawOffsetX + (x - startTile.x) * ImageCache.TILE_SIZE;
                    int drawY = drawOffsetY + (y - startTile.y) * ImageCache.TILE_SIZE;

                    if (tile > 0) {
                        FloorProvider.drawOverlayImage(tile, drawX, drawY, drawX + ImageCache.TILE_SIZE, drawY + ImageCache.TILE_SIZE);
                    }
                }
            }
        }
        GL11.glEnd();
    }

    /**
     * Darkens seen tiles that the active player cannot see, or that would show the far side of a
     * wall. A tile is shaded if it has no line of sight. It is also shaded if it has an open wall
     * toward an unseen neighbour and is not in the player's row or column. Finally, it is shaded
     * if it lies farther from the player along the dominant axis and its side facing the player is
     * not open. Example: player at (5,5), tile (2,4): x < 5 and |3| > |1|, so the tile is shaded
     * unless its east side is open.
     */
    public void paintShadows() {
        // The player position is read once before the loop; the row and column checks below
        // compare against it.
        int px = Game.players.getActivatedPlayer().getX();
        int py = Game.players.getActivatedPlayer().getY();

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.shadowImage.getTextureID());
        GL11.glBegin(GL11.GL_QUADS);

        int textureWidth = Global.images.shadowImage.getTextureWidth();
        int textureHeight = Global.images.shadowImage.getTextureHeight();

        for (int y = startTile.y;y < endTile.y;y++) {
            for (int x = startTile.x;x < endTile.x;x++) {
                if (GameState.map.hasTileBeenSeen(x, y)) {
                    boolean drawShadow = false;

                    if (!GameState.map.hasLineOfSight(x, y)) {
                        drawShadow = true;
                    } else if (y != py && GameState.map.isOpenWall(x, y, Map.DIRECTION_SOUTH) && !GameState.map.hasTileBeenSeen(x, y + 1)) {
                        drawShadow = true;
                    } else if (y != py && GameState.map.isOpenWall(x, y, Map.DIRECTION_NORTH) && !GameState.map.hasTileBeenSeen(x, y - 1)) {
                        drawShadow = true;
                    } else if (x != px && GameState.map.isOpenWall(x, y, Map.DIRECTION_EAST) && !GameState.map.hasTileBeenSeen(x + 1, y)) {
                        drawShadow = true;
                    } else if (x != px && GameState.map.isOpenWall(x, y, Map.DIRECTION_WEST) && !GameState.map.hasTileBeenSeen(x - 1, y)) {
                        drawShadow = true;
                    } else if (x < px && Math.abs(px - x) > Math.abs(py - y) && !GameState.map.isOpenWall(x, y, Map.DIRECTION_EAST)) {
                        drawShadow = true;
                    } else if (x > px && Math.abs(px - x) > Math.abs(py - y) && !GameState.map.isOpenWall(x, y, Map.DIRECTION_WEST)) {
                        drawShadow = true;
                    } else if (y < py && Math.abs(py - y) > Math.abs(px - x) && !GameState.map.isOpenWall(x, y, Map.DIRECTION_SOUTH)) {
                        drawShadow = true;
                    } else if (y > py && Math.abs(py - y) > Math.abs(px - x) && !GameState.map.isOpenWall(x, y, Map.DIRECTION_NORTH)) {
                        drawShadow = true;
                    }

                    if (drawShadow) {
                        int drawX = drawOffsetX + (x - startTile.x) * ImageCache.TILE_SIZE;
                        int drawY = drawOffsetY + (y - startTile.y) * ImageCache.TILE_SIZE;
                        Global.images.draw(drawX, drawY, drawX + ImageCache.TILE_SIZE, drawY + ImageCache.TILE_SIZE, 0, 0, ImageCache.TILE_SIZE, ImageCache.TILE_SIZE, textureWidth, textureHeight);
                    }
                }
            }
        }
        GL11.glEnd();
    }

    /**
     * Draws wall faces from the wall sheet, where the column comes from the direction and the row
     * from the wall code, then draws corner pieces from a separate sheet. Both use the same window
     * and offset as the floor passes.
     */
    public void paintWalls() {
        int tileSheetX = 0;
        int tileSheetY = 0;
        int adjX = -1;
        int adjY = -1;

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.wallImage.getTextureID());
        GL11.glBegin(GL11.GL_QUADS);

        int textureWidth = Global.images.wallImage.getTextureWidth();
        int textureHeight = Global.images.wallImage.getTextureHeight();

        for (int y = startTile.y;y < endTile.y;y++) {
            for (int x = startTile.x;x < endTile.x;x++) {
                if (GameState.map.hasTileBeenSeen(x, y)) {
                    int tile = GameState.map.getTile(Map.WALL_PLANE, x, y);

                    if (tile > 0) {
                        int drawX = drawOffsetX + (x - startTile.x) * ImageCache.TILE_SIZE;
                        int drawY = drawOffsetY + (y - startTile.y) * ImageCache.TILE_SIZE;

                        // Each side of a wall tile is decoded separately. A wall code of 0 means
                        // no wall on that side.
                        for (int direction = Map.DIRECTION_NORTH;direction <= Map.DIRECTION_WEST;direction++) {
                            int wallCode = GameState.map.getWallCode(tile, direction);
                            if (wallCode > 0) {
                                // Example: direction - 1 = 2 and wall code 3 select the cell at
                                // column 2, row 2 of the wall sheet.
                                tileSheetX = (direction - 1) * ImageCache.TILE_SIZE;
                                tileSheetY = (wallCode - 1) * ImageCache.TILE_SIZE;

                                Global.images.draw(drawX, drawY, drawX + ImageCache.TILE_SIZE, drawY + ImageCache.TILE_SIZE, tileSheetX, tileSheetY, tileSheetX + ImageCache.TILE_SIZE, tileSheetY
                                    + ImageCache.TILE_SIZE, textureWidth, textureHeight);

                                // The adjacent tile across this side is found so its facing half
                                // of the wall can be drawn when it has not been seen yet.
                                adjX = x;
                                adjY = y;

                                switch (direction) {
                                case Map.DIRECTION_NORTH:
                                    adjY--;
                                    break;
                                case Map.DIRECTION_EAST:
                                    adjX++;
                                    break;
                                case Map.DIRECTION_SOUTH:
                                    adjY++;
                                    break;
                                case Map.DIRECTION_WEST:
                                    adjX--;
                                    break;
                                }

                                // Draw the opposite side of the wall on an unseen neighbouring tile
                                if (!GameState.map.hasTileBeenSeen(adjX, adjY)) {
                                    int adjDrawX = drawOffsetX + (adjX - startTile.x) * ImageCache.TILE_SIZE;
                                    int adjDrawY = drawOffsetY + (adjY - startTile.y) * ImageCache.TILE_SIZE;
                                    // The opposite face uses the column two past direction - 1,
                                    // wrapping at four, on the same wall-code row.
                                    tileSheetX = ((direction + 1) % 4) * ImageCache.TILE_SIZE;
                                    tileSheetY = (wallCode - 1) * ImageCache.TILE_SIZE;
                                    Global.images.draw(adjDrawX, adjDrawY, adjDrawX + ImageCache.TILE_SIZE, adjDrawY + ImageCache.TILE_SIZE, tileSheetX, tileSheetY, tileSheetX + ImageCache.TILE_SIZE,
                                        tileSheetY + ImageCache.TILE_SIZE, textureWidth, textureHeight);
                                }
                            }
                        }
                    }
                }
            }
        }
        GL11.glEnd();

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.cornerImage.getTextureID());
        textureWidth = Global.images.cornerImage.getTextureWidth();
        textureHeight = Global.images.cornerImage.getTextureHeight();
        GL11.glBegin(GL11.GL_QUADS);

        // Uses <= because corners sit on tile vertices: a window of N tiles has N + 1 vertex rows
        // and columns.
        for (int y = startTile.y;y <= endTile.y;y++) {
            for (int x = startTile.x;x <= endTile.x;x++) {
                int cornerFlags = 0;

                // Each corner bit is kept only if one of the two tiles bordering that arm of the
                // vertex has been seen, so unexplored corners stay hidden.
                if (GameState.map.hasTileBeenSeen(x - 1, y - 1) || GameState.map.hasTileBeenSeen(x - 1, y)) cornerFlags |= (GameState.map.corners[x][y] & Map.CORNER_WEST);
                if (GameState.map.hasTileBeenSeen(x, y - 1) || GameState.map.hasTileBeenSeen(x, y)) cornerFlags |= (GameState.map.corners[x][y] & Map.CORNER_EAST);
                if (GameState.map.hasTileBeenSeen(x - 1, y - 1) || GameState.map.hasTileBeenSeen(x, y - 1)) cornerFlags |= (GameState.map.corners[x][y] & Map.CORNER_NORTH);
                if (GameState.map.hasTileBeenSeen(x - 1, y) || GameState.map.hasTileBeenSeen(x, y)) cornerFlags |= (GameState.map.corners[x][y] & Map.CORNER_SOUTH);

                if (cornerFlags > 0) {
                    int tile = cornerFlags;
                    // The combined flag value indexes a four-wide corner sheet. Example: flags 6
                    // give column 2, row 1.
                    tileSheetX = (tile % 4) * ImageCache.TILE_SIZE;
                    tileSheetY = (tile / 4) * ImageCache.TILE_SIZE;
                    // Shifts the quad half a tile up and left so it is centred on the vertex
                    // between four tiles.
                    int drawX = drawOffsetX + (int) ((x - startTile.x - 0.5) * ImageCache.TILE_SIZE);
                    int drawY = drawOffsetY + (int) ((y - startTile.y - 0.5) * ImageCache.TILE_SIZE);
                    Global.images.draw(drawX, drawY, drawX + ImageCache.TILE_SIZE, drawY + ImageCache.TILE_SIZE, tileSheetX, tileSheetY, tileSheetX + ImageCache.TILE_SIZE, tileSheetY + ImageCache.TILE_SIZE,
                        textureWidth, textureHeight);
                }
            }
        }
        GL11.glEnd();
    }

    /**
     * Draws objects that may cover several tiles. Every piece is clipped to the window and to seen
     * tiles on its own.
     */
    public void paintObjects() {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.objectsImage.getTextureID());
        GL11.glBegin(GL11.GL_QUADS);

        // Scans from tile 0 instead of startTile so that an object anchored left of or above the
        // window can still draw the pieces that fall inside it.
        for (int x = 0;x < endTile.x;x++) {
            for (int y = 0;y < endTile.y;y++) {
                int tile = GameState.map.getObject(x, y);

                if (tile > 0) {
                    Dimension size = ObjectProvider.getObjectTileSize(tile);

                    for (int testX = 0;testX < size.width;testX++) {
                        for (int testY = 0;testY < size.height;testY++) {
                            int newX = x + testX;
                            int newY = y + testY;

                            if (newX >= startTile.x && newX < endTile.x && newY >= startTile.y && newY < endTile.y && GameState.map.hasTileBeenSeen(newX, newY)) {
                                // Piece images are laid out in rows of eight on the object sheet.
                                // Example: anchor image 10, piece (1,1) gives 10 + 8 + 1 = 19.
                                int drawCode = tile + testY * 8 + testX;
                                int drawX = drawOffsetX + (newX - startTile.x) * ImageCache.TILE_SIZE;
                                int drawY = drawOffsetY + (newY - startTile.y) * ImageCache.TILE_SIZE;

                                // Centred objects are shifted back by half their extra size. A 3x3
                                // object moves one full tile up and left, so its middle piece sits
                                // on the anchor tile.
                                if (ObjectProvider.getObjectHasAttribute(tile, ObjectProvider.TYPE_CENTERED)) {
                                    drawX -= (size.width - 1) * ImageCache.TILE_SIZE / 2;
                                    drawY -= (size.height - 1) * ImageCache.TILE_SIZE / 2;
                                }

                                ObjectProvider.drawImage(drawCode, drawX, drawY, drawX + ImageCache.TILE_SIZE, drawY + ImageCache.TILE_SIZE);
                            }
                        }
                    }
                }
            }
        }
        GL11.glEnd();
    }

    /**
     * Draws one player when inside the window. It uses its own glBegin/glEnd pairs because it
     * switches textures between the sprite, the condition overlay and the shadow, so it must not
     * be called inside an open quad batch.
     */
    private void paintPlayer(Player player) {
        int px = player.getX();
        int py = player.getY();

        if (px < startTile.x || px >= endTile.x) {
            return;
        }

        if (py < startTile.y || py >= endTile.y) {
            return;
        }

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.actorsImage.getTextureID());
        GL11.glBegin(GL11.GL_QUADS);
        paintActor(player);
        GL11.glEnd();

        Rectangle conditionBounds = null;

        // Only one overlay is shown, chosen in order: webbed, then slimed, then resting.
        if (player.hasCondition(Actor.CONDITION_WEBBED)) {
            conditionBounds = WEB_SOURCE_BOUNDS;
        } else if (player.hasCondition(Actor.CONDITION_SLIMED)) {
            conditionBounds = SLIME_SOURCE_BOUNDS;
        } else if (player.getState() == Actor.STATE_RESTING) {
            conditionBounds = SLEEPING_SOURCE_BOUNDS;
        }

        if (conditionBounds != null) {
            int drawX = drawOffsetX + (px - startTile.x) * ImageCache.TILE_SIZE;
            int drawY = drawOffsetY + (py - startTile.y) * ImageCache.TILE_SIZE;
            Global.images.drawImage(Global.images.projectilesImage, drawX, drawY, drawX + ImageCache.TILE_SIZE, drawY + ImageCache.TILE_SIZE, conditionBounds);
        }

        // A player standing on an unseen tile is still drawn, but covered with the shadow quad.
        if (!GameState.map.hasTileBeenSeen(player.getX(), player.getY())) {
            int drawX = drawOffsetX + (px - startTile.x) * ImageCache.TILE_SIZE;
            int drawY = drawOffsetY + (py - startTile.y) * ImageCache.TILE_SIZE;

            GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.shadowImage.getTextureID());
            GL11.glBegin(GL11.GL_QUADS);
            Global.images.draw(drawX, drawY, drawX + ImageCache.TILE_SIZE, drawY + ImageCache.TILE_SIZE, 0, 0, ImageCache.TILE_SIZE, ImageCache.TILE_SIZE, Global.images.shadowImage.getTextureWidth(), Global.images.shadowImage.getTextureHeight());
            GL11.glEnd();
        }
    }

    /**
     * Living players are drawn first, each with its own texture switches. Then one batch on the
     * actors sheet draws the other living actors inside the window that are in line of sight, or
     * all of them when alwaysPaintActors is set.
     */
    public void paintActors() {
        for (int index = 0;index < Game.players.getPlayerCount();index++) {
            if (!Game.players.isPlayerDead(index)) {
                paintPlayer(Game.players.getPlayer(index));
            }
        }

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.actorsImage.getTextureID());
        GL11.glBegin(GL11.GL_QUADS);

        for (int index = 0;index < GameState.map.getActorCount();index++) {
            Actor actor = GameState.map.getActor(index);

            if (actor.getState() != Actor.STATE_DEAD) {
                int x = actor.getX();
                int y = actor.getY();

                if (x < startTile.x || x >= endTile.x) {
                    continue;
                }

                if (y < startTile.y || y >= endTile.y) {
                    continue;
                }

                if (!GameState.map.hasLineOfSight(x, y) && !alwaysPaintActors) {
                    continue;
                }

                paintActor(actor);
            }
        }
        GL11.glEnd();
    }

    /**
     * Emits one quad for the actor's image at its tile. The caller must already have bound the
     * actors texture and opened GL_QUADS.
     */
    private void paintActor(Actor actor) {
        int x = actor.getX();
        int y = actor.getY();
        int drawX = drawOffsetX + (x - startTile.x) * ImageCache.TILE_SIZE;
        int drawY = drawOffsetY + (y - startTile.y) * ImageCache.TILE_SIZE;
        ObjectProvider.drawImage(actor.getImageNumber(), drawX, drawY, drawX + ImageCache.TILE_SIZE, drawY + ImageCache.TILE_SIZE);
    }
}

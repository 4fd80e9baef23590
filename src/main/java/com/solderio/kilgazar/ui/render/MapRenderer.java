/*
 * Draws an overhead map of the current level inside the window's inner bounds, with one 7-pixel
 * cell per tile. Tiles the map reports as seen (by any player in hotseat games) get a fill colour
 * chosen by priority: a Player actor, any actor when actors are always painted, the tile's object,
 * then the overlay and ground planes. After the fill come four edge strips taken from the wall
 * plane. Unseen tiles get only a red actor block, and only when actors are always painted. animate
 * advances a flash phase that render reads to tint the player's cell, boss markers and boss doors.
 */
package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.actors.Actor;
import com.solderio.kilgazar.actors.Player;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.FloorProvider;
import com.solderio.kilgazar.provider.ObjectProvider;

import java.awt.Color;
import java.awt.Rectangle;

import static org.lwjgl.opengl.GL11.*;

public class MapRenderer extends AbstractWindowRenderer {
	private static final Rectangle OVERHEAD_MAP_RECT = new Rectangle(32, 32, 512, 512);
	/**
	 * Each tile takes a 7-pixel step, and its filled block is 7 - 2 = 5 pixels wide, which leaves
	 * a 2-pixel gap on one side for the wall strips.
	 */
	private static final int BLOCK_SIZE = 7;
	private static final int MAP_BLOCK_SPACING = 2;
	private static final int MAP_BLOCK_SIZE = BLOCK_SIZE - MAP_BLOCK_SPACING;
	private static final Color INNER_GRID_COLOR = new Color(0xB99E56);
	private static final Color SOLID_WALL_COLOR = new Color(0xA1581C);
	private static final Color CLOSED_DOOR_COLOR = Color.WHITE;
	private static final Color SOLID_OBJECT_COLOR = Color.BLACK;
	private static final Color WATER_COLOR = Color.BLUE;
	private static final Color LAVA_COLOR = new Color(0xC02000);
	private static final Color SLUDGE_COLOR = SOLID_WALL_COLOR;
	private static final Color ROOM_COLOR = new Color(0xE0B050);
	private static final Color MAP_START_COLOR = Color.RED;
	private static final Color ENEMY_COLOR = Color.RED;
	private static final Color END_COLOR = Color.GREEN;
	/**
	 * Counts down through a 400-tic cycle (twice FLASH_TICS); starting at 200 puts the flash at
	 * the midpoint of that cycle, where the player is pure red.
	 */
	private int flashTics = 200;
	private static final int FLASH_TICS = 200;
	/**
	 * glColor3ub reads these bytes as unsigned, so (byte)0xFF gives full intensity even though the
	 * Java value is negative.
	 */
	private byte playerRed = (byte)0xFF;
	private byte playerGreen = (byte)0;
	private byte playerBlue = (byte)0;
	private byte lockedDoorRed = (byte)0xFF;
	private byte lockedDoorGreen = (byte)0xFF;
	private byte lockedDoorBlue = (byte)0;
	private void setColor(Color c) {
		glColor3ub((byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue());
	}

	public void openWindow() {
		Audio.get().playSound(Audio.MENU_SELECT);
	}
	public void closeWindow() {}

	/**
	 * Example: with flashTics 50 and tics 120, the count becomes -70 and wraps to 330; green is
	 * then 255 * |330 - 200| / 200 = 165 after truncation. The player goes from red at 200 to
	 * white at 0 or 400, while locked doors swap green for blue, giving yellow at 200 and blue at
	 * the ends. The byte subtraction wraps modulo 256, so 255 minus a blue of 165 still comes out
	 * as 90.
	 */
	public void animate(long tics) {
		flashTics -= tics;
		while (flashTics < 0) { flashTics += FLASH_TICS * 2; }
		playerGreen = (byte)(0xFF * (Math.abs(flashTics - FLASH_TICS) / (float)FLASH_TICS));
		playerBlue = playerGreen;
		lockedDoorBlue = playerGreen;
		lockedDoorGreen = (byte)(0xFF - lockedDoorBlue);
	}

	public void render() {
		int x=0, y=0, x2=0, y2=0;
		Global.images.mapBackgroundImage.draw(Global.game.innerWindowBounds.x, Global.game.innerWindowBounds.y);
		Color waterColor;
		// The liquid colour is chosen once per frame from the map type: sludge in dungeons, lava
		// in the underworld and blue everywhere else.
		switch (GameState.map.getMapType()) {
		case Map.MAP_TYPE_DUNGEON:
			waterColor = SLUDGE_COLOR;
			break;
		case Map.MAP_TYPE_UNDERWORLD:
			waterColor = LAVA_COLOR;
			break;
		default:
			waterColor = WATER_COLOR;
		}
		// Texturing stays off for the whole pass so that glRecti draws flat colour; it is turned
		// back on at the end of render.
		glDisable(GL_TEXTURE_2D);
		for (int tiley=0; tiley < GameState.map.getHeight(); ++tiley) {
			for (int tilex=0; tilex < GameState.map.getWidth(); ++tilex) {
				boolean hasTileBeenSeen;
				if (Global.game.getGameType() == Game.GAME_TYPE_HOTSEAT) {
					hasTileBeenSeen = GameState.map.hasTileBeenSeenByAnyPlayer(tilex, tiley);
				} else {
					hasTileBeenSeen = GameState.map.hasTileBeenSeen(tilex, tiley);
				}
				if (hasTileBeenSeen) {
					boolean foundColor = false;
					Actor actor = GameState.map.getActorAt(tilex, tiley);
					// The exact class comparison means only Player itself flashes, and any
					// subclass is treated like any other actor.
					if (actor != null && actor.getClass() == Player.class) {
						glColor3ub(playerRed, playerGreen, playerBlue);
						foundColor = true;
					} else if (GameRenderer.alwaysPaintActors && actor != null) {
						setColor(ENEMY_COLOR);
						foundColor = true;
					} else {
						// An object code of 0 or less means the tile has no object.
						int objectCode = GameState.map.getTileObjectCode(tilex, tiley);
						if (objectCode > 0) {
							// The boss marker is tested before any attribute, so it always flashes
							// even if it also carries the start, end or solid attributes.
							if (objectCode == ObjectProvider.BOSS_MARKER) {
								glColor3ub(lockedDoorRed, lockedDoorGreen, lockedDoorBlue);
								foundColor = true;
							} else if (ObjectProvider.getObjectHasAttribute(objectCode, ObjectProvider.TYPE_MAP_START)) {
								setColor(MAP_START_COLOR);
								foundColor = true;
							} else if (ObjectProvider.getObjectHasAttribute(objectCode, ObjectProvider.TYPE_MAP_END)) {
								setColor(END_COLOR);
								foundColor = true;
							} else if (ObjectProvider.getObjectHasAttribute(objectCode, ObjectProvider.TYPE_SOLID)) {
								setColor(SOLID_OBJECT_COLOR);
								foundColor = true;
							}
						}
						if (!foundColor) {
							int floorCode = GameState.map.getTile(Map.OVERLAY_PLANE, tilex, tiley);
							// The overlay plane wins over the ground plane. A bridge tile is
							// filled black only when it is blocked; otherwise it gets no fill, and
							// its ground tile is never read.
							switch (FloorProvider.getOverlayType(floorCode)) {
							case FloorProvider.TYPE_VERTICAL_BRIDGE:
							case FloorProvider.TYPE_HORIZONTAL_BRIDGE:
								if (GameState.map.isTileBlocked(tilex, tiley)) {
									setColor(SOLID_OBJECT_COLOR);
									foundColor = true;
								}
								break;
							default:
								floorCode = GameState.map.getTile(Map.GROUND_PLANE, tilex, tiley);
								if (floorCode > 0) {
									// Ground groups other than room, end-room and water leave
									// foundColor false, so the cell stays unfilled and shows the
									// background image.
									switch (FloorProvider.getFloorTileGroup(floorCode)) {
									case FloorProvider.ROOM_TILE_GROUP:
										setColor(ROOM_COLOR);
										foundColor = true;
										break;
									case FloorProvider.END_ROOM_TILE_GROUP:
										setColor(END_COLOR);
										foundColor = true;
										break;
									case FloorProvider.WATER_TILE_GROUP:
										setColor(waterColor);
										foundColor = true;
									}
								}
							}
						}
					}
					if (foundColor) {
						// Example: tile x 3 gives innerX + 32 + 21 + 2 = innerX + 55, and the
						// 5-pixel block runs to innerX + 60.
						x = Global.game.innerWindowBounds.x + OVERHEAD_MAP_RECT.x + tilex * BLOCK_SIZE + MAP_BLOCK_SPACING;
						y = Global.game.innerWindowBounds.y + OVERHEAD_MAP_RECT.y + tiley * BLOCK_SIZE + MAP_BLOCK_SPACING;
						glRecti(x, y, x + MAP_BLOCK_SIZE, y + MAP_BLOCK_SIZE);
					}
					// Walls are drawn for every seen tile whether or not its cell was filled.
					int wallTile = GameState.map.getTile(Map.WALL_PLANE, tilex, tiley);
					for (int i=Map.DIRECTION_NORTH; i <= Map.DIRECTION_WEST; ++i) {
						int wallCode = GameState.map.getWallCode(wallTile, i);
						// An offset of 0 (solid wall) spans the whole edge, and an offset of 2
						// shortens the strip by 2 at each end. A code that matches no case keeps
						// the colour set last and an offset of 0.
						int offset = 0;
						switch (wallCode) {
						case Map.WALL_NONE:
							setColor(INNER_GRID_COLOR);
							offset = MAP_BLOCK_SPACING;
							break;
						case Map.WALL_SOLID:
							setColor(SOLID_WALL_COLOR);
							break;
						case Map.WALL_OPEN_DOOR:
							// Open doors draw nothing, so the edge shows as a gap.
							continue;
						case Map.WALL_CLOSED_DOOR:
							setColor(CLOSED_DOOR_COLOR);
							offset = MAP_BLOCK_SPACING;
							break;
						case Map.WALL_BOSS_DOOR:
							glColor3ub(lockedDoorRed, lockedDoorGreen, lockedDoorBlue);
							offset = MAP_BLOCK_SPACING;
							break;
						}
						// North and south edges are horizontal lines with y2 == y, and east and
						// west edges are vertical lines with x2 == x.
						switch (i) {
						case Map.DIRECTION_NORTH:
							x = Global.game.innerWindowBounds.x + OVERHEAD_MAP_RECT.x + (tilex * BLOCK_SIZE + offset);
							y = Global.game.innerWindowBounds.y + OVERHEAD_MAP_RECT.y + tiley * BLOCK_SIZE;
							x2 = Global.game.innerWindowBounds.x + OVERHEAD_MAP_RECT.x + ((tilex + 1) * BLOCK_SIZE - offset);
							y2 = y;
							break;
						case Map.DIRECTION_EAST:
							x = Global.game.innerWindowBounds.x + OVERHEAD_MAP_RECT.x + (tilex + 1) * BLOCK_SIZE;
							y = Global.game.innerWindowBounds.y + OVERHEAD_MAP_RECT.y + (tiley * BLOCK_SIZE + offset);
							x2 = x;
							y2 = Global.game.innerWindowBounds.y + OVERHEAD_MAP_RECT.y + ((tiley + 1) * BLOCK_SIZE - offset);
							break;
						case Map.DIRECTION_SOUTH:
							x = Global.game.innerWindowBounds.x + OVERHEAD_MAP_RECT.x + (tilex * BLOCK_SIZE + offset);
							y = Global.game.innerWindowBounds.y + OVERHEAD_MAP_RECT.y + (tiley + 1) * BLOCK_SIZE;
							x2 = Global.game.innerWindowBounds.x + OVERHEAD_MAP_RECT.x + ((tilex + 1) * BLOCK_SIZE - offset);
							y2 = y;
							break;
						case Map.DIRECTION_WEST:
							x = Global.game.innerWindowBounds.x + OVERHEAD_MAP_RECT.x + tilex * BLOCK_SIZE;
							y = Global.game.innerWindowBounds.y + OVERHEAD_MAP_RECT.y + (tiley * BLOCK_SIZE + offset);
							x2 = x;
							y2 = Global.game.innerWindowBounds.y + OVERHEAD_MAP_RECT.y + ((tiley + 1) * BLOCK_SIZE - offset);
							break;
						}
						// Adding 2 to both ends turns the line into a 2-pixel strip. Example: the
						// north edge of tile (0,0) at offset 2 spans base+2 to base+7 across and
						// base to base+2 down, which is 5 wide, the same as the block. A solid
						// wall spans base to base+9 and so also covers the corner gaps.
						glRecti(x, y, x2 + MAP_BLOCK_SPACING, y2 + MAP_BLOCK_SPACING);
					}
				} else {
					// An unseen tile shows nothing, apart from this red actor block.
					if (GameRenderer.alwaysPaintActors && GameState.map.getActorAt(tilex, tiley) != null) {
						setColor(ENEMY_COLOR);
						x = Global.game.innerWindowBounds.x + OVERHEAD_MAP_RECT.x + tilex * BLOCK_SIZE + MAP_BLOCK_SPACING;
						y = Global.game.innerWindowBounds.y + OVERHEAD_MAP_RECT.y + tiley * BLOCK_SIZE + MAP_BLOCK_SPACING;
						glRecti(x, y, x + MAP_BLOCK_SIZE, y + MAP_BLOCK_SIZE);
					}
				}
			}
		}
		// Resets the colour to white so that later textured drawing is not tinted.
		glColor3f(1f, 1f, 1f);
		glEnable(GL_TEXTURE_2D);
	}
}

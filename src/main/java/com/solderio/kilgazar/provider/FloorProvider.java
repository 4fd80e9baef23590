/*
 * Maps packed integer tile codes to cells of the floor and overlay sprite sheets, draws them
 * through Global.images, and classifies them for movement and shoreline logic. A floor code
 * carries a floor index in its low bits and an optional shoreline index higher up; drawImage
 * unpacks both and draws the floor cell and then the shoreline cell over it. The shared static
 * animationFrame picks which water cell is drawn for every water tile. Overlay (bridge) codes are
 * plain sheet indices that are never masked, and a rotation helper swaps their vertical and
 * horizontal forms.
 */
package com.solderio.kilgazar.provider;

import com.solderio.kilgazar.Global;

public class FloorProvider {
	/**
	 * Both sheets are indexed row-major with this many cells per row, so index n sits at column n
	 * % 8 and row n / 8; for example 0x13 (19) is column 3, row 2.
	 */
	public static final int TILES_WIDE = 8;

	public static final int SOLID_TILE = 0x0;
	public static final int FLOOR_TILE_1 = 0x1;
	public static final int FLOOR_TILE_2 = 0x2;
	public static final int FLOOR_TILE_3 = 0x3;
	public static final int FLOOR_TILE_4 = 0x4;
	public static final int FLOOR_TILE_5 = 0x5;
	public static final int FLOOR_TILE_6 = 0x6;
	public static final int FLOOR_TILE_7 = 0x7;
	public static final int FLOOR_TILE_8 = 0x8;
	public static final int FLOOR_TILE_9 = 0x9;
	public static final int FLOOR_TILE_10 = 0xa;
	public static final int FLOOR_TILE_11 = 0xb;
	public static final int WATER_TILE_1 = 0xc;
	public static final int WATER_TILE_2 = 0xd;
	public static final int WATER_TILE_3 = 0xe;
	public static final int WATER_TILE_4 = 0xf;

	public static final int OPEN_TILE_GROUP = 1;
	public static final int HALLWAY_TILE_GROUP = 2;
	public static final int ROOM_TILE_GROUP = 3;
	public static final int END_ROOM_TILE_GROUP = 4;
	public static final int PATH_TILE_GROUP = 5;
	public static final int WATER_TILE_GROUP = 6;

	public static final int TOP_LEFT_SHORE_TILE = 0x10;
	public static final int TOP_RIGHT_SHORE_TILE = 0x11;
	public static final int BOTTOM_LEFT_SHORE_TILE = 0x18;
	public static final int BOTTOM_RIGHT_SHORE_TILE = 0x19;
	public static final int BOTTOM_RIGHT_CORNER_SHORE_TILE = 0x12;
	public static final int BOTTOM_LEFT_CORNER_SHORE_TILE = 0x13;
	public static final int TOP_RIGHT_CORNER_SHORE_TILE = 0x1a;
	public static final int TOP_LEFT_CORNER_SHORE_TILE = 0x1b;
	public static final int LEFT_SHORE_TILE = 0x14;
	public static final int RIGHT_SHORE_TILE = 0x15;
	public static final int TOP_SHORE_TILE = 0x1c;
	public static final int BOTTOM_SHORE_TILE = 0x1d;
	public static final int TOP_LEFT_BOTTOM_RIGHT_SHORE_TILE = 0x16;
	public static final int TOP_RIGHT_BOTTOM_LEFT_SHORE_TILE = 0x17;

	/**
	 * A stored floor code packs the floor index in bits 0-3 and a shoreline sheet index in bits
	 * 8-15; for example 0x1C05 draws floor cell 5 and then shoreline cell 0x1C (column 4, row 3).
	 * Bits 4-7 are dropped by both masks.
	 */
	public static final int FLOOR_MASK = 0xf;
	public static final int SHORELINE_MASK = 0xff00;
	public static final int SHORELINE_SHIFT = 8;

	/**
	 * These are aliases of existing floor indices, so getFloorType reports the vertical centre as
	 * floor and the horizontal centre as water.
	 */
	public static final int VERTICAL_BRIDGE_CENTER = FLOOR_TILE_11;
	public static final int HORIZONTAL_BRIDGE_CENTER = WATER_TILE_3;

	/**
	 * getFloorType returns NONE, FLOOR or WATER, while getOverlayType returns NONE or one of the
	 * two bridge values.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_FLOOR = 1;
	public static final int TYPE_WATER = 2;
	public static final int TYPE_VERTICAL_BRIDGE = 4;
	public static final int TYPE_HORIZONTAL_BRIDGE = 5;

	public static int getCount() {
		return ImageCache.getTileCount(Global.images.floorImage);
	}

	/**
	 * Added to WATER_TILE_1 in drawImage, so it must stay within 0 to 3; a value of 4 would index
	 * 0x10, which is a shoreline cell.
	 */
	public static int animationFrame = 0;

	public static void drawImage(int code, int x1, int y1, int x2, int y2) {
		int shorelineCode = code & SHORELINE_MASK;
		code &= FLOOR_MASK;

		switch (code) {

		case WATER_TILE_1:
		case WATER_TILE_2:
		case WATER_TILE_3:
		case WATER_TILE_4:
			// Whichever water index is stored, every water tile is drawn from the same animation
			// cell, so all water animates in step.
			code = WATER_TILE_1 + animationFrame;
			break;
		}

		int sx1 = (code % TILES_WIDE) * ImageCache.TILE_SIZE;
		int sy1 = (code / TILES_WIDE) * ImageCache.TILE_SIZE;
		Global.images.draw(x1, y1, x2, y2, sx1, sy1, sx1 + ImageCache.TILE_SIZE, sy1 + ImageCache.TILE_SIZE,
				Global.images.floorImage.getTextureWidth(),
				Global.images.floorImage.getTextureHeight());

		// A shoreline index of 0 cannot be encoded, because a zero field means no second draw.
		if (shorelineCode > 0) {
			shorelineCode >>= SHORELINE_SHIFT;
			sx1 = (shorelineCode % TILES_WIDE) * ImageCache.TILE_SIZE;
			sy1 = (shorelineCode / TILES_WIDE) * ImageCache.TILE_SIZE;
			Global.images.draw(x1, y1, x2, y2, sx1, sy1, sx1 + ImageCache.TILE_SIZE, sy1 + ImageCache.TILE_SIZE,
					Global.images.floorImage.getTextureWidth(),
					Global.images.floorImage.getTextureHeight());
		}
	}

	/**
	 * Draw an overlay (from overlayImage) with the given code at the given
	 * display coordinates.
	 */
	public static void drawOverlayImage(int code, int x1, int y1, int x2, int y2) {
		// Unlike drawImage, the code is used unmasked, and the source size comes from the overlay
		// texture.
		int sx1 = (code % TILES_WIDE) * ImageCache.TILE_SIZE;
		int sy1 = (code / TILES_WIDE) * ImageCache.TILE_SIZE;
		Global.images.draw(x1, y1, x2, y2, sx1, sy1, sx1 + ImageCache.TILE_SIZE, sy1 + ImageCache.TILE_SIZE,
				Global.images.overlayImage.getTextureWidth(),
				Global.images.overlayImage.getTextureHeight());
	}

	public static int getFloorType(int code) {
		code &= FLOOR_MASK;
		switch (code) {
		case FLOOR_TILE_1:
		case FLOOR_TILE_2:
		case FLOOR_TILE_3:
		case FLOOR_TILE_4:
		case FLOOR_TILE_5:
		case FLOOR_TILE_6:
		case FLOOR_TILE_7:
		case FLOOR_TILE_8:
		case FLOOR_TILE_9:
		case FLOOR_TILE_10:
		case FLOOR_TILE_11:
			return TYPE_FLOOR;
		case WATER_TILE_1:
		case WATER_TILE_2:
		case WATER_TILE_3:
		case WATER_TILE_4:
			return TYPE_WATER;
		case SOLID_TILE:
		default:
			return TYPE_NONE;
		}
	}

	public static int getFloorTileGroup(int code) {
		code &= FLOOR_MASK;
		switch (code) {
		case FLOOR_TILE_1:
			return OPEN_TILE_GROUP;
		case FLOOR_TILE_2:
			return HALLWAY_TILE_GROUP;
		case FLOOR_TILE_3:
		case FLOOR_TILE_4:
		case FLOOR_TILE_5:
		case FLOOR_TILE_8:
		case FLOOR_TILE_9:
		case FLOOR_TILE_10:
			return ROOM_TILE_GROUP;
		case FLOOR_TILE_6:
		case FLOOR_TILE_7:
			return END_ROOM_TILE_GROUP;
		case FLOOR_TILE_11:
			return PATH_TILE_GROUP;
		case WATER_TILE_1:
		case WATER_TILE_2:
		case WATER_TILE_3:
		case WATER_TILE_4:
			return WATER_TILE_GROUP;
		case SOLID_TILE:
		default:
			// All 16 masked values have a case, so only SOLID_TILE reaches here;
			// isConnectibleFloor and isBlockingFloor match this 0 through SOLID_TILE.
			return 0;
		}
	}

	/**
	 * Return which set of overlays this overlay belongs to.
	 */
	public static int getOverlayType(int code) {
		// Overlay codes are compared whole, with no masking.
		switch (code) {
		case 0x2:
		case 0x3:
		case 0x4:
		case 0xa:
		case 0xb:
		case 0xc:
		case 0x12:
		case 0x13:
		case 0x14:
			return TYPE_VERTICAL_BRIDGE;
		case 0x5:
		case 0x6:
		case 0x7:
		case 0xd:
		case 0xe:
		case 0xf:
		case 0x15:
		case 0x16:
		case 0x17:
			return TYPE_HORIZONTAL_BRIDGE;
		default:
			return TYPE_NONE;
		}
	}

	public static int getRotatedOverlayCode(int code, int rotation) {
		// Only odd rotations change the code; 0 and 2 return it unchanged.
		if ((rotation & 0x1) == 0) {
			return code;
		}

		// The table pairs each vertical code with a horizontal one and maps it back again, so
		// rotating twice restores the code. For example, 0x2 becomes 0x7, and 0x7 becomes 0x2.
		switch (code) {

		// vertical-aligned bridge
		case 0x2:
			return 0x7;
		case 0x3:
			return 0xf;
		case 0x4:
			return 0x17;
		case 0xa:
			return 0x6;
		case 0xb:
			return 0xe;
		case 0xc:
			return 0x16;
		case 0x12:
			return 0x5;
		case 0x13:
			return 0xd;
		case 0x14:
			return 0x15;

			// horizontal-aligned bridge
		case 0x5:
			return 0x12;
		case 0x6:
			return 0xa;
		case 0x7:
			return 0x2;
		case 0xd:
			return 0x13;
		case 0xe:
			return 0xb;
		case 0xf:
			return 0x3;
		case 0x15:
			return 0x14;
		case 0x16:
			return 0xc;
		case 0x17:
			return 0x4;
		default:
			return code;
		}

	}

	/***
	 * Return whether the given bridge code blocks passage.
	 */
	public static boolean isBlockingOverlayCode(int code) {
		// On the 18 bridge codes, this is the exact complement of isWalkableOverlayCode. Any other
		// code is neither blocking nor walkable.
		switch (code) {

		case 0x2:
		case 0x4:
		case 0x5:
		case 0x6:
		case 0x7:
		case 0xa:
		case 0xc:
		case 0x12:
		case 0x14:
		case 0x15:
		case 0x16:
		case 0x17:
			return true;
		case 0x3:
		case 0xb:
		case 0xd:
		case 0xe:
		case 0xf:
		case 0x13:
			return false;
		default:
			return false;
		}
	}

	/**
	 * Return whether the given bridge code allows passage.
	 */
	public static boolean isWalkableOverlayCode(int code) {
		switch (code) {
		case 0x3:
		case 0xb:
		case 0xd:
		case 0xe:
		case 0xf:
		case 0x13:
			return true;
		case 0x2:
		case 0x4:
		case 0x5:
		case 0x6:
		case 0x7:
		case 0xa:
		case 0xc:
		case 0x12:
		case 0x14:
		case 0x15:
		case 0x16:
		case 0x17:
			return false;
		default:
			return false;
		}
	}

	public static boolean isRaisedBridge(int code) {
		// The raised set is closed under getRotatedOverlayCode (0xa with 0x6, 0xb with 0xe, 0xc
		// with 0x16), so rotating a bridge keeps its height. Bridge codes not listed here fall
		// through to false with the default.
		switch (code) {
		// vertical-aligned bridge
		case 0xa:
		case 0xb:
		case 0xc:
			// horizontal-aligned bridge
		case 0x6:
		case 0xe:
		case 0x16:
			return true;
		case 0x2:
		case 0x3:
		case 0x4:
		case 0xd:
		case 0xf:
		case 0x17:
		default:
			return false;
		}
	}

	/**
	 * This is true for the four water indices and FLOOR_TILE_11, the only path-group index.
	 */
	public static boolean floorCodeCanHaveShoreline(int code) {
		switch (getFloorTileGroup(code)) {
		case WATER_TILE_GROUP:
		case PATH_TILE_GROUP:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Return whether the given floor code is a relevant tile for shoreline
	 * calculations.
	 */
	public static boolean isConnectibleFloor(int code) {
		// Room and end-room groups are left out, so those tiles do not count as neighbours when
		// shorelines are worked out.
		switch (getFloorTileGroup(code)) {
		case WATER_TILE_GROUP:
		case PATH_TILE_GROUP:
		case SOLID_TILE:
		case OPEN_TILE_GROUP:
		case HALLWAY_TILE_GROUP:
			return true;
		default:
			return false;
		}
	}

	public static boolean isBlockingFloor(int code) {
		// Only the water group blocks. Every floor group, including solid, falls through to false.
		switch (getFloorTileGroup(code)) {
		case WATER_TILE_GROUP:
			return true;
		case SOLID_TILE:
		case OPEN_TILE_GROUP:
		case HALLWAY_TILE_GROUP:
		case ROOM_TILE_GROUP:
		case END_ROOM_TILE_GROUP:
		case PATH_TILE_GROUP:
		default:
			return false;
		}
	}
}

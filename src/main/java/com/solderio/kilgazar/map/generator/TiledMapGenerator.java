package com.solderio.kilgazar.map.generator;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.actors.Monster;
import com.solderio.kilgazar.game.Game;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.FloorProvider;
import com.solderio.kilgazar.provider.MapAreaTileProvider;
import com.solderio.kilgazar.provider.ObjectProvider;

import java.awt.Point;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/*
 * A large map is made up of a 4x4 grid of smaller map areas.  Each area can be rotated and flipped when it is placed.
 * 
 * Generation of the map takes into consideration the placement of horizontal and vertical rivers.
 */

public class TiledMapGenerator extends AbstractMapGenerator {
	// amount of actors calculated:  BASE_ACTOR_AMOUNT + Global.getRandomNumber(ACTOR_AMOUNT_RANGE + 1)
	private static final int BASE_ACTOR_AMOUNT = 50;
	private static final int ACTOR_AMOUNT_RANGE = 15;
	// amount of actors per additional player calculated:  BASE_ACTOR_AMOUNT_PER_PLAYER + Global.getRandomNumber(ACTOR_AMOUNT_RANGE_PER_PLAYER + 1)
	private static final int BASE_ACTOR_AMOUNT_PER_PLAYER = 5;
	private static final int ACTOR_AMOUNT_RANGE_PER_PLAYER = 3;
	// amount of objects calculated:  BASE_OBJECT_AMOUNT + Global.getRandomNumber(OBJECT_AMOUNT_RANGE + 1)
	private static final int BASE_OBJECT_AMOUNT = 5;
	private static final int OBJECT_AMOUNT_RANGE = 5;
	
	// amount of actors in a swarm:  BASE_SWARM_AMOUNT + Global.getRandomNumber(SWARM_AMOUNT_RANGE + 1)
	private static final int BASE_SWARM_AMOUNT = 2;
	private static final int SWARM_AMOUNT_RANGE = 3;
	private static final int SWARM_RANGE = 3;

	private static int playerX = -1, playerY = -1;
	
	// allows player to start at least this far from the nearest actor
	private static final int PLAYER_START_SAFE_AREA = 2 * SWARM_RANGE + 2;
	
	private static final int MAP_AREA_COUNT = 16;
	private static final int AREA_SIZE = 16;
	private static final int AREA_COLUMN_COUNT = 4;
	private static final int AREA_MIDPOINT = 8;
	
	// array indices referring to first dimension in AREA_RANGES below
	public static final int NORMAL_AREA = 0;
	public static final int START_AREA = NORMAL_AREA + 1;
	public static final int END_AREA = START_AREA + 1;
	public static final int RIVER_NS_AREA = END_AREA + 1; // north-south river area
	public static final int RIVER_NS_BRIDGE_AREA = RIVER_NS_AREA + 1; // north-south river with bridge
	public static final int BOSS_AREA = RIVER_NS_BRIDGE_AREA + 1;
	public static final int RIVER_EW_AREA = BOSS_AREA + 1; // east-west river
	public static final int RIVER_EW_BRIDGE_AREA = RIVER_EW_AREA + 1; // east-west river with bridge

	// the following table lists pairs of [start index, count index] for a mapType and an area type
	// each entry lists the start and length of range of map area indices for specific mapType-areaType combinations
	private static final int[][][] AREA_RANGES =
		{
			// map type 0 (6 sub-areas listed)
			{
				// NORMAL_MAP
				{ -1, 40 },
				// START_MAP
				{ -1, 6 },
				// END_MAP
				{ -1, 6 },
				// RIVER_NS_MAP
				{ -1, 10 },
				// RIVER_NS_BRIDGE_MAP
				{ -1, 8 },
				// BOSS_MAP
				{ -1, 5 },
				{ -1, -1 }, // RIVER_EW_MAP (re-uses settings from RIVER_NS_MAP)
				{ -1, -1 }  // RIVER_EW_BRIDGE_MAP (re-uses settings from RIVER_NS_BRIDGE_MAP)
			},
			// map type 1 (6 sub-areas listed)
			{
				// NORMAL_MAP
				{ -1, 40 },
				// START_MAP
				{ -1, 6 },
				// END_MAP
				{ -1, 6 },
				// RIVER_NS_MAP
				{ -1, 10 },
				// RIVER_NS_BRIDGE_MAP
				{ -1, 8 },
				// BOSS_MAP
				{ -1, 5 },
				{ -1, -1 }, // RIVER_EW_MAP (re-uses settings from RIVER_NS_MAP)
				{ -1, -1 }  // RIVER_EW_BRIDGE_MAP (re-uses settings from RIVER_NS_BRIDGE_MAP)
			},
			// map type 2 (6 sub-areas listed)
			{
				// NORMAL_MAP
				{ -1, 40 },
				// START_MAP
				{ -1, 6 },
				// END_MAP
				{ -1, 6 },
				// RIVER_NS_MAP
				{ -1, 10 },
				// RIVER_NS_BRIDGE_MAP
				{ -1, 8 },
				// BOSS_MAP
				{ -1, 5 },
				{ -1, -1 }, // RIVER_EW_MAP (re-uses settings from RIVER_NS_MAP)
				{ -1, -1 }  // RIVER_EW_BRIDGE_MAP (re-uses settings from RIVER_NS_BRIDGE_MAP)
			},
			// map type 3 (6 sub-areas listed)
			{
				// NORMAL_MAP
				{ -1, 40 },
				// START_MAP
				{ -1, 6 },
				// END_MAP
				{ -1, 6 },
				// RIVER_NS_MAP
				{ -1, 10 },
				// RIVER_NS_BRIDGE_MAP
				{ -1, 8 },
				// BOSS_MAP
				{ -1, 5 },
				{ -1, -1 }, // RIVER_EW_MAP (re-uses settings from RIVER_NS_MAP)
				{ -1, -1 }  // RIVER_EW_BRIDGE_MAP (re-uses settings from RIVER_NS_BRIDGE_MAP)
			}
		};

	private static final int AREA_RANGES_START = 0;
	private static final int AREA_RANGES_LENGTH = AREA_RANGES_START + 1;

	/**
	 * Fills each start index with a running total, so each mapType and area type gets its own
	 * block of area numbers. Example for map type 0: NORMAL 0..39, START 40..45, END 46..51,
	 * RIVER_NS 52..61, RIVER_NS_BRIDGE 62..69, BOSS 70..74; map type 1 then starts at 75. Must run
	 * once before generate, or every start stays -1; a second run would copy the east-west rows
	 * too, since their lengths are then no longer -1.
	 */
	public static void initialize () {
		int i, j;
		int base = 0;
		for ( i = 0; i < 4; ++i ) {
			// Only the six area types 0..5 get new numbers; the two east-west rows share the
			// north-south blocks, so they are copied afterwards instead of taking their own range.
			for ( j = 0; j <= 5; ++j ) {
				if ( AREA_RANGES [ i ] [ j ] [ AREA_RANGES_LENGTH ] > -1 ) {
					AREA_RANGES [ i ] [ j ] [ AREA_RANGES_START ] = base;
					base += AREA_RANGES [ i ] [ j ] [ AREA_RANGES_LENGTH ];
				}
			}
			AREA_RANGES [ i ] [ RIVER_EW_AREA ] [ AREA_RANGES_START ] = AREA_RANGES [ i ] [ RIVER_NS_AREA ] [ AREA_RANGES_START ];
			AREA_RANGES [ i ] [ RIVER_EW_AREA ] [ AREA_RANGES_LENGTH ] = AREA_RANGES [ i ] [ RIVER_NS_AREA ] [ AREA_RANGES_LENGTH ];
			AREA_RANGES [ i ] [ RIVER_EW_BRIDGE_AREA ] [ AREA_RANGES_START ] = AREA_RANGES [ i ] [ RIVER_NS_BRIDGE_AREA ] [ AREA_RANGES_START ];
			AREA_RANGES [ i ] [ RIVER_EW_BRIDGE_AREA ] [ AREA_RANGES_LENGTH ] = AREA_RANGES [ i ] [ RIVER_NS_BRIDGE_AREA ] [ AREA_RANGES_LENGTH ];
		}
	}
	
	/*
	 * Builds a map from sub-areas (join them in a 4x4 pattern - 4 in a row, 4 in a column).
	 * Generation is retried up to 10 times.
	 */
	@Override
	protected Map generate ( int width, int height, int mapType, boolean boss, int amountPlayers ) {
		Map m = null;
		
		int tries = 10;
		int i;
		try {
			for ( i = 0; i < tries; ++i ) {
				m = attemptGenerate ( width, height, mapType, boss, amountPlayers );
				if ( m != null ) {
					break;
				}
			}
			// i only reaches tries when no attempt returned a map, so m is still null here and
			// null is returned after the report.
			if ( i == tries ) {
				throw new Exception ( "Failed to generated a map!  Last mapSeed: " + GameState.mapSeed + ", mapType: " + mapType + ", boss: " + boss );
			}
		} catch ( Exception e ) {
			// With no players yet the error is shown in a dialog; otherwise it goes through
			// Global.reportException.
			if ( Game.players != null ) {
				Global.reportException ( e );
			} else {
				e.printStackTrace ();
				Global.showMessageDialog ( Global.getExceptionStackTrace ( e ), "Error", JOptionPane.ERROR_MESSAGE );
			}
		}
		return m;
	}
	
	private Map attemptGenerate ( int width, int height, int mapType, boolean boss, int amountPlayers ) {
		// Reseeds from the clock on every attempt, so a retry never repeats the layout that just
		// failed.
		Global.setRandomSeed ( System.currentTimeMillis () );
		Global.debug.printf  ( "Generating new map with seed: %d%n", GameState.mapSeed );
		
		Map m = new Map ( width, height );
		m.setMapType ( mapType );
		
		try {
			Map mapArea;
			int i, j;
			int amount;
			int type, randomNum;
			int startAreaIndex;
			int endAreaIndex;
			int[] mapAreaTypes = new int [ MAP_AREA_COUNT ];
			int[] mapAreaNumbers = new int [ MAP_AREA_COUNT ];
			MapAreaTileProvider areas = new MapAreaTileProvider ( false );
			
			// randomly place normal areas, river areas, bridged river areas or nothing at all
			switch ( Global.getRandomNumber ( 4 ) ) {
			case 2:
				// place east-west river areas
				i = ( 1 + Global.getRandomNumber ( 2 ) ) * 4;
				for ( j = i; j < i + 4; ++j ) {
					mapAreaTypes [ j ] = RIVER_EW_AREA;
				}
				
				// getRandomNumber(3)/2 is 0, 0 or 1, so 1 bridge in two thirds of cases and 2
				// otherwise; the second may land on the first and leave only one.
				amount = 1 + Global.getRandomNumber ( 3 ) / 2;
				for ( j = 0; j < amount; ++j ) {
					int index = Global.getRandomNumber ( 4 ) + i;
					mapAreaTypes [ index ] = RIVER_EW_BRIDGE_AREA;
				}
				break;
			case 3:
				// place north-south river areas
				i = 1 + Global.getRandomNumber ( 2 );
				for ( j = i; j < MAP_AREA_COUNT; j += 4 ) {
					mapAreaTypes [ j ] = RIVER_NS_AREA;
				}
				
				amount = 1 + Global.getRandomNumber ( 3 ) / 2;
				for ( j = 0; j < amount; ++j ) {
					int index = i + Global.getRandomNumber ( 4 ) * 4;
					mapAreaTypes [ index ] = RIVER_NS_BRIDGE_AREA;
				}
				break;
			}
			
			// place start area
			do {
				startAreaIndex = Global.getRandomNumber ( MAP_AREA_COUNT );
			} while ( mapAreaTypes [ startAreaIndex ] != NORMAL_AREA );
			mapAreaTypes [ startAreaIndex ] = START_AREA;
			int startAreaX = startAreaIndex % AREA_COLUMN_COUNT;
			int startAreaY = startAreaIndex / AREA_COLUMN_COUNT;
			
			// place end area
			int endAreaX, endAreaY;
			do {
				endAreaX = Global.getRandomNumber ( 4 );
				endAreaY = Global.getRandomNumber ( 4 );
				endAreaIndex = endAreaX + endAreaY * AREA_COLUMN_COUNT;
			} while ( mapAreaTypes [ endAreaIndex ] != NORMAL_AREA || Math.abs ( startAreaX - endAreaX ) + Math.abs ( startAreaY - endAreaY ) < 3 );
			mapAreaTypes [ endAreaIndex ] = boss ? BOSS_AREA : END_AREA;
			
			for ( i = 0; i < MAP_AREA_COUNT; ++i ) {
				type = mapAreaTypes [ i ];
				// Redraws until the number is not used by any earlier area, so no area appears
				// twice. The loop never ends if an area type has fewer numbers than areas of that
				// type, e.g. a river row of 4 needs at least 4 numbers in the river block.
				do {
					randomNum = AREA_RANGES [ mapType ] [ type ] [ AREA_RANGES_START ] + Global.getRandomNumber ( AREA_RANGES [ mapType ] [ type ] [ AREA_RANGES_LENGTH ] );
				} while ( arrayContains ( mapAreaNumbers, i, randomNum ) );
				mapAreaNumbers [ i ] = randomNum;
				
				mapArea = areas.getMap ( mapAreaNumbers [ i ] );
				
				int x = ( i % AREA_COLUMN_COUNT ) * AREA_SIZE;
				int y = ( i / AREA_COLUMN_COUNT ) * AREA_SIZE;
				int rotation;
				switch ( type ) {
				default:
					rotation = Global.getRandomNumber ( 4 );
					break;
				case RIVER_NS_AREA:
				case RIVER_NS_BRIDGE_AREA:
					// 0 = 0 degrees
					// 2 = 180 degrees
					rotation = ( Global.getRandomNumber ( 2 ) << 1 );
					break;
				case RIVER_EW_AREA:
				case RIVER_EW_BRIDGE_AREA:
					// 1 = 90 degrees
					// 3 = 270 degrees
					rotation = 1 + ( Global.getRandomNumber ( 2 ) << 1 );
					break;
				}
				
				int flip = Global.getRandomNumber ( 3 );
				// The last argument is false only for the boss area.
				m.addMapArea ( mapArea, x, y, rotation, flip, type != BOSS_AREA );
			}
			
			// scan the placed tiles
			m.scanTiles ();
			
			// prepare areas for linking together
			joinMapAreas ( m );
			
			// link together all unlinked areas
			if ( ! connectAreas ( m, false ) ) {
				throw new Exception ( "Could not connect all areas! Map seed: " + GameState.mapSeed );
			}
			
			m.buildWalls ();
			
			// only populate map types that have start areas
			if ( AREA_RANGES [ mapType ] [ START_AREA ] [ AREA_RANGES_LENGTH ] > 0 ) {
				int x;
				
				// Each player needs its own start position object; the first found is used and
				// then marked, so later calls place beside the same one.
				for ( x = 0; x < amountPlayers; ++x ) {
					addPlayer ( m );
				}
				
				addMonsters ( m, mapType, boss, amountPlayers );
				addObjects ( m, mapType, boss );
		
				validateMap ( m );
			}
			
			return m;
		} catch ( Exception e ) {
			// caller will reattempt map generation
		}
		return null;
	}
	
	/*
	 * places the player on a free tile next to the first start position object
	 */
	private void addPlayer ( Map m ) throws Exception {
		int x, y;
		int positionCode;
		
		for ( y = 0; y < m.getHeight (); ++y ) {
			for ( x = 0; x < m.getWidth (); ++x ) {
				positionCode = m.getTile ( Map.OBJECT_PLANE, x, y );
				if ( positionCode != 0 ) {
					if ( ObjectProvider.getObjectHasAttribute ( positionCode, ObjectProvider.TYPE_MAP_START ) ) {
						// collect the free tiles in the 4x4 block around the start position
						ArrayList<Point> locations = new ArrayList<Point> ();
						for ( int testY = y - 1; testY <= y + 2; ++testY ) {
							for ( int testX = x - 1; testX <= x + 2; ++testX ) {
								if ( ! m.isTileBlocked ( testX, testY ) && m.getTile ( Map.OBJECT_PLANE, testX, testY ) == 0 ) {
									locations.add ( new Point ( testX, testY ) );
								}
							}
						}
						
						// Only checked with assertions on; otherwise an empty list makes
						// getRandomNumber(0) the failure point.
						assert locations.size () > 0;
						
						// randomly pick one of the remaining valid locations
						int startPoint = Global.getRandomNumber ( locations.size () );
						playerX = locations.get ( startPoint ).x;
						playerY = locations.get ( startPoint ).y;
						m.setTile ( Map.OBJECT_PLANE, playerX, playerY, 1 );
						return;
					}
				}
			}
		}
		
		// Caught in attemptGenerate, which then returns null and triggers a retry.
		throw new Exception ( "Could not determine player starting position." );
	}

	private void addMonsters ( Map m, int mapType, boolean boss, int amountPlayers ) {
		// place random actors
		int i;
		int code;
		int x, y;
		int amount;
		// getRandomNumber(max)/2 gives 0..4 with max 10 and 0..5 with 11; 5 becomes 6, so code 6
		// only appears on boss maps.
		int max = boss ? 11 : 10;
		int actorCount = BASE_ACTOR_AMOUNT + Global.getRandomNumber ( ACTOR_AMOUNT_RANGE + 1 );
		System.out.println ( "actorCount: " + actorCount );
		for ( i = 1; i < amountPlayers; ++i ) {
			actorCount += BASE_ACTOR_AMOUNT_PER_PLAYER + Global.getRandomNumber ( ACTOR_AMOUNT_RANGE_PER_PLAYER + 1 );
			System.out.println ( "adjusting actorCount for " + i + ": " + actorCount );
		}
		
		int actorTotal = actorCount;
		for ( i = 0; i < actorCount; ++i ) {
			// codes are 8 + mapType * 8 plus 0 to 4, or 6 (boss levels only)
			code = Global.getRandomNumber ( max ) / 2;
			if ( code == 5 ) {
				code += 1;
			}
			code += ObjectProvider.START_MONSTER_CODE + mapType * ObjectProvider.MONSTERS_PER_AREA;
			
			do {
				x = Global.getRandomNumber ( m.getWidth () );
				y = Global.getRandomNumber ( m.getHeight () );
			} while ( ! tryToAddMonster ( m, x, y, code ) );
			if ( Monster.isSwarmingMonster ( code ) ) {
				int px = x;
				int py = y;
				amount = BASE_SWARM_AMOUNT + Global.getRandomNumber ( SWARM_AMOUNT_RANGE + 1 );
				// margin 7 with SWARM_RANGE 3, so each swarm member lands within 3 tiles of the
				// leader on each axis.
				int margin = 2 * SWARM_RANGE + 1;
				for ( int j = 0; j < amount; ++j ) {
					x = px + Global.getRandomNumber ( margin ) - ( margin / 2 );
					y = py + Global.getRandomNumber ( margin ) - ( margin / 2 );
					// Swarm members are tried once each; a failed spot is skipped rather than
					// redrawn, so a swarm may be smaller than amount.
					if ( tryToAddMonster ( m, x, y, code ) ) {
						++actorTotal;
					}
				}
			}
		}

		System.out.println ( "Actor count: " + actorTotal );
	}

	private boolean tryToAddMonster ( Map m, int x, int y, int code ) {
		// Rejects any tile whose row or column is within PLAYER_START_SAFE_AREA (8) of the last
		// placed player, which is a cross-shaped band, not a square. playerX and playerY are
		// static, so they carry over between maps.
		if ( Math.abs ( playerX - x ) < PLAYER_START_SAFE_AREA ||
				Math.abs ( playerY - y ) < PLAYER_START_SAFE_AREA ) {
			return false;
		}
		
		if ( m.isTileBlocked ( x, y ) ) {
			return false;
		}
		
		// skip tiles that already hold an object
		if ( m.getObject ( x, y ) != 0 ) {
			return false;
		}
		
		// only some monsters can spawn on floors of group 3 or 4
		int tileCode = m.getTile ( Map.GROUND_PLANE, x, y );
		int group = FloorProvider.getFloorTileGroup ( tileCode );
		if ( group == FloorProvider.ROOM_TILE_GROUP || group == FloorProvider.END_ROOM_TILE_GROUP ) {
			if ( ! Monster.canSpawnInside ( code ) ) {
				return false;
			}
		}
		
		// ensure actor isn't being placed over a room door
		if ( m.hasDoorCode ( x, y ) ) {
			return false;
		}
		
		m.setTile ( Map.OBJECT_PLANE, x, y, code );
		
		return true;
	}

	private void addObjects ( Map m, int mapType, boolean boss ) {
		int i;
		int amount;
		int x, y;
		int code;
		boolean validLocation;
		
		// place random items
		code = ObjectProvider.SACK;
		amount = BASE_OBJECT_AMOUNT + Global.getRandomNumber ( OBJECT_AMOUNT_RANGE + 1 );
		for ( i = 0; i < amount; ++i ) {
			validLocation = false;
			// Redraws until a free tile is found; a map with no free unblocked tile would loop
			// forever.
			do {
				x = Global.getRandomNumber ( m.getWidth () );
				y = Global.getRandomNumber ( m.getHeight () );
				
				if ( ! m.isTileBlocked ( x, y ) && m.getObject ( x, y ) == 0 && ! m.hasDoorCode ( x, y ) ) {
					validLocation = true;
				}
			} while ( ! validLocation );
			
			m.setTile ( Map.OBJECT_PLANE, x, y, code );
		}
	}

	/*
	 * place connections between main areas (determine if connectable then setWallCode)
	 */
	private void joinMapAreas ( Map m ) {
		// each border is opened from both ends towards its midpoint
		
		int x, y;
		int mapX, mapY;
		
		// join: horizontal
		for ( x = AREA_SIZE; x < m.getWidth (); x += AREA_SIZE ) {
			for ( mapY = 0; mapY < m.getHeight (); mapY += AREA_SIZE ) {
				// top section
				for ( y = mapY; y < mapY + AREA_MIDPOINT; ++y ) {
					if ( shouldRemoveWall ( m, x, y, x - 1, y ) ) {
						// DIRECTION_WEST is used on vertical borders (x to x - 1), DIRECTION_NORTH
						// on horizontal ones (y to y - 1).
						m.setWallCode ( x, y, Map.DIRECTION_WEST, Map.WALL_NONE );
					}
				}
				
				// bottom section
				for ( y = mapY + AREA_SIZE - 1; y >= mapY + AREA_MIDPOINT; --y ) {
					if ( shouldRemoveWall ( m, x, y, x - 1, y ) ) {
						m.setWallCode ( x, y, Map.DIRECTION_WEST, Map.WALL_NONE );
					}
				}
			}
		}
			
		// join: vertical
		for ( y = AREA_SIZE; y < m.getHeight (); y += AREA_SIZE ) {
			for ( mapX = 0; mapX < m.getWidth (); mapX += AREA_SIZE ) {
				// left section
				for ( x = mapX; x < mapX + AREA_MIDPOINT; ++x ) {
					if ( shouldRemoveWall ( m, x, y, x, y - 1 ) ) {
						m.setWallCode ( x, y, Map.DIRECTION_NORTH, Map.WALL_NONE );
					}
				}

				// right section
				for ( x = mapX + AREA_SIZE - 1; x >= mapX + AREA_MIDPOINT; --x ) {
					if ( shouldRemoveWall ( m, x, y, x, y - 1 ) ) {
						m.setWallCode ( x, y, Map.DIRECTION_NORTH, Map.WALL_NONE );
					}
				}
			}
		}
	}
	
	private boolean shouldRemoveWall ( Map m, int x1, int y1, int x2, int y2 ) {
		// connect if the two tiles are connectible
		int floor1 = m.getTile ( Map.GROUND_PLANE, x1, y1 ) & 0x00f;
		int floor2 = m.getTile ( Map.GROUND_PLANE, x2, y2 ) & 0x00f;
		
		if ( floor1 == 0 && floor2 == 0 ) {
			// neither tile has a floor
			return false ;
		} else {
			if ( floor1 == 0 ) {
				// When only one side has a floor, the empty side is opened with the other's floor;
				// a 0 result means it could not be opened and the wall stays.
				floor1 = tryToOpenTile ( m, x1, y1, floor2 );
				if ( floor1 == 0 ) {
					return false;
				}
			} else if ( floor2 == 0 ) {
				floor2 = tryToOpenTile ( m, x2, y2, floor1 );
				if ( floor2 == 0 ) {
					return false;
				}
			}
			return FloorProvider.isConnectibleFloor ( floor1 ) && FloorProvider.isConnectibleFloor ( floor2 );
		}
	}
	
	/**
	 * Checks only values[0..end-1], i.e. the areas already placed before index end.
	 */
	private boolean arrayContains ( int[] values, int end, int value ) {
		int i;
		
		for ( i = 0; i < end; ++i ) {
			if ( values [ i ] == value ) {
				return true;
			}
		}
		
		return false;
	}
}

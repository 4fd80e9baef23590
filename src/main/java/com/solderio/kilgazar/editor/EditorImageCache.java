/*
 * Holds editor tile sheets as static images loaded directly from files under res/drawable.
 * cacheImages fills one group of fields. The map group picks floor and overlay sheets by the
 * loaded map's type and falls back to forest when no map is loaded; the game group loads the wall,
 * corner, actor and object sheets. uncacheImages nulls the same fields, and getTileCount reports
 * how many whole tiles a sheet holds.
 */
package com.solderio.kilgazar.editor;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.provider.ImageCache;

import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;

public class EditorImageCache
{
	/**
	 * Shared by the editor's drawing code; each field stays null until its group is cached, and
	 * becomes null again after uncaching.
	 */
	public static Image floorImage;
	public static Image overlayImage;
	public static Image wallImage;
	public static Image cornerImage;
	public static Image actorsImage;
	public static Image objectsImage;
	
	public static Image getImage(String resourceName)
	{
		String path = "res/drawable/" + resourceName;
		
		// Reporting does not stop the load: an ImageIcon is still built from the path and its
		// image returned.
		if (!(new File(path).exists()))
			Global.reportException("File does not exist: " + resourceName);
		
		ImageIcon icon = new ImageIcon(path);
		
		return icon.getImage();
	}
	
	public static void cacheImages(int imageGroup)
	{
		switch (imageGroup)
		{
			case ImageCache.IMAGE_GROUP_MAP:
				int mapType;
				
				// With no map loaded the forest sheets are used, so the default case below is
				// reached only when a map is loaded.
				if (GameState.map == null)
					mapType = Map.MAP_TYPE_FOREST;
				else
					mapType = GameState.map.getMapType();
				
				switch (mapType)
				{
				case Map.MAP_TYPE_FOREST:
					floorImage = EditorImageCache.getImage("floor_forest.png");
					overlayImage = EditorImageCache.getImage("overlay_forest.png");
					break;
				case Map.MAP_TYPE_DUNGEON:
					floorImage = EditorImageCache.getImage("floor_dungeon.png");
					overlayImage = EditorImageCache.getImage("overlay_dungeon.png");
					break;
				case Map.MAP_TYPE_CASTLE:
					floorImage = EditorImageCache.getImage("floor_castle.png");
					overlayImage = EditorImageCache.getImage("overlay_castle.png");
					break;
				case Map.MAP_TYPE_UNDERWORLD:
					floorImage = EditorImageCache.getImage("floor_underworld.png");
					overlayImage = EditorImageCache.getImage("overlay_underworld.png");
						break;
				default:
					Global.reportException("Unknown map type: " + GameState.map.getMapType());
					break;
				}
				break;
			case ImageCache.IMAGE_GROUP_GAME:
				wallImage = EditorImageCache.getImage("walls_flats.png");
				cornerImage = EditorImageCache.getImage("walls_corners.png");
				actorsImage = EditorImageCache.getImage("actors.png");
				objectsImage = EditorImageCache.getImage("objects.png");
				break;
		}
	}
	
	public static void uncacheImages(int imageGroup)
	{
		switch (imageGroup)
		{
		case ImageCache.IMAGE_GROUP_MAP:
			floorImage = null;
			overlayImage = null;
			break;
		case ImageCache.IMAGE_GROUP_GAME:
			wallImage = null;
			cornerImage = null;
			actorsImage = null;
			objectsImage = null;
			break;
		}
	}
	
	public static void uncacheAllImages()
	{
		// The global, menu and status bar groups match no case in uncacheImages, so only the game
		// and map groups are cleared.
		uncacheImages(ImageCache.IMAGE_GROUP_GLOBAL);
		uncacheImages(ImageCache.IMAGE_GROUP_MENU);
		uncacheImages(ImageCache.IMAGE_GROUP_STATUS_BAR_PARTS);
		uncacheImages(ImageCache.IMAGE_GROUP_GAME);
		uncacheImages(ImageCache.IMAGE_GROUP_MAP);
	}
	
	public static int getTileCount(Image image)
	{
		// Integer division drops partial tiles, e.g. a sheet 3.5 tiles wide and 2 tiles high
		// counts 3 * 2 = 6.
		int tilesWide = image.getWidth(null) / ImageCache.TILE_SIZE;
		int tilesHigh = image.getHeight(null) / ImageCache.TILE_SIZE;
		
		return tilesWide * tilesHigh;
	}
}

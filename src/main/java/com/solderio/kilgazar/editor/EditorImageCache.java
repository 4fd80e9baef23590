package com.solderio.kilgazar.editor;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.GameState;

import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;

public class EditorImageCache
{
	public static Image floorImage;
	public static Image overlayImage;
	public static Image wallImage;
	public static Image cornerImage;
	public static Image actorsImage;
	public static Image objectsImage;
	
	public static Image getImage(String resourceName)
	{
		// Paths are relative to the working directory; a missing file is reported but loading
		// still goes ahead.
		String path = "res/drawable/" + resourceName;
		
		if (!(new File(path).exists()))
			Global.reportException("File does not exist: " + resourceName);
		
		ImageIcon icon = new ImageIcon(path);
		
		return icon.getImage();
	}
	
	public static void cacheImages(int imageGroup)
	{
		switch (imageGroup)
		{
			case 4:
				int mapType;
				
				// With no map loaded, the type 0 images are used.
				if (GameState.map == null)
					mapType = 0;
				else
					mapType = GameState.map.getMapType();
				
				switch (mapType)
				{
				case 0:
					floorImage = EditorImageCache.getImage("floor_forest.png");
					overlayImage = EditorImageCache.getImage("overlay_forest.png");
					break;
				case 1:
					floorImage = EditorImageCache.getImage("floor_dungeon.png");
					overlayImage = EditorImageCache.getImage("overlay_dungeon.png");
					break;
				case 2:
					floorImage = EditorImageCache.getImage("floor_castle.png");
					overlayImage = EditorImageCache.getImage("overlay_castle.png");
					break;
				case 3:
					floorImage = EditorImageCache.getImage("floor_underworld.png");
					overlayImage = EditorImageCache.getImage("overlay_underworld.png");
						break;
				default:
					// Unreachable when map is null, since that case always chooses type 0.
					Global.reportException("Unknown map type: " + GameState.map.getMapType());
					break;
				}
				break;
			case 3:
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
		case 4:
			floorImage = null;
			overlayImage = null;
			break;
		case 3:
			wallImage = null;
			cornerImage = null;
			actorsImage = null;
			objectsImage = null;
			break;
		}
	}
	
	public static void uncacheAllImages()
	{
		// Groups 1, 2 and 5 match no case in uncacheImages, so only groups 3 and 4 are cleared.
		uncacheImages(1);
		uncacheImages(2);
		uncacheImages(5);
		uncacheImages(3);
		uncacheImages(4);
	}
	
	public static int getTileCount(Image image)
	{
		// Tiles are 64 pixels square; a 256x128 sheet holds 4*2 = 8 tiles. Partial tiles are
		// dropped, and an image not yet loaded may report a negative size.
		int tilesWide = image.getWidth(null) / 64;
		int tilesHigh = image.getHeight(null) / 64;
		
		return tilesWide * tilesHigh;
	}
}

/*
 * Loads images from res/drawable, turning most of them into textures through the texture loader,
 * and keeps them in public fields grouped by screen. Each group constant selects a set of fields:
 * cacheImages fills that set and uncacheImages, given the same constant, releases it, while other
 * code reads the fields between the two calls. The draw overloads all lead to one method that
 * sends four corners in pixel space with normalized texture coordinates; the drawImage variants
 * bind a texture and wrap one quad in glBegin/glEnd, and the bare draw variants expect the caller
 * to have done both. Custom mouse cursors are cut from a 32-pixel sprite sheet when the global
 * group loads and destroyed when it unloads.
 */
package com.solderio.kilgazar.provider;

import static org.lwjgl.opengl.GL11.*;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.GameState;
import com.solderio.kilgazar.map.Map;
import com.solderio.kilgazar.utils.Texture;
import com.solderio.kilgazar.utils.TextureLoader;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.swing.ImageIcon;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Cursor;

public class ImageCache {
	/**
	 * Sprite sheets are cut into square tiles of this many pixels; getTileCount and the spell icon
	 * offsets depend on it.
	 */
	public static final int TILE_SIZE = 64;
	public static final int HALF_TILE_SIZE = TILE_SIZE / 2;
	
	// Menu images.
	public Texture menuBackground;
	public Texture menuHeaders;
	public Texture menuButtons;
	public Texture menuButtonOverlays;
	public Texture menuCharacterButtons;
	public Texture menuSmallButtons;
	public Texture logo;

	// Status bar images.
	public Image statusBarBackgroundImage;
	public Image statusBarBevelImage;
	public Image statusTextAreaImage;
	public Texture iconsImage;
	public Texture achievementsImage;
	public Texture healthAndManaBarImage;

	// Window images.
	public Texture mapBackgroundImage;
	public Texture spellBookBackgroundImage;
	public Texture inventoryBackgroundImage;
	public Texture inventorySelectionImage;
	public Texture playerInfoImage;
	public Texture inputboxImage;
	public Texture specialAbilityImage;
	public Texture letterImage;
	public Texture largeLetterImage;

	// Map images.
	public Texture floorImage;
	public Texture overlayImage;
	public Texture wallImage;
	public Texture cornerImage;

	// Object images.
	public Texture actorsImage;
	public Texture objectsImage;
	public Texture spellIconImage;

	// Animation images.
	public Texture animationImage;
	public Texture laughImage;
	public Texture smokeImage;
	public Texture smallExplosionImage;
	public Texture largeExplosionImage;
	public Texture shadowImage;
	public Texture projectilesImage;
	public Texture cloudImage;
	
	// Custom cursors
	public Cursor[] cursor = new Cursor[8];
	public boolean useCustomCursors = false;
	/**
	 * Has no slot in the cursor array, since it lies outside 0 to 7.
	 */
	public static final int SYSTEM_CURSOR = -1;
	public static final int DEFAULT_CURSOR = 0;
	public static final int HAND_CURSOR = 1;
	public static final int GRAB_CURSOR = 2;
	public static final int NO_WAY_CURSOR = 3;
	public static final int MOVE_CURSOR = 4;
	public static final int MELEE_CURSOR = 5;
	public static final int PROJECTILE_CURSOR = 6;
	public static final int MAGIC_CURSOR = 7;
	
	private static final int CURSOR_SIZE = 32;

	/**
	 * Arguments for cacheImages and uncacheImages; any other value matches no case, so nothing is
	 * loaded or freed.
	 */
	public static final int IMAGE_GROUP_STARTUP = 0;
	public static final int IMAGE_GROUP_GLOBAL = 1;
	public static final int IMAGE_GROUP_MENU = 2;
	public static final int IMAGE_GROUP_GAME = 3;
	public static final int IMAGE_GROUP_MAP = 4;
	public static final int IMAGE_GROUP_STATUS_BAR_PARTS = 5;

	/**
	 * Tries a file relative to the working directory first, then the classpath. ImageIcon waits
	 * for the image to load, so its width and height are known right after loading and can be
	 * logged.
	 */
	public static Image getImage(String resourceName) throws IOException {
		String path = "res/drawable/" + resourceName;
		ImageIcon icon;

		if (new File(path).exists()) {
			icon = new ImageIcon(path);
		} else {
			icon = new ImageIcon(ImageCache.class.getClassLoader().getResource(path));
		}

		Image image = icon.getImage();

		if (image == null) {
			throw new IOException("Unable to load image: " + resourceName);
		}
		Global.debug.printf("%s => %dx%d%n", resourceName, image.getWidth(null), image.getHeight(null));
		Global.game.refresh();
		
		return image;
	}

	/**
	 * The image is redrawn into an ARGB BufferedImage so every source format yields the same
	 * packed int pixels. Each pixel is then written as four bytes in R, G, B, A order, row by row
	 * from the top; for example 0x80FF2010 becomes FF 20 10 80.
	 */
	public static ByteBuffer getImageByteBuffer(String resourceName) throws IOException {
		Image img = getImage(resourceName);
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);

		Graphics g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();

		// Get the pixel data from the Image
		int bytesPerPixel = 4;
		int imageWidth = bi.getWidth();
		int imageHeight = bi.getHeight();
		int[] pixels = new int[imageWidth * imageHeight];
		bi.getRGB(0, 0, imageWidth, imageHeight, pixels, 0, imageWidth);

		// Put it in a ByteBuffer for OpenGL.
		int bufferSize = imageWidth * imageHeight * bytesPerPixel;
		ByteBuffer imageBuffer = BufferUtils.createByteBuffer(bufferSize);
		// srcIndex runs through the whole pixel array without stopping, while dstIndex restarts
		// each row at y * width * 4; with no row padding the two stay in step.
		int srcIndex = 0;
		for (int y = 0; y < imageHeight; y++) {
			int dstIndex = y * imageWidth * bytesPerPixel;
			for (int x = 0; x < imageWidth; x++) {
				imageBuffer.put(dstIndex, (byte) ((pixels[srcIndex] >> 16) & 0xFF)); // Red component
				imageBuffer.put(dstIndex + 1, (byte) ((pixels[srcIndex] >> 8) & 0xFF)); // Green component
				imageBuffer.put(dstIndex + 2, (byte) (pixels[srcIndex] & 0xFF)); // Blue component
				imageBuffer.put(dstIndex + 3, (byte) ((pixels[srcIndex] >> 24) & 0xFF)); // Alpha component

				srcIndex++;
				dstIndex += bytesPerPixel;
			}
		}

		// The absolute puts never move the position, so flip sets the limit to 0; the next line
		// restores the limit to the full size, without which the buffer would read as empty.
		imageBuffer.flip();
		imageBuffer.limit(bufferSize);
		
		return imageBuffer;
	}

	/**
	 * Logs both the image size and the texture size, because the draw methods divide by the
	 * texture size when they compute texture coordinates.
	 */
	private Texture getTexture(String resourceName) {
		String path = "res/drawable/" + resourceName;
		Texture texture = TextureLoader.getTexture(path);
		Global.debug.printf("%s (%d) => %dx%d => %dx%d%n", resourceName, texture.getTextureID(),
				texture.getImageWidth(), texture.getImageHeight(), texture.getTextureWidth(), texture.getTextureHeight());
		
		return texture;
	}
	
	/**
	 * Copies one width by height cell at (x, y) into an ARGB image with its rows flipped (the
	 * destination y runs from height down to 0). For that reason the hotspot's y is measured from
	 * the opposite edge: a hotspot at y 1 in a 32-pixel cell is passed as 31. The pixels go into a
	 * direct IntBuffer for the LWJGL Cursor.
	 */
	private static Cursor getCursor(Image image, int x, int y, int width, int height, int xHotSpot, int yHotSpot) {
		BufferedImage cursorImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = cursorImage.getGraphics();
        // drawImage returns false while the source is still loading, so this loop sleeps 1 ms and
        // retries until the copy finishes; an interrupt does not end the wait.
        while (!g.drawImage(image, 0, height, width, 0, x, y, x + width, y + height, null)) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) { }
        }

		// Convert to int buffer.
		int[] pixels = new int[width * height];
		cursorImage.getRGB(0, 0, width, height, pixels, 0, width);

		IntBuffer buffer = BufferUtils.createIntBuffer(pixels.length);

		for (int index = 0; index < pixels.length; index++) {
			buffer.put(pixels[index]);
		}
		// Relative puts have moved the position to the end; flip sets the limit there and rewinds
		// the position to 0.
		buffer.flip();
		buffer.limit(pixels.length);

		try {
			System.out.printf("getCursor: %d x %d, %d x %d; %d x %d\n", x, y, width, height, xHotSpot, yHotSpot);
			// Reports the failure and returns null on failure rather than throwing, so a slot in
			// the cursor array can end up null.
			return new Cursor(width, height, xHotSpot, height - yHotSpot, 1, buffer, null);
		} catch (LWJGLException e) {
			Global.reportException(e);
			return null;
		}
	}

	private void createCursors() {
		// Cleared first so that every early return below leaves custom cursors turned off.
		useCustomCursors = false;
		
	    // The cursor needs one-bit transparency, and a 32-pixel size must lie within the range the
	    // system allows; without both, no cursors are built.
	    if ((Cursor.getCapabilities() & Cursor.CURSOR_ONE_BIT_TRANSPARENCY) != Cursor.CURSOR_ONE_BIT_TRANSPARENCY) {
	    	// Not supported.
            return;
	    }
	    
	    if (CURSOR_SIZE < Cursor.getMinCursorSize()
	    		|| CURSOR_SIZE > Cursor.getMaxCursorSize()) {
	    	// Not a valid cursor size.
	    	return;
	    }
	    
		try {
			Image cursorImage = getImage("cursors_32.png");
			assert cursorImage != null;
			
			for (int index = 0; index < cursor.length; index++) {
				// Four cursors per row: index 5 gives x = 32 and y = 32, the second cell of the
				// second row.
				int x = (index % 4) * CURSOR_SIZE;
				int y = (index / 4) * CURSOR_SIZE;
				int xHotSpot;
				int yHotSpot;
				
				// Hand, grab, no-way and move have their hotspot at the cell centre (16, 16). All
				// the others use (1, 1), near the top-left corner.
				switch (index) {
				case HAND_CURSOR:
				case GRAB_CURSOR:
				case NO_WAY_CURSOR:
				case MOVE_CURSOR:
					xHotSpot = CURSOR_SIZE / 2;
					yHotSpot = CURSOR_SIZE / 2;
					break;
					
				default:
					xHotSpot = 1;
					yHotSpot = 1;
					break;
				}
				
				cursor[index] = getCursor(cursorImage, x, y, CURSOR_SIZE, CURSOR_SIZE, xHotSpot, yHotSpot);
			}
			cursorImage = null;
			useCustomCursors = true;
		} catch (Exception ex) {
			destroyCursors();
			Global.reportException(ex);
		}
	}

	/**
	 * The null checks let this run after a partial build, or run twice.
	 */
	private void destroyCursors() {
		for (int index = 0; index < cursor.length; index++) {
			if (cursor[index] != null) {
				cursor[index].destroy();
				cursor[index] = null;
			}
		}
	}
	
	/**
	 * Loading a group assigns its fields without deleting the textures they held before. The load
	 * time of each call is logged in milliseconds, even for a group value that matches no case.
	 */
	public void cacheImages(int imageGroup) {
		int mapType;
		long start = System.currentTimeMillis();
		
		Global.debug.println("Caching image group: " + imageGroup);
		
		switch (imageGroup) {
		case IMAGE_GROUP_STARTUP:
			letterImage = getTexture("text_letters_16x20.png");
			break;
			
		case IMAGE_GROUP_GLOBAL:
			largeLetterImage = getTexture("large_text.png");
			actorsImage = getTexture("actors.png");
			iconsImage = getTexture("statusbar/icons.png");
			achievementsImage = getTexture("achievements.png");
			healthAndManaBarImage = getTexture("statusbar/health_mana_bars.png");
			specialAbilityImage = getTexture("statusbar/special_ability.png");
			// Cursors belong to the global group and are destroyed when that group is uncached.
			createCursors();
			break;

		case IMAGE_GROUP_MENU:
			menuBackground = getTexture("menu/background.png");
			menuHeaders = getTexture("menu/headers.png");
			menuButtons = getTexture("menu/buttons_gray.png");
			menuButtonOverlays = getTexture("menu/button_overlays.png");
			menuCharacterButtons = getTexture("menu/character_buttons.png");
			menuSmallButtons = getTexture("menu/small_buttons.png");
			logo = getTexture("menu/logo.png");
			break;

		case IMAGE_GROUP_GAME:
			mapBackgroundImage = getTexture("windows/map.png");
			spellBookBackgroundImage = getTexture("windows/spell_book.png");
			inventoryBackgroundImage = getTexture("windows/inventory.png");
			inventorySelectionImage = getTexture("windows/inventory_selection.png");
			playerInfoImage = getTexture("windows/player_info.png");
			inputboxImage = getTexture("windows/inputbox.png");
			animationImage = getTexture("animations.png");
			largeExplosionImage = getTexture("explosion_big.png");
			smallExplosionImage = getTexture("explosion_small.png");
			smokeImage = getTexture("smoke.png");
			shadowImage = getTexture("shadow.png");
			laughImage = getTexture("player_died_laugh.png");
			wallImage = getTexture("walls_flats.png");
			cornerImage = getTexture("walls_corners.png");
			spellIconImage = getTexture("spells.png");
			objectsImage = getTexture("objects.png");
			projectilesImage = getTexture("projectiles.png");
			cloudImage = getTexture("cloud.png");
			break;

		case IMAGE_GROUP_MAP:
			// When there is no map, forest is used.
			mapType = (GameState.map == null ? Map.MAP_TYPE_FOREST : GameState.map.getMapType());
			switch (mapType) {
			case Map.MAP_TYPE_FOREST:
				floorImage = getTexture("floor_forest.png");
				overlayImage = getTexture("overlay_forest.png");
				break;

			case Map.MAP_TYPE_DUNGEON:
				floorImage = getTexture("floor_dungeon.png");
				overlayImage = getTexture("overlay_dungeon.png");
				break;

			case Map.MAP_TYPE_CASTLE:
				floorImage = getTexture("floor_castle.png");
				overlayImage = getTexture("overlay_castle.png");
				break;

			case Map.MAP_TYPE_UNDERWORLD:
				floorImage = getTexture("floor_underworld.png");
				overlayImage = getTexture("overlay_underworld.png");
				break;

			default:
				// Reached only with a non-null map, because a null map selects forest, which has
				// its own case. floorImage and overlayImage keep their previous values.
				Global.reportException("Unknown map type: " + GameState.map.getMapType());
				break;
			}
			break;

		case IMAGE_GROUP_STATUS_BAR_PARTS:
			// These are AWT Images, not textures. A failure is reported, and any parts loaded
			// before it stay assigned.
			try {
				statusBarBackgroundImage = getImage("statusbar/status_bar_background.png");
				statusBarBevelImage = getImage("statusbar/status_bar_bevel.png");
				statusTextAreaImage = getImage("statusbar/status_text_area.png");
			} catch (Exception ex) {
				Global.reportException(ex);
			}
			break;
		}
		
		Global.debug.printf("----->  Load time: %d%n", System.currentTimeMillis() - start);
	}

	/**
	 * For each texture group, only its first field is checked, as a sign that the whole group was
	 * loaded; this relies on cacheImages filling every field of the group together. The status bar
	 * parts hold no GL texture, so they are only dereferenced.
	 */
	public void uncacheImages(int imageGroup) {
		Global.debug.println("Uncaching image group: " + imageGroup);
		
		switch (imageGroup) {
		case IMAGE_GROUP_STARTUP:
			if (letterImage != null) {
				letterImage.delete();
				letterImage = null;
			}
			break;
			
		case IMAGE_GROUP_GLOBAL:
			if (largeLetterImage != null) {
				largeLetterImage.delete();
				largeLetterImage = null;
				
				actorsImage.delete();
				actorsImage = null;
				
				iconsImage.delete();
				iconsImage = null;
				
				achievementsImage.delete();
				achievementsImage = null;
				
				healthAndManaBarImage.delete();
				healthAndManaBarImage = null;
				
				specialAbilityImage.delete();
				specialAbilityImage = null;
			}
			// Runs whether or not the global textures were loaded.
			destroyCursors();
			break;

		case IMAGE_GROUP_MENU:
			if (menuBackground != null) {
				menuBackground.delete();
				menuBackground = null;

				menuHeaders.delete();
				menuHeaders = null;

				menuButtons.delete();
				menuButtons = null;

				menuButtonOverlays.delete();
				menuButtonOverlays = null;

				menuCharacterButtons.delete();
				menuCharacterButtons = null;

				menuSmallButtons.delete();
				menuSmallButtons = null;

				logo.delete();
				logo = null;
			}
			break;

		case IMAGE_GROUP_GAME:
			if (mapBackgroundImage != null) {
				mapBackgroundImage.delete();
				mapBackgroundImage = null;

				spellBookBackgroundImage.delete();
				spellBookBackgroundImage = null;

				inventoryBackgroundImage.delete();
				inventoryBackgroundImage = null;

				inventorySelectionImage.delete();
				inventorySelectionImage = null;

				playerInfoImage.delete();
				playerInfoImage = null;

				inputboxImage.delete();
				inputboxImage = null;

				animationImage.delete();
				animationImage = null;

				largeExplosionImage.delete();
				largeExplosionImage = null;

				smallExplosionImage.delete();
				smallExplosionImage = null;

				smokeImage.delete();
				smokeImage = null;

				shadowImage.delete();
				shadowImage = null;

				laughImage.delete();
				laughImage = null;

				wallImage.delete();
				wallImage = null;

				cornerImage.delete();
				cornerImage = null;

				spellIconImage.delete();
				spellIconImage = null;

				objectsImage.delete();
				objectsImage = null;
				
				projectilesImage.delete();
				projectilesImage = null;
				
				cloudImage.delete();
				cloudImage = null;
			}
			break;

		case IMAGE_GROUP_MAP:
			if (floorImage != null) {
				floorImage.delete();
				floorImage = null;

				overlayImage.delete();
				overlayImage = null;
			}
			break;

		case IMAGE_GROUP_STATUS_BAR_PARTS:
			statusBarBackgroundImage = null;
			statusBarBevelImage = null;
			statusTextAreaImage = null;
			break;
		}
	}

	/**
	 * The startup group is not included, so letterImage survives this call.
	 */
	public void uncacheAllImages() {
		uncacheImages(IMAGE_GROUP_GLOBAL);
		uncacheImages(IMAGE_GROUP_MENU);
		uncacheImages(IMAGE_GROUP_GAME);
		uncacheImages(IMAGE_GROUP_MAP);
		uncacheImages(IMAGE_GROUP_STATUS_BAR_PARTS);
	}

	/**
	 * Integer division drops partial tiles: a 200 by 130 image gives 3 * 2 = 6.
	 */
	public static int getTileCount(Image image) {
		int tilesWide = image.getWidth(null) / TILE_SIZE;
		int tilesHigh = image.getHeight(null) / TILE_SIZE;

		return tilesWide * tilesHigh;
	}
	
	/**
	 * Uses the image size, not the texture size, so any extra texture area is not counted.
	 */
	public static int getTileCount(Texture texture) {
		int tilesWide = texture.getImageWidth() / TILE_SIZE;
		int tilesHigh = texture.getImageHeight() / TILE_SIZE;

		return tilesWide * tilesHigh;
	}

	public void drawImage(Texture texture, Rectangle bounds) {
		// The source rectangle starts at the texture origin with the destination's size, so the
		// top-left part is drawn at 1:1 scale.
		drawImage(texture, bounds, new Rectangle(0, 0, bounds.width, bounds.height));
	}

	public void drawImage(Texture texture, Rectangle destBounds, Rectangle srcBounds) {
		// The texture is bound before glBegin because glBindTexture is not allowed between glBegin
		// and glEnd.
		glBindTexture(GL_TEXTURE_2D, texture.getTextureID());
		glBegin(GL_QUADS);
		draw(texture, destBounds, srcBounds);
		glEnd();
	}

	public void drawImage(Texture texture, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2) {
		glBindTexture(GL_TEXTURE_2D, texture.getTextureID());
		glBegin(GL_QUADS);
		draw(dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, texture.getTextureWidth(), texture.getTextureHeight());
		glEnd();
	}

	public void drawImage(Texture texture, int dx1, int dy1, int dx2, int dy2, Rectangle srcBounds) {
		// Turns the width and height form into corner coordinates.
		drawImage(texture, dx1, dy1, dx2, dy2, srcBounds.x, srcBounds.y, srcBounds.x + srcBounds.width,
				srcBounds.y + srcBounds.height);
	}

	/**
	 * Emits only the vertices. The caller must already have bound the texture and called
	 * glBegin(GL_QUADS), which lets several quads from one texture share a single begin/end pair.
	 */
	public void draw(Texture texture, Rectangle destBounds, Rectangle srcBounds) {
		draw(destBounds.x, destBounds.y, destBounds.x + destBounds.width, destBounds.y + destBounds.height, srcBounds.x,
				srcBounds.y, srcBounds.x + srcBounds.width, srcBounds.y + srcBounds.height, texture.getTextureWidth(),
				texture.getTextureHeight());
	}

	public void draw(int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, int textureWidth,
			int textureHeight) {
		// Texture coordinates are pixel positions divided by the texture size: x 64 on a 512-wide
		// texture gives 0.125.
		draw(dx1, dy1, dx2, dy2, (float) sx1 / textureWidth, (float) sy1 / textureHeight,
				(float) sx2 / textureWidth, (float) sy2 / textureHeight);
	}

	/**
	 * Corners go in the order (x1,y1), (x2,y1), (x2,y2), (x1,y2), so the quad follows its
	 * perimeter without crossing itself. Each glTexCoord2f comes before its glVertex2f, because a
	 * vertex takes the current texture coordinate.
	 */
	public void draw(int dx1, int dy1, int dx2, int dy2, float sx1, float sy1, float sx2, float sy2) {
		glTexCoord2f(sx1, sy1);
		glVertex2f(dx1, dy1);

		glTexCoord2f(sx2, sy1);
		glVertex2f(dx2, dy1);

		glTexCoord2f(sx2, sy2);
		glVertex2f(dx2, dy2);

		glTexCoord2f(sx1, sy2);
		glVertex2f(dx1, dy2);
	}
}

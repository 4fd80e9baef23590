package com.solderio.kilgazar.utils;

import com.solderio.kilgazar.Global;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.swing.ImageIcon;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class TextureLoader {
	/**
	 * A one-element buffer reused by every createTextureID call. GL calls must run on the thread
	 * holding the GL context.
	 */
	private static IntBuffer textureIDBuffer = BufferUtils.createIntBuffer(1);
	
	/**
	 * Loads on a worker thread. getBufferedImage returns null until run has finished.
	 */
	public static class ImageLoader implements Runnable {
		private BufferedImage bufferedImage;
		private String resourceName;
		
		public ImageLoader(String resourceName) {
			this.resourceName = resourceName;
		}
		
		@Override
		public void run() {
			bufferedImage = loadImage(resourceName);
		}
		
		public BufferedImage getBufferedImage() {
			return bufferedImage;
		}
		
		private BufferedImage loadImage(String ref) {		
			ImageIcon icon;
			// A file on disk wins over a classpath resource with the same name.
			if (new File(ref).exists()) {
				icon = new ImageIcon(ref);
			} else {
				icon = new ImageIcon(TextureLoader.class.getClassLoader().getResource(ref));
			}
			Image img = icon.getImage();
			icon = null;
			
			// Redrawn into 4-byte ABGR, so the colour model always has alpha and these textures
			// are always uploaded as RGBA.
			BufferedImage bufferedImage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
			Graphics g = bufferedImage.getGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			g = null;
			img = null;		
			return bufferedImage;
		}
	}
	
	/**
	 * Create a new texture OpenGL ID. 
	 * 
	 * @return the created OpenGL ID
	 */
	private static int createTextureID() { 
		GL11.glGenTextures(textureIDBuffer);
		return textureIDBuffer.get(0); 
	}
	
	/**
	 * @param resourceName The location of the resource to load
	 * @return The loaded texture
	 */
	public static Texture getTexture(String resourceName) {
		return getTexture(resourceName, GL11.GL_TEXTURE_2D, GL11.GL_RGBA, GL11.GL_NEAREST, GL11.GL_NEAREST);
	}
	
	public static Texture getMergedTexture(String resourceName1, String resourceName2) {
		// Reads file paths only, not classpath resources, on the calling thread and without
		// refreshing the game.
		Image img1 = new ImageIcon(resourceName1).getImage();
		Image img2 = new ImageIcon(resourceName2).getImage();
		// img2 goes under img1. 64x32 and 48x16 give 64x48, and the narrower image leaves
		// transparent space on its right.
		int width = Math.max(img1.getWidth(null), img2.getWidth(null));
		int height = img1.getHeight(null) + img2.getHeight(null);
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = bufferedImage.getGraphics();
		g.drawImage(img1, 0, 0, null);
		g.drawImage(img2, 0, img1.getHeight(null), null);
		g.dispose();
		g = null;
		img1 = null;
		img2 = null;
		
		return getTexture(bufferedImage, GL11.GL_TEXTURE_2D, GL11.GL_RGBA, GL11.GL_NEAREST, GL11.GL_NEAREST);
	}
	
	/**
	 * Load a texture
	 * 
	 * @param resourceName The location of the resource to load
	 * @param target The GL target to load the texture against
	 * @param dstPixelFormat The pixel format of the screen
	 * @param minFilter The minimising filter
	 * @param magFilter The magnification filter
	 * @return The loaded texture
	 */
	public static Texture getTexture(String resourceName, int target, int dstPixelFormat, int minFilter, int magFilter) {
		BufferedImage bufferedImage = loadImage(resourceName);
		return getTexture(bufferedImage, target, dstPixelFormat, minFilter, magFilter);
	}
	
	private static BufferedImage loadImage(String ref) {
		ImageLoader loader = new ImageLoader(ref);
		Thread t = new Thread(loader);
		t.start();
		// Keep the game refreshing while the image loads in the background
		while (t.isAlive()) {
			Global.game.refresh();
		}
		Global.game.refresh();
		// Seeing isAlive return false makes the worker's write to bufferedImage visible to this
		// thread.
		return loader.getBufferedImage();
	}
	
	public static Texture getTexture(BufferedImage bufferedImage) {
		return getTexture(bufferedImage, GL11.GL_TEXTURE_2D, GL11.GL_RGBA, GL11.GL_NEAREST, GL11.GL_NEAREST);
	}
	
	private static Texture getTexture(BufferedImage bufferedImage,
									  int target,
									  int dstPixelFormat,
									  int minFilter,
									  int magFilter) {
		int textureID = createTextureID();
		Texture texture = new Texture(target, textureID, bufferedImage.getColorModel().hasAlpha());
		
		ByteBuffer textureBuffer = convertImageData(bufferedImage, texture);
		
		// Bind and set up the generated texture ID
		GL11.glBindTexture(target, textureID); 
		if (target == GL11.GL_TEXTURE_2D) {
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MIN_FILTER, minFilter); 
			GL11.glTexParameteri(target, GL11.GL_TEXTURE_MAG_FILTER, magFilter); 
		}
		
		// Must match the 3 or 4 bytes per pixel written by convertImageData.
		int srcPixelFormat = bufferedImage.getColorModel().hasAlpha() ? GL11.GL_RGBA : GL11.GL_RGB;

		// Uploads the padded power-of-two size. The image fills the first rows and columns, and
		// the rest of the buffer stays zero.
		GL11.glTexImage2D(target,
				     0, 
				     dstPixelFormat, 
				     texture.getTextureWidth(), 
				     texture.getTextureHeight(), 
				     0, 
				     srcPixelFormat,
				     GL11.GL_UNSIGNED_BYTE, 
				     textureBuffer);
		
		textureBuffer = null;
		return texture;
	}
	
	/**
	 * Get a buffer that contains texture bytes
	 * 
	 * @return A buffer that contains texture bytes
	 */
	private static ByteBuffer convertImageData(BufferedImage bufferedImage, Texture texture) {
		ByteBuffer imageBuffer;
		int imageHeight;
		int imageWidth;
		// Starting at 2 makes 2 the smallest side. A 100x30 image gives 128x32 and a 1x1 image
		// gives 2x2.
		int texWidth = 2;
		int texHeight = 2;
		
		// Find the closest power of 2 for the width and height
		// of the produced texture
		imageWidth = bufferedImage.getWidth();
		imageHeight = bufferedImage.getHeight();
		while (texWidth < imageWidth) {
			texWidth *= 2;
		}
		while (texHeight < imageHeight) {
			texHeight *= 2;
		}
		
		// Record the texture and image dimensions
		texture.setTextureHeight(texHeight);
		texture.setTextureWidth(texWidth);
		texture.setWidth(imageWidth);
		texture.setHeight(imageHeight);
		boolean hasAlpha = bufferedImage.getColorModel().hasAlpha();
		
		int components;
		if (hasAlpha) {
			components = 4;
		} else {
			components = 3;
		}
		
		int[] pixels = new int[imageWidth * imageHeight];
		bufferedImage.getRGB(0, 0, imageWidth, imageHeight, pixels, 0, imageWidth);
		
		int pixelIndex;
		int serializePos = 0;
		// Sized for the whole padded texture: 128x32 with alpha is 16384 bytes.
		int flatSize = texWidth * texHeight * components;
		imageBuffer = BufferUtils.createByteBuffer(flatSize);
		
		for(int y = 0; y < imageHeight; y++) {
			// Each image row starts a padded texture row, so the padding ends each row instead of
			// shifting the next.
			pixelIndex = y * texWidth * components;
			for(int x = 0; x < imageWidth; x++) {
				// getRGB packs ARGB, and the bytes are written as R, G, B, then A.
				imageBuffer.put(pixelIndex, (byte) ((pixels[serializePos] >> 16) & 0xFF));
				imageBuffer.put(pixelIndex + 1, (byte) ((pixels[serializePos] >> 8) & 0xFF));
				imageBuffer.put(pixelIndex + 2, (byte) (pixels[serializePos] & 0xFF));
				
				if (hasAlpha) {
					imageBuffer.put(pixelIndex + 3, (byte) ((pixels[serializePos] >> 24) & 0xFF));
				}
				serializePos++;
				pixelIndex += components;
			}
		}
		// Absolute puts leave the position at 0, so flip alone would set the limit to 0. The limit
		// call restores the full size.
		imageBuffer.flip();		
		imageBuffer.limit(flatSize);
		
		return imageBuffer;
	}
}

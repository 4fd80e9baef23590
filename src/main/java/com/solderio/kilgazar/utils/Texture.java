package com.solderio.kilgazar.utils;

import com.solderio.kilgazar.Global;

import java.awt.Rectangle;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * An image uploaded as an OpenGL texture. The texture is padded to powers of two, so it can be
 * larger than the image it holds.
 */
public class Texture {

	/******************************************************
	 Variables
	******************************************************/
	private final int target;
	private final int textureID;
	/**
	 * The sizes stay 0 until the setters run; getTextureData needs the texture size set first.
	 */
	private int textureWidth;
	private int textureHeight;
	private int width;
	private int height;



	/******************************************************
	 Initialization
	******************************************************/
	// the texture data is read back as RGBA either way, so hasAlpha needs no keeping
	public Texture(int target, int textureID, boolean hasAlpha) {
		this.target = target;
		this.textureID = textureID;
	}

	public void delete() {
		// The ID names no texture after this, though the object keeps it.
		GL11.glDeleteTextures(textureID);
	}



	/******************************************************
	 Accessors
	******************************************************/
	public int getTextureID() {
		return textureID;
	}

	public int getTextureWidth() {
		return textureWidth;
	}

	public int getTextureHeight() {
		return textureHeight;
	}

	public int getImageWidth() {
		return width;
	}

	public int getImageHeight() {
		return height;
	}

	// RGBA, four bytes per pixel, rows as wide as the texture
	public byte[] getTextureData() {
		// A 100x50 image padded to 128x64 needs 128 * 64 * 4 = 32768 bytes.
		ByteBuffer buffer = BufferUtils.createByteBuffer(textureWidth * textureHeight * 4);
		// glGetTexImage reads the bound texture, so binding must come first; the texture stays
		// bound afterwards.
		GL11.glBindTexture(target, textureID);
		GL11.glGetTexImage(target, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
		byte[] data = new byte[buffer.capacity()];
		buffer.get(data);
		return data;
	}



	/******************************************************
	 Mutators
	******************************************************/
	public void setTextureWidth(int textureWidth) {
		this.textureWidth = textureWidth;
	}

	public void setTextureHeight(int textureHeight) {
		this.textureHeight = textureHeight;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}



	/******************************************************
	 Drawing
	******************************************************/
	// draws the whole image unscaled with its top-left corner at x, y
	public void draw(int x, int y) {
		// The rectangle uses the image size, so the power-of-two padding is never drawn.
		Global.images.drawImage(this, new Rectangle(x, y, width, height));
	}
}

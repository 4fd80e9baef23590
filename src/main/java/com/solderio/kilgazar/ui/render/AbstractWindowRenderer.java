package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.utils.Texture;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Abstract parent class for all rendering window UI components.
 */
public abstract class AbstractWindowRenderer {

	/**
	 * Draw an image to the screen.  The specified rectangle must be
	 * relative to the window's internal rectangle bounds.
	 * 
	 * @param image texture image to render
	 * @param destinationBounds render location rectangle relative to the window's internal rectangle
	 */
	protected void drawImage(Texture image, Rectangle destinationBounds)
	{
		// Copy first so that translate does not move the caller's rectangle, which callers may
		// reuse across frames.
		Rectangle newBounds = (Rectangle) destinationBounds.clone();
		// Shift from window-relative to screen coordinates by the inner window's top-left corner.
		newBounds.translate(Global.game.innerWindowBounds.x, Global.game.innerWindowBounds.y);
		Global.images.drawImage(image, newBounds);
	}

	/**
	 * Draw an image to the screen.  The specified rectangle must be
	 * relative to the window's internal rectangle bounds.
	 * 
	 * @param image texture image to render
	 * @param destinationBounds render location rectangle relative to the window's internal rectangle
	 * @param sourceBounds source image bounds in image pixels
	 */
	protected void drawImage(Texture image, Rectangle destinationBounds, Rectangle sourceBounds)
	{
		// Copy first so that translate does not move the caller's rectangle; sourceBounds is
		// passed through unchanged.
		Rectangle newBounds = (Rectangle) destinationBounds.clone();
		newBounds.translate(Global.game.innerWindowBounds.x, Global.game.innerWindowBounds.y);
		Global.images.drawImage(image, newBounds, sourceBounds);
	}

	/**
	 * Draw text to the screen.  The specified rectangle must be
	 * relative to the window's internal rectangle bounds.
	 * Uses TextRenderer.TEXT_ALIGN_CENTER.
	 * 
	 * @param value text to display
	 * @param destinationBounds render location rectangle relative to the window's internal rectangle
	 * @param type color type to draw
	 */
	protected void drawText(String value, Rectangle destinationBounds, int type)
	{
		drawText(value,destinationBounds,type,TextRenderer.TEXT_ALIGN_CENTER);
	}

	/**
	 * Draw text to the screen.  The specified rectangle must be
	 * relative to the window's internal rectangle bounds. 
	 * 
	 * @param value text to display
	 * @param destinationBounds render location rectangle relative to the window's internal rectangle
	 * @param type color type to draw
	 * @param alignment alignment of text within bounds
	 */
	protected void drawText(String value, Rectangle destinationBounds, int type, int alignment)
	{
		// The copy constructor serves the same purpose as clone above: the caller's rectangle is
		// left unchanged.
		Rectangle newBounds = new Rectangle(destinationBounds);
		newBounds.translate(Global.game.innerWindowBounds.x, Global.game.innerWindowBounds.y);
		Global.textRender.drawText(value,newBounds,type,alignment);
	}

	/**
	 * Draw text to the screen.  The specified rectangle must be
	 * relative to the window's internal rectangle bounds.
	 * Uses TextRenderer.TEXT_ALIGN_CENTER.
	 * 
	 * @param value text to display
	 * @param destinationBounds render location rectangle relative to the window's internal rectangle
	 * @param type color type to draw
	 */
	protected void drawText(int value, Rectangle destinationBounds, int type)
	{
		// Integers are drawn through the String overload, so they get the same alignment and
		// translation.
		drawText(Integer.valueOf(value).toString(),destinationBounds,type,TextRenderer.TEXT_ALIGN_CENTER);
	}

	/**
	 * Draw text to the screen.  The specified rectangle must be
	 * relative to the window's internal rectangle bounds.
	 * 
	 * @param value text to display
	 * @param destinationBounds render location rectangle relative to the window's internal rectangle
	 * @param type color type to draw
	 * @param alignment alignment of text within bounds
	 */
	protected void drawText(int value, Rectangle destinationBounds, int type, int alignment)
	{
		drawText(Integer.valueOf(value).toString(),destinationBounds,type,alignment);
	}

	/**
	 * Translate the specified point to be relative to the window's
	 * internal rectangle bounds.
	 * 
	 * @param point point to translate
	 * @return translated point
	 */
	protected Point translatePoint(Point point)
	{
		// Delegates to the coordinate overload; the caller's Point is not modified.
		return translatePoint(point.x, point.y);
	}

	/**
	 * Translate the specified point to be relative to the window's
	 * internal rectangle bounds.
	 * 
	 * @param x x-coordinate of point to translate
	 * @param y y-coordinate of point to translate
	 * @return translated point
	 */
	protected Point translatePoint(int x, int y)
	{
		// This is the reverse of the drawing methods: it subtracts the inner window offset to turn
		// a screen point into a window-relative one. For example, with the window at (100,50),
		// screen (130,70) becomes (30,20).
		return new Point(x - Global.game.innerWindowBounds.x,
				y - Global.game.innerWindowBounds.y);
	}

	/**
	 * Event dispatched when mouse moved. 
	 * 
	 * @param point mouse position
	 */
	public void handleMouseMoved(Point point)
	{
	}

	/**
	 * Event dispatched when mouse wheel moved. 
	 * 
	 * @param x mouse x-position
	 * @param y mouse y-position
	 * @param wheel amount of mouse wheel scrolled
	 */
	public void handleMouseWheelMoved(int x, int y, int wheel)
	{
	}

	/**
	 * Event dispatched when mouse released. 
	 * 
	 * @param point mouse position
	 */
	public void handleMouseReleased(Point point)
	{
	}

	/**
	 * Event dispatched when mouse dragged. 
	 * 
	 * @param point mouse position
	 */
	public void handleMouseDragged(Point point)
	{
	}

	/**
	 * Event dispatched when mouse pressed. 
	 * 
	 * @param point mouse position
	 */
	public void handleMousePressed(Point point)
	{
	}

	/**
	 * Render window. 
	 */
	public abstract void render();
	
	/**
	 * Notification that the window will be opened. 
	 */
	public abstract void openWindow();

	/**
	 * Notification that the window will be closed. 
	 */
	public void closeWindow()
	{
		// Subclasses that override closeWindow should call this so that no status, default or
		// hover message stays behind after the window closes.
		Global.game.statusBar.clear();
		Global.game.statusBar.clearDefaultMessage();
		Global.game.statusBar.clearHoverMessage();
	}
}

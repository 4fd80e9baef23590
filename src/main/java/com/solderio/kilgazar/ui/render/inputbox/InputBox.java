package com.solderio.kilgazar.ui.render.inputbox;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.game.KeyboardEx;
import com.solderio.kilgazar.ui.render.TextRenderer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Simple input box, also usable as a chat box.
 */
public class InputBox
{
	/** Whether the input box is currently in use. */
	private boolean active;

	/** Whether this input box is using chatbox mode. */
	private boolean isChatBox;

	/** Result text. */
	private String result;

	/** Caption text. Multiple lines allowed. */
	private String[] caption;

	/** Whether only numbers should be accepted in the input. */
	private boolean numbersOnly;

	/** Index of cursor position. May equal result.length. */
	private int cursorPosition;

	/**
	 * Window x where the result text begins; the cursor x is measured from here.
	 */
	private int resultLineLeft;

	/** Width of resultText in pixels. */
	private int resultLineWidth;

	/** Flash cursor only during 250 of every 500 tics. */
	private int flashTics;

	/** Constants for buttons. */
	public static final int BUTTON_OK     = 0;
	public static final int BUTTON_CANCEL = 1;

	/**
	 * Overall display bounds of this InputBox, relative to window.
	 */
	private Rectangle displayBounds = new Rectangle();

	/**
	 * Bounds for displaying result, relative to window.
	 */
	private Rectangle resultDrawBounds = new Rectangle();

	/**
	 * Bounds for displaying caption, relative to window.
	 */
	private Rectangle captionDrawBounds = new Rectangle();

	/**
	 * Bounds for cursor; x is relative to resultLineLeft, y relative to window.
	 */
	private Rectangle cursorBounds = new Rectangle(0, 0, 2, 16);

	private static final Dimension INPUTBOX_SIZE              = new Dimension(256, 128);
	private static final Dimension INPUTBOX_RESULT_SIZE       = new Dimension(128, 16);
	private static final Dimension INPUTBOX_CAPTION_SIZE      = new Dimension(256 - 26, 32);

	private static final Dimension CHATBOX_SIZE               = new Dimension(700, 24);
	private static final Dimension CHATBOX_RESULT_SIZE        = new Dimension(256, 16);
	private static final Dimension CHATBOX_CAPTION_SIZE       = new Dimension(256 - 26, 16);
	/**
	 * Space between the chat box edge and its content: (24 - 16) / 2 = 4.
	 */
	private static final int CHATBOX_PADDING                  = (CHATBOX_SIZE.height - CHATBOX_CAPTION_SIZE.height) / 2;
	private static final int BORDER_WIDTH                     = 2;

	private static final Rectangle CANCEL_BUTTON_BOUNDS       = new Rectangle(15, 87, 96, 26);
	private static final Rectangle OK_BUTTON_BOUNDS           = new Rectangle(145, 87, 96, 26);
	private static final Point RESULT_LOCATION                = new Point(64, 56);
	private static final Point CAPTION_LOCATION               = new Point(13, 13);

	protected ArrayList<InputBoxListener> listeners;

	public void addInputBoxListener(InputBoxListener listener)
	{
		if (listeners == null)
			listeners = new ArrayList<InputBoxListener>();

		listeners.add(listener);
	}

	public void removeInputBoxListener(InputBoxListener listener)
	{
		if (listeners != null)
			listeners.remove(listener);
	}

	protected void fireButtonClickedEvent(int button)
	{
		ButtonClickEvent e = new ButtonClickEvent(button);

		// Every listener sees the same event, so any one of them can cancel the close.
		if (listeners != null && !listeners.isEmpty())
		{
			Iterator<InputBoxListener> i = listeners.iterator();
			while (i.hasNext())
			{
				InputBoxListener listener = i.next();
				listener.buttonClicked(e);
			}
		}

		if (!e.cancel)
			close();
	}

	/**
	 * @return the current result.
	 */
	public String getResult()
	{
		return result;
	}

	public boolean isActive()
	{
		return active;
	}

	protected Point translatePoint(Point p)
	{
		return translatePoint(p.x, p.y);
	}

	protected Point translatePoint(int x, int y)
	{
		return new Point(x - displayBounds.x, y - displayBounds.y);
	}

	public void handleMousePressed(Point p)
	{
		if (!displayBounds.contains(p))
			return;

		p = translatePoint(p);
		if (CANCEL_BUTTON_BOUNDS.contains(p))
			fireButtonClickedEvent(BUTTON_CANCEL);
		else if (OK_BUTTON_BOUNDS.contains(p))
			fireButtonClickedEvent(BUTTON_OK);
	}


	/**
	 * Handle all keyboard navigation within the input box.
	 * @return Returns true if a navigation or button key was handled.
	 */
	public boolean handleKeys()
	{
		if (KeyboardEx.isTapped(Keyboard.KEY_LEFT))
		{
			if (cursorPosition > 0)
			{
				cursorPosition--;
				// The character to the left of the new position gives the step back, so decrement
				// before measuring.
				cursorBounds.x -= getCharWidth(cursorPosition);
			}

			return true;
		}

		if (KeyboardEx.isTapped(Keyboard.KEY_RIGHT))
		{
			if (cursorPosition < result.length())
			{
				cursorBounds.x += getCharWidth(cursorPosition);
				cursorPosition++;
			}

			return true;
		}

		if (KeyboardEx.isTapped(Keyboard.KEY_HOME))
		{
			cursorPosition = 0;
			cursorBounds.x = 0;

			return true;
		}

		if (KeyboardEx.isTapped(Keyboard.KEY_END))
		{
			cursorPosition = result.length();
			// END sets the cursor after the full line width, one pixel past HOME-style arithmetic.
			cursorBounds.x = resultLineWidth + 1;
			return true;
		}

		if (KeyboardEx.isTapped(Keyboard.KEY_BACK))
		{
			if (cursorPosition > 0)
			{
				cursorPosition--;
				cursorBounds.x -= getCharWidth(cursorPosition);
				// Width is measured before removal because the removed character is the one being
				// measured.
				removeCharacter(cursorPosition);
			}

			return true;
		}

		if (KeyboardEx.isTapped(Keyboard.KEY_DELETE))
		{
			if (cursorPosition < result.length())
				removeCharacter(cursorPosition);

			return true;
		}

		if (KeyboardEx.isTapped(Keyboard.KEY_ESCAPE))
		{
			fireButtonClickedEvent(BUTTON_CANCEL);
			return true;
		}

		if (KeyboardEx.isTapped(Keyboard.KEY_RETURN))
		{
			fireButtonClickedEvent(BUTTON_OK);
			return true;
		}

		if (checkKeys())
			return true;

		return false;
	}

	private boolean checkKeys()
	{
		// Characters outside the listed sets are dropped silently. Returns false even when
		// characters were added.
		char[] ch = KeyboardEx.getChars().toCharArray();
		for (int x = 0; x < ch.length; x++)
		{
			if ("0123456789".indexOf(ch[x]) >= 0)
				addCharacter(Character.toString(ch[x]));
			else if (!numbersOnly)
			{
				if ("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(ch[x]) >= 0)
					addCharacter(Character.toString(ch[x]));
				else if ("!@#$%&*()+-=;:'\",.<>/?\\~ ".indexOf(ch[x]) >= 0)
					addCharacter(Character.toString(ch[x]));
			}
		}

		return false;
	}

	private void addCharacter(String ch)
	{
		// The width check covers the whole text plus the new character, not just the text up to
		// the cursor.
		int lineWidth = Global.textRender.getLineWidth(result + ch);
		if (lineWidth >= resultDrawBounds.width)
		{
			// Input that would overflow the result area is refused with a sound.
			Audio.get().playSound(Audio.ALERT);
			return;
		}

		result = result.substring(0, cursorPosition) + ch + result.substring(cursorPosition);
		resultLineWidth = lineWidth;
		if (!isChatBox)
			resultLineLeft = resultDrawBounds.x + (resultDrawBounds.width - resultLineWidth) / 2;

		// The cursor advances by the width of the character just inserted at cursorPosition.
		cursorBounds.x += getCharWidth(cursorPosition);
		cursorPosition++;
	}

	private void removeCharacter(int index)
	{
		result = result.substring(0, index) + result.substring(index + 1);
		resultLineWidth = Global.textRender.getLineWidth(result);
		if (!isChatBox)
			resultLineLeft = resultDrawBounds.x + (resultDrawBounds.width - resultLineWidth) / 2;
	}

	/**
	 * Get the width of a character plus one pixel of spacing.
	 * @param index position of the character in the result text
	 * @return width in pixels of the character that appears at this location in the result text
	 */
	private int getCharWidth(int index)
	{
		// Needs a valid index, so callers check cursorPosition against result.length() first.
		return Global.textRender.getCharWidth(result.charAt(index)) + 1;
	}

	/**
	 * @param caption caption of the input box.
	 * @param resultBounds bounds to center the input box on. NOTE: <b>relative to window!</b>
	 * @param numbersOnly Only accept digits into the input box.
	 */
	public void show(String caption, Rectangle resultBounds, boolean numbersOnly)
	{
		show(caption, resultBounds, numbersOnly, "");
	}

	/**
	 * @param caption caption of the input box.
	 * @param resultBounds bounds to center the input box on. NOTE: <b>relative to window!</b>
	 * @param numbersOnly Only accept digits into the input box.
	 * @param initialValue Initial value of the result.
	 */
	public void show(String caption, Rectangle resultBounds, boolean numbersOnly, int initialValue)
	{
		show(caption, resultBounds, numbersOnly, initialValue + "");
	}

	/**
	 * @param caption caption of the input box.
	 * @param resultBounds bounds to center the input box on. NOTE: <b>relative to window!</b>
	 * @param numbersOnly Only accept digits into the input box.
	 * @param initialValue Initial value of the result.
	 */
	public void show(String caption, Rectangle resultBounds, boolean numbersOnly, String initialValue)
	{
		active = true;
		this.numbersOnly = numbersOnly;
		result = initialValue;
		cursorPosition = result.length();
		// Each newline starts a separate caption line.
		this.caption = caption.split("\n");
		flashTics = TextRenderer.FLASH_TICS;
		isChatBox = false;

		displayBounds.setSize(INPUTBOX_SIZE);
		resultDrawBounds.setSize(INPUTBOX_RESULT_SIZE);
		captionDrawBounds.setSize(INPUTBOX_CAPTION_SIZE);

		// Centre on resultBounds, then clamp inside the window and above the status bar. The right
		// and bottom clamps run last, so they take priority.
		displayBounds.x = resultBounds.x + (resultBounds.width - displayBounds.width) / 2;
		displayBounds.y = resultBounds.y + (resultBounds.height - displayBounds.height) / 2;
		if (displayBounds.x < 0)
			displayBounds.x = 0;
		if (displayBounds.y < 0)
			displayBounds.y = 0;

		int max = Global.game.windowBounds.width;
		if (displayBounds.x + displayBounds.width > max)
			displayBounds.x = max - displayBounds.width;

		max = Global.game.windowBounds.height - Global.game.statusBar.getHeight();
		if (displayBounds.y + displayBounds.height > max)
			displayBounds.y = max - displayBounds.height;

		resultDrawBounds.setLocation(displayBounds.getLocation());
		resultDrawBounds.translate(RESULT_LOCATION.x, RESULT_LOCATION.y);
		captionDrawBounds.setLocation(displayBounds.getLocation());
		captionDrawBounds.translate(CAPTION_LOCATION.x, CAPTION_LOCATION.y);

		resultLineWidth = Global.textRender.getLineWidth(result);
		resultLineLeft = resultDrawBounds.x + (resultDrawBounds.width - resultLineWidth) / 2;

		cursorBounds.x = resultLineWidth;
		cursorBounds.y = resultDrawBounds.y + (resultDrawBounds.height - cursorBounds.height) / 2;

		Audio.get().playSound(Audio.MENU_SELECT);
	}

	/**
	 * Show the chat box.
	 */
	public void showChatBox()
	{
		active = true;
		numbersOnly = false;
		result = "";
		cursorPosition = result.length();
		caption = new String[] { Global.getString("talk_caption") };
		flashTics = TextRenderer.FLASH_TICS;
		isChatBox = true;

		// The chat box spans the window width, minus padding at each side, and sits just above the
		// status bar.
		displayBounds.setSize(Global.game.windowBounds.width - CHATBOX_PADDING * 2, CHATBOX_SIZE.height);
		resultDrawBounds.setSize(CHATBOX_RESULT_SIZE);
		captionDrawBounds.setSize(CHATBOX_CAPTION_SIZE);

		displayBounds.x = (Global.game.windowBounds.width - displayBounds.width) / 2;
		displayBounds.y = Global.game.windowBounds.height - Global.game.statusBar.getHeight() - displayBounds.height - CHATBOX_PADDING;

		// The caption takes only its own text width, and the result field fills the remaining
		// width.
		captionDrawBounds.width = Global.textRender.getLineWidth(caption[0]);

		captionDrawBounds.setLocation(displayBounds.getLocation());
		captionDrawBounds.translate(CHATBOX_PADDING, CHATBOX_PADDING);
		resultDrawBounds.setLocation(captionDrawBounds.getLocation());
		resultDrawBounds.x += captionDrawBounds.width + CHATBOX_PADDING * 3;
		resultDrawBounds.width = displayBounds.x + displayBounds.width - resultDrawBounds.x - CHATBOX_PADDING;

		resultLineWidth = Global.textRender.getLineWidth(result);
		resultLineLeft = resultDrawBounds.x;

		cursorBounds.x = resultLineWidth;
		cursorBounds.y = resultDrawBounds.y + (resultDrawBounds.height - cursorBounds.height) / 2;

		Audio.get().playSound(Audio.MENU_SELECT);
	}

	/**
	 * Close the input box.
	 */
	public void close()
	{
		active = false;
		caption = null;
		// Dropping the listeners means each show needs its listeners added again.
		listeners = null;
	}

	/**
	 * Advance cursor flash.
	 * @param tics elapsed tics
	 */
	public void animate(long tics)
	{
		if (!active)
			return;

		flashTics -= tics;
		// Wrap into the range 0..499 no matter how many tics have elapsed.
		while (flashTics < 0)
			flashTics += TextRenderer.FLASH_TICS;
	}

	private void drawChatbox(Rectangle bounds)
	{
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		GL11.glRecti(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height);
		GL11.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
		GL11.glRecti(bounds.x + BORDER_WIDTH,
				bounds.y + BORDER_WIDTH,
				bounds.x + bounds.width - BORDER_WIDTH,
				bounds.y + bounds.height - BORDER_WIDTH);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
	}

	/**
	 * Render the input box.
	 */
	public void render()
	{
		if (!active)
			return;

		if (isChatBox)
		{
			drawChatbox(displayBounds);
			Global.textRender.drawText(caption, captionDrawBounds, TextRenderer.TEXT_COLOR_WHITE, 0, 1.0f, 1);
			if (result != null && result.length() > 0)
				Global.textRender.drawText(result, resultDrawBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_LEFT);
		}
		else
		{
			Global.images.drawImage(Global.images.inputboxImage, displayBounds);
			Global.textRender.drawText(caption, captionDrawBounds, TextRenderer.TEXT_COLOR_WHITE, 0, 1.0f, 1);
			if (result != null && result.length() > 0)
				Global.textRender.drawText(result, resultDrawBounds, TextRenderer.TEXT_COLOR_WHITE, TextRenderer.TEXT_ALIGN_CENTER);
		}

		if (flashTics < TextRenderer.FLASH_DRAW_TICS)
		{
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			GL11.glRecti(resultLineLeft + cursorBounds.x, cursorBounds.y,
							resultLineLeft + cursorBounds.x + cursorBounds.width,
							cursorBounds.y + cursorBounds.height);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
		}
	}
}

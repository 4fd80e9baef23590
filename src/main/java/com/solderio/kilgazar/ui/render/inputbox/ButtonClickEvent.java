/*
 * Carries the clicked button; setting cancel keeps the box open.
 */
package com.solderio.kilgazar.ui.render.inputbox;

public class ButtonClickEvent
{
	public final int button;
	public boolean cancel;

	public ButtonClickEvent(int button)
	{
		this.button = button;
		this.cancel = false;
	}
}

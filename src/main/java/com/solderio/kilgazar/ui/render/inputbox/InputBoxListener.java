package com.solderio.kilgazar.ui.render.inputbox;

public interface InputBoxListener
{
	/**
	 * Called for each OK or Cancel, before the box may close.
	 */
	void buttonClicked(ButtonClickEvent e);
}

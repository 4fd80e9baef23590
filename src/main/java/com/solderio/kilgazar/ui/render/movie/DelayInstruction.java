/*
 * Holds the movie for a given number of tics without drawing anything.
 */
package com.solderio.kilgazar.ui.render.movie;

public class DelayInstruction extends AbstractInstruction {
	public DelayInstruction(int delayTics) {
		super(0, delayTics, 0, 0);
	}

	@Override
	protected void internalRender() {
	}
}

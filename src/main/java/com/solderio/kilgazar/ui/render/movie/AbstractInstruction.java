/*
 * Times one movie step through fade-in, delay, sustain and fade-out phases, each counted down in
 * tics. Callers call prepare to reload the counters, feed elapsed tics to animate, and call
 * render, which picks an alpha from the current phase, hands it to setAlpha and then calls
 * internalRender.
 */
package com.solderio.kilgazar.ui.render.movie;

import org.lwjgl.opengl.GL11;

public abstract class AbstractInstruction {	
	protected int fadeInTics;
	protected int delayTics;
	protected int sustainTics;
	protected int fadeOutTics;
	
	protected final int totalFadeInTics;
	protected final int totalDelayTics;
	protected final int totalSustainTics;
	protected final int totalFadeOutTics;
	
	public AbstractInstruction(int fadeInTics, int delayTics, int sustainTics, int fadeOutTics) {
		this.totalFadeInTics = fadeInTics;
		this.totalDelayTics = delayTics;
		this.totalSustainTics = sustainTics;
		this.totalFadeOutTics = fadeOutTics;
		this.resetCounters();
	}
	
	public int getFadeInTics() {
		return fadeInTics;
	}

	public int getDelayTics() {
		return delayTics;
	}
	
	public int getSustainTics() {
		return sustainTics;
	}
	
	public int getFadeOutTics() {
		return fadeOutTics;
	}
	
	private void resetCounters() {
		fadeInTics = totalFadeInTics;
		delayTics = totalDelayTics;
		sustainTics = totalSustainTics;
		fadeOutTics = totalFadeOutTics;
	}
	
	public void prepare() {
		resetCounters();
	}
	
	/**
	 * @param tics the number of tics to animate over
	 * @return the tics left over after the fade-in and delay phases, or 0 if none remain
	 */
	public final long animate(long tics) {
		// Tics spill from fade-in into delay, and the return is what outlasts both; sustain and
		// fade-out count down from the copy tempTics without lowering it. Example: with fade-in
		// 10, delay 5 and sustain 20, animate(18) leaves 8 tics, then 3, sets sustain to 17 and
		// returns 3.
		if (tics > 0 && fadeInTics > 0) {
			fadeInTics -= tics;
			if (fadeInTics < 0) {
				tics = -fadeInTics;
				fadeInTics = 0;
			} else {
				tics = 0;
			}
		}

		if (tics > 0 && delayTics > 0) {
			delayTics -= tics;
			if (delayTics < 0) {
				tics = -delayTics;
				delayTics = 0;
			} else {
				tics = 0;
			}
		}
		
		if (tics == 0) {
			return 0;
		}
		
		long tempTics = tics;
		if (tempTics > 0 && sustainTics > 0) {
			sustainTics -= tempTics;
			if (sustainTics < 0) {
				tempTics = -sustainTics;
				sustainTics = 0;
			} else {
				tempTics = 0;
			}
		}

		if (tempTics > 0 && fadeOutTics > 0) {
			fadeOutTics -= tempTics;
			if (fadeOutTics < 0) {
				tempTics = -fadeOutTics;
				fadeOutTics = 0;
			} else {
				tempTics = 0;
			}
		}
		
		return tics;
	}
	
	protected abstract void internalRender();

	protected void setAlpha(float alpha) {
		assert alpha >= 0f;
		assert alpha <= 1f;

		GL11.glColor4f(1f, 1f, 1f, alpha);
	}
	
	public final void render() {
		// A spent fade-out hides the step; a step without one keeps drawing.
		if (totalFadeOutTics > 0 && fadeOutTics == 0) {
			return;
		}
		
		if (fadeInTics > 0) {
			// A fade-in total of 10 with 4 tics left gives alpha 0.6; during fade-out the alpha
			// falls from 1 toward 0.
			setAlpha(Math.abs((totalFadeInTics - fadeInTics) / (float)totalFadeInTics));
		} else if (delayTics == 0 && sustainTics == 0 && fadeOutTics > 0) {
			setAlpha(Math.abs(fadeOutTics / (float)totalFadeOutTics));
		} else {
			setAlpha(1f);
		}
		internalRender();
	}
}

/*
 * Plays scripted movies, each one a row of MOVIES instructions that run in sequence. startMovie
 * prepares step 0; animate then passes elapsed tics through every instruction up to the current
 * step and, when tics are left over, moves to the next step and prepares it. Once the last step is
 * passed, stopMovie runs: the fanfare chains into the intro, and the intro opens the menu and sets
 * both indices to -1. render draws the optional background at backgroundAlpha, then every step
 * started so far, on a 768x768 canvas centred in the window.
 */
package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.game.Audio;
import com.solderio.kilgazar.ui.render.movie.AbstractInstruction;
import com.solderio.kilgazar.ui.render.movie.AddImageInstruction;
import com.solderio.kilgazar.ui.render.movie.AddTextInstruction;
import com.solderio.kilgazar.ui.render.movie.DelayInstruction;
import com.solderio.kilgazar.ui.render.movie.PlaySongInstruction;
import com.solderio.kilgazar.ui.render.movie.SetBackgroundImageInstruction;
import com.solderio.kilgazar.utils.Texture;

import java.awt.Rectangle;

import static org.lwjgl.opengl.GL11.*;

public class MovieRenderer {
	/**
	 * Index of the newest started step; every step from 0 up to this one is animated and rendered,
	 * so earlier items stay active. It holds -1 after the intro ends.
	 */
	private int currentStep = 0;
	private int movie;
	public static final int WIDTH = 768;
	public static final int HEIGHT = 768;
	public Texture background;
	public float backgroundAlpha = 1f;
	public static final int MOVIE_FANFARE = 0;
	public static final int MOVIE_INTRO = 1;
	private static final int LOGO_FADE_IN_TICS = 1000;
	private static final int LOGO_DELAY_TICS = 2000;
	private static final int LOGO_SUSTAIN_TICS = 2000;
	private static final int LOGO_FADE_OUT_TICS = 1500;
	private static final int LOGO_FLASH_TICS = 100;
	private static final int TEXT_FADE_IN_TICS = 1500;
	private static final int TEXT_DELAY_TICS = 750;
	/**
	 * Equals fade-in plus delay, 1500 + 750 = 2250.
	 */
	private static final int TOTAL_TEXT_TICS = 2250;
	private static final int TEXT_FADE_OUT_TICS = 1500;
	private static final int BACKGROUND_FADE_IN_TICS = 2000;
	private static final int BACKGROUND_DELAY_TICS = 0;
	private static final int TITLE_FADE_IN_TICS= 500;
	private static final int TITLE_DELAY_TICS = 1000;
	private static final int CENTER_X = WIDTH / 2;
	private static final int TOP_ROW = 258;
	private static final int ROW_SPACING = 50;
	/**
	 * Built once when the class is first initialised, so Global.images and Global.getString are
	 * read at that time, and the same instruction objects are reused each time a movie plays. The
	 * fifth argument of the intro text lines shrinks by one TOTAL_TEXT_TICS per line; intro22
	 * works out as 1500 * 2 + 0 + 1500 = 4500, which is also 2 * 2250.
	 */
	public static AbstractInstruction[][] MOVIES = {
		//fanfare movie
		{
			new PlaySongInstruction(Audio.FANFARE_SONG, false),
			new AddImageInstruction(Global.images.logo, CENTER_X, 347, 0, 0, 512, 74, LOGO_FADE_IN_TICS, LOGO_DELAY_TICS, 2200, LOGO_FADE_OUT_TICS),
			new AddImageInstruction(Global.images.logo, CENTER_X, 347, 0, 74, 512, 74, LOGO_FLASH_TICS, 0, 0, LOGO_FLASH_TICS),
			new DelayInstruction(3600),
		},
		//intro movie
		{
			new PlaySongInstruction(Audio.MENU_SONG, true),
			new AddTextInstruction(Global.getString("intro10"), CENTER_X, TOP_ROW, TEXT_FADE_IN_TICS, TEXT_DELAY_TICS, TOTAL_TEXT_TICS * 5, TEXT_FADE_OUT_TICS),
			new AddTextInstruction(Global.getString("intro11"), CENTER_X, TOP_ROW + ROW_SPACING, TEXT_FADE_IN_TICS, TEXT_DELAY_TICS, TOTAL_TEXT_TICS * 4, TEXT_FADE_OUT_TICS),
			new AddTextInstruction(Global.getString("intro12"), CENTER_X, TOP_ROW + ROW_SPACING * 2, TEXT_FADE_IN_TICS, TEXT_DELAY_TICS, TOTAL_TEXT_TICS * 3, TEXT_FADE_OUT_TICS),
			new AddTextInstruction(Global.getString("intro13"), CENTER_X, TOP_ROW + ROW_SPACING * 3, TEXT_FADE_IN_TICS, TEXT_DELAY_TICS, TOTAL_TEXT_TICS * 2, TEXT_FADE_OUT_TICS),
			new AddTextInstruction(Global.getString("intro14"), CENTER_X, TOP_ROW + ROW_SPACING * 4, TEXT_FADE_IN_TICS, TEXT_DELAY_TICS, TOTAL_TEXT_TICS, TEXT_FADE_OUT_TICS, TextRenderer.TEXT_COLOR_RED, TextRenderer.TEXT_ALIGN_CENTER),
			new DelayInstruction(1000),
			new SetBackgroundImageInstruction(Global.images.menuBackground, BACKGROUND_FADE_IN_TICS, 0, 0, BACKGROUND_DELAY_TICS),
			new DelayInstruction(750),
			new AddTextInstruction(Global.getString("intro20"), CENTER_X, TOP_ROW, TEXT_FADE_IN_TICS, TEXT_DELAY_TICS, TOTAL_TEXT_TICS * 4, TEXT_FADE_OUT_TICS),
			new AddTextInstruction(Global.getString("intro21"), CENTER_X, TOP_ROW + ROW_SPACING, TEXT_FADE_IN_TICS, TEXT_DELAY_TICS, TOTAL_TEXT_TICS * 3, TEXT_FADE_OUT_TICS),
			new AddTextInstruction(Global.getString("intro22"), CENTER_X, TOP_ROW + ROW_SPACING * 2, TEXT_FADE_IN_TICS, TEXT_DELAY_TICS, TEXT_FADE_IN_TICS * 2 + TEXT_DELAY_TICS * 0 + TEXT_FADE_OUT_TICS * 1, TEXT_FADE_OUT_TICS),
			new AddTextInstruction(Global.getString("intro23"), CENTER_X, TOP_ROW + ROW_SPACING * 3, TEXT_FADE_IN_TICS, TEXT_DELAY_TICS, TOTAL_TEXT_TICS, TEXT_FADE_OUT_TICS),
			new DelayInstruction(3750),
			new AddImageInstruction(Global.images.menuHeaders, CENTER_X, 110, 0, 460, 640, 120, TITLE_FADE_IN_TICS, TITLE_DELAY_TICS, TITLE_FADE_IN_TICS, 1),
			new AddImageInstruction(Global.images.menuHeaders, CENTER_X, 0, 0, 0, 640, 230, TITLE_FADE_IN_TICS, TITLE_DELAY_TICS, 0, 1),
		},
	};

	/**
	 * Example: a window at x 0 that is 1024 wide gives 0 + (1024 - 768) / 2 = 128. A window
	 * narrower than 768 gives an offset to the left of the window.
	 */
	public static int getOffsetX() {
		return Global.game.windowBounds.x + (Global.game.windowBounds.width - WIDTH) / 2;
	}

	public static int getOffsetY() {
		return Global.game.windowBounds.y + (Global.game.windowBounds.height - HEIGHT) / 2;
	}

	/**
	 * Step 0 has to be prepared here because animate only prepares the steps after it.
	 */
	public void startMovie(int movie) {
		currentStep = 0;
		this.movie = movie;
		backgroundAlpha = 1f;
		background = null;
		Audio.get().stopMusic();
		Audio.get().playMusic(-1);
		MOVIES[movie][currentStep].prepare();
	}

	public void stopMovie() {
		stopMovie(false);
	}

	/**
	 * With forClose set, only the background is dropped; the movie and step stay unchanged and
	 * nothing chains or opens.
	 */
	public void stopMovie(boolean forClose) {
		background = null;
		if (forClose) {
			return;
		}
		if (movie == MOVIE_FANFARE) {
			// currentStep is below the length only when the movie is stopped early. When it runs
			// out, animate has already moved the step past the end, so no click plays.
			if (currentStep < MOVIES[movie].length) {
				Audio.get().playSound(Audio.CLICK);
			}
			startMovie(MOVIE_INTRO);
		} else {
			if (currentStep < MOVIES[movie].length) {
				Audio.get().playSound(Audio.MENU_SELECT);
			}
			Global.game.menu.preventMenuFading();
			Global.game.openMenu();
			// Both indices are reset to -1 once the menu is open.
			currentStep = -1;
			movie = -1;
			backgroundAlpha = 1f;
			background = null;
		}
	}

	/**
	 * Each instruction receives the value the previous one returned, in step order. A positive
	 * remainder after the current step means that step is done.
	 */
	public void animate(long tics) {
		for (int i=0; i <= currentStep; ++i) {
			tics = MOVIES[movie][i].animate(tics);
		}
		// At most one step advances per call, and the leftover tics are not given to the newly
		// prepared step.
		if (tics > 0) {
			++currentStep;
			if (currentStep >= MOVIES[movie].length) {
				stopMovie();
			} else {
				MOVIES[movie][currentStep].prepare();
			}
		}
	}

	public void render() {
		if (background != null) {
			// The background alpha is applied through the vertex colour and reset to opaque
			// straight after, so it does not fade the instructions.
			glColor4f(1f, 1f, 1f, backgroundAlpha);
			Global.images.drawImage(background, Global.game.windowBounds, new Rectangle(0, 0, WIDTH, HEIGHT));
			glColor4f(1f, 1f, 1f, 1f);
		}
		// Steps are drawn in order, so later ones appear on top of earlier ones.
		for (int i=0; i <= currentStep; ++i) {
			MOVIES[movie][i].render();
		}
		glColor4f(1f, 1f, 1f, 1f);
	}
}

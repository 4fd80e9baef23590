package com.solderio.kilgazar.ui.render;

import com.solderio.kilgazar.Global;
import com.solderio.kilgazar.utils.Texture;

import java.awt.Rectangle;

import org.lwjgl.opengl.GL11;

/**
 *
 * The character and row dimension constants listed below must match the
 * layout of the font image maps.
 *
 */
public class TextRenderer {
	
	/**
	 * Spaces here mark empty atlas cells; as the first space in the string, index 26 is the one
	 * that indexOf finds for a typed space, so its width sets word spacing.
	 */
	private static final String letterLayout = "ABCDEFGHIJKLMNOPQRSTUVWXYZ    \\" +
			"~0123456789+=@%&#!$()-:;\"',.?/*<>abcdefghijklmnopqrstuvwxyz" + 
			"      ";
	private static final String largeLetterLayout = "ABCDEFGHIJKLMNOPQRSTUVWXYZ? ";
	/**
	 * Widths are the measured pixel widths of glyphs, as printed by determineCharacterWidths;
	 * entries left unset are zero and draw nothing.
	 */
	private static final int[] letterWidths = new int[96];
	private static final int[] largeLetterWidths = new int[32];
	static {
		letterWidths[0] = 11; letterWidths[1] = 11;
		letterWidths[2] = 11; letterWidths[3] = 11;
		letterWidths[4] = 11; letterWidths[5] = 11;
		letterWidths[6] = 11; letterWidths[7] = 11;
		letterWidths[8] = 8; letterWidths[9] = 12;
		letterWidths[10] = 11; letterWidths[11] = 11;
		letterWidths[12] = 13; letterWidths[13] = 12;
		letterWidths[14] = 11; letterWidths[15] = 11;
		// Row 2
		letterWidths[16] = 13; letterWidths[17] = 11;
		letterWidths[18] = 11; letterWidths[19] = 12;
		letterWidths[20] = 11; letterWidths[21] = 11;
		letterWidths[22] = 14; letterWidths[23] = 12;
		letterWidths[24] = 12; letterWidths[25] = 12;
		letterWidths[26] = 6;
		letterWidths[30] = 11; letterWidths[31] = 11;
		//Row 3
		letterWidths[32] = 11; letterWidths[33] = 8;
		letterWidths[34] = 11; letterWidths[35] = 11;
		letterWidths[36] = 11; letterWidths[37] = 11;
		letterWidths[38] = 11; letterWidths[39] = 12;
		letterWidths[40] = 11; letterWidths[41] = 11;
		letterWidths[42] = 8; letterWidths[43] = 8;
		letterWidths[44] = 14; letterWidths[45] = 12;
		letterWidths[46] = 12; letterWidths[47] = 12;
		//Row 4
		letterWidths[48] = 4; letterWidths[49] = 10;
		letterWidths[50] = 7; letterWidths[51] = 7;
		letterWidths[52] = 8; letterWidths[53] = 4;
		letterWidths[54] = 4; letterWidths[55] = 8;
		letterWidths[56] = 4; letterWidths[57] = 4;
		letterWidths[58] = 4; letterWidths[59] = 11;
		letterWidths[60] = 12; letterWidths[61] = 10;
		letterWidths[62] = 10; letterWidths[63] = 10;
		//Row 5
		letterWidths[64] = 9; letterWidths[65] = 9;
		letterWidths[66] = 8; letterWidths[67] = 9;
		letterWidths[68] = 9; letterWidths[69] = 9;
		letterWidths[70] = 9; letterWidths[71] = 9;
		letterWidths[72] = 4; letterWidths[73] = 7;
		letterWidths[74] = 10; letterWidths[75] = 4;
		letterWidths[76] = 14; letterWidths[77] = 9;
		letterWidths[78] = 9; letterWidths[79] = 9;
		//Row 6
		letterWidths[80] = 9; letterWidths[81] = 8;
		letterWidths[82] = 8; letterWidths[83] = 8;
		letterWidths[84] = 9; letterWidths[85] = 9;
		letterWidths[86] = 14; letterWidths[87] = 9;
		letterWidths[88] = 9; letterWidths[89] = 8;

		largeLetterWidths[0] = 47; largeLetterWidths[1] = 44;
		largeLetterWidths[2] = 46; largeLetterWidths[3] = 47;
		largeLetterWidths[4] = 45; largeLetterWidths[5] = 42;
		largeLetterWidths[6] = 49; largeLetterWidths[7] = 50;
		largeLetterWidths[8] = 23; largeLetterWidths[9] = 41;
		largeLetterWidths[10] = 51; largeLetterWidths[11] = 41;
		largeLetterWidths[12] = 57; largeLetterWidths[13] = 45;
		largeLetterWidths[14] = 48; largeLetterWidths[15] = 42;		
		// Row 2
		largeLetterWidths[16] = 48; largeLetterWidths[17] = 50;
		largeLetterWidths[18] = 40; largeLetterWidths[19] = 46;
		largeLetterWidths[20] = 47; largeLetterWidths[21] = 48;
		largeLetterWidths[22] = 61; largeLetterWidths[23] = 52;
		largeLetterWidths[24] = 46; largeLetterWidths[25] = 42;
		// Index 27 is the trailing space in largeLetterLayout, giving header text a 10-pixel word
		// gap.
		largeLetterWidths[26] = 37; largeLetterWidths[27] = 10;
	}

	public int getLineWidth(String line) {
		return getLineWidth(line, letterLayout, letterWidths);
	}

	public int getCharWidth(char ch) {
		int charIndex = letterLayout.indexOf( ch );
		//if we have an index in the character set for this character
		if( charIndex >= 0 ) {
			return letterWidths[ charIndex ];
		}
		else
			return 0;
	}

	/**
	 * Characters absent from the layout add no width. The total includes one pixel of spacing
	 * between glyphs but not after the last, so "AB" with widths 11 and 11 measures 23.
	 */
	private int getLineWidth(String line, String letterLayout, int[] widths) {
		char currentChar;

		int lineLength = 0;
		for( int x = 0; x < line.length(); x ++ ) {
			currentChar = line.charAt( x );
			int charIndex = letterLayout.indexOf( currentChar );

			//if we have an index in the character set for this character
			if( charIndex >= 0 ) {
				/*
				 * One pixel of spacing is added after each letter.
				 * */
				lineLength +=  widths[ charIndex ] + 1;
			}
		}

		// Empty or fully unknown input yields 0 rather than -1.
		if( lineLength >= 1 ) {
			lineLength -= 1;
		}

		return lineLength;
	}

	/**
	 * Prints the pixel width of each normal text character, measured from the texture image map
	 *
	 * @param texture - Texture instance representing the fonts image map
	 */
	public static void determineCharacterWidths( Texture texture ) {
		byte[] pixels = texture.getTextureData();
		int numLetters = letterLayout.length();
		int bytesPerPixel = 4;
		int rowLength = 256 /* pixels / row */ * bytesPerPixel;
		int charX, charY;

		/* find the pixel width of each letter */
		for( int index = 0; index < numLetters; index++ ) {
			if( letterLayout.charAt( index ) != ' ' ) {
				charX = index % CHARS_PER_ROW * CHAR_WIDTH;
				charY = index / CHARS_PER_ROW * CHAR_DRAW_HEIGHT;

				loop:{
					//for each possible pixel index in x (reading backwards)
					for( int x = CHAR_WIDTH - 1; x >= 0; x-- ) {
						//for each possible pixel index in y
						for( int y = 0; y < CHAR_DRAW_HEIGHT; y++ ) {
							//calculate the index for alpha in the pixel array
							//looking for the first pixel with positive alpha, that is the rightmost pixel of the character
							int pixelIndex = ( charX + x + ( charY + y ) * ( rowLength / bytesPerPixel ) ) * bytesPerPixel + 3;

							if( pixels[ pixelIndex ] != 0 ) { //non-zero alpha value
								Global.debug.printf( "%d, ", x + 1 );
								break loop;
							}
						}
					}	
				}

			} else {
				Global.debug.printf( "%d, ", 0 );
			}

			//if it's the last letter of a row
			if( index % CHARS_PER_ROW == CHARS_PER_ROW - 1 ) {
				Global.debug.println();
			}
		} //end of for each character		
	}
	
	
	/**
	 * Prints the pixel width of each large text character, measured from the texture image map
	 *
	 * @param texture - Texture instance representing the large text image map
	 */
	public static void determineLargeCharacterWidths( Texture texture ) {
		byte[] pixels = texture.getTextureData();
		int numLetters = largeLetterLayout.length();
		int bytesPerPixel = 4;
		int rowLength = 512 /* pixels / row */ * bytesPerPixel;
		int charX, charY;

		/* find the pixel width of each letter */
		for( int index = 0; index < numLetters; index++ ) {
			if( largeLetterLayout.charAt( index ) != ' ' ) {
				charX = index % LARGE_CHARS_PER_ROW * LARGE_CHAR_WIDTH;
				charY = index / LARGE_CHARS_PER_ROW * LARGE_CHAR_HEIGHT;

				loop:{
					//for each possible pixel index in x (reading backwards)
					for( int x = LARGE_CHAR_WIDTH - 1; x >= 0; x-- ) {
						//for each possible pixel index in y
						for( int y = 0; y < LARGE_CHAR_HEIGHT; y++ ) {
							//calculate the index for alpha in the pixel array
							//looking for the first pixel with positive alpha, that is the rightmost pixel of the character
							int pixelIndex = ( charX + x + ( charY + y ) * ( rowLength / bytesPerPixel ) ) * bytesPerPixel + 3;

							if( pixels[ pixelIndex ] != 0 ) { //non-zero alpha value
								Global.debug.printf("Width @ %d = %d%n", index, x + 1 );
								break loop;
							}
						}
					}	
				}

			} else {
				Global.debug.printf("Skipping @ %d%n", index );
			}
		} //end of for each character		
	}

	public void drawHeaderText( String text, Rectangle bounds, int color, float alpha ) {
		int maxWidth = 0;
		// Converted to upper case because the large font has no lower-case glyphs; any other
		// character not in the layout is skipped.
		String[] lines = text.toUpperCase().split( "\n" );
		int widths[] = new int[ lines.length ];
		int verticalSpacing = LARGE_VERT_CHAR_SPACING;
		int x, y = 0;

		//loop through each line of text
		for( int line = 0; line < lines.length; line++ ) {

			/* get the length of this string */
			widths[ line ] = getLineWidth( lines[ line ], largeLetterLayout, largeLetterWidths );

			/* keep track of the maximum line length */
			if( widths[ line ] > maxWidth ) {
				maxWidth = widths[ line ];
			}
		} //end of for each header line

		//set the text color
		switch( color ) {
		case TextRenderer.TEXT_COLOR_WHITE:
			GL11.glColor4f( 1.0f, 1.0f, 1.0f, alpha );
			break;

		case TextRenderer.TEXT_COLOR_GREEN:
			GL11.glColor4f( 0.0f, 1.0f, 0.0f, alpha );
			break;

		case TextRenderer.TEXT_COLOR_RED:
			GL11.glColor4f( 1.0f, 0.0f, 0.0f, alpha );
			break;

		case TextRenderer.TEXT_COLOR_BLACK:
			GL11.glColor4f( 0.0f, 0.0f, 0.0f, alpha );
			break;

		}

		//useful image information
		int imageWidth = Global.images.largeLetterImage.getTextureWidth();
		int imageHeight = Global.images.largeLetterImage.getTextureHeight();

		//vertical offset of text (begin at the top of the text area)
		int totalHeight = LARGE_CHAR_HEIGHT * lines.length + verticalSpacing * ( lines.length - 1 );
		// Centered vertically; a block taller than bounds starts above bounds.y.
		y = bounds.y + ( bounds.height - totalHeight ) / 2;

		//set the texture
		GL11.glBindTexture( GL11.GL_TEXTURE_2D, Global.images.largeLetterImage.getTextureID() );

		//render each string
		GL11.glBegin( GL11.GL_QUADS );
		{
			//loop and render each line of text
			for( int line = 0; line < lines.length; line++ ) {

				/* calculate the horizontal offset to center this string */
				x = bounds.x + ( bounds.width - widths[ line ] ) / 2;

				// Each line is centered on its own width rather than on maxWidth.
				for( int i = 0; i < lines[ line ].length(); i++ ) {
					//use the current character to determine the index to its image
					int charIndex = largeLetterLayout.indexOf( lines[ line ].charAt( i ) );

					//if we have an index in the character set for this character
					if( charIndex >= 0 ) {
						int charWidth = largeLetterWidths[ charIndex ];

						//position in the letters array
						int charX = charIndex % LARGE_CHARS_PER_ROW * LARGE_CHAR_WIDTH;
						int charY = charIndex / LARGE_CHARS_PER_ROW * LARGE_CHAR_HEIGHT;

						Global.images.draw(
							x, y,
							x + charWidth, y + LARGE_CHAR_HEIGHT,
							charX, charY,
							charX + charWidth, charY + LARGE_CHAR_HEIGHT,
							imageWidth, imageHeight
						);

						//adjust the current x position to add to the next character
						x += charWidth + HORIZ_CHAR_SPACING;
					}
				}
				y += LARGE_CHAR_HEIGHT;
			}
		}
		GL11.glEnd();

		/* reset color and end render */
		GL11.glColor3f( 1.0f, 1.0f, 1.0f );		
	}

	// Generic text drawing method
	private void drawText( String text, int offsetX, int offsetY, int firstChar, int lastChar, int color ) {				
		drawText( text, offsetX, offsetY, firstChar, lastChar, color, 1.0f, 1 );
	}

	/**
	 * Draws characters firstChar up to but not including lastChar along one row, enlarging each
	 * glyph by scale. White with full alpha sets no color and inherits the current GL color; the
	 * color is reset to opaque white afterwards.
	 */
	private void drawText( String text, int offsetX, int offsetY, int firstChar, int lastChar, int color, float alpha, int scale ) {
		int x = offsetX;

		//set the text color
		switch( color ) {
			case TEXT_COLOR_WHITE:
				if( alpha < 1.0f ) {
					GL11.glColor4f( 1.0f, 1.0f, 1.0f, alpha );
				}
				break;
	
			case TEXT_COLOR_GREEN:
				GL11.glColor4f( 0.0f, 1.0f, 0.0f, alpha );
				break;
	
			case TEXT_COLOR_RED:
				GL11.glColor4f( 1.0f, 0.0f, 0.0f, alpha );
				break;
	
			case TEXT_COLOR_BLACK:
				GL11.glColor4f( 0.0f, 0.0f, 0.0f, alpha );
				break;
	
		}

		GL11.glBindTexture( GL11.GL_TEXTURE_2D, Global.images.letterImage.getTextureID() );

		GL11.glBegin( GL11.GL_QUADS );
		{
			//useful image information
			int imageWidth = Global.images.letterImage.getTextureWidth();
			int imageHeight = Global.images.letterImage.getTextureHeight();
			int charWidth, charHeight;
			
			//loop and render each character
			for( int index = firstChar; index < lastChar; index++ ) {

				//use the current character to determine the index to its image
				int charIndex = letterLayout.indexOf( text.charAt( index ) );

				//if we have an index in the character set for this character
				if( charIndex >= 0 ) {
					charWidth = letterWidths[ charIndex ];
					charHeight = CHAR_DRAW_HEIGHT;

					//position in the letters array
					int charX = charIndex % CHARS_PER_ROW * CHAR_WIDTH;
					// Atlas rows are CHAR_DRAW_HEIGHT tall even though line height uses
					// CHAR_HEIGHT, so glyphs are taken as 20-pixel cells.
					int charY = charIndex / CHARS_PER_ROW * CHAR_DRAW_HEIGHT;

					Global.images.draw(
						x, offsetY,
						x + charWidth * scale, offsetY + charHeight * scale,
						charX, charY,
						charX + charWidth, charY + charHeight,
						imageWidth, imageHeight
					);

					//adjust the current x position to add to the next character
					x += (charWidth + HORIZ_CHAR_SPACING) * scale;
				}
			}

		}
		GL11.glEnd();

		/* reset color and end render */
		GL11.glColor4f( 1.0f, 1.0f, 1.0f, 1.00f );
	}

	public static int calculateTextHeight( String[] text ) {
		return calculateTextHeight( text, VERT_CHAR_SPACING );
	}

	public static int calculateTextHeight( String[] text, final int verticalSpacing ) {
		// Spacing is counted only between lines: three lines with the default spacing give 16*3 +
		// 20*2 = 88.
		return CHAR_HEIGHT * text.length + verticalSpacing * ( text.length - 1 );
	}

	/**
	 * Draws the given array of strings in the given rectangle, centered on a
	 * per-string basis
	 *
	 * @param text - array of strings to draw
	 * @param bounds - location of the area where the text should be drawn
	 * @param color - color of the text (TEXT_COLOR_GREEN, etc)
	 */
	public void drawText( String[] text, Rectangle bounds, int color ) {
		drawText( text, bounds, color, VERT_CHAR_SPACING, 1.0f, 1 );
	}

	public void drawText( String[] text, Rectangle bounds, int color, final int verticalSpacing, final float alpha, int scale ) {
		int maxWidth = 0;
		int widths[] = new int[ text.length ];
		int x, y = 0;

		//loop through each line of text
		for( int line = 0; line < text.length; line++ ) {

			/* get the length of this string */
			widths[ line ] = getLineWidth( text[ line ] );

			/* keep track of the maximum line length */
			if( widths[ line ] > maxWidth ) {
				maxWidth = widths[ line ];
			}
		} //end of for each text line

		//set the text color
		switch( color ) {
			case TEXT_COLOR_WHITE:
				GL11.glColor4f( 1.0f, 1.0f, 1.0f, alpha );
				break;

			case TEXT_COLOR_GREEN:
				GL11.glColor4f( 0.0f, 1.0f, 0.0f, alpha );
				break;

			case TEXT_COLOR_RED:
				GL11.glColor4f( 1.0f, 0.0f, 0.0f, alpha );
				break;

			case TEXT_COLOR_BLACK:
				GL11.glColor4f( 0.0f, 0.0f, 0.0f, alpha );
				break;

		}

		//useful image information
		int imageWidth = Global.images.letterImage.getTextureWidth();
		int imageHeight = Global.images.letterImage.getTextureHeight();		

		/* vertical offset of text (begin at the top of the text area) */
		int totalHeight = calculateTextHeight( text, verticalSpacing ) * scale;
		// The height already includes scale, so scaled text stays centered in bounds.
		y = bounds.y + ( bounds.height - totalHeight ) / 2;

		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Global.images.letterImage.getTextureID());

		//render each string
		GL11.glBegin( GL11.GL_QUADS );
		{
			//loop and render each line of text
			for( int line = 0; line < text.length; line++ ) {

				/* calculate the horizontal offset to center this string */
				x = bounds.x + ( bounds.width - widths[ line ] * scale ) / 2;

				for( int i = 0; i < text[ line ].length(); i++ ) {
					//use the current character to determine the index to its image
					int charIndex = letterLayout.indexOf( text[ line ].charAt( i ) );

					//if we have an index in the character set for this character
					if( charIndex >= 0 ) {
						int charWidth = letterWidths[ charIndex ];

						//position in the letters array
						int charX = charIndex % CHARS_PER_ROW * CHAR_WIDTH;
						int charY = charIndex / CHARS_PER_ROW * CHAR_DRAW_HEIGHT;

						Global.images.draw(
							x, y,
							x + charWidth * scale, y + CHAR_DRAW_HEIGHT * scale,
							charX, charY,
							charX + charWidth, charY + CHAR_DRAW_HEIGHT,
							imageWidth, imageHeight
						);

						//adjust the current x position to add to the next character
						x += (charWidth + HORIZ_CHAR_SPACING) * scale;
					}
				}
				// Advances by CHAR_HEIGHT plus spacing, though each glyph is drawn 20 pixels tall.
				y += ( CHAR_HEIGHT + verticalSpacing ) * scale;
			}
		}
		GL11.glEnd();

		/* reset color and end render */
		GL11.glColor3f( 1.0f, 1.0f, 1.0f );
	}

	/**
	 * Draw text like stats or a total.
	 *
	 * @param text - string to draw
	 * @param offsetX - starting x coordinate
	 * @param offsetY - starting y coordinate
	 * @param color - color of the text (TEXT_COLOR_GREEN, etc)
	 */
	public void drawText( String text, int offsetX, int offsetY, int color ) {
		drawText( text, offsetX, offsetY, 0, text.length(), color );
	}

	/**
	 * Draw text aligned at the given location based off the alignment paramter
	 * @param text - string to draw
	 * @param offsetX - starting x coordinate
	 * @param offsetY - starting y coordinate
	 * @param color - text color
	 * @param align - text alignment: TEXT_ALIGN_LEFT, CENTER, RIGHT
	 */
	public void drawText( String text, int offsetX, int offsetY, int color, int align ) {
		drawText( text, offsetX, offsetY, color, align, 1.0f );
	}

	public void drawText( String text, int offsetX, int offsetY, int color, int align, float alpha ) {
		drawText( text, offsetX, offsetY, color, align, alpha, 1 );
	}

	public void drawText( String text, int offsetX, int offsetY, int color, int align, float alpha, int scale ) {
		// Active only with assertions enabled; a zero or negative scale would otherwise produce
		// zero or mirrored glyphs.
		assert scale > 0;
		switch( align ) {
			case TEXT_ALIGN_CENTER: {
				int width = getLineWidth( text ) * scale;
				// Centered on offsetX; any align value other than center or right leaves offsetX
				// as the left edge.
				offsetX -= width / 2;
				break;
			}

			case TEXT_ALIGN_RIGHT: {
				int width = getLineWidth( text ) * scale;
				offsetX -= width;
				break;
			}
		}

		drawText( text, offsetX, offsetY, 0, text.length(), color, alpha, scale );
	}

	/**
	 * Draw text aligned at the given location based off the alignment paramter
	 * @param text - string to draw
	 * @param bounds - location of the area where the text should be drawn
	 * @param color - text color
	 * @param align - text alignment: TEXT_ALIGN_LEFT, CENTER, RIGHT
	 */
	public void drawText( String text, Rectangle bounds, int color, int align ) {
		drawText( text, bounds, color, align, 1.0f );
	}

	public void drawText( String text, Rectangle bounds, int color, int align, float alpha ) {
		int offsetX = 0;

		switch( align ) {
			case TextRenderer.TEXT_ALIGN_LEFT:
				offsetX = 0;
				break;

			case TextRenderer.TEXT_ALIGN_CENTER:
				offsetX = ( bounds.width - getLineWidth( text ) ) / 2;
				break;

			case TextRenderer.TEXT_ALIGN_RIGHT:
				offsetX = bounds.width - getLineWidth( text );
				break;
		}

		// Text is placed at the top of bounds; only the horizontal alignment uses the rectangle's
		// size.
		drawText( text, bounds.x + offsetX, bounds.y, 0, text.length(), color, alpha, 1 );
	}

	/**
	 * Wrapper that draws the given integer as a string
	 *
	 * @param value - integer to draw
	 * @param b - rectangle area to draw within
	 * @param color - text color
	 * @param align - text alignment: TEXT_ALIGN_LEFT, CENTER, RIGHT
	 */
	public void drawText( int value, Rectangle b, int color, int align ) {
		drawText( Integer.valueOf( value ).toString(), b, color, align );
	}

    public static final int CHAR_WIDTH = 16;
	public static final int CHAR_HEIGHT = 16;
	public static final int CHAR_DRAW_HEIGHT = 20;
	public static final int LARGE_CHAR_WIDTH = 64;
	public static final int LARGE_CHAR_HEIGHT = 64;
	public static final int HORIZ_CHAR_SPACING = 1;
	private static final int VERT_CHAR_SPACING = 20;
	private static final int LARGE_VERT_CHAR_SPACING = 0;
	private static final int CHARS_PER_ROW = 16;
	private static final int LARGE_CHARS_PER_ROW = 8;

	/* color constants */
	public static final int TEXT_COLOR_WHITE = 0;
	public static final int TEXT_COLOR_GREEN = 1;
	public static final int TEXT_COLOR_RED = 2;
	public static final int TEXT_COLOR_BLACK = 3;

	/* alignment constants */
	public static final int TEXT_ALIGN_LEFT = 0;
	public static final int TEXT_ALIGN_CENTER = 1;
	public static final int TEXT_ALIGN_RIGHT = 2;

	/* rate to flash in ms */
	public static final int FLASH_TICS = 500;
	public static final int FLASH_DRAW_TICS = 250;
}

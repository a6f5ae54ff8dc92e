/*
 * Measures and locates glyphs for one of two kinds of text rendering. The first constructor uses a
 * device Font; the second uses a glyph sheet image laid out as a grid, together with per-glyph
 * offset pairs. Both fill charWidths, which is indexed by character code. In sheet mode,
 * charPositions is built on the first getCharPosition call. The class also holds two small
 * oscillating counters, a frame index and a swing offset. Both counters advance only after the
 * static requestTick has set a pending flag, and the flag and last tick time are shared by every
 * instance.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	

	public Image image;
	private String text;
	private int columns;
	public int defaultWidth;
	private int fontHeight;
	/**
	 * Row i belongs to the i-th character of text: element 0 is added to the glyph's x in the
	 * sheet, and both elements are subtracted from defaultWidth to give its drawn width.
	 */
	private int[][] glyphOffsets;
	public int spacing;
	public int lineSpacing;// separación entre lineas
	
	public int gap;		

	public Font font = null;
	public int style;
	public int[] charWidths;
		
	/**
	 * Font mode: type goes into style and widths come from Font.charWidth; defaultWidth stays 0,
	 * so getCharWidth answers 0 for characters beyond the table.
	 */
	public BitmapFont(int type, String text, int fontStyle, int size, int face, int gap) {
		this.style = type;
		this.gap = gap;
		this.text = text;
		this.font = Font.getFont(face, fontStyle, size);
		computeCharWidths();
	}
	
	/**
	 * Sizes the table by the highest character code in text, then fills one entry per character;
	 * e.g. in sheet mode with defaultWidth 12 and offsets {2,3}, the width is 12-2-3 = 7.
	 */
	private void computeCharWidths() {
		int maxValue = 0;
		int len = text.length();		
		for ( int i=0; i<len; i++) {
			if ( text.charAt(i) > maxValue ) {
				maxValue = text.charAt(i);
			}
		}
		// The +1 makes the highest code a valid index; codes in between that are absent from text
		// keep width 0.
		charWidths = new int[maxValue+1];
		char car = 'a';
		for (int i=0;i<len;i++) {
			try {
				car = text.charAt(i);
				if ( font != null ) {
					charWidths[car] = font.charWidth(car);
				}
				else {
					charWidths[car] = defaultWidth - glyphOffsets[i][0] - glyphOffsets[i][1];
				}
			}
			catch(ArrayIndexOutOfBoundsException aioobe) {
				//en caso de que el charAt devuelva un valor mayor 
				//del permitido por la cantidad posible de letreros en la forma
				System.out.println("error en "+car+", no esta definido en mapeo de achos");
			}
			catch(Exception e) {
				System.out.println("maxValue "+maxValue);
				System.out.println("error en "+car+" con un valor de "+(int)car);
			}
		}
	}
	
	/**
	 * Sheet mode: all fields must be set before computeCharWidths, which reads defaultWidth and
	 * glyphOffsets; an image that fails to load leaves image null without any report.
	 */
	public BitmapFont(String path, String text, int style, int columns, int defaultWidth, int fontHeight, int[][] glyphOffsets, int spacing, int lineSpacing, int gap) {
		font = null;						
		this.text = text;
		this.columns = columns;
		this.defaultWidth = defaultWidth;
		this.fontHeight = fontHeight;
		this.glyphOffsets = glyphOffsets;
		this.spacing = spacing;
		this.lineSpacing = lineSpacing;
		this.gap = gap;
		try {
			image = Image.createImage(path);
		}
		catch(Exception e) {}
		computeCharWidths();
	}
	
	public final int getHeight() {
		if ( font != null ) {
			return font.getHeight();
		}
		else {		
			return fontHeight;
		}
	}
	
	/**
	 * lineSpacing is added in both modes, but only the sheet constructor sets it, so in font mode
	 * it is 0 unless assigned later.
	 */
	public final int getLineHeight() {
		if ( font != null ) {
			return font.getHeight() + lineSpacing;
		}
		else {		
			return fontHeight + lineSpacing;
		}
	}
	
	/**
	 * Characters past the end of the table fall back to defaultWidth through the caught exception.
	 */
	public final int getCharWidth(char c) {
		int offset = 0;
		try {
			return charWidths[ c ];
		}
		catch (Exception e) {
			return defaultWidth;
		}
	}
	
	public final void dispose() {
		glyphOffsets = null;
		text = null;
		image = null;
		if ( font != null ) {
			font = null;
		}
	}
	
	/**
	 * Walks text in order across a grid columns cells wide; e.g. with columns 10, defaultWidth 12
	 * and fontHeight 16, the 11th character lands at x = 0 + its left offset and y = 16.
	 */
	private void computeCharPositions() {
		charPositions = new int[ charWidths.length ][ 2 ];
		
		int xR = 0;
		int i = 0;
		int column = 0;
		int x = 0;
		int y = 0;
		for (int n=0; n<text.length(); n++) {
			xR = glyphOffsets[i][0];
			char charAt = text.charAt(n);
			charPositions [ charAt ] [ 0 ] = x + xR;
			charPositions [ charAt ] [ 1 ] = y;
			x += defaultWidth;
			i++;
			column++;
			if ( column >= columns ) {
				column = 0;
				x = 0;
				y += fontHeight;
			}
		}
	}
	public int[][] charPositions;
	/**
	 * Returns null for a space, in font mode, and for codes beyond the table; codes within range
	 * but absent from text return {0,0}.
	 */
	public final int[] getCharPosition(char car) {
		if ( car != ' '){
			if ( font == null ) {
				if ( charPositions == null ) {
					computeCharPositions();
				}
				int[] posGlyphSelected = null;
				try {
					posGlyphSelected = charPositions[ car ];
				} 
				catch (Exception e) {}
				return posGlyphSelected;
			}
			else {
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	public final boolean hasFont() {
			if ( font != null ) {
				return true;
			}
			else {
				return false;
			}
	}
	

	

	/**
	 * Static, so every instance and both animations share one 50 ms throttle.
	 */
	private static long lastTickTime = GameCanvas.tickMillis;
	//ANIMACIÓN DE CUADROS DE LAS LETRAS
	private boolean rowSecuence = false; 
	public int animFrame;
	/**
	 * animFrame climbs to 5 and then falls to 1, one step per accepted tick; each turn at either
	 * end spends one tick just flipping the direction flag; the pending flag is consumed even when
	 * the 50 ms check fails.
	 */
	public final int nextAnimFrame(boolean actTime) {
		if(actTime && tickPending){
			tickPending=false;
			long now = GameCanvas.tickMillis;
			if ( now - lastTickTime > 50) {
				lastTickTime = now;
				if ( rowSecuence ) {
					if ( animFrame >= 5 ) {
						rowSecuence = false;
					}
					else {
						animFrame++;
					}
				}
				else {
					if ( animFrame <= 1 ) {
						rowSecuence = true;
					}
					else {
						animFrame--;
					}
				}
			}
		}
		return animFrame;
	}
	
	//ANIMACIÓN DE DESPLAZAMIENTO DE LAS LETRAS (BALANCEO)
	private boolean swingReversing = false;

	public int swingOffset;
	private boolean swingDown = false;
	private int swingPhase = 0;
	/**
	 * With a pending tick, swingPhase moves between -3 and 3 and is copied into swingOffset; on
	 * any other call, swingOffset itself takes one step per call in the same back-and-forth
	 * pattern.
	 */
	public final int nextSwingOffset(boolean actTime) {
		
		if(actTime &&  tickPending){
			tickPending=false;
			long now = GameCanvas.tickMillis;
			if (now - lastTickTime > 50) {
				lastTickTime = now;
				
				if ( swingReversing ) {
					if ( swingPhase <= -3 ) {
						swingReversing = false;
					}
					else {
						swingPhase--;
					}
				}
				else {
					if ( swingPhase >= 3 ) {
						swingReversing = true;
					}
					else {
						swingPhase++;
						
					}
				}
			}
			swingOffset = swingPhase;
			swingDown = swingReversing;
			return swingOffset;
		}
		else {
			if ( swingDown ) {
				if ( swingOffset <= -3 ) {
					swingDown = false;
				}
				else {
					swingOffset--;
					
				}
			}
			else {
				if ( swingOffset >= 3 ) {
					swingDown = true;
				}
				else {
					swingOffset++;
					
				}
			}
			return swingOffset;
		}
	}
	/**
	 * Set by requestTick and cleared by whichever instance's animation method runs first with
	 * actTime true.
	 */
	private static boolean tickPending = false;
	public static void requestTick(){
		tickPending=true;
	}
	
}

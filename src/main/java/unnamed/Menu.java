/*
 * Builds and draws one vertical text menu at a time. setMenu picks item ids for a menu number,
 * converts them to labels from GameCanvas.strings, and puts the selection at the top. When a menu
 * has more items than visibleCount, a window starting at firstVisible scrolls as moveSelection
 * moves the selection. paintItems draws that window, marks the selected line with another font and
 * colour, and adds up and down arrows when more items lie beyond either edge. The arrow image is
 * static and shared by every menu; reset drops it and setMenu loads it again.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {


	private static void loadArrowImage() {
		try {
			if ( arrowImage == null ) {
				arrowImage = Image.createImage("/menuArrows_up.png");
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	public int menuId;
	public String[] labels;
	public int[] itemIds;
	public int selectedIndex;
	public int firstVisible;
	public int visibleCount; //- < itemIds.length == swipe habilitado ; - = itemIds.length == swipe desabilitado
	public static Image arrowImage;
	
	public Menu() {
		loadArrowImage();
	}
	
	/**
	 * menuId must be 0 to 4, since other values leave ids null before ids.length is read.
	 */
	private int[] buildItemIds(int menuId) {
		int[] ids = null;
		int visible = 0; // 0 = sinSwipe
		switch ( menuId ) {
					
			case 0:
				// Each unlock value 0 to 7 becomes item id 1 to 8; any other value leaves id 0,
				// which is labelled with the undefined-item text.
				ids = new int[ GameCanvas.unlocks.length ];
				for ( int i=0; i<GameCanvas.unlocks.length; i++ ) {
					switch ( GameCanvas.unlocks[ i ] ) {
						case 0:
							ids[i] = 1;
							break;
						case 1:
							ids[i] = 2;							
							break;
						case 2:
							ids[i] = 3;
							break;
						case 3:
							ids[i] = 4;
							break;
						case 4:
							ids[i] = 5;
							break;
						case 5:
							ids[i] = 6;
							break;
						case 6:
							ids[i] = 7;
							break;
						case 7:
							ids[i] = 8;
							break;
						default:
							break;
					}
				}
				visible = 4;
				break;
			case 1:
				ids = new int[] {
						10,
						11,
						12,
						13,
						14
				};
				visible = 4;
				break;
			case 2:
				ids = new int[] {
						20,
						21
				};
				visible = 4;
				break; 
			case 3:
				// The third entry, id 27, appears only when there is more than one unlock.
				if ( GameCanvas.unlocks.length > 1 ) {
					ids = new int[] {
						25,
						26,
						27
					};
				}
				else {
					ids = new int[] {
							25,
							26
					};					
				}
				visible =0;
				break;
			case 4:
				ids = new int[] {
						30,
						31,
						32,
						33
				};
				visible = 0;
				break;
		}
		
		// visible 0 shows every item; otherwise the window is capped, e.g. menu 1 has 5 ids with
		// visible 4, so visibleCount is 4 and scrolling is on, while menu 2 has 2 ids, so
		// visibleCount is 2.
		if ( visible == 0 ) {
			visibleCount = ids.length;
		}
		else {
			if ( visible < ids.length && visible > 0 ) {
				visibleCount = visible;
			}
			else {
				visibleCount = ids.length;
			}
		}
		return ids;
	}
	
	/**
	 * Ids 25 and 26 include the current music and sound flags, so buildLabels must run again after
	 * either flag changes for the text to match.
	 */
	private static String getItemLabel(int itemId) {
		String label = null;
		switch (itemId) {
			case 1:
				label = GameCanvas.strings.get(0);
				break;
			case 2:
				label = GameCanvas.strings.get(1);
				break;
			case 3:				
				label = GameCanvas.strings.get(2);
				break;
			case 4:				
				label = GameCanvas.strings.get(3);
				break;
			case 5:					
				label = GameCanvas.strings.get(4);
				break;	
			case 6:				
				label = GameCanvas.strings.get(5);
				break;
			case 7:						
				label = GameCanvas.strings.get(6);
				break;
			case 8:					
				label = GameCanvas.strings.get(7);
				break;
			case 10:
				label = GameCanvas.strings.get(16);
				break;
			case 11:					
				label = GameCanvas.strings.get(17);
				break;
			case 12:						
				label = GameCanvas.strings.get(18);
				break;
			case 13:							
				label = GameCanvas.strings.get(19);
				break;
			case 14:								
				label = GameCanvas.strings.get(14);
				break;
			case 20:
				label = GameCanvas.strings.get(20);
				break;
			case 21:								
				label = GameCanvas.strings.get(21);
				break;
			case 25:
				String m = GameCanvas.strings.get(22);
				if ( GameCanvas.musicOn ) {
					label = m+": "+GameCanvas.strings.get(11); // ON
				}
				else {
					label = m+": "+GameCanvas.strings.get(12); //OFF
				}
				break;
			case 26:
				String ss = GameCanvas.strings.get(23);
				if ( GameCanvas.sfxOn ) {
					label = ss+": "+GameCanvas.strings.get(11);
				}
				else {
					label = ss+": "+GameCanvas.strings.get(12);
				}
				break;
			case 27:
				label = GameCanvas.strings.get(28);
				break;
			case 30:
				label = GameCanvas.strings.get(24);
				break;
			case 31:
				label = GameCanvas.strings.get(25);
				break;
			case 32:
				label = GameCanvas.strings.get(26);
				break;
			case 33:
				label = GameCanvas.strings.get(27);
				break;
			default:					
				label = "MENU ITEM INDEFINIDO";
				break;					
		}
		return label;
	}
	
	public final void buildLabels() {
		
		labels = new String[itemIds.length];
		for ( int i=0; i<itemIds.length; i++ ) {
			labels[i] = getItemLabel( itemIds[i] );
		}
	}


	/**
	 * Must run before painting or moving, because it creates itemIds, labels and visibleCount.
	 */
	public final void setMenu( int menuId ) {
		loadArrowImage();

		this.menuId = menuId;
		selectedIndex = 0;
		firstVisible = selectedIndex;
		itemIds = buildItemIds( this.menuId );
		labels = new String[ itemIds.length ];
		for ( int i=0;i<itemIds.length;i++) {
			labels[i] = getItemLabel( itemIds[i] ); 
		}
		lastWidth = 0; //resetear
	}


	
	public int lastWidth;
	/**
	 * Returns the y at which the selected label starts, or 0 when the selection is outside the
	 * window; returns startY unchanged when menuId is -1.
	 */
	public final int paintItems(Graphics g, int anchorX, int startY, int maxWidth, int hgap, int colorA, int font1, int font0) {			
		if ( menuId == -1 ) { return startY; };
		int h = 0;
		int wTotal = 0;
		int selectedY = 0;
		GameCanvas.beginTextPaint();
		int y = startY;
		boolean selected = false;
		for ( int i=0; i<visibleCount; i++ ) {
			selected = false;
			FontManager.useFont( font0 );									
			if ( (i+firstVisible) == selectedIndex ) {
				selected = true;
				FontManager.useFont( font1 );
				selectedY = y;
			}
			wTotal = anchorX;	
			// devuelve la coordenada y final del texto dibujado
			h = GameCanvas.fontManager.drawTextWrapped(
					g, labels[ (i+firstVisible) ],  wTotal,  y, maxWidth, GameCanvas.lineGap, 0, selected ? colorA : -1);			
			y = h+hgap;
		}
		// Removes the gap added after the last item, so y is the bottom of the last label and the
		// lower arrow sits 5 plus arrowGap below it.
		y -= hgap;		
		
		// Arrows are drawn only in scrolling menus: one above startY when items precede the
		// window, and one below when items follow it.
		if ( visibleCount < itemIds.length ) //en caso de tener una lista mayor a la mostrada
		{
			
			if ( firstVisible > 0 )
			{				
				//inicio de la lista
				if ( arrowImage != null )
				{
					GameCanvas.drawImage(
						g,
						arrowImage, 
						anchorX - ( arrowImage.getWidth() >> 1 ),
						startY - arrowImage.getHeight() -5 - GameCanvas.arrowGap,
						
						0
					);
				}
			}
			if ( ( firstVisible+visibleCount ) < itemIds.length )
			{
				//final de la lista
				if ( arrowImage != null )
				{
					GameCanvas.drawImageTransformed(
						g,
						arrowImage,
						anchorX - ( arrowImage.getWidth() >> 1 ),						
						y + 5 + GameCanvas.arrowGap,
						3,
						0
					);
				}
			}			
			
		}

		return selectedY;
	}

	/**
	 * Adds the heights of the visible labels with hgap between them and stores the total in
	 * lastWidth; e.g. three labels 20 high with hgap 5 give 20*3 + 5*2 = 70.
	 */
	public final void measureItems( int hgap, int font1, int font0 ) {			
		if ( menuId == -1 ) { 
			return; 
		};

		int h = 0;
		int hTotal = 0;				
		for ( int i=0; i<visibleCount; i++ ) {
			FontManager.useFont( font0 );									
			if ( (i+firstVisible) == selectedIndex ) {
				FontManager.useFont( font1 );
			}
			h = GameCanvas.fontManager.measureHeight(labels[i+firstVisible], GameCanvas.lineGap, 0);			
			hTotal += h+hgap;
		}
		hTotal-=hgap;
		lastWidth = hTotal;
	}

	// dir: 0 = arriba, 1 = abajo
	public final void moveSelection( int dir ) {
		boolean swipe = false; 
		if ( visibleCount < itemIds.length ) { //en caso de tener listas amplias
			swipe = true; //tiene swipe 
		}
		if ( dir == 0 ) {
			// Example with 5 items and a window of 4: moving up from index 0 wraps to index 4 and
			// sets firstVisible to 1, so the last item is inside the window.
			if ( swipe && firstVisible> 0 && selectedIndex == firstVisible ) {							
				firstVisible--;				
			}
			selectedIndex--;
			
			if ( selectedIndex < 0 ) {
				selectedIndex = itemIds.length-1;
				if ( swipe ) {
					firstVisible = itemIds.length - visibleCount;
				}
				else {
					firstVisible = 0;
				}
				
			}
		}
		else if ( dir == 1 ) {
			// Moving down from index 3 with firstVisible 0 gives 4 >= 0+4 and 4 < 5, so the window
			// moves to 1; moving down from index 4 wraps to index 0 with the window at 0.
			selectedIndex++;			
			if ( 
					swipe 
					&& selectedIndex >= firstVisible + visibleCount			
					&& firstVisible + visibleCount < itemIds.length
			) {				
				firstVisible++;							
			}
			if ( selectedIndex >= itemIds.length ) {
				selectedIndex  = 0;
				firstVisible = selectedIndex;
			}
			
		}
		
		
	}
	
	/**
	 * Also clears the shared arrow image and the labels, so setMenu must run before the next
	 * paint.
	 */
	public final void reset() {
		selectedIndex = 0;
		firstVisible = selectedIndex;
		arrowImage = null;
		labels = null;
	}
	
	
}

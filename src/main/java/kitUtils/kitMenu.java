package kitUtils;

import Main.MainManager;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds one menu at a time: the item codes, their display texts, the selected item and the visible
 * scroll window.
 */
public class kitMenu {

	//alineciones
	public static final int MENU_CENTERED	=	0x00;
	public static final int MENU_LEFT		=	0x01;
	public static final int MENU_RIGHT		=	0x02;
	
	/**
	 * drawMenu uses this image for every row and reads its height, so it must be set before
	 * drawMenu runs. unload clears it and switchMenu does not reload it.
	 */
	public static Image img_menuBar;
	public static Image img_menuArrowUp;			
	public int menuHeight;
	
	//**************************************
	//menus
	//**************************************
	public int currentMenu;
	/**
	 * Item codes resolved to text by getMenuItemString.
	 */
	public int[] menuItems;
	/**
	 * Number of items visible at once. It equals menuItems.length when the menu does not scroll.
	 */
	public int scrollMenuItems;
	public String[] menuItemsStrings;
	
	
	//**************************************
	//menu items
	//**************************************
	public int currentMenuItem;
	/**
	 * Index of the first visible item. The visible window is [currentFirstScrollMenuItems,
	 * currentFirstScrollMenuItems + scrollMenuItems).
	 */
	public int currentFirstScrollMenuItems;
	
		public kitMenu() {
				loadArrowImage();
		}
	
		/**
		 * The image is static, so it is loaded once and shared. It is reloaded only when it is
		 * null, for example after unload.
		 */
		private static void loadArrowImage() {
	        try {    
	        	if(img_menuArrowUp==null)
	        		img_menuArrowUp = Image.createImage("/menuArrows_up.png");
	        	
	 		} catch (IOException e) {
	 			e.printStackTrace();
			}
	    }
	
	/**
	 * Codes 1-8 map to text lines 0-7 and codes 10-13 to lines 16-19. Codes 25 and 26 append the
	 * text of line 11 or 12 according to the current flag. For example, code 25 with sound on
	 * gives line 22 + ": " + line 11.
	 */
	private static String getMenuItemString(int menuItemCode) {
        String resultString = null;
        	switch (menuItemCode) {
        		case 1:
                	resultString = MainManager.txtBuff.getMainLine(0);
       	            break;
        
        		case 2:
                	resultString = MainManager.txtBuff.getMainLine(1);
       	            break;

        		case 3:
                	resultString = MainManager.txtBuff.getMainLine(2);
       	            break;

        		case 4:
                	resultString = MainManager.txtBuff.getMainLine(3);
       	            break;

        		case 5:
                	resultString = MainManager.txtBuff.getMainLine(4);
       	            break;

        		case 6:
                	resultString = MainManager.txtBuff.getMainLine(5);
       	            break;

        		case 7:
                	resultString = MainManager.txtBuff.getMainLine(6);
       	            break;

        		case 8:
                	resultString = MainManager.txtBuff.getMainLine(7);
       	            break;
                    
        		case 10:
                	resultString = MainManager.txtBuff.getMainLine(16);
       	            break;

        		case 11:
                	resultString = MainManager.txtBuff.getMainLine(17);
       	            break;

        		case 12:
                	resultString = MainManager.txtBuff.getMainLine(18);
       	            break;

        		case 13:
                	resultString = MainManager.txtBuff.getMainLine(19);
       	            break;

                case 14:
                    resultString = MainManager.txtBuff.getMainLine(14);
                break;

			    case 20:
                	resultString = MainManager.txtBuff.getMainLine(20);
       	            break;

   			    case 21:
                	resultString = MainManager.txtBuff.getMainLine(21);
       	            break;

        		case 25: //sonido on/off
                	resultString = MainManager.txtBuff.getMainLine(22);
                	
                	if(MainManager.SoundOn)
                		resultString += ": " + MainManager.txtBuff.getMainLine(11);
                		                    	
                	else
                		resultString += ": " + MainManager.txtBuff.getMainLine(12);
                	
       	            break;

       	            
                	case 26: //vibración on/off
                   	resultString = MainManager.txtBuff.getMainLine(23);
                 	
                   	if(MainManager.VibrationOn)
                   		resultString += ": " + MainManager.txtBuff.getMainLine(11);
                   	else
                   		resultString += ": " + MainManager.txtBuff.getMainLine(12);
                  	
          	            break;

        		case 27:
                	resultString = MainManager.txtBuff.getMainLine(28);
       	            break;

                case 30:
                	resultString = MainManager.txtBuff.getMainLine(24);
       	            break;

                case 31:
                	resultString = MainManager.txtBuff.getMainLine(25);
       	            break;

                case 32:
                	resultString = MainManager.txtBuff.getMainLine(26);
       	            break;

                case 33:
                	resultString = MainManager.txtBuff.getMainLine(27);
       	            break;

        	default:
                resultString = "MENU ITEM INDEFINIDO";
            break;
            }
        	return resultString;
    }
	
	/**
	 * Rebuilds every text from the current TextBuffer, so the menu reflects a language change
	 * without calling switchMenu.
	 */
	public void reloadMenuStrings() {
		menuItemsStrings = new String[menuItems.length];
		
		for (int i = 0; i < menuItems.length; i++)
			menuItemsStrings[i] = getMenuItemString(menuItems[i]);
	}
	
	/**
	 * appendMenuString (suma una string a un menuItem)
	 * @param menuItemCode	 código del menú item que se quiere escribir
	 * @param text			 texto q se va a sumar al texto del menuItemCode
	 */
	public void appendMenuString(int menuItemCode, String text) {
		// Each entry is rebuilt from its base text before appending, so repeated calls replace the
		// suffix instead of stacking it. Every entry with this code is updated.
		for (int i = 0; i < menuItems.length; i++) {
			if (menuItems[i] == menuItemCode) {
				menuItemsStrings[i] = getMenuItemString(menuItems[i]);
				menuItemsStrings[i] += "" + text;
			}
		}
	}

	
	/**
	 * Definición de los menu items que se mostrarán por pantalla
	 * y su respectivo volumen de scroll cuando los liste por pantalla
	 * @param startMenu
	 */
    public void switchMenu(int startMenu) {
    	// Restores the arrow image in case unload cleared it.
    	loadArrowImage();
    	
    	currentMenu = startMenu;
        
    	currentMenuItem = 0;
        currentFirstScrollMenuItems = 0 ;
        
        int[] menuItemsIndices = null;
        int cantidad_scroll = 0;
        
        //cuantos menu items se listaran en cada pantalla 
        switch(currentMenu) {
        // Language values 0..7 become item codes 1..8. Any other value leaves 0, which displays
        // "MENU ITEM INDEFINIDO".
        case 0: 
        {
            //un menu item por cada idioma disponible
            int[] langs1 = new int[MainManager.languajes.length];
            for (int i = 0; i < MainManager.languajes.length; i++) {
				switch (MainManager.languajes[i]) {
				                         
                    case 0:
                        langs1[i]  = 1;
         	            break;
                        
                    case 1:
                        langs1[i]  = 2;
         	            break;
                        
                    case 2:
                        langs1[i]  = 3;
           	            break;
                        
                    case 3:
                        langs1[i]  = 4;
           	            break;
        	        
        	    	case 4:
                        langs1[i]  = 5;
         	            break;
                        
                    case 5:
                        langs1[i]  = 6;
         	            break;
                        
                    case 6:
                        langs1[i]  = 7;
           	            break;
                        
                    case 7:
                        langs1[i]  = 8;
           	            break;        	                	                	        	            
        	}
			}
            // With a window of 5, the language list scrolls only when more than 5 languages exist.
            menuItemsIndices = langs1;
            
            //cantidad de itemes que se van a mostrar (orientativo, si son menos se mostrarán todos)
            cantidad_scroll = 5;
            
            break;
        }

        case 1: 
        {
            menuItemsIndices = new int[] { 10, 11, 12, 13, 14 };
             
            //cantidad de itemes que se van a mostrar (orientativo, si son menos se mostrarán todos)
            cantidad_scroll = 0;
            
            break;
        }
        
        case 2: 
        {
            menuItemsIndices = new int[] { 20, 21 };
           
            //cantidad de itemes que se van a mostrar (orientativo, si son menos se mostrarán todos)
            cantidad_scroll = 0;
            
            break;
        }
        
        case 3: 
        {
        	//con varios idiomas, el item 27 sustituye al de vibración
        	if(MainManager.languajes.length > 1) 
        		menuItemsIndices = new int[] { 25, 27 };
        	else
        		menuItemsIndices = new int[] { 25, 26 };
        	
            //cantidad de itemes que se van a mostrar (orientativo, si son menos se mostrarán todos)
            cantidad_scroll = 0;
            
            break;
        }

        case 4: 
        {
            menuItemsIndices = new int[] { 30, 31, 32, 33 };
            
            //cantidad de itemes que se van a mostrar (orientativo, si son menos se mostrarán todos)
            cantidad_scroll = 0;
            
            break;
        }
        
        // startMenu must be 0 to 4. Any other value leaves menuItemsIndices null before its length
        // is read below.
        default: {
        }
        
        }
        
        // 0 means no scrolling. For example, 7 languages with a window of 5 give scrollMenuItems
        // 5, while 3 languages give 3.
        if (cantidad_scroll == 0) {
        	//Mostrar todos!
        	scrollMenuItems = menuItemsIndices.length;
        } else if (cantidad_scroll < menuItemsIndices.length && cantidad_scroll > 0) {
        	//se mostrarán cantidad_scroll items a la vez
        	scrollMenuItems = cantidad_scroll;
        } else {
            //se mostrarán todos!
            scrollMenuItems = menuItemsIndices.length;	
        }
        
        menuItems = menuItemsIndices;
        
        //se recalculan los strings del menu
        menuItemsStrings = new String[menuItems.length];
        
        for (int i = 0; i < menuItems.length; i++)
        	menuItemsStrings[i] = getMenuItemString(menuItems[i]);

        //se recalcula el alto del menú!
        menuHeight = 0;        
    }
    
    /**
     * Dibuja el menú en su totalidad, imagen fondo+textos
     * 
     * @param g
     * @param _y posición y del primer item
     * @param spaceInterMenuItems espacio entre items
     */
    public void drawMenu(Graphics g, int _y, int spaceInterMenuItems) {
    	// A currentMenu of -1 means there is nothing to draw.
    	int y = _y;
    	
    	//si no hay menu que pintar, se deja la porqueria en misa!
    	if (currentMenu == -1)
    		return;
    	
    	//elección de la posición x para el efecto de moverse de un lado!
        MainManager.updateArrows();
        
    	// The up arrow appears only when the window has moved past the first item.
    	if (scrollMenuItems < menuItems.length) { //si tengo que hacer scroll?
        	if (currentFirstScrollMenuItems > 0) { //y no estoy en el primer item?
        		if (img_menuArrowUp != null) {
                    MainManager.drawImg(g, img_menuArrowUp, (MainManager.SCR_WIDTH >> 1) - (img_menuArrowUp.getWidth() >> 1), _y - img_menuArrowUp.getHeight() - 2 - MainManager.arrowEffectDelta, 0);        			
        		}
        	}
        }        
        
        	for (int i = 0; i < scrollMenuItems; i++) {
        	//si el item actual coincide con el seleccionado!
        	if ((i + currentFirstScrollMenuItems) == (currentMenuItem)) { 
        		// The highlight is 2 px below the top of the bar and 4 px shorter than it, so it
        		// sits inside the bar.
        		MainManager.drawFillBox(g, 6356736, 8969301, 0, y + 2, MainManager.SCR_WIDTH, img_menuBar.getHeight() - 4, false);        	
        	}
        	
        	//dibujamos fondo
        	MainManager.drawImgCentered_X(g, img_menuBar, 0, y, MainManager.SCR_WIDTH);        	
                        
            // Centres the text vertically in the bar. For example, a 20 px bar with a 10 px font
            // gives posY = y + 5.
            int posY = (img_menuBar.getHeight() >> 1) - (MainManager.strManager.getHeight() / 2) + y;
            
            //dibujamos el contenido del menú (texto - centrado!)
            MainManager.strManager.drawString(g, menuItemsStrings[i + currentFirstScrollMenuItems], MainManager.SCR_WIDTH >> 1, posY, Graphics.HCENTER);
            
            //ocupamos espacio en pantalla +1 (por el espacio entre Items)
        	y += img_menuBar.getHeight() + spaceInterMenuItems;
        }
        
	    //sumamos un espacio interMenuItems
	    y += spaceInterMenuItems;
	    
        // The down arrow appears only while items remain below the window. It uses the same image
        // as the up arrow.
        if (scrollMenuItems < menuItems.length) { //si tengo que hacer scroll?        	
        	if (currentFirstScrollMenuItems + scrollMenuItems < menuItems.length) { //y quedan elementos por debajo?
        		if (img_menuArrowUp != null) {
                    MainManager.drawImg(g, img_menuArrowUp, (MainManager.SCR_WIDTH >> 1) - (img_menuArrowUp.getWidth() >> 1), y + MainManager.arrowEffectDelta, 3, 0);                    
        		}
        	}
        }        
    }
    
    
    /**
     * Dibuja el menu por pantalla (normalmente los back-ground están faltos de alguna opción - por si no hay ninguna que escoger)
     * 
     * En esta forma de dibujar el texto se define la posición del rectangulo y se centran los textos dentro del mismo
     * 
     * @param dest_x
     * @param dest_y
     * @param dest_w
     * @param interlineado espacio entre menu items
     * @param selectedColor color del item seleccionado
     * @param anchorFont fuente del item seleccionado
     * @param normalFont fuente del resto de items
     * @return posición y del item seleccionado
     */
    
    // los items no seleccionados se dibujan con color -1
    public int drawEmptyMenu(Graphics g, int dest_x, int dest_y, int dest_w, int interlineado, int selectedColor, int anchorFont, int normalFont) {
    	// Returns the y of the selected item, not the bottom of the menu. It returns dest_y when
    	// there is no menu, and 0 when the selection is outside the window.
    	int retorno = 0; //posición y del final del último item dibujado
    	
        int y = dest_y;
        int menuItemY = 0;  //devolvemos la posición y del item seleccionado
        int yMax=y;

    	//si no hay menu que pintar, se deja la porqueria en misa!
    	if (currentMenu == -1)
    		return y;
   	
    	//elección de la posición x para el efecto de moverse de un lado!
        MainManager.updateArrows();
        
        //dibujar menu_items
        for (int i = 0; i < scrollMenuItems; i++) {
        	//indicador de item seleccionado
        	boolean itemSelected = false;
        	
        	// The font is reset on every row because the selected row switches it to anchorFont.
        	MainManager.strManager.setCurrentFont(normalFont);
        	
        	//si el item actual coincide con el seleccionado!
        	if ((i + currentFirstScrollMenuItems) == (currentMenuItem)) {
                itemSelected = true;  
                
                //fuente
                MainManager.strManager.setCurrentFont(anchorFont);
                
                //guardamos la posición del item seleccionado
        		menuItemY = y;
        	}
        	
        	// drawText returns the bottom y of the drawn text. -1 is the colour value used for
        	// unselected items.
        	yMax = MainManager.strManager.drawText(g, menuItemsStrings[i + currentFirstScrollMenuItems], dest_x, y, dest_w, MainManager.SCR_WIDTH, 0, itemSelected?selectedColor:-1);
        	y = yMax + interlineado;        	
        }
        
        //quitamos el último interlineado
        retorno = y - interlineado;
        
        //Ahora miramos si se debe pintar la flecha-up para indicar que se puede hacer scroll 
        if (scrollMenuItems < menuItems.length) { //si tengo que hacer scroll?
        	if (currentFirstScrollMenuItems > 0) { //y no estoy en el primer item?
        		if (img_menuArrowUp != null) {
                    MainManager.drawImg(g, img_menuArrowUp, dest_x - (img_menuArrowUp.getWidth() >> 1), dest_y - img_menuArrowUp.getHeight() - 5 - MainManager.arrowEffectDelta, 0);    
        		}
        	}
        }
        
        if (scrollMenuItems < menuItems.length) { //si tengo que hacer scroll?        	
        	if (currentFirstScrollMenuItems + scrollMenuItems < menuItems.length) { //y quedan elementos por debajo?
        		if (img_menuArrowUp != null) {
                    MainManager.drawImg(g, img_menuArrowUp, dest_x - (img_menuArrowUp.getWidth() >> 1), retorno + 5 + MainManager.arrowEffectDelta, 3, 0);    
        		}
        	}
        }

        return menuItemY /*(item seleccionado Y)*/; 
    }
    
    /**
     * Calcula el alto total del menu!
     * @param interlineado
     */
    public void setEmptyMenuHeight(int interlineado, int anchorFont, int normalFont) {
       	//si no hay menu que pintar, se deja la porqueria en misa!
    	if (currentMenu == -1)
    		return;
    	
    	// Must use the same fonts as drawEmptyMenu for the heights to match. For example, 3 items
    	// 12 px high with spacing 4 give 36 + 12 - 4 = 44. An empty window gives -interlineado.
    	int alto = 0;
    	
        //recorremos los menu_items
        for (int i = 0; i < scrollMenuItems; i++) {
        	
        	MainManager.strManager.setCurrentFont(normalFont);
        	
        	//si el item actual coincide con el seleccionado!
        	if ((i + currentFirstScrollMenuItems) == (currentMenuItem)) {
                //fuente
                MainManager.strManager.setCurrentFont(anchorFont);
        	}
            
        	int altoMio = MainManager.strManager.getTextHeight(menuItemsStrings[i + currentFirstScrollMenuItems], MainManager.SCR_WIDTH, 0);
        	alto += (altoMio + interlineado);
        }
        
        //quitamos el último interlineado
        alto -= interlineado;
    	
        menuHeight = alto;
    }
    
    
    /**
     * Pasa al siguiente o anterior item de un menu
     * @param nextPrev es el valor indicador de sentido hacia donde se va: "0" atrás // "1" adelante
     */
    public void switchMenuItem(int nextPrev) {
    	// Moves the selection one step and wraps at both ends, keeping the selection inside the
    	// visible window.
    	boolean haveScroll = false;
    	
    	if (scrollMenuItems < menuItems.length) {
    		haveScroll = true;
    	}
    	
        //pasamos al anterior
    	if (nextPrev == 0) {
            
    		//tenemos más items para dibujar?
            if (haveScroll) {
                if (currentFirstScrollMenuItems > 0) { 
                    // The window moves up only when the selection is at its top row.
                    if (currentMenuItem == currentFirstScrollMenuItems) {
                        currentFirstScrollMenuItems--;
                    }
                }
            }

    		
            currentMenuItem--;

            if (currentMenuItem < 0) {
            	// Wrapping to the last item shows the last page. For example, 7 items with a
            	// window of 5 give a first visible index of 2.
            	currentMenuItem = menuItems.length - 1;
            	
            	if (haveScroll) {
            		currentFirstScrollMenuItems = menuItems.length - scrollMenuItems;
            	} else {
            		currentFirstScrollMenuItems = 0;            		
            	}
            	return;
            }
        } 
        
    	//pasamos al siguiente
    	else if (nextPrev == 1) {
    		currentMenuItem++;
    		
    		//tenemos más items para dibujar?
            if (haveScroll) {
            	// The comparison uses the absolute index. With 7 items and a window of 5, moving
            	// to item 5 sets the window start to 1, and moving to item 6 sets it to 2.
            	if (currentMenuItem >= scrollMenuItems) { 
                    if (currentFirstScrollMenuItems + scrollMenuItems < menuItems.length) { 
                        currentFirstScrollMenuItems++; 
                    }
            	}
            }
    		
    		// Wrapping past the end returns both the selection and the window to the top.
    		if (currentMenuItem >= menuItems.length) {
    			currentMenuItem = 0;
                currentFirstScrollMenuItems = currentMenuItem;
    		}
    	}        
    }

    /**
     * Pasa al siguiente o anterior scroll del menú
     * @param nextPrev es el valor indicador de sentido hacia donde se va: "0" atrás // "1" adelante
     */
    public void switchScrollMenu(int nextPrev) {
    	// Pages by a whole window, and the selection always lands on the window's first row. It
    	// returns when the window is larger than the list.
    	if (scrollMenuItems > menuItems.length)
    		return;
    	
        //pasamos al anterior
    	if (nextPrev == 0) {
    		// From the first item it jumps to the last page. For example, 7 items with a window of
    		// 5 give 2.
    		if (currentMenuItem == 0)
    			currentMenuItem = menuItems.length - scrollMenuItems; //desde el primero vamos a la última página
    		else if (currentMenuItem - scrollMenuItems < 0)
    			currentMenuItem = 0;
    		else
    			currentMenuItem -= scrollMenuItems;
    		
            if (currentMenuItem < 0) //sino tenemos más items vamos al final de los botones
            	currentMenuItem = menuItems.length - scrollMenuItems;

            currentFirstScrollMenuItems = currentMenuItem;
        } 
        
    	//pasamos al siguiente
    	else if (nextPrev == 1) {
    		// For example, with 12 items and a window of 5, paging forward goes 0, then 5, then 7
    		// (since 10 + 5 > 12), then back to 0.
    		currentMenuItem += scrollMenuItems; //avanzamos una página de scrollMenuItems
    		
    		if (currentMenuItem >= menuItems.length)
    			currentMenuItem = 0;
    		
    		//si la página no está completa, se ajusta a los últimos items
    		else if (currentMenuItem + scrollMenuItems > menuItems.length) {
    			currentMenuItem = menuItems.length - scrollMenuItems;
    		} 
    			
            currentFirstScrollMenuItems = currentMenuItem;
    	}
    }

    
    /**
     * Drops the images and texts but keeps menuItems and currentMenu. menuItemsStrings must be
     * rebuilt, by switchMenu or reloadMenuStrings, and img_menuBar reassigned before drawing
     * again.
     */
    public void unload() {
    	currentMenuItem = 0;
        currentFirstScrollMenuItems = 0;
    	
		img_menuArrowUp = null;
		img_menuBar = null;
		menuItemsStrings = null;
    }
}

/*
 * Builds and runs a scrolling text menu. open(id) picks the item-id list for one menu screen,
 * labelFor turns each id into a string from the shared text bundle, and drawItems paints the
 * visible window of labels starting at firstIndex. moveSelection moves selectedIndex with
 * wrap-around and slides firstIndex when the list is paged, while measureItems totals the visible
 * labels' height into scrollOffset. The arrow image is static and shared by every panel. open must
 * run before drawing, measuring or moving, since those read itemIds, itemLabels and itemCount.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kitUtils.TextRenderer;

public final class MenuPanel {

  /**
   * Maps a menu item id to its label; ids and bundle indexes do not line up (id 7 reads entry 8,
   * id 34 reads entry 7), and any id not listed, including 0, yields the fallback text.
   */
  private static String labelFor(int i){
    switch(i){
      case 1:
        return Main.GameCanvas.textBundle.getString(1);
      case 2:
        return Main.GameCanvas.textBundle.getString(2);
      case 3:
        return Main.GameCanvas.textBundle.getString(3);
      case 4:
        return Main.GameCanvas.textBundle.getString(4);
      case 5:
        return Main.GameCanvas.textBundle.getString(5);
      case 6:
        return Main.GameCanvas.textBundle.getString(6);
      case 7:
        return Main.GameCanvas.textBundle.getString(8);
      case 8:
        return Main.GameCanvas.textBundle.getString(9);

      case 34:
      return Main.GameCanvas.textBundle.getString(7);

      case 10:
        return Main.GameCanvas.textBundle.getString(19);
      case 11:
        return Main.GameCanvas.textBundle.getString(20);
      case 12:
        return Main.GameCanvas.textBundle.getString(21);
      case 13:
        return Main.GameCanvas.textBundle.getString(22);
      case 14:
        return Main.GameCanvas.textBundle.getString(16);
      case 20:
        return Main.GameCanvas.textBundle.getString(23);
      case 21:
        return Main.GameCanvas.textBundle.getString(24);
      case 25:
        // Sound and vibration items append the current on or off word, so the label reflects the
        // state at the last labelFor call only.
        String tmpCad = Main.GameCanvas.textBundle.getString(25);
        if(Main.SoundManager.enabled)
          return tmpCad+": "+Main.GameCanvas.textBundle.getString(13);
        return tmpCad+": "+Main.GameCanvas.textBundle.getString(14);
      case 26:
        String aux = Main.GameCanvas.textBundle.getString(26);
        if(Main.GameCanvas.vibrateOn)
          return aux+": "+Main.GameCanvas.textBundle.getString(13);
        return aux+": "+Main.GameCanvas.textBundle.getString(14);
      case 27:
        return Main.GameCanvas.textBundle.getString(31);

      case 30:
        return Main.GameCanvas.textBundle.getString(27);
      case 31:
        return Main.GameCanvas.textBundle.getString(28);
      case 32:
        return Main.GameCanvas.textBundle.getString(29);
      case 33:
        return Main.GameCanvas.textBundle.getString(30);
    }
    return "MENU ITEM INDEFINIDO";
  }

  /**
   * Recomputes every label from itemIds, needed after a toggle or language change because
   * itemLabels keeps the strings built when the menu was opened.
   */
  public final void buildLabels(){
    itemLabels = new String[itemIds.length];
    for(int i=0; i<itemIds.length; i++)
      itemLabels[i]=labelFor(itemIds[i]);
  }

  public static Image arrowImage=null; // Imagen de la flecha para paginación de menu con scroll.
  
  /**
   * Loads the arrow once for all panels; if loading fails it stays null and drawItems skips the
   * arrows.
   */
  private static void loadArrowImage(){
    try{
      if(arrowImage==null)
        arrowImage = Image.createImage("/menuArrows_up.png");
    }catch(IOException e){
      e.printStackTrace();
    }
  }

  public MenuPanel(){
    loadArrowImage();
  }

  //********************************************************************
  //                                VARIABLES
  //********************************************************************
  public int menuId=0, selectedIndex=0, firstIndex=0, itemCount, scrollOffset;
  public int[] itemIds;
  public String[] itemLabels;

  //********************************************************************
  //                                  MÉTODOS
  //********************************************************************

  public final void open(int i){
    loadArrowImage();
    menuId=i;
    selectedIndex=0;
    firstIndex=selectedIndex;
    int[] tmp=null;
    // Menu ids 0 to 4 each choose an item list; menu 3 adds the language item only when more than
    // one language exists, and menu 4 leaves out item 31 on pointer devices.
    switch(menuId){
      case 0:
        // Una opción por cada idioma disponible
        int[] tmpLan = new int[Main.GameCanvas.languageIndexes.length];
        // A language index outside 0..8 leaves its slot at 0, which labelFor shows as the fallback
        // text.
        for(int n=0; n<Main.GameCanvas.languageIndexes.length; n++)
          switch(Main.GameCanvas.languageIndexes[n]){
            case 0: tmpLan[n]=1; break;
            case 1: tmpLan[n]=2; break;
            case 2: tmpLan[n]=3; break;
            case 3: tmpLan[n]=4; break;
            case 4: tmpLan[n]=5; break;
            case 5: tmpLan[n]=6; break;
            case 6: tmpLan[n]=34; break;
            case 7: tmpLan[n]=7; break;
            case 8: tmpLan[n]=8; break;
          }

        tmp = tmpLan;
        break;
      case 1: tmp=new int[]{10,11,12,14};break;
      case 2: tmp=new int[]{20,21};break;
      case 3: if(Main.GameCanvas.languageIndexes.length>1)
                tmp=new int[]{25,26,27};
              else
                tmp=new int[]{25,26};
              break;
      case 4: 
        if(Main.GameCanvas.hasPointer)
          tmp=new int[]{30,32,33};
        else
          tmp=new int[]{30,31,32,33};
        break;
    }
    // itemCount starts equal to the full list length, so the menu opens unpaged; arrows and window
    // scrolling apply only while itemCount is below itemIds.length.
    itemCount = tmp.length;
    itemIds = tmp;
    itemLabels = new String[itemIds.length];
    for(int j=0; j<itemIds.length; j++)
      itemLabels[j]=labelFor(itemIds[j]);
    
    scrollOffset=0;
  }

  //****************
  //     PINTADO
  //****************

  public final int drawItems(Graphics g,int x,int y,int cA,int cB,int cC,int cD,int cE){

    if(menuId==-1) // Sin menú definido, no pintamos.
      return y;

    // Returns the Y where the selected label was drawn, or 0 if it lies outside the visible
    // window; each next Y is the drawText result plus a 10-pixel gap.
    int tmpY=y;
    int selY = 0;

    Main.GameCanvas.updatePulse();

    // Pintamos las opciones del menú //
    for(int i=0; i<itemCount; i++){
      boolean isSel = false;
      TextRenderer.selectFont(0);
      if(i+firstIndex==selectedIndex){ // Opción seleccionada
        isSel=true;
        TextRenderer.selectFont(0);
        selY = tmpY;
      }
      // drawText devuelve la Y siguiente al texto pintado
      tmpY=Main.GameCanvas.font.drawText(g, itemLabels[i+firstIndex], x, tmpY, 1,
             Main.GameCanvas.screenWidth, 0, isSel?1:-1)+10; // 10->SEPARACIÓN
    }
    // Removing the trailing gap gives the bottom of the last visible label, under which the down
    // arrow sits 5 pixels lower.
    int lastY=tmpY-10;

    // Pintamos flechas //
    if(itemCount<itemIds.length){

      // Up arrow shows when items are hidden above, centred on x and raised by its height plus 5;
      // pulseOffset moves the two arrows in opposite directions so they bob.
      if(firstIndex>0 && arrowImage!=null)
        Main.GameCanvas.drawImageAt(g, arrowImage, x-(arrowImage.getWidth()>>1), y-arrowImage.getHeight()-5-Main.GameCanvas.pulseOffset, 0);

      if(firstIndex+itemCount<itemIds.length && arrowImage!=null)
        Main.GameCanvas.drawImageRegion(g, arrowImage, x-(arrowImage.getWidth()>>1), lastY+5+Main.GameCanvas.pulseOffset, 3, 0);
    }

    return selY;
  }

  public final void measureItems(int y,int separation,int cA){

    if(menuId==-1) // Sin menú definido, no medimos.
      return;

    int tmpX=0;

    // Medimos las opciones del menú //
    for(int i=0; i<itemCount; i++){
      TextRenderer.selectFont(0);
      if(i+firstIndex==selectedIndex) // Opción seleccionada
        TextRenderer.selectFont(0);
      tmpX+=Main.GameCanvas.font.measureHeight(itemLabels[i+firstIndex], Main.GameCanvas.screenWidth, 0)+10; // 10->SEPARACIÓN
    }
    // Three labels 20 pixels high sum to 20+10+20+10+20+10 = 90, and dropping the final gap stores
    // 80.
    scrollOffset=tmpX-10;
  }

  public final void moveSelection(int dir){
    // dir 0 moves up and dir 1 moves down, both wrapping around the whole list; any other value
    // changes nothing.
    boolean paginated = (itemCount<itemIds.length);
    if(dir==0){ // ARRIBA
      // The window scrolls up before the decrement, only when the selection sits on the first
      // visible row.
      if(paginated && firstIndex>0 && selectedIndex==firstIndex)
        firstIndex--;
      selectedIndex--;
      
      // Wrapping up from item 0 with 5 items and 3 visible gives selectedIndex 4 and firstIndex 2,
      // so the last page is shown.
      if(selectedIndex<0){
        selectedIndex = itemIds.length-1;
        if(paginated)
          firstIndex = itemIds.length-itemCount;
        else
          firstIndex=0;
      }
    }else if(dir==1){ // ABAJO
      selectedIndex++;
      if(paginated && selectedIndex>=itemCount && (firstIndex+itemCount)<itemIds.length)
        firstIndex++;

      // Passing the end returns both the selection and the window to item 0.
      if(selectedIndex>=itemIds.length){ // + Pasado al principio
        selectedIndex = 0;
        firstIndex = selectedIndex;
      }
    }
  }
}

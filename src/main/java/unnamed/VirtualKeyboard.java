/*
 * Draws an on-screen three-row letter keyboard and turns screen taps into characters. The
 * constructor stores the top-left corner of every key in keyBounds, paint redraws the same layout
 * and highlights the last tapped key, and handlePointer puts the tapped character in pendingChar
 * for takeKey to hand over once. A '#' in pendingChar means no key is waiting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import kitUtils.GlyphFont;
import kitUtils.TextRenderer;

public final class VirtualKeyboard
{
  //***************************************
  //             VARIABLES
  //***************************************

  private GlyphFont font;

  /* Attributes */
  private int keyWidth=0,
              keyHeight=0,
              gap,
              originX,
              originY,
              totalWidth;
  
  private TextRenderer painter;

  /* Keyboard matrix */
  private static String keyRows[][]=
  {
    {"Q","W","E","R","T","Y","U","I","O","P"},
    {"A","S","D","F","G","H","J","K","L","Ñ"},
    {"Z","X","C","V","B","N","M",">"}
  };
  /**
   * Sized by the longest row; shorter rows leave their trailing slots at 0.
   */
  private int[][][] keyBounds = new int[keyRows.length][keyRows[0].length][2];
  private int[] rowOffsets = new int[3];
  private int[] selectedKey = new int[2];

  private char pendingChar;
 
  //***************************************
  //              MÉTODOS
  //***************************************

  public final boolean hasPendingKey(){
    if(pendingChar=='#')
      return false;
    return true;
  }

  /* Constructor */
  public VirtualKeyboard(TextRenderer renderer,GlyphFont glyphFont,int top,int keyW,int keyH,int keyGap){
    // '#' marks that no key is waiting; hasPendingKey and takeKey both test for it.
    pendingChar = '#';
    painter=renderer;
    font=glyphFont;
    // Layout is fixed: keys 20 by 30 with a 3-pixel gap, rows starting at y 190.
    originY=190;
    keyWidth=20;
    keyHeight=30;
    gap=3;
    // Top row width is 10 keys at 23 each minus 6, giving 224, so the keyboard is centred on
    // centerX.
    totalWidth=(keyRows[0].length*(keyWidth+gap))-(gap<<1);
    originX=Main.GameCanvas.centerX-((totalWidth)>>1);
    font.getHeight();
    rowOffsets[0] = 0;
    // Shorter rows are centred under the top row; subtraction binds tighter than the shift, so row
    // 2 (8 keys) gets 112 minus (184-6)>>1 = 89, an offset of 23, and row 1 gets 0.
    rowOffsets[1]=((totalWidth)>>1)-((keyRows[1].length*(keyWidth+gap))-(gap<<1)>>1);
    rowOffsets[2]=((totalWidth)>>1)-((keyRows[2].length*(keyWidth+gap))-(gap<<1)>>1);

    int tmpY=originY;
    
    for(int i=0; i<keyRows.length; i++ ){
      int tmpX=originX+rowOffsets[i];
      for(int j=0; j<keyRows[i].length; j++){
        keyBounds[i][j][0]=tmpX;
        keyBounds[i][j][1]=tmpY;
        tmpX+=keyWidth+gap;
      }
      tmpY+=keyHeight+gap;
    }
    
  }

  //****************
  //   PINTADO
  //****************
  
  public final void paint(Graphics g){ // Pintado del teclado

      int tmpY=originY,
          bX=-1,
          bY=-1;
          
      String tmpLetter;
      
      for(int i=0; i<keyRows.length; i++ ){
        int tmpX=originX+rowOffsets[i];
        for(int j=0; j<keyRows[i].length; j++){
          // Guardamos posición del blink del cursor //
          if(i==selectedKey[0] && j==selectedKey[1]){
            bX=tmpX;
            bY=tmpY;
          }
          
          g.setColor(0xC2C2C2);
          // A grey rounded rectangle 2 pixels down and right acts as a drop shadow under the white
          // key face.
          g.fillRoundRect(tmpX+2, tmpY+2, keyWidth, keyHeight, 5, 5);
          g.setColor(0xFFFFFF);
          g.fillRoundRect(tmpX, tmpY, keyWidth, keyHeight, 5, 5);
          g.setColor(0x000000);
          g.drawRoundRect(tmpX, tmpY, keyWidth, keyHeight, 5, 5);
          tmpLetter = keyRows[i][j];
          painter.drawText( g, tmpLetter, tmpX+(keyWidth>>1),
          tmpY+(keyHeight>>1)-TextRenderer.halfFontHeight()+1, Graphics.HCENTER);
          
          tmpX+=keyWidth+gap;
        }
        tmpY+=keyHeight+gap;
      }

      // Pintado parpadeo. //
      Main.GameCanvas.drawBlink( g, bX, bY, keyWidth, keyHeight, Main.GameCanvas.colorsC);

  }

  /**
   * Returns the waiting character once as a string and clears it; with none waiting it returns an
   * empty string.
   */
  public final String takeKey(){
    if(pendingChar=='#')
      return "";
    String aux=""+pendingChar;
    pendingChar='#';
    return aux;
  }
 
  /**
   * Returns true only when the tap lands inside a key rectangle, edges included; measured from
   * originY the row bands are 0–30, 33–63 and 66–96, so a tap in a gap between rows matches
   * nothing.
   */
  public final boolean handlePointer(int x,int y){
    
    // Comprobamos si ha pulsado en alguna fila //
    int row = -1;
    // The band only picks a candidate row; the exact rectangle test against keyBounds decides the
    // hit. Rows start keyHeight+gap apart, as the constructor lays them out.
    if(y-originY>=0 && y-originY<=keyHeight) // Primera fila
      row=0;
    else if(y-originY>=keyHeight+gap &&  y-originY<=(keyHeight<<1)+gap) // Segunda fila
      row=1;
    else if(y-originY>=((keyHeight+gap)<<1) &&  y-originY<=((keyHeight+gap)<<1)+keyHeight) // Tercera fila
      row=2;
    if(row>=0){
      // Comprobamos si ha pulsado en alguna columna //      
      for(int j=0; j<keyRows[row].length; j++){
        int rX=keyBounds[row][j][0];
        int rY=keyBounds[row][j][1];
        if(x>=rX && x<=rX+keyWidth && y>=rY && y<=rY+keyHeight){
          // The '>' key types a space, and the tapped key becomes the one paint highlights.
          pendingChar = keyRows[row][j].charAt(0);
          if(pendingChar=='>')
            pendingChar=' ';
          selectedKey[0]=row;
          selectedKey[1]=j;
          return true;
        }
      }
    }
    
    return false; // No ha hecho click en el teclado, lo ignoramos.
  }
  
}

/*
 * Measures and locates characters for text drawing, using either a system font or a bitmap font
 * sheet. The first constructor uses a plain medium system font; the second loads a sheet image
 * laid out as a grid of fixed-width cells in the order of the text string. Both fill charWidths,
 * indexed by character code, through computeWidths, and getGlyph lazily maps each character to its
 * cell. pulse and wobble produce small oscillating offsets, paced by the static pulseReady flag
 * that tick sets and by the static lastTick time shared by all instances.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/*--------------------------------------------------------------------------*
 *  ::->FONT                                                                *
 *--------------------------------------------------------------------------*
 * Gestiona las fuentes, si la fuente es del sistema, entonces crea una     *
 * fuente del sistema, si la fuente no es del sistema, entonces carga la    *
 * imagen de la fuente y hace todos los calculos necesarios.                *
 *--------------------------------------------------------------------------*/

public final class TextFont {

protected int baseline;
/*--------------------------------------------------------------------------*
 *   ::->VARIABLES                                                          *
 *--------------------------------------------------------------------------*/
protected int ascent,
              pulseValue;
/**
 * One entry per character of text, same order: [0] is the left and [1] the right margin inside its
 * cell.
 */
private   int[][] glyphOffsets;// Márgenes izquierdo y derecho de cada carácter.
public    int color;          // Color con el que se dibujara el texto.
private   int  columns,       // Nº columnas.
               defaultWidth,
               lineHeight,
               spacing;
private   String text;
private   Image image;
public    Font font = null;
private   int[] charWidths;   // Mapeo de tamaños de las fuentes.
private   int[][] glyphPositions; // Posiciones de cada imagen.


  private static long lastTick = Main.GameCanvas.frameTime;
  private boolean pulseUp=false;
  private boolean wobbleUp=false, wobbleDown=false;
  private int wobbleValue=0, wobbleOutput;

  /**
   * Set by tick and cleared by the first pulse or wobble call with state true, so at most one such
   * call per tick can take a timed step.
   */
  private static boolean pulseReady;

/*--------------------------------------------------------------------------*
 *   ::->METODOS                                                            *
 *--------------------------------------------------------------------------*/
  
final public int getHeight(){
  if(font!=null)
    return font.getHeight();
  return lineHeight;
}
final public int getAscent(){
  return ascent;
}

final public int getBaseline(){
  return baseline;
}

final public int getLineHeight(){
  if(font!=null)
    return font.getHeight()+spacing;
  return lineHeight+spacing;
}

final public Image getImage(){ // No deberia usarse.. porque devuelve NULL si no se ha creado imagen..
    return image;
}

/**
 * Codes beyond the table throw and fall back to defaultWidth, which the system-font constructor
 * never sets, so there it is 0.
 */
final public int charWidth(char c){
  try{
      return charWidths[c];
  }catch(Exception e){
     return defaultWidth;
  }
}

public TextFont(int mapId, String text, int columns, int width, int lineHeight, int baseline){

  color=0xD4E0E7;
  this.baseline=baseline;
  this.text=text;
  font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  computeWidths();

}

/////////////////////////////////////////////////////////////
////   INIT VARIABLES
////////////////////////////////////////////////////////////
public TextFont(String path, String resource, int mapId,
         int columns, int width, int lineHeight,
         int[][] glyphOffsets, int ascent, int spacing, int baseline) {

  font=null;
  text=resource;
  this.columns=columns;
  defaultWidth = width;
  this.lineHeight=lineHeight;
  this.glyphOffsets=glyphOffsets;
  this.ascent=ascent;
  this.spacing=spacing;
  this.baseline=baseline;
  try{
    image = Image.createImage(path);
  }catch(Exception e){}
  computeWidths();

}

private void computeWidths(){
  
  char maxValue=(char)0;
  // The table covers codes 0 up to the highest character in text, so codes in that range but
  // absent from text measure 0.
  int length=text.length();
  for(int i=0; i<length; i++){
    if(text.charAt(i)>maxValue)
      maxValue=text.charAt(i);
  }
  charWidths=new int[maxValue+1];
  char c='a';
  for (int i = 0; i < length; i++) {
    try{
      c=text.charAt(i);
      // Bitmap width is the cell width minus both margins: a cell of 10 with margins 2 and 1 gives
      // 7.
      if(font!=null)
          charWidths[c]=font.charWidth(c);
      else
          charWidths[c]=defaultWidth-glyphOffsets[i][0]-glyphOffsets[i][1];
    }catch(ArrayIndexOutOfBoundsException e){
      System.out.println("error en "+c+", no esta definido en mapeo de achos");
    }catch(Exception e){
      System.out.println("maxValue "+(int)maxValue);
      System.out.println("error en "+c+" con un valor de "+(int)c);
    }
  }
   
}

public final void dispose() {
  // charWidths and glyphPositions are not cleared here.
  glyphOffsets= null;
  text = null;
  image = null;
  if (font != null)
    font = null;
}

/*****************************
* devuelve el tile a partir del caracter especificado
*******************************************************/
final public int[] getGlyph(char c) {
  // Space, system fonts and codes beyond the table return null, so callers must handle a missing
  // glyph.
  if (c == ' ' || font != null)
    return null;
  // With columns 10, defaultWidth 8 and lineHeight 12, the eleventh character (i 10) starts a new
  // row at x 0 plus its left margin, y 12.
  if (glyphPositions == null) {
    glyphPositions = new int[charWidths.length][2];
    int x = 0, y = 0;
    int col = 0;
    for (int i = 0, index = 0; i < text.length(); i++) {
      int pos = glyphOffsets[index][0];
      glyphPositions[text.charAt(i)][0] = x + pos;
      glyphPositions[text.charAt(i)][1] = y;
      x += defaultWidth;
      index++;
      col++;
      if (col >= columns) {
        col = 0;
        x = 0;
        y += lineHeight;
      }
    }
  }
  try{
    return glyphPositions[c];
  }catch(Exception e){
     return null;
  }
}

final public boolean isSystemFont(){
  if(font!=null)
    return true;
  return false;
}

/*--------------------------------------------------------------------------*
 * ::.METODOS.                                                              *
 *--------------------------------------------------------------------------*/
final public int pulse(boolean state) {

  // The value runs 1,2,3,4,5,5,4,3,2,1,1,2: at each end one step only flips direction; a step
  // needs a fresh tick and more than 50 units of frameTime since lastTick.
  if (state && pulseReady) {
    pulseReady = false;
    if (Main.GameCanvas.frameTime - lastTick > 50L) {
      lastTick = Main.GameCanvas.frameTime;
      if (pulseUp) {
        if (pulseValue >= 5)
          pulseUp = false;
        else
          pulseValue++;
      } else {
        if (pulseValue <= 1)
          pulseUp = true;
        else
          pulseValue--;
      }
    }
  }
  return pulseValue;

}
     
final public int wobble(boolean state) { // Oscila el valor entre -3 y 3 y lo devuelve.

  if (state && pulseReady) {
    pulseReady = false;
    if (Main.GameCanvas.frameTime - lastTick > 50L) {
      lastTick = Main.GameCanvas.frameTime;
      // Here wobbleUp true means counting down; the value bounces between -3 and 3, holding for
      // one step at each end like pulse.
      if (wobbleUp) {
        if (wobbleValue <= -3)
          wobbleUp = false;
        else
          wobbleValue--;
      } else {
        if (wobbleValue >= 3)
          wobbleUp = true;
        else
          wobbleValue++;
      }
    }
    // A timed step copies value and direction into wobbleOutput; calls without a fresh tick
    // advance wobbleOutput one step each in the else branch, untimed, until the next timed step
    // resyncs it.
    wobbleOutput=wobbleValue;
    wobbleDown=wobbleUp;
    return wobbleOutput;
    
  }else{
    if (wobbleDown) {
      if (wobbleOutput <= -3)
        wobbleDown = false;
      else
        wobbleOutput--;
    } else {
      if (wobbleOutput >= 3)
        wobbleDown = true;
      else
        wobbleOutput++;
    }
    
  }
  return wobbleOutput;

}

public static void tick(){
  pulseReady = true;
}

}

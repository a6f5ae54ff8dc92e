/*
 * Holds text font metrics, backed either by a device system font or by a bitmap sheet whose glyphs
 * sit in fixed-width cells in mapping order. Both constructors call initCharWidths, which builds a
 * width table indexed by character code. Bitmap fonts then find each glyph's position through
 * loadCharLocations or getCharImage, which both walk the same grid layout. The effect methods
 * return pixel offsets that oscillate over time; they step only after restartEffects and at most
 * once every 50 ms, and that timer and flag are static, so all instances share them.
 */
package kitUtils;

import Main.MainManager;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class KitFont
{
   
  //FONTS  
  private Image fontImage;
  private String mapping;
  private int rows;
  private int columns;
  public int defaultWidth;
  private int rowHeight; 
  private int[][] charMargins;
  public int xGap;
  public int yGap;
  public int xSpace;  

  //FONT SYSTEM
  public Font font=null;
  public int color;
  public int[] charWidths;
  public int[][] charLocations;

  //CALC FONT OPERATORS
  private static long lastEffectTime=MainManager.currentTime;
  public static final int FONT_NO_EFFECT=-1;
  public static final int FONT_WIDE_EFFECT=0;
  public static final int FONT_UP_DOWN_EFFECT=1;
  
  private boolean wideExpanding=false;
  public int wide_xGap;

  private boolean upDownRising=false;
  private boolean upDownState=false;
  private int upDownOffset=0;
  public int ad_yGap;
  
  private static boolean effectReady=false;
  

  /**
   * System-font mode: font is non-null, so widths come from the device and charMargins is never
   * read.
   */
  public KitFont(int fontColor,String mapp,int fStyle,int fSize,int fFace,int iniCol,int color2,int spaceWidth)
  {
    super();
    color=fontColor;
    xSpace=spaceWidth;
    
    mapping=mapp;
    font=Font.getFont(fFace,fStyle,fSize);
    initCharWidths();
    
  }

  /**
   * The table is sized to the largest character code in mapping plus one, so a mapping ending in
   * 'z' gives 123 entries. Codes that are not in mapping stay at 0.
   */
  public final void initCharWidths()
  {  
   char maxValue=0;
   int kLen=mapping.length();
   for (int i=0;i<kLen;i++)
    if (mapping.charAt(i)>maxValue) maxValue=mapping.charAt(i);
    charWidths = new int[maxValue+1]; 
    char charValue='a';
   
    
    for (int i=0;i<kLen;i++) 
     try  
     {
      charValue=mapping.charAt(i);
      // In bitmap mode, the margins for the i-th mapping position are subtracted from the cell
      // width, so charMargins rows follow mapping order rather than character codes.
      if (font!=null) charWidths[charValue]=font.charWidth(charValue);
      else charWidths[charValue] = defaultWidth-charMargins[i][0]-charMargins[i][1];
     }
     catch (ArrayIndexOutOfBoundsException  exError)
     {
       System.out.println("error en "+charValue+", no esta definido en mapeo de achos");
     }
     catch (Exception  exError)
     {
      System.out.println("maxValue "+(int)maxValue);
      System.out.println("error en "+charValue+" con un valor de "+(int)charValue);
     }
   
  }
  
  /**
   * Bitmap mode: if the image fails to load, the exception is swallowed and fontImage stays null.
   */
  public KitFont(String sRouteImg,String mapp,int iRows,int iColumns,int iDefWidth,int iRowHeight,int[][] cMargins,int iXgap,int iYgap,int iSpaceWidth)
  {
    super();
    font=null;
    mapping=mapp;
    rows=iRows;
    columns=iColumns;
    defaultWidth=iDefWidth;
    rowHeight=iRowHeight;
    charMargins=cMargins;
    xGap=iXgap;
    yGap=iYgap;
    xSpace=iSpaceWidth;
    try {
    fontImage=Image.createImage(sRouteImg);
    }
    catch (Exception ex){}
    initCharWidths();

    
  }

   public int getRows()
   {   
     return rows;
   }
  
   public int getColumns()
   {   
     return columns;
   }

   public int getHeight()
   {   
    if (font!=null) return font.getHeight();
    else return rowHeight;
   }

   public int getGapY() 
  {
    return yGap;
  }

   public int getGapX() 
  {
    return xGap;
  }
  
  public int getSpaceWidth()
  {
    return xSpace;
  }
  
  public int getNextLine_Y_Pos()
  {
    if (font!=null) return (font.getHeight()+yGap);
    else return (rowHeight+yGap);
  }
   
  public String getMappString()
  {
    return mapping;
  }

  public Image getFontsImage()
  { 
      return fontImage;
  }
  
  /**
   * Codes past the end of the table fall back to defaultWidth, while codes inside the table that
   * are not mapped return 0.
   */
  public int getCharWidth(char k)
  {
    try  { return charWidths[k];  }
    catch (Exception unErrorChar) { return defaultWidth; }
  }

  public int getCharsWidth()
  { return defaultWidth; }

 
  public void unload() 
  {
    charMargins=null;
    mapping=null;
    fontImage=null;
    if (font!=null) font=null;
  }
   
 /**
  * Cells are defaultWidth apart and wrap after columns cells, moving down by rowHeight. With 10
  * columns, 8 px cells and 12 px rows, mapping index 11 lands at x = 8 + its left margin and y =
  * 12.
  */
 public void loadCharLocations()
 {
  charLocations=new int[charWidths.length][2];
  int cursorX=0; //para inicializar en el principio de la linea de image font
  int cursorY=0; //para inicializar en el principio de la columna
  int row=0;
  int column=0;
  int currentCol=0;
  int kLen = mapping.length();
  
   for (int i=0;i<kLen;i++) 
   {
    // row counts mapping positions, not grid rows, so it selects that glyph's margins.
    currentCol=charMargins[row][0];
    charLocations[mapping.charAt(i)][0]=cursorX+currentCol;
    charLocations[mapping.charAt(i)][1]=cursorY;
    cursorX+=defaultWidth;
    row++; column++;
    if (column>=columns)
    {
      column=0; cursorX=0; cursorY+=rowHeight;
    }
   }
 }
 
 /**
  * Returns null for a space, for a system font, or for a code outside the table. The table is
  * built on first use.
  */
 public int[] getCharLocation(char charpar)
 {
  if (charpar !=' ' && font==null)
  {
    int[] charcxy = null;
    if (charLocations==null) loadCharLocations();
    try {
        charcxy = charLocations[charpar];
    }
    catch (Exception ex) {}
        return charcxy;
   
  }
  else
   return null;
  
 }

  /**
   * Scans mapping for the first match and crops that glyph from the sheet without its left and
   * right margins. Any failure, including an unloaded image, yields null.
   */
  public Image getCharImage(char charpar)
        {
          if (charpar==' ') return null;
          int row=0; int column=0;
          int cursorX=0; //para inicializar en el principio de la linea de image font
          int cursorY=0; //para inicializar en el principio de la columna
          Image  imgPiece = null;
          try 
          {
            for (int i=0;i<mapping.length();i++)
              {
                int currentCol=charMargins[row][0];
                int currentWidth=charMargins[row][0]+charMargins[row][1];
                if (charpar==mapping.charAt(i))
                {
                   imgPiece = Image.createImage(fontImage,cursorX+currentCol,cursorY,defaultWidth-currentWidth,rowHeight,0);
                   return imgPiece;
                }
                else
                {
                  cursorX+=defaultWidth;
                  row++; column++;
                
                  if (column>=columns)
                  {
                  column=0; cursorX=0; cursorY+=rowHeight;
                  }
                }
              }
          }
          catch (Exception ex){ return null; }
          return null;
        }

  public boolean isSystemFont()
  {
    if (font!=null) return true;
    else return false;
  }
  
  /**
   * Steps only when both extended and the shared ready flag are set, and the call clears the flag.
   * wide_xGap bounces between 1 and 5; starting at 0, the first step flips it to expanding.
   */
  public int deltaWideEffect(boolean extended)
  {
    if (extended && effectReady)
    {
    effectReady=false;
    if (MainManager.currentTime-lastEffectTime>50)
     {
        lastEffectTime=MainManager.currentTime;
        if (wideExpanding)
                {
                 if (wide_xGap>=5) wideExpanding=false;
                 else wide_xGap++;
                }
        else
                {
                  if (wide_xGap<=1) wideExpanding=true;
                  else wide_xGap--;
                }
     }
    }
     return wide_xGap;
  }

  /**
   * Offsets swing between -3 and 3. A timed step copies the offset and direction into ad_yGap and
   * upDownState.
   */
  public int deltaUpDownEffect(boolean extended)
  {
    if (extended && effectReady)
    {
    effectReady=false;
    if (MainManager.currentTime-lastEffectTime>50)
     {
        lastEffectTime=MainManager.currentTime;
        if (upDownRising)
                {
                 if (upDownOffset<=-3) upDownRising=false;
                 else upDownOffset--;
                }
        else
                {
                  if (upDownOffset>=3) upDownRising=true;
                  else upDownOffset++;
                }
     }
     ad_yGap=upDownOffset;
     upDownState=upDownRising;
    }
     else
     {
     // When no step is allowed, ad_yGap still moves by one on every call using its own direction,
     // with no time check.
     if (upDownState)
                {
                 if (ad_yGap<=-3) upDownState=false;
                 else ad_yGap--;
                }
        else
                {
                  if (ad_yGap>=3) upDownState=true;
                  else ad_yGap++;
                }
     }
     
     return ad_yGap;
  }
  

  /**
   * Clearing this static flag inside either delta method means one call here permits one step
   * across all fonts.
   */
  public void restartEffects()
  {
    effectReady=true;
  }

}

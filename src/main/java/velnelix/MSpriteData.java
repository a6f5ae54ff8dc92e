/*
 * Holds the decoded tables that MSpriteLoader fills in, plus the sprite sheet image and two
 * flipped copies of it that drawing reads from. The loader sets the table fields one by one after
 * construction. The images stay null until loadPoolImage runs, so the tables can exist without any
 * image loaded.
 */
package velnelix;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MSpriteData
{
    public short[] animationTable;
  
    public short[] frameTable;
  
    public short[] framePoolTable;
  
    public short[] imageClipPool;
  
    public int[] ellipseClipPool;
  
    public int[] lineClipPool;
  
    public int[] rectangleClipPool;
  
    public int[] roundedRectangleClipPool;
  
    public short[] positionerRectangleClipPool;
  
    public short[] imageIndexTable;
  
    public short[] framePoolRanges;
  
    public Image imageData;
  
    public Image imageDataFLIPPED_H;
  
    public Image imageDataFLIPPED_V;
    private String path;

    /**
     * Only the image path is kept here, and nothing is loaded until loadPoolImage is called.
     */
    public MSpriteData(String path)
    {
        this.path = path;
    }

    public void loadPoolImage()
    {
        try
        {
            this.imageData = Image.createImage(this.path);
            // Both copies are built from imageData, so it has to load first. TRANS_MIRROR_ROT180 is
            // the vertical flip.
            this.imageDataFLIPPED_H = Image.createImage(this.imageData, 0, 0, this.imageData.getWidth(), this.imageData.getHeight(), Sprite.TRANS_MIRROR);
            this.imageDataFLIPPED_V = Image.createImage(this.imageData, 0, 0, this.imageData.getWidth(), this.imageData.getHeight(), Sprite.TRANS_MIRROR_ROT180);
        }
        catch (Exception err)
        {
            System.out.println("no se puede cargar imagen: " + this.path);
        }
    }
}

/*
 * Plays and draws one sprite instance whose parsed data sits in a static pool shared by every
 * instance and indexed by poolId, so instances with the same id parse the resource once.
 * setAnimation picks an animation and resets it to its first frame, update advances frames by
 * MainManager.currentTime, and drawFrame walks the current frame's slice of framePoolTable and
 * draws each image clip at the sprite's position. Collision rectangles come from the same slice,
 * from entries on layer 15. The pool images must be loaded through loadPoolImage before anything
 * shows, and unloadSpriteData drops the whole pool.
 */
package velnelix;

import Main.MainManager;

import javax.microedition.lcdui.Graphics;

public class VelnelixSprite
{
  private int poolId;
  private int animation;
  private int frame;
  private int frameCount;
  private boolean loopFinished = false;
  private long lastFrameTime;
  private int frameIndex;
  private int drawX;
  private int drawY;
  private byte orientation;
  
  /**
   * It is null until the first constructor call, and again after unloadSpriteData.
   */
  public static MSpriteData[] poolData;
  private boolean playing;
  /**
   * getCollisionRect refills and returns this same array on each call, so a caller must copy it
   * before asking again.
   */
  private int[] collisionRect = new int[4];

  public VelnelixSprite(int poolId, String imagePath, String spriteDataPath, int drawX, int drawY, int maxPoolEntries)
  {
    // Only the first construction sizes the pool, so later maxPoolEntries values are ignored. A
    // pool id past the pool grows it, on the first construction too.
    if (poolData == null) {
      poolData = new MSpriteData[maxPoolEntries];
    }
    if (poolId >= poolData.length) {
      System.out.println("id de pool mayor al permitido.. se expande el pool de datos.. evitarlo por favor");

      // The pool grows to exactly poolId + 1 entries and keeps the existing data.
      MSpriteData[] temp = new MSpriteData[poolId + 1];

      for (int i = 0; i < poolData.length; ++i) {
        temp[i] = poolData[i];
      }
      poolData = temp;
    }
    try
    {
      this.poolId = poolId;

      // An entry that is already loaded is kept, so the paths passed with a reused id are ignored.
      if (poolData[this.poolId] == null)
        poolData[this.poolId] = MSpriteLoader.loadMSprite(imagePath, spriteDataPath);
    }
    catch (Exception e)
    {
      System.out.println("error al tratar de crear data de sprites");
      e.printStackTrace();
    }

    this.drawX = drawX;
    this.drawY = drawY;
  }

  public void setAnimation(int anim)
  {
    this.animation = anim;

    int rangeIndex = this.animation << 1;
    // With animation rows 3 and 6 this gives a frameCount of 4.
    this.frameCount = poolData[this.poolId].animationTable[rangeIndex + 1] - poolData[this.poolId].animationTable[rangeIndex] + 1;

    setFrame(0);
    notifyStartOfAnimation();
  }

  public int getAnimation()
  {
    return this.animation;
  }

  public int getFrameCount()
  {
    return this.frameCount;
  }

  public int getCurrentFrame()
  {
    return this.frame;
  }

  public int getNumberOfFramesOfCurrentAnim()
  {
    short initIndex = poolData[this.poolId].framePoolRanges[this.frameIndex << 1];
    short endIndex = poolData[this.poolId].framePoolRanges[(this.frameIndex << 1) + 1];
    // The result is end minus start of the current frame's range in framePoolTable slots, so a
    // two-entry range 0..7 gives 7.
    return endIndex - initIndex;
  }

  public void setFrame(int frame)
  {
    this.frame = frame;

    // Restarting the timer gives the new frame its full duration before update moves on.
    this.lastFrameTime = MainManager.currentTime;

    int offset = poolData[this.poolId].animationTable[this.animation << 1] + frame;

    // frame counts from the animation's first row. frameIndex takes slot 0 of that row, the range
    // index that drawing and collision lookups use.
    this.frameIndex = poolData[this.poolId].frameTable[offset << 2];
  }

  public int getAnimationCount() {
    return poolData[this.poolId].animationTable.length >>> 1;
  }

  public int getNumberOfCollisionRect()
  {
    int count = 0;
    int i = poolData[this.poolId].framePoolRanges[this.frameIndex << 1];
    short j = poolData[this.poolId].framePoolRanges[(this.frameIndex << 1) + 1];

    // Each pass steps over a whole four-slot entry and looks only at its layer slot.
    while (i < j) {
      i++; i++; i++;
      byte eLayer = (byte)poolData[this.poolId].framePoolTable[i++];
      // layer 15 marks collision rectangles
      if (eLayer == 15) {
        count++;
      }
    }
    return count;
  }

  public int[] getCollisionRect(int index)
  {
    int count = -1;
    int i = poolData[this.poolId].framePoolRanges[this.frameIndex << 1];
    short j = poolData[this.poolId].framePoolRanges[(this.frameIndex << 1) + 1];

    while (i < j) {
      int type = poolData[this.poolId].framePoolTable[i++];
      int x = poolData[this.poolId].framePoolTable[i++];
      int y = poolData[this.poolId].framePoolTable[i++];
      byte eLayer = (byte)poolData[this.poolId].framePoolTable[i++];

      // count moves only on layer-15 entries, so index counts collision rectangles, not entries,
      // and an index past the last one returns null.
      if ((eLayer == 15) && (++count == index)) {
        int posIndex = type << 1;
        this.collisionRect[2] = poolData[this.poolId].positionerRectangleClipPool[posIndex];
        this.collisionRect[3] = poolData[this.poolId].positionerRectangleClipPool[posIndex + 1];

        byte orientation = getSpriteOrientation();
        // Orientation 1 mirrors around the sprite's x origin: x 4 with width 10 becomes -14, so
        // the box covers -14..-4 instead of 4..14. Orientation 2 does the same on y.
        if (orientation == 1) {
          x = -x - this.collisionRect[2];
        } else if (orientation == 2) {
          y = -y - this.collisionRect[3];
        }
        this.collisionRect[0] = x;
        this.collisionRect[1] = y;

        return this.collisionRect;
      }
    }

    return null;
  }

  public void update()
  {
    int frameEntry = poolData[this.poolId].animationTable[this.animation << 1] + this.frame;
    // Elapsed time divided by 100 must reach the frame's duration, so a duration of 3 needs at
    // least 300 units of MainManager.currentTime.
    if ((MainManager.currentTime - this.lastFrameTime) / 100L < poolData[this.poolId].frameTable[(frameEntry << 2) + 1]) {
      return;
    }

    this.lastFrameTime = MainManager.currentTime;

    // With 4 frames, moving on from frame 2 sets the flag, one step before the wrap. update never
    // clears it; only setAnimation or notifyStartOfAnimation does.
    if (this.frame >= this.frameCount - 2) {
      this.loopFinished = true;
    }

    if (this.frame >= this.frameCount - 1)
      setFrame(0);
    else
      setFrame(this.frame + 1);
  }

  public void drawFrame(Graphics g)
  {
    if (poolData[this.poolId].imageData == null) {
      System.out.println("no hay imagenes cargadas para esta sprite");
      return;
    }

    int i = poolData[this.poolId].framePoolRanges[this.frameIndex << 1];
    short j = poolData[this.poolId].framePoolRanges[(this.frameIndex << 1) + 1];

    while (i < j) {
      int type = poolData[this.poolId].framePoolTable[i++];
      int x = poolData[this.poolId].framePoolTable[i++];
      int y = poolData[this.poolId].framePoolTable[i++];
      byte eLayer = (byte)poolData[this.poolId].framePoolTable[i++];

      drawClip(g, x, y, type, eLayer);
    }
  }

  public void drawClip(Graphics g, int x, int y, int type, byte eLayer)
  {
    // Entries with the low layer bit set are not drawn, and that includes layer 15 collision
    // entries.
    if ((eLayer & 0x1) == 0)
    {
      eLayer = (byte)(eLayer & 0x7);

      // bits 1-2 carry the flip mode
      drawImageClip(g, x, y, type, (byte)(eLayer >> 1));
    }
  }

  public void drawImageClip(Graphics g, int x, int y, int type, byte eLayer)
  {
    int index = type * 4;

    short srcX = poolData[this.poolId].imageClipPool[index++];
    short srcY = poolData[this.poolId].imageClipPool[index++];
    short srcW = poolData[this.poolId].imageClipPool[index++];
    short srcH = poolData[this.poolId].imageClipPool[index];

    int drawX = x + this.drawX;
    int drawY = y + this.drawY;

    try
    {
      if (eLayer == 1) {
        // In the mirrored sheet the clip sits on the opposite side: sheet width 100, srcX 10 and
        // srcW 20 read from x 70.
        int flippedX = poolData[this.poolId].imageDataFLIPPED_H.getWidth() - srcX - srcW;
        g.drawRegion(poolData[this.poolId].imageDataFLIPPED_H, flippedX, srcY, srcW, srcH, 0, drawX, drawY, 0);
      }
      else if (eLayer == 2) {
        // The vertical copy moves the clip's y in the same way, while x stays unchanged.
        int flippedY = poolData[this.poolId].imageDataFLIPPED_V.getHeight() - srcY - srcH;
        g.drawRegion(poolData[this.poolId].imageDataFLIPPED_V, srcX, flippedY, srcW, srcH, 0, drawX, drawY, 0);
      } else {
        g.drawRegion(poolData[this.poolId].imageData, srcX, srcY, srcW, srcH, 0, drawX, drawY, 0);
      }
    }
    catch (Exception e)
    {
    }
  }

  public int getSpriteDrawX()
  {
    return this.drawX;
  }

  public int getSpriteDrawY()
  {
    return this.drawY;
  }

  public void setDrawX(int x)
  {
    this.drawX = x;
  }

  public void setDrawY(int y)
  {
    this.drawY = y;
  }

  public void updateSpritePositionBy(int x, int y)
  {
    this.drawX += x;
    this.drawY += y;
  }

  public byte getSpriteOrientation()
  {
    return this.orientation;
  }

  public boolean isPlaying()
  {
    return this.playing;
  }

  public void setSpriteOrientation(byte flipType)
  {
    this.orientation = flipType;
  }

  public void notifyStartOfAnimation()
  {
    this.loopFinished = false;
    this.playing = true;
  }

  public void notifyEndOfAnimation()
  {
    // This only sets the flags, since update advances frames without checking playing.
    this.loopFinished = true;
    this.playing = false;
  }

  public boolean loopFinished()
  {
    return this.loopFinished;
  }

  public void loadPoolImage()
  {
    poolData[this.poolId].loadPoolImage();
  }

  public static void unloadSpriteData()
  {
    // After this, any instance method that reads the pool needs a new construction to rebuild
    // poolData first.
    poolData = null;
  }
}

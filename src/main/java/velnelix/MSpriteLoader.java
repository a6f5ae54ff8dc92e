/*
 * Parses a binary sprite description from a classpath resource into the flat short and int arrays
 * of an MSpriteData. The sections come in a fixed order: header, animations, frames, frame pools,
 * image clips, then the ellipse, line, rectangle, rounded rectangle and positioner clip pools.
 * Each section starts with its count, and its records are packed into consecutive array slots, so
 * record n starts at n times the record width. The stream is closed whether or not parsing
 * succeeds, and a read error reaches the caller before any field of the result is set.
 */
package velnelix;

import java.io.DataInputStream;

public class MSpriteLoader
{
  public static MSpriteData loadMSprite(String imagePath, String spriteDataPath)
    throws Exception
  {
    MSpriteData spriteData = new MSpriteData(imagePath);
    int i = 0;
    int j = 0;

    // The resource is looked up through the String class. A missing resource gives a null stream,
    // so the first read throws instead of this line.
    DataInputStream dataInputStream = new DataInputStream(new String().getClass().getResourceAsStream(spriteDataPath));

    short[] animationTable = null;
    short framePoolRangesInList = 0;

    short[] frameTable = null;

    short framePoolTableSize = 0;

    short[] framePoolRanges = null;

    short[] framePoolTable = null;

    short numberOfClips = 0;

    short[] imagePool = null;

    int[] lineClipPool = null;
    int[] ellipseClipPool = null;
    int[] rectangleClipPool = null;
    int[] RoundedrectangleClipPool = null;
    short[] PositionerrectangleClipPool = null;

    byte imageIndexesListsSize = 0;
    short[] imageIndexTable = null;

    try
    {
      // header values are read and skipped
      dataInputStream.readShort();
      dataInputStream.readUTF();

      byte numberOfAnimations = dataInputStream.readByte();

      // Each animation keeps two slots, the first and last frame-table row, which
      // VelnelixSprite.setAnimation turns into a frame count; rows 3 and 6 give 4 frames.
      animationTable = new short[numberOfAnimations << 1];

      for (i = 0; i < numberOfAnimations; ++i)
      {
        animationTable[2 * i] = dataInputStream.readShort();
        animationTable[2 * i + 1] = dataInputStream.readShort();
      }

      short numberOfFrames = dataInputStream.readShort();

      // Each frame row has four slots: a frame-pool range index, a byte duration compared by
      // VelnelixSprite.update against elapsed time divided by 100, and two shorts that
      // VelnelixSprite does not read.
      frameTable = new short[numberOfFrames * 4];

      for (i = 0; i < numberOfFrames; ++i)
      {
        frameTable[4 * i] = dataInputStream.readShort();
        frameTable[4 * i + 1] = dataInputStream.readByte();
        frameTable[4 * i + 2] = dataInputStream.readShort();
        frameTable[4 * i + 3] = dataInputStream.readShort();
      }

      framePoolTableSize = dataInputStream.readShort();

      // The size counts shorts, not entries, so it must be at least four times the total number of
      // entries read below for the fill to stay inside the array.
      framePoolTable = new short[framePoolTableSize];
      framePoolRangesInList = dataInputStream.readShort();

      short framePoolRangesIndex = 0;

      // each range stores the first and last index of a frame's entries in framePoolTable
      framePoolRanges = new short[framePoolRangesInList << 1];

      // Every pool entry takes four slots (clip index, x, y, layer byte). A frame with 2 entries
      // starting at 0 gets the range 0..7, and a frame with no entries gets an end one below its
      // start.
      for (i = 0; i < framePoolRangesInList; ++i)
      {
        framePoolRanges[2 * i] = framePoolRangesIndex;
        short size = dataInputStream.readShort();

        for (j = 0; j < size; ++j)
        {
          framePoolTable[framePoolRangesIndex++] = dataInputStream.readShort();
          framePoolTable[framePoolRangesIndex++] = dataInputStream.readShort();
          framePoolTable[framePoolRangesIndex++] = dataInputStream.readShort();
          framePoolTable[framePoolRangesIndex++] = dataInputStream.readByte();
        }

        framePoolRanges[2 * i + 1] = (short) (framePoolRangesIndex - 1);
      }

      numberOfClips = dataInputStream.readShort();
      imageIndexesListsSize = dataInputStream.readByte();

      // Here the count is the total number of image clips across all lists, and each clip is four
      // shorts: source x, y, width and height, as VelnelixSprite.drawImageClip reads them.
      imagePool = new short[numberOfClips << 2];
      int imagePoolIndex = 0;

      imageIndexTable = new short[imageIndexesListsSize];
      short imageStartIndex = 0;

      for (i = 0; i < imageIndexesListsSize; ++i)
      {
        // The table records each list's first clip number, not its slot, so lists of 3 and 2 clips
        // start at 0 and 3.
        imageIndexTable[i] = imageStartIndex;
        short clipCount = dataInputStream.readShort();

        for (j = 0; j < clipCount; ++j)
        {
          imagePool[imagePoolIndex++] = dataInputStream.readShort();
          imagePool[imagePoolIndex++] = dataInputStream.readShort();
          imagePool[imagePoolIndex++] = dataInputStream.readShort();

          imagePool[imagePoolIndex++] = dataInputStream.readShort();
        }

        imageStartIndex = (short)(imageStartIndex + clipCount);
      }

      // From here on numberOfClips is reused for each following pool's count.
      numberOfClips = dataInputStream.readShort();
      ellipseClipPool = new int[numberOfClips * 5];

      for (i = 0; i < numberOfClips; ++i)
      {
        ellipseClipPool[5 * i] = dataInputStream.readShort();
        ellipseClipPool[5 * i + 1] = dataInputStream.readShort();
        ellipseClipPool[5 * i + 2] = dataInputStream.readShort();
        ellipseClipPool[5 * i + 3] = dataInputStream.readShort();

        // The fifth value is read as a full int, which is why these pools are int arrays while the
        // image and positioner pools stay short.
        ellipseClipPool[5 * i + 4] = dataInputStream.readInt();
      }

      numberOfClips = dataInputStream.readShort();
      lineClipPool = new int[numberOfClips * 3];
      for (i = 0; i < numberOfClips; ++i)
      {
        lineClipPool[3 * i] = dataInputStream.readShort();
        lineClipPool[3 * i + 1] = dataInputStream.readShort();

        lineClipPool[3 * i + 2] = dataInputStream.readInt();
      }

      numberOfClips = dataInputStream.readShort();
      rectangleClipPool = new int[numberOfClips * 3];
      for (i = 0; i < numberOfClips; ++i)
      {
        rectangleClipPool[3 * i] = dataInputStream.readShort();
        rectangleClipPool[3 * i + 1] = dataInputStream.readShort();

        rectangleClipPool[3 * i + 2] = dataInputStream.readInt();
      }

      numberOfClips = dataInputStream.readShort();
      RoundedrectangleClipPool = new int[numberOfClips * 5];

      for (i = 0; i < numberOfClips; ++i)
      {
        RoundedrectangleClipPool[5 * i] = dataInputStream.readShort();
        RoundedrectangleClipPool[5 * i + 1] = dataInputStream.readShort();
        RoundedrectangleClipPool[5 * i + 2] = dataInputStream.readShort();
        RoundedrectangleClipPool[5 * i + 3] = dataInputStream.readShort();

        RoundedrectangleClipPool[5 * i + 4] = dataInputStream.readInt();
      }

      numberOfClips = dataInputStream.readShort();
      // Each positioner clip is a width and height pair, which VelnelixSprite.getCollisionRect
      // uses as the size of a collision rectangle.
      PositionerrectangleClipPool = new short[numberOfClips << 1];
      for (i = 0; i < numberOfClips; ++i)
      {
        PositionerrectangleClipPool[2 * i] = dataInputStream.readShort();
        PositionerrectangleClipPool[2 * i + 1] = dataInputStream.readShort();
      }
    }
    finally
    {
      dataInputStream.close();
    }

    // Fields are assigned only once every section has parsed. The images are not loaded here, so
    // loadPoolImage must still run before anything can be drawn.
    spriteData.animationTable = animationTable;
    spriteData.frameTable = frameTable;
    spriteData.framePoolRanges = framePoolRanges;
    spriteData.framePoolTable = framePoolTable;

    spriteData.imageClipPool = imagePool;

    spriteData.ellipseClipPool = ellipseClipPool;
    spriteData.lineClipPool = lineClipPool;
    spriteData.rectangleClipPool = rectangleClipPool;
    spriteData.roundedRectangleClipPool = RoundedrectangleClipPool;
    spriteData.positionerRectangleClipPool = PositionerrectangleClipPool;

    spriteData.imageIndexTable = imageIndexTable;

    return spriteData;
  }
}

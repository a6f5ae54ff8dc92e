/*
 * Describes a sprite as one sheet image per sequence, each cut into equal cells, plus named
 * animations that are each a run of consecutive cells with a frame count and a rate. The
 * constructor sets the cell sizes and the empty animation slots, addAnimation fills those slots,
 * and drawFrame turns a frame number into a source rectangle and hands it to an IPainter.
 */
package com.renrolia.games.common;

import javax.microedition.lcdui.Image;

public class Sprite
{
	private Image[] images;
	private short[][] frameSizes;
	private short[][][] animations;
	private static short[] tmpCoords = new short[2];

	/**
	 * sCells gives the column and row counts for each image, and the cell size is found by integer
	 * division, so a 100 px wide image with 3 columns gives 33 px cells. Each sequence gets
	 * bAnimations[i] empty slots, which addAnimation fills later.
	 */
	public Sprite(Image[] iImgs, short[][] sCells, byte[] bAnimations)
	{
		images = iImgs;
		frameSizes = new short[iImgs.length][2];

		for (int i=0;i<frameSizes.length;i++)
		{
			frameSizes[i][0] = (short)(iImgs[i].getWidth()/sCells[i][0]);
			frameSizes[i][1] = (short)(iImgs[i].getHeight()/sCells[i][1]);
		}
		
		animations = new short[iImgs.length][][];

		for (int i=0;i<bAnimations.length;i++)
			animations[i] = new short[bAnimations[i]][3];
	}

	public void destroy()
	{
            animations = null;
	    images = null;
	    frameSizes = null;
	}

	/**
	 * Each slot holds the first cell index, the frame count and the frames per second, in that
	 * order.
	 */
	public void addAnimation(short whichSequence, short whichAnim, short startingIndex, short numFrames, byte nFPS)
	{
		animations[whichSequence][whichAnim][0] = startingIndex;
		animations[whichSequence][whichAnim][1] = numFrames;
		animations[whichSequence][whichAnim][2] = nFPS; 
	}

	public short getFrameWidth(short whichSeq)
	{
		return frameSizes[whichSeq][0];
	}

	public short getFrameHeight(short whichSeq)
	{
		return frameSizes[whichSeq][1];
	}

	public short getFPS(short whichSeq, short whichAnim)
	{
		return animations[whichSeq][whichAnim][2];
	}

	public short getFrameCount(short whichSeq, short whichAnim)
	{
		return animations[whichSeq][whichAnim][1];
	}

	/**
	 * Cells are counted left to right, then top to bottom. With a 128 px wide sheet of 32 px cells
	 * there are 4 columns, so start 5 and frame 2 give cell 7, which is row 1, column 3, and the
	 * coords come out as (96, 32) when cells are 32 px tall.
	 */
	public void getStartingCoords(short whichSeq, short whichAnim, short whichFrame, short[] coords)
	{
		short start = animations[whichSeq][whichAnim][0];

		short frameCol;
		short frameRow;

		short cols = (short)(images[whichSeq].getWidth()/frameSizes[whichSeq][0]);
		

		frameRow = (short)((start + whichFrame)/cols);
		frameCol = (short)((start + whichFrame)%cols);

		coords[1] = (short)(frameRow*frameSizes[whichSeq][1]);
		coords[0] = (short)(frameCol*frameSizes[whichSeq][0]);
	}

	/**
	 * tmpCoords is one static scratch pair shared by every Sprite, and each call overwrites it.
	 */
	public void drawFrame(Object g, IPainter ipnt, short x, short y, short whichSeq, short whichAnim, short whichFrame, byte points)
	{
		getStartingCoords(whichSeq, whichAnim, whichFrame, tmpCoords);
		ipnt.drawRegion(g, images[whichSeq], tmpCoords[0], tmpCoords[1], x, y, frameSizes[whichSeq][0], frameSizes[whichSeq][1], points);
	}
}

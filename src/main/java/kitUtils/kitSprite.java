/*
 * Plays frame animations from one image sheet described by three tables: regions give source
 * rectangles, frames list the regions drawn together with their offsets and transforms, and
 * animations list which frame to show, for how long and at what offset. The sheet is either kept
 * whole and drawn by region, or cut once into one image per region at load time. Callers pick an
 * animation with setAnimation, then each tick call updateAnimation, which times frames against
 * MainManager.currentTime, and paintAnimation. The width and height helpers measure the bounding
 * box of a frame's parts.
 */
package kitUtils;

import Main.MainManager;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class kitSprite {
    private Image image;
    private Image[] images;
    /**
     * Each row is a source rectangle in the sheet: columns 1 to 4 hold x, y, width and height;
     * column 0 is not read here.
     */
    private int[][] regions;
    /**
     * Each frame lists its parts from row 1 on, with row 0 skipped: column 0 is a regions index,
     * columns 1 and 2 the x and y offset, and column 3 the transform used on the sliced path.
     */
    private int[][][] frames;
    /**
     * Row 0 of each animation is a header, and a 1 in its column 1 marks the animation one-shot;
     * rows from 1 on hold a frames index, an x offset, a y offset and the frame's duration in
     * MainManager.currentTime units.
     */
    private int[][][] animations;
    private int currentAnimation;
    private int currentFrame;
    private boolean oneShot;
    /**
     * -1 means the current frame's timer has not started; advanceFrame starts it on its next call.
     */
    private long frameStartTime;
    private boolean sliced;

    public kitSprite(String nameRes, int[][][] anims, int[][][] frs, int[][] reg, boolean slice) {
        animations = anims;
        frames = frs;
        regions = reg;
        sliced = slice;
        if ( sliced ) {
            loadFrames( nameRes );
        } else {
            loadImage( nameRes );
        }
        // -1 means no animation, which makes updateAnimation and paintAnimation return at once.
        currentAnimation = -1;
    }

    
    
    private static void drawPart(Graphics g, Image i, int x, int y) {
        MainManager.drawImg(g, i, x, y, 0);
    }

    private void drawRegionAt(Graphics g, int frameId, int x, int y) {
        g.drawRegion(image, regions[frameId][1], regions[frameId][2],
                regions[frameId][3], regions[frameId][4], 0, x, y,
                0);
    }

    private void loadImage(String img) {
        try {
            // A load failure leaves image null and is ignored.
            image = Image.createImage(img);
        } catch (IOException ex) {
        }
    }

    /**
     * Needs regions set first, as the constructor does; each region becomes its own image.
     */
    private void loadFrames(String img) {
        loadImage(img);
        images = new Image[regions.length];
        for (int i = 0; i < regions.length; i++) {
            images[i] = Image.createImage(image, regions[i][1], regions[i][2],
                    regions[i][3], regions[i][4], 0);
        }
        // Only the slices are kept, so once sliced, getFrameImage must take the images branch.
        image = null;
    }

    private Image getFrameImage(int frameId, int trans) {
        Image frim = null;
        if (images != null) {
            if (trans == 0) {
                frim = images[frameId];
            } else {
                // A nonzero transform builds a new transformed copy of the slice on every call, so
                // on every paint.
                frim = Image.createImage(images[frameId], 0, 0,
                        images[frameId].getWidth(), images[frameId].getHeight(), trans);
            }
        } else {
            frim = Image.createImage(image, regions[frameId][1],
                    regions[frameId][2], regions[frameId][3],
                    regions[frameId][4], trans);
        }
        return frim;
    }

    public void paintFrame(Graphics g, int[][] fr, int x, int y) {
        // Row 0 is not a part, so drawing starts at row 1.
        for (int i = 1; i < fr.length; i++) {
            if (sliced == true) {
                drawPart(g, getFrameImage(fr[i][0], fr[i][3]), x
                        + fr[i][1], y + fr[i][2]);
            } else {
                // The region path always passes transform 0, so column 3 only matters when sliced.
                drawRegionAt(g, fr[i][0], x + fr[i][1], y + fr[i][2]);
            }
        }
    }

    public void setAnimation(int i) {
        // Setting the animation that is already running does not restart it.
        if (currentAnimation == i) {
            return;
        }
        currentAnimation = i;
        if (currentAnimation < 0) {
            return;
        }
        // Row 0 is the header, so playback starts at row 1; advanceFrame starts the timer lazily.
        currentFrame =
                1;
        frameStartTime =
                -1;
        if (animations[currentAnimation][0][1] ==
                1) {
            oneShot =
                    true;
        } else {
            oneShot =
                    false;
        }
    }

    public boolean updateAnimation() {
        if (currentAnimation < 0) {
            return false;
        }
        // Both branches return nextFrame, so the result is true exactly when the animation has
        // just wrapped back to row 1.
        boolean nextFrame = advanceFrame();
        if (oneShot == false && nextFrame == true) {
            return true;
        }
        return nextFrame;
    }

    private boolean advanceFrame() {
        if (frameStartTime == -1) {
            frameStartTime = MainManager.currentTime;
        }
        // With duration 100 and a start at 1000, the frame moves on only once currentTime reaches
        // 1101, because the test is strictly greater. Only one frame advances per call, however
        // much time has passed.
        if ((MainManager.currentTime - frameStartTime) > animations[currentAnimation][currentFrame][3]) {
            currentFrame++;
            if (currentFrame >= animations[currentAnimation].length) {
                // Wrapping clears the timer, so the first frame's time counts from the next call.
                currentFrame = 1;
                frameStartTime = -1;
                return true;
            }
            frameStartTime = MainManager.currentTime;
        }
        return false;
    }

    public void setFrame(int f) {
        // Needs an animation set; an f below 1 is not rejected and would select the header row.
        if (f < animations[currentAnimation].length) {
            currentFrame = f;
            frameStartTime = MainManager.currentTime;
        }
    }

    public void paintAnimation(Graphics g, int x, int y) {
        if (currentAnimation < 0) {
            return;
        }
        // The x offset is added but the y offset subtracted, so a positive y offset raises the
        // frame.
        paintFrame(g, getCurrentFrames(), x + getCurrentOffsetX(), y - getCurrentOffsetY());
    }

    private int[][] getFrames(int f) {
        return frames[animations[currentAnimation][f][0]];
    }

    private int[][] getCurrentFrames() {
        return frames[animations[currentAnimation][currentFrame][0]];
    }

    private int getCurrentOffsetX() {
        return animations[currentAnimation][currentFrame][1];
    }

    private int getCurrentOffsetY() {
        return animations[currentAnimation][currentFrame][2];
    }

    public void freeData() {
        // Afterwards paintAnimation and updateAnimation return early; any other call would read
        // the cleared tables.
        image = null;
        images = null;
        regions = null;
        frames = null;
        animations = null;
        currentAnimation = -1;
        System.gc();
    }

    
    /**
     * Horizontal extent of the current frame's parts, using region widths and ignoring transforms:
     * parts at x 0 width 10 and x 15 width 5 give 20 - 0 = 20. A frame with no parts gives
     * -199998.
     */
    public int getWidth() {
        int minx = 99999;
        int maxx = -99999;
        int width = 0;
        int fr[][] = getCurrentFrames();

        for (int i = 1; i < fr.length; i++) {
            int idido = fr[i][0];
            int px = fr[i][1];
            int pw = regions[idido][3];

            if (px < minx) {
                minx = px;
            }
            if (px + pw > maxx) {
                maxx = px + pw;
            }
        }
        width =
                maxx - minx;
        return width;
    }

    public int getMaxWidth() {
        int minx = 99999;
        int maxx = -99999;
        int width = 0;

        // Takes the same measure over the union of every frame in the current animation, so the
        // result is at least as wide as any single frame.
        for(int cf=1;cf<this.animations[currentAnimation].length;cf++){
            int fr[][] = this.getFrames(cf);
            for (int i = 1; i < fr.length; i++) {
                int idido = fr[i][0];
                int px = fr[i][1];
                int pw = regions[idido][3];

                if (px < minx) {
                    minx = px;
                }
                if (px + pw > maxx) {
                    maxx = px + pw;
                }
            }
        }
        width =
                maxx - minx;
        return width;
    }

    public int getHeight() {

        int miny = 99999;
        int maxy = -99999;

        int fr;
        if ((fr = currentFrame) >= frames.length) {
            fr = 1;
        }

        // Vertical extent of the current frame's parts from region heights, measured the same way
        // as getWidth.
        int fra[][] = this.getCurrentFrames();
        for (int i = 1; i < fra.length; i++) {
            int idido = fra[i][0];
            int py = fra[i][2];
            int ph = regions[idido][4];

            if (py < miny) {
                miny = py;
            }
            if (py + ph > maxy) {
                maxy = py + ph;
            }
        }
        return maxy - miny;
    }
}

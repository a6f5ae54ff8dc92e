/*
 * Measures and positions text glyphs either from a device Font or from a bitmap sheet of
 * fixed-size cells. Which mode an instance uses depends on the constructor, and the font field
 * being non-null selects device mode throughout. Both constructors build a width table indexed by
 * character code. Glyph sheet positions are computed lazily on the first lookup. Two bouncing
 * counters, pulse and sway, share one static tick flag and one static timestamp across all
 * instances, so allowAnimationTick lets at most one counter step per tick.
 */
package kitUtils;

import Main.GameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GlyphFont {
    private Image glyphImage;
    private String charset;
    private int columns;
    protected int cellWidth;
    private int cellHeight;
    /**
     * Per charset index: [0] is left padding, [1] is right padding inside the cell.
     */
    private int[][] glyphPadding;
    protected int spacing;
    protected int extraHeight;
    protected int lineSpacing;
    public Font font = null;
    public int color;
    /**
     * Indexed directly by char code, sized up to the highest char in the charset. Codes not in the
     * charset read 0.
     */
    int[] charWidths;
    int[][] charPositions;

    public GlyphFont(int color, String charSequence, int style, int size, int face, int paddingHeight) {
        this.color = color;
        this.lineSpacing = paddingHeight;
        this.charset = charSequence;
        this.font = Font.getFont(face, style, size);
        this.computeGlyphWidths();
    }

    /**
     * In device mode cellWidth and glyphPadding are unset, so widths come from font.charWidth. In
     * sheet mode width is the cell minus both paddings, for example cell 10 with padding {2,1}
     * gives 7. A charset longer than glyphPadding throws and is caught, which leaves that width at
     * 0.
     */
    private void computeGlyphWidths() {
        char maxChar = 0;
        int len = this.charset.length();
        for (int i = 0; i < len; ++i) {
            if (this.charset.charAt(i) > maxChar) {
                maxChar = this.charset.charAt(i);
            }
        }
        this.charWidths = new int[maxChar + 1];
        char c = 'a';
        for (int i = 0; i < len; ++i) {
            try {
                c = this.charset.charAt(i);
                if (this.font != null) {
                    this.charWidths[c] = this.font.charWidth(c);
                    continue;
                }
                this.charWidths[c] = this.cellWidth - this.glyphPadding[i][0] - this.glyphPadding[i][1];
                continue;
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                System.out.println("error en " + c + ", no esta definido en mapeo de achos");
                continue;
            } catch (Exception e) {
                System.out.println("maxValue " + (int) maxChar);
                System.out.println("error en " + c + " con un valor de " + (int) c);
            }
        }
    }

    /**
     * An image that fails to load is swallowed and leaves glyphImage null. rowsCount is not kept.
     */
    public GlyphFont(String glyphImagePath, String charSet, int rowsCount, int colsCount, int cellWidth, int cellHeight, int[][] glyphPadding, int spacing, int extraHeight, int lineSpacing) {
        this.font = null;
        this.charset = charSet;
        this.columns = colsCount;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.glyphPadding = glyphPadding;
        this.spacing = spacing;
        this.extraHeight = extraHeight;
        this.lineSpacing = lineSpacing;
        try {
            this.glyphImage = Image.createImage(glyphImagePath);
        } catch (Exception e) {
        }
        this.computeGlyphWidths();
    }

    public final int getHeight() {
        if (this.font != null) {
            return this.font.getHeight();
        }
        return this.cellHeight;
    }

    public final int getSpacing() {
        return this.spacing;
    }

    public final int getLineSpacing() {
        return this.lineSpacing;
    }

    /**
     * Line height used for layout: glyph height plus extraHeight, and extraHeight is 0 in device
     * mode.
     */
    public final int getTotalHeight() {
        if (this.font != null) {
            return this.font.getHeight() + this.extraHeight;
        }
        return this.cellHeight + this.extraHeight;
    }

    public final Image getGlyphImage() {
        return this.glyphImage;
    }

    /**
     * Codes above the table fall back to cellWidth, which is 0 in device mode.
     */
    public final int getCharWidth(char ch) {
        int charWidth;
        try {
            charWidth = this.charWidths[ch];
        } catch (Exception exc) {
            charWidth = this.cellWidth;
        }
        return charWidth;
    }

    public final void dispose() {
        this.glyphPadding = null;
        this.charset = null;
        this.glyphImage = null;
        if (this.font != null) {
            this.font = null;
        }
    }

    /**
     * Lays the charset out row-major, columns cells per row, and shifts x by that glyph's left
     * padding. Example: columns 10, cellWidth 8, the twelfth char (i 11) lands at col 1, row 1, so
     * x is 8 plus its padding and y is cellHeight.
     */
    private void computeGlyphPositions() {
        this.charPositions = new int[this.charWidths.length][2];
        int row = 0;
        int col = 0;
        int xOffset = 0;
        int yOffset = 0;
        int currentSpacing = 0;
        for (int i = 0; i < this.charset.length(); ++i) {
            xOffset = this.glyphPadding[currentSpacing][0];
            char ch = this.charset.charAt(i);
            this.charPositions[ch][0] = (col * this.cellWidth) + xOffset;
            this.charPositions[ch][1] = row * this.cellHeight;
            col += 1;
            currentSpacing += 1;
            if (col >= this.columns) {
                col = 0;
                row += 1;
            }
        }
    }

    /**
     * Returns the {x, y} of the glyph in the sheet. Space, device mode and codes above the table
     * return null. A code in range but absent from the charset returns {0, 0}.
     */
    public final int[] getCharPosition(char ch) {
        int[] r = null;
        if (ch == ' ') {
            r = null;
        } else {
            if (this.font != null) {
                r = null;
            } else {
                if (this.charPositions == null) {
                    computeGlyphPositions();
                }
                r = null;
                try {
                    return this.charPositions[ch];
                } catch (Exception e) {
                }
            }
        }
        return r;
    }

    public final boolean hasFont() {
        if (this.font != null) {
            return true;
        }
        return false;
    }

    /**
     * Shared by every instance and by both pulse and sway, so a step by one blocks the other for
     * 50 ms.
     */
    private static long lastFrameTime = GameCanvas.frameTime;
    private boolean pulseRising = false;
    protected int pulseStep;
    private boolean swayRising = false;
    private boolean swayRisingLast = false;
    private int swayStep = 0;

    protected int swayOffset;
    /**
     * Static and cleared by whichever call uses it first.
     */
    private static boolean tickPending;

    /**
     * Bounces pulseStep between 1 and 5, at most one change per tick and only after more than 50
     * ms. Reaching an end spends one tick flipping direction, for example 4, 5, 5, 4, 3.
     */
    public final int stepPulse(boolean useTimer) {
        if (useTimer && tickPending) {
            tickPending = false;
            if (GameCanvas.frameTime - lastFrameTime > 50L) {
                lastFrameTime = GameCanvas.frameTime;
                if (pulseRising) {
                    if (pulseStep >= 5) {
                        pulseRising = false;
                    } else {
                        ++pulseStep;
                    }
                } else if (pulseStep <= 1) {
                    pulseRising = true;
                } else {
                    --pulseStep;
                }
            }
        }
        return pulseStep;
    }

    /**
     * swayStep bounces between -3 and 3 on timed ticks, and swayRising true means it is
     * decreasing. Untimed calls move swayOffset one unit every call using swayRisingLast, and the
     * next timed tick snaps swayOffset back to swayStep.
     */
    public final int stepSway(boolean animate) {
        if (animate && tickPending) {
            tickPending = false;
            if (GameCanvas.frameTime - lastFrameTime > 50L) {
                lastFrameTime = GameCanvas.frameTime;
                if (swayRising) {
                    if (swayStep <= -3) {
                        swayRising = false;
                    } else {
                        --swayStep;
                    }
                } else if (swayStep >= 3) {
                    swayRising = true;
                } else {
                    ++swayStep;
                }
            }
            swayOffset = swayStep;
            swayRisingLast = swayRising;
            return swayOffset;
        }
        if (swayRisingLast) {
            if (swayOffset <= -3) {
                swayRisingLast = false;
            } else {
                --swayOffset;
            }
        } else if (swayOffset >= 3) {
            swayRisingLast = true;
        } else {
            ++swayOffset;
        }
        return swayOffset;
    }

    public static void allowAnimationTick() {
        tickPending = true;
    }
}

/*
 * Shows a block of wrapped text inside a rectangle that scrolls in 5-pixel steps, with an optional
 * background, border, divider and a scroll box holding up and down arrows. appendText grows the
 * text buffer. paint draws the text through the renderer starting at scrollY and stores where the
 * text ends in textBottom. scroll checks that stored textBottom before moving the text up, so
 * scrolling down has no effect until paint has run at least once. Line height comes from
 * TextRenderer's static current font, which must already be loaded when the panel is constructed
 * because computePages reads it.
 */
package kitUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextPanel {

    TextRenderer renderer;
    /**
     * textX is the anchor x handed to the renderer: the left inset, the horizontal centre or the
     * right inset, depending on alignment.
     */
    int x, y, width, height, padding, textX;
    /**
     * scrollY is the y of the first text line and changes as the panel scrolls. textBottom is the
     * y just below the last line drawn by the latest paint. alignment is 0 for left, 1 for centre
     * and 2 for right.
     */
    int scrollY, textBottom, alignment;
    StringBuffer text;
    int borderColor, dividerColor;
    Image arrowImage;
    int arrowPadding;
    /**
     * Number of font-height lines the text has been scrolled up past the panel top. Only scroll
     * changes it.
     */
    private int pageOffset;
    /**
     * Lines that fit in the panel height, rounded up, plus pageOffset.
     */
    private int pageCount;
    boolean bordered;
    private boolean hasBackground;
    private int backgroundColor;
    boolean showDivider;
    private static boolean useSmallFont = false;

    public TextPanel(TextRenderer renderer, int x, int y, int width, int height, int padding, int alignment, boolean bordered,
                     boolean showDivider) {
        arrowPadding = 2;
        hasBackground = false;
        borderColor = 0;
        dividerColor = 0xE4EBEC;
        this.renderer = renderer;
        this.text = new StringBuffer("");
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.bordered = bordered;
        this.alignment = alignment;
        this.showDivider = showDivider;
        // Both start at the top inset, so an empty panel reports no overflow and shows no scroll
        // box.
        scrollY = textBottom = this.y + this.padding;
        textX = this.x + this.padding;
        // For example, with x 10, width 100 and padding 4, textX is 14 for left, 60 for centre and
        // 110 - 8 = 102 for right.
        if (this.alignment == 1) {
            textX = this.x + (this.width >> 1);
        } else if (this.alignment == 2) {
            textX = (this.x + this.width) - this.padding * 2;
        }
        try {
            // If loading fails, arrowImage stays null and paint draws no scroll indicator.
            arrowImage = Image.createImage("/panelArrow_up.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        pageOffset = 0;
        computePages();
    }

    private void computePages() {
        pageCount = 0;
        // Finds the smallest n with n * fontHeight >= height. With height 100 and a 12 px font
        // this gives 9, because 9 * 12 = 108.
        for (; pageCount * TextRenderer.fontHeight() < height; pageCount++) ;
        pageCount += pageOffset;
    }

    public final void setBorderColor(int color) {
        borderColor = color;
    }

    public final void setBackgroundColor(int color) {
        hasBackground = true;
        backgroundColor = color;
    }

    /****** Anexa el texto al "el texto del panel" ******/
    public final void appendText(String str, boolean newLine) {
        // Prepends the two-character sequence backslash followed by 'n', which the renderer treats
        // as a line break. A real newline character would not break the line.
        if (newLine)
            str = "\\n" + str;
        text.append(str);
        System.gc();
    }

    public final void paint(Graphics g) {
        if (hasBackground) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }
        if (bordered) {
            g.setColor(borderColor);
            g.drawRect(x, y, width, height);
        }
        // The clip is inset one pixel so the text never covers the border. It is reset to the full
        // screen after the text is drawn.
        g.setClip(x + 1, y + 1, width - 2, height - 2);
        if (useSmallFont)
            TextRenderer.selectFont(1);
        else TextRenderer.selectFont(2);
        // Wraps the text to the width minus both paddings with no extra gap between lines. The y
        // returned below the last line drives the overflow test that follows.
        textBottom = renderer.drawText(g, text.toString(), textX, scrollY, alignment, width - padding * 2, 0);
        // The clip is reset to the full screen so that the scroll box drawn next, and any later
        // drawing elsewhere, is not cut to the panel.
        g.setClip(0, 0, Main.GameCanvas.screenWidth, Main.GameCanvas.screenHeight);

        // The scroll indicator is only shown when the text overflows the panel
        if (textBottom > y + height || scrollY < y) {
            // Returning here also skips the divider, so the divider needs the arrow image to be
            // loaded.
            if (arrowImage == null)
                return;
            // The box is centred on the panel's right edge. With an 8 px image and arrowPadding 2
            // it is 12 px wide and starts at x + width - 6. Vertically it spans half the panel
            // height, starting a quarter of the way down.
            int boxX = (x + width) - (((arrowImage.getWidth() + (arrowPadding << 1)) >> 1));
            g.setColor(0x6C7B8B);
            g.fillRect(boxX, (y + (height >> 2)) - arrowPadding, arrowImage.getWidth() + (arrowPadding << 1),
                    (height >> 1) + (arrowPadding << 1));
            // A lighter fill inset by 2 px on each side, drawn inside the darker box.
            g.setColor(0xC0C0C0);
            g.fillRect(boxX + 2, (y + (height >> 2)) - arrowPadding + 2, arrowImage.getWidth() + (arrowPadding << 1) - 4,
                    (height >> 1) + (arrowPadding << 1) - 4);
            g.setColor(0);
            g.drawRect(boxX, (y + (height >> 2)) - arrowPadding, arrowImage.getWidth() + (arrowPadding << 1),
                    (height >> 1) + (arrowPadding << 1));
            if (textBottom > y + height)
                drawDownArrow(g);
            if (scrollY < y)
                drawUpArrow(g);
            // The divider is drawn only while the text overflows, one pixel above the bottom edge.
            if (showDivider) {
                g.setColor(dividerColor);
                g.drawLine(x + 10, (y + height) - 1, (x + width) - 20, (y + height) - 1);
            }
        }
    }

    /**
     * dir 0 moves the text up while text remains below the panel, and dir 1 moves it down while
     * text sits above the top. Any other value only recomputes pageCount.
     */
    public final void scroll(int dir) {
        if (dir == 0) {
            if (textBottom > y + height) {
                scrollY -= 5;
                // Raises pageOffset until scrollY plus the offset lines reaches one line above y.
                // For example, with y 20, a 12 px font and scrollY 5: 5 < 8, so pageOffset becomes
                // 1, and then 17 < 8 is false.
                for (; scrollY + pageOffset * TextRenderer.fontHeight() < (y - TextRenderer.fontHeight()); pageOffset++) ;
            }
        } else if (dir == 1) {
            if (scrollY < y) {
                scrollY += 5;
                // Lowers pageOffset until scrollY plus the offset lines no longer lies below y,
                // undoing the count kept by dir 0.
                for (; scrollY + pageOffset * TextRenderer.fontHeight() > y; pageOffset--) ;
            }
        }
        computePages();
    }

    private void drawUpArrow(Graphics g) {
        int boxX = (x + width) - (((arrowImage.getWidth() + (arrowPadding << 1)) >> 1));
        // The up arrow sits at the top of the scroll box, 2 px in from its left side.
        Main.GameCanvas.drawImageAt(g, arrowImage, boxX + 2, y + (height >> 2), 0);
    }

    private void drawDownArrow(Graphics g) {
        int boxX = (x + width) - (((arrowImage.getWidth() + (arrowPadding << 1)) >> 1));
        // Passes Sprite.TRANS_ROT180 so the up-arrow image serves as the down arrow, with its
        // bottom at three quarters of the panel height.
        Main.GameCanvas.drawImageRegion(g, arrowImage, boxX + 2, (y + (height >> 1) + (height >> 2))
                - arrowImage.getHeight(), Sprite.TRANS_ROT180, 0);
    }

    /**
     * Sets the text buffer to null, so the panel must not be painted or appended to after this
     * call.
     */
    public final void clear() {
        arrowImage = null;
        text = null;
        System.gc();
    }

}

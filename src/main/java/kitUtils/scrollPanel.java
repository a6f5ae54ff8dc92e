/*
 * Draws a rectangular text panel that scrolls vertically five pixels at a time, with an optional
 * background, border, scroll bar with arrow images and divider line. Text builds up in a
 * StringBuffer and is rendered on each draw by fontManager.drawText from textY, clipped to the
 * panel, and drawScrollPane stores the returned end position in textBottom. updateScrollPane moves
 * textY according to that stored bottom, so a draw must come between content changes and scrolling
 * for the limits to be current.
 */
package kitUtils;

import Main.MainManager;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class scrollPanel {       
    public KitFontManager fontManager;
    public int x, y, width, height;
    public boolean hasBorder, hasDivider;
    public Image arrowImage;
    public int arrowWidth = 2;
    public int borderColor = 0x000000;
    public int dividerColor = 0xE4EBEC;
    public int margin;
    public int align, textX, textY, textBottom;
    public StringBuffer text;
    private int scrollOffset, scrollLimit;
    private boolean hasBackground = false;
    private int backgroundColor;

    public scrollPanel(KitFontManager fm, int x, int y, int width, int height,
                       int margin, int align, boolean border, boolean divider) {
        fontManager = fm;
        text = new StringBuffer("");
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.margin = margin;
        hasBorder = border;        
        this.align = align;
        hasDivider = divider;
        textBottom = textY = this.y + this.margin;
        textX = this.x + this.margin;
        // Align picks the anchor x: 0 keeps the left margin, 1 uses the panel centre, and 2 sits
        // twice the margin in from the right edge.
        if (this.align == 1) {
            textX = this.x + (this.width >> 1);
        } else if (this.align == 2) {
            textX = this.x + this.width - (this.margin * 2);
        }
        try {
            // If the image can't be loaded, arrowImage stays null and no scroll bar is ever drawn.
            arrowImage = Image.createImage("/panelArrow_up.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        scrollOffset = 0;
        updateScrollLimit();
    }

    private void updateScrollLimit() {
        // Counts the lines needed to fill the panel, rounding up, then adds the lines scrolled
        // past: height 100 with a 12-pixel font gives 9, since 8 * 12 = 96 falls short. The loop
        // ends only if the font height is positive or height is not.
        scrollLimit = 0;
        while ((scrollLimit * fontManager.getHeight()) < height) {
            scrollLimit++;
        }
        scrollLimit += scrollOffset;
    }
    
    /**
     * Static, so usePrincipalFont on any panel switches every panel to font 1 from then on;
     * nothing shown sets it back to false.
     */
    private static boolean principalFont = false;
    
    public void usePrincipalFont() {
        this.principalFont = true;        
    }

    public void setScrollPanePosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setOnBackgound(int color) {
        hasBackground = true;
        backgroundColor = color;
    }

    public void setLateralBarArrowWidth(int size) {
        arrowWidth = size;
    }

    public void setMargin(int size) {
        // Changing the margin here does not move textX or textY, which the constructor fixed from
        // the old margin.
        margin = size;
    }

    public boolean isEmpty() {
        return text.toString().equals("");
    }

    public void clearText() {
        text.delete(0, text.length());
        textY = y + margin;
        // textBottom keeps its old value until the next draw.
        scrollOffset = 0;
    }

    public void appendText(String txt, boolean newLine) {
        if (newLine) {
            // The literal is a backslash followed by 'n', two characters rather than a newline;
            // appendTitle and appendEmptyLine use the same marker.
            txt = "\\n" + txt;
        }
        text.append(txt);
        System.gc();
    }

    public void appendTitle(String title) {
        title = "\\n ^ " + title + " ^ ";
        text.append(title);
    }

    public void appendEmptyLine(){
        text.append("\\n");
    }
    
    public void drawScrollPane(Graphics g) {

        if (hasBackground) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }

        if (hasBorder) {
            g.setColor(borderColor);
            g.drawRect(x, y, width, height);
        }

        // The clip sits one pixel inside the border so text can't draw over it, and it is reset to
        // the full screen after drawing.
        g.setClip(x + 1, y + 1, width - 2, height - 2);
                
        if(this.principalFont){
            fontManager.setCurrentFont(1);
        }else
            fontManager.setCurrentFont(2);
        
        // The returned value is kept as textBottom and compared with the panel's bottom edge, both
        // here and in updateScrollPane.
        textBottom = fontManager.drawText(g, text.toString(), textX, textY, align,
                width - (margin * 2), 0);
        g.setClip(0, 0, MainManager.SCR_WIDTH, MainManager.SCR_HEIGTH);

        // The bar appears only when text runs past the bottom or has been scrolled above the top.
        if (textBottom > y + height || textY < y) {
            if (arrowImage == null) {
                return;
            }
            // + binds tighter than >>, so this is half the bar width: with a 10-pixel arrow and
            // arrowWidth 2, the bar is 14 wide and starts 7 pixels left of the right edge,
            // straddling it.
            int xa = x + width - (arrowImage.getWidth() + (arrowWidth << 1) >> 1);
            g.setColor(0x6C7B8B);
            // The bar covers the middle half of the panel height, grown by arrowWidth above and
            // below; the light fill inside it is inset 2 pixels.
            g.fillRect(xa, (y + (height >> 2)) - arrowWidth, arrowImage.getWidth() + (arrowWidth << 1), (height >> 1) + (arrowWidth << 1));
            g.setColor(0xC0C0C0);
            g.fillRect(xa + 2, (y + (height >> 2)) - arrowWidth + 2, arrowImage.getWidth() + (arrowWidth << 1) - 4, (height >> 1) + (arrowWidth << 1) - 4);
            g.setColor(0x000000);
            g.drawRect(xa, (y + (height >> 2)) - arrowWidth, arrowImage.getWidth() + (arrowWidth << 1), (height >> 1) + (arrowWidth << 1));
            if (textBottom > y + height) {
                drawDownArrow(g);
            }
            if (textY < y) {
                drawUpArrow(g);
            }
            // The divider is drawn only along with the scroll bar.
            if (hasDivider) {
                g.setColor(dividerColor);
                g.drawLine(x + 10, y + height - 1, x + width - 20, y + height - 1);
            }
        }
    }
    
    
    public void updateScrollPane(int keyCode) {
        // Key code 0 scrolls down by moving the text up 5 pixels, but only while the last drawn
        // bottom is below the panel; key code 1 scrolls back only while the top is above the
        // panel.
        if (keyCode == 0) {

            if (textBottom > y + height) {
                textY -= 5;
                // Counts the lines now hidden above: with y 0, font height 10 and textY -25,
                // offsets 0 and 1 pass the test and the loop stops at 2.
                while (((scrollOffset) * fontManager.getHeight()) + textY < y - fontManager.getHeight()) {
                    scrollOffset++;
                }
            }
        } else if (keyCode == 1) {
            if (textY < y) {
                textY += 5;
                // Steps the count back until the line at index scrollOffset no longer starts below
                // the top edge.
                while (((scrollOffset) * fontManager.getHeight()) + textY > y) {
                    scrollOffset--;
                }
            }
        }
        updateScrollLimit();
    }

    private void drawUpArrow(Graphics g) {
        int xa = (x + width) - ((arrowImage.getWidth() + (arrowWidth << 1)) >> 1);
        // The up arrow sits at the top of the bar, a quarter of the way down the panel.
        MainManager.drawImg(g, arrowImage, xa + 2, y + (height >> 2),
                0);
    }

    private void drawDownArrow(Graphics g) {
        int xa = (x + width) - ((arrowImage.getWidth() + (arrowWidth << 1)) >> 1);
        // the up arrow image drawn with transform 3
        MainManager.drawImg(g, arrowImage, xa + 2, y + (height >> 1) + (height >> 2) - arrowImage.getHeight(),
                3, 0);
    }

    public void destroy() {
        arrowImage = null;
        // The panel must not be drawn or appended to afterwards, since text is null.
        text = null;
        System.gc();
    }

    public int getPosY() {
        return this.y;
    }

    public int getHeight() {
        return height;
    }

    public int getPosX() {
        return x;
    }

    public int getWidth() {
        return width;
    }
}

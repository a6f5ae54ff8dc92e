/*
 * Draws a three-row letter keyboard centred horizontally on the screen and turns touch points into
 * typed characters. The constructor computes the layout once and stores each key's top-left corner
 * in keyPositions. Paint walks the same layout again to draw the keys and an animated box around
 * the last touched key. keyboardTouched hit-tests a point, stores the key in a one-character
 * buffer and marks it selected. The caller then reads that character through hasCharOnBuffer and
 * getCurrentChar, which empties the buffer.
 */
package kitUtils;

import Main.MainManager;

import javax.microedition.lcdui.Graphics;

public class kitVirtualKeyBoard {

    private int startX, startY;
    private KitFont font;
    private int width, height, spacing;
    private int keySize = 0;
    private static String[][] keys = {
        {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"},
        {"A", "S", "D", "F", "G", "H", "J", "K", "L", "Ñ"},
        {"Z", "X", "C", "V", "B", "N", "M", ">"}
    };
    /**
     * Sized by the first row, 3 by 10; the shorter last row uses only its first 8 slots.
     */
    private int[][][] keyPositions = new int[keys.length][keys[0].length][2];
    private int[] rowOffsets = new int[3];
    private int[] selected = new int[2];
    private KitFontManager fontManager;
    /**
     * '#' marks the buffer as empty and is on no key, so it can't be confused with typed input; a
     * touch made before the buffer is read overwrites it.
     */
    private char buffer = '#';

    public boolean hasCharOnBuffer() {
        if(buffer!='#'){
            return true;
        }
        return false;
    }

    public kitVirtualKeyBoard(KitFontManager fm, KitFont fontKeyBoard, int y, int keySize, int spacing) {
        fontManager = fm;
        font = fontKeyBoard;
        startY = y;
        this.keySize = keySize;
        this.spacing = spacing;
        // Spacing is taken away twice, not once: with keySize 20 and spacing 4, ten keys give 10 *
        // 24 - 8 = 232.
        width = keys[0].length * (this.keySize + this.spacing) - this.spacing * 2;
        startX = (MainManager.SCR_WIDTH_HALF - (width >> 1));
        // Three rows of key plus spacing, 3 * 24 = 72 in the same example.
        height = (this.keySize + this.spacing) * keys.length;
        rowOffsets[0] = 0;
        // Each row is centred inside the first row's width: row 1 also has 10 keys, so its offset
        // is 0, while row 2 has 8 keys, is 184 wide and gets 116 - 92 = 24.
        rowOffsets[1] = (width >> 1) - ((keys[1].length * (this.keySize + this.spacing) - this.spacing * 2) >> 1);
        rowOffsets[2] = (width >> 1) - ((keys[2].length * (this.keySize + this.spacing) - this.spacing * 2) >> 1);
        int currentX, currentY = startY;
        currentX = 0;
        for (int i = 0; i < keys.length; i++) {
            currentX = startX + rowOffsets[i];
            for (int j = 0; j < keys[i].length; j++) {
                keyPositions[i][j][0] = currentX;
                keyPositions[i][j][1] = currentY;
                currentX = currentX + this.keySize + this.spacing;
            }
            currentY = currentY + this.keySize + this.spacing;
        }
    }

    public int getWidht() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void Paint(Graphics g) {
        String s;
        int currentX, currentY = startY;
        currentX = 0;
        int _x = -1;
        int _y = -1;
        for (int i = 0; i < keys.length; i++) {
            currentX = startX + rowOffsets[i];
            for (int j = 0; j < keys[i].length; j++) {
                // selected starts at 0,0 and is only ever set to real keys, so _x and _y are
                // always found.
                if ((i == selected[0]) && (j == selected[1])) {
                    _x = currentX;
                    _y = currentY;                    
                }
                // A grey copy shifted 2 pixels right and down is painted first as a shadow.
                g.setColor(0xC2C2C2);
                g.fillRoundRect(currentX + 2, currentY + 2, keySize, keySize, 5, 5);
                g.setColor(0xFFFFFF);
                g.fillRoundRect(currentX, currentY, keySize, keySize, 5, 5);                                
                g.setColor(0x000000);                
                g.drawRoundRect(currentX, currentY, keySize, keySize, 5, 5);
                
                s = keys[i][j];
                // Align 1 with x at the key's centre; y is the key's centre less half the font
                // height.
                fontManager.drawString(g, s, currentX + (keySize>>1), currentY + (keySize>>1) - fontManager.getHalfHeight(), 1);

                currentX = currentX + keySize + spacing;
            }
            currentY = currentY + keySize + spacing;
        }        
        MainManager.drawAnimatedBoxSelection(g, _x, _y, keySize, keySize, MainManager.BOX_ANIMATED_COLORS_ORANGE);
    }

    public String getCurrentChar() {

        // Reading consumes the character and resets the buffer to '#'; an empty result means
        // nothing was typed.
        if (buffer == '#') {
            return "";
        }
        String s = "" + buffer;
        buffer = '#';
        return s;
    }

    public boolean keyboardTouched(int currentX, int currentY) {
        int _x, _y;

        int offsetY = currentY - startY;

        // Row bands start a key size plus spacing apart from startY, as the rows are laid out, and
        // span one key size with inclusive ends; the gaps between them belong to no row.
        int ROW = -1;
        if (offsetY >= 0 && offsetY <= keySize) {
            ROW = 0;
        } else if (offsetY >= keySize + spacing && offsetY <= (keySize << 1) + spacing) {
            ROW = 1;
        } else if (offsetY >= ((keySize + spacing) << 1) && offsetY <= ((keySize + spacing) << 1) + keySize) {
            ROW = 2;
        } else {
            ROW = -1;
        }

        if (ROW >= 0) {
            for (int n = 0; n < keys[ROW].length; n++) {
                _x = keyPositions[ROW][n][0];
                _y = keyPositions[ROW][n][1];
                // Both edges are inclusive, so a point exactly keySize past the key's left or top
                // edge still hits it.
                if ((currentX >= _x && currentX <= (_x + keySize))) {
                    if ((currentY >= _y && currentY <= (_y + keySize))) {
                        buffer = keys[ROW][n].charAt(0);
                        // '>' is the space key
                        if (buffer == '>') {
                            buffer = ' ';
                        }
                        selected[0] = ROW;
                        selected[1] = n;
                        return true;
                    }
                }
            }
        }

        // A miss leaves both the buffer and the selection unchanged.
        return false;
    }
}

/*
 * Keeps one on-screen menu: a list of item ids chosen by menuId, their labels from
 * GameCanvas.textBundle, a selected index and a scroll window of visibleCount items. setMenu
 * builds ids and labels and resets the selection. moveSelection moves the selection and window,
 * and draw and measureContentHeight render or measure only the window. buildItemIds sets
 * visibleCount to the full item count, so the window only scrolls if a caller lowers visibleCount
 * afterwards. resetSelection drops the labels and the arrow image, so setMenu has to run again
 * before draw.
 */
package kitUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import Main.GameCanvas;

public final class Menu {
    /**
     * Shared by all menus and loaded only while null, which means after resetSelection the next
     * setMenu loads it again.
     */
    public static Image arrowUp;
    /**
     * Written by measureContentHeight and reset to 0 by setMenu.
     */
    public int contentHeight;
    public int menuId;
    /**
     * Ids are keys for getItemLabel, not indexes into textBundle.
     */
    public int[] itemIds;
    public int visibleCount;
    public String[] labels;
    /**
     * selectedIndex indexes itemIds; scrollOffset is the index of the first visible item.
     */
    public int selectedIndex;
    public int scrollOffset;

    public Menu() {
        loadArrowImage();
    }

    private static void loadArrowImage() {
        try {
            if (arrowUp == null) {
                arrowUp = Image.createImage("/menuArrows_up.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu 0 maps each language code 0 to 7 to ids 1 to 8, for example languageOrder {2, 0} gives
     * {3, 1}. An unknown code gives 0, which shows the default label. Menu 3 shows item 27 only
     * when there is more than one language. Any other menuId leaves items null, and items.length
     * then throws a NullPointerException.
     */
    private int[] buildItemIds(int menuId) {
        int[] items = null;
        switch (menuId) {
            case 0:
                items = new int[GameCanvas.languageOrder.length];
                for (int i = 0; i < GameCanvas.languageOrder.length; ++i) {
                    switch (GameCanvas.languageOrder[i]) {
                        case 0:
                            items[i] = 0x01;
                            break;
                        case 1:
                            items[i] = 0x02;
                            break;
                        case 2:
                            items[i] = 0x03;
                            break;
                        case 3:
                            items[i] = 0x04;
                            break;
                        case 4:
                            items[i] = 0x05;
                            break;
                        case 5:
                            items[i] = 0x06;
                            break;
                        case 6:
                            items[i] = 0x07;
                            break;
                        case 7:
                            items[i] = 0x08;
                            break;
                        default:
                            items[i] = 0x00;
                            break;
                    }
                }
                break;
            case 1:
                items = new int[]{
                        10,
                        11,
                        12,
                        13,
                        14
                };
                break;
            case 2:
                items = new int[]{
                        20,
                        21
                };
                break;
            case 3:
                if (GameCanvas.languageOrder.length > 1) {
                    items = new int[]{
                            25,
                            26,
                            27
                    };
                } else {
                    items = new int[]{
                            25,
                            26
                    };
                }
                break;
            case 4:
                items = new int[]{
                        30,
                        31,
                        32,
                        33
                };
                break;
        }
        this.visibleCount = items.length;
        return items;
    }

    /**
     * Ids 25 and 26 bake the current on/off state into the string, so after a toggle the labels
     * need buildLabels to change.
     */
    private static String getItemLabel(int sound) {
        String string;
        switch (sound) {

            case 0x01:
                return GameCanvas.textBundle.getString(0);
            case 0x02:
                return GameCanvas.textBundle.getString(1);
            case 0x03:
                return GameCanvas.textBundle.getString(2);
            case 0x04:
                return GameCanvas.textBundle.getString(3);
            case 0x05:
                return GameCanvas.textBundle.getString(4);
            case 0x06:
                return GameCanvas.textBundle.getString(5);
            case 0x07:
                return GameCanvas.textBundle.getString(6);
            case 0x08:
                return GameCanvas.textBundle.getString(7);

            case 10:
                return GameCanvas.textBundle.getString(16);
            case 11:
                return GameCanvas.textBundle.getString(17);
            case 12:
                return GameCanvas.textBundle.getString(18);
            case 13:
                return GameCanvas.textBundle.getString(19);
            case 14:
                return GameCanvas.textBundle.getString(14);
            case 20:
                return GameCanvas.textBundle.getString(20);
            case 21:
                return GameCanvas.textBundle.getString(21);
            // opciones con su estado activado / desactivado
            case 25:
                string = GameCanvas.textBundle.getString(22);
                if (GameCanvas.soundOn) {
                    string += ": " + GameCanvas.textBundle.getString(11);
                } else {
                    string += ": " + GameCanvas.textBundle.getString(12);
                }
                return string;
            case 26:
                string = GameCanvas.textBundle.getString(23);
                if (GameCanvas.vibrateEnabled) {
                    string += ": " + GameCanvas.textBundle.getString(11);
                } else {
                    string += ": " + GameCanvas.textBundle.getString(12);
                }
                return string;
            case 27:
                return GameCanvas.textBundle.getString(28);
            case 30:
                return GameCanvas.textBundle.getString(24);
            case 31:
                return GameCanvas.textBundle.getString(25);
            case 32:
                return GameCanvas.textBundle.getString(26);
            case 33:
                return GameCanvas.textBundle.getString(27);
            default:
                return "MENU ITEM INDEFINIDO";
        }
    }

    /**
     * Rebuilds the labels for the current ids, for example after a sound or vibration toggle.
     */
    public final void buildLabels() {
        this.labels = new String[this.itemIds.length];
        for (int i = 0; i < this.itemIds.length; ++i) {
            this.labels[i] = getItemLabel(this.itemIds[i]);
        }
    }

    public final void setMenu(int menuId) {
        loadArrowImage();
        this.menuId = menuId;
        this.selectedIndex = 0;
        this.scrollOffset = this.selectedIndex;
        this.itemIds = buildItemIds(this.menuId);
        this.labels = new String[this.itemIds.length];
        for (int i = 0; i < this.itemIds.length; ++i) {
            this.labels[i] = getItemLabel(this.itemIds[i]);
        }
        this.contentHeight = 0;
    }

    /**
     * Stacks visible labels downward from y with cursorOffset between them, using selectedFont for
     * the selected label. Returns the top y of the selected label, which is 0 if it is outside the
     * window, or y itself when no menu is set.
     */
    public final int draw(Graphics g, int x, int y, int width, int cursorOffset, int selectedItemIndex, int selectedFont, int unselectedFont) {
        boolean selected = false;
        int selectedItemY = 0;
        int cursorY = 0;

        if (menuId == -1) {
            return y;
        }
        // Updates bounceX, which bobs both arrows.
        GameCanvas.stepBounce();

        cursorY = y; // drawing cursor Y

        for (int i = 0; i < this.visibleCount; ++i) {
            selected = false;
            TextRenderer.selectFont(unselectedFont);
            if (i + this.scrollOffset == this.selectedIndex) {
                selected = true; // label is selected
                TextRenderer.selectFont(selectedFont);
                selectedItemY = cursorY;
            }
            // drawText returns the bottom of the drawn text box
            int textBottom = GameCanvas.font.drawText(g, this.labels[i + this.scrollOffset], x, cursorY, width, GameCanvas.screenWidth, 0, selected ? selectedItemIndex : 0xFFFFFFFF);
            cursorY = textBottom + cursorOffset;
        }

        int menuEndY = cursorY - cursorOffset; // bottom of last visible item

        // The up arrow is centered on x just above y and appears only when items are hidden above
        // the window.
        if (this.visibleCount < this.itemIds.length && this.scrollOffset > 0 && arrowUp != null) {
            GameCanvas.drawImageAt(g, arrowUp,
                    x - (arrowUp.getWidth() >> 1),
                    y - arrowUp.getHeight() - 5 - GameCanvas.bounceX,
                    0);
        }

        // The down arrow is the same image drawn through drawImageRegion below the last item, and
        // appears only when items remain below the window.
        if (this.visibleCount < this.itemIds.length && this.scrollOffset + this.visibleCount < this.itemIds.length && arrowUp != null) {
            GameCanvas.drawImageRegion(g, arrowUp,
                    x - (arrowUp.getWidth() >> 1),
                    menuEndY + 5 + GameCanvas.bounceX,
                    3,
                    0);
        }
        return selectedItemY;
    }

    /**
     * Picks fonts exactly as draw does so the heights match, then drops the trailing gap. Example:
     * three items of height 20 with gap 4 give 72 minus 4, which is 68.
     */
    public final void measureContentHeight(int cursorOffset, int selectedFont, int unselectedFont) {
        int contentHeight = 0;
        if (this.menuId == -1) {
            return;
        }
        for (int i = 0; i < this.visibleCount; ++i) {
            TextRenderer.selectFont(unselectedFont);
            if (i + this.scrollOffset == this.selectedIndex) {
                TextRenderer.selectFont(selectedFont);
            }
            contentHeight += GameCanvas.font.measureHeight(this.labels[i + this.scrollOffset], GameCanvas.screenWidth, 0);
            contentHeight += cursorOffset;
        }
        this.contentHeight = contentHeight - cursorOffset;
    }

    /**
     * A direction of 0 moves up and 1 moves down; any other value does nothing. Both ends wrap.
     * Example, 5 items with 3 visible, moving down: index 2 to 3 scrolls to offset 1, 3 to 4
     * scrolls to 2, and 4 wraps to index 0 at offset 0.
     */
    public final void moveSelection(int direction) {
        boolean scrollable = false;
        if (this.visibleCount < this.itemIds.length) {
            scrollable = true;
        }
        if (direction == 0) {
            if (scrollable && this.scrollOffset > 0 && this.selectedIndex == this.scrollOffset) {
                --this.scrollOffset;
            }
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                // Wrapping to the last item puts the window at its final visibleCount items.
                this.selectedIndex = this.itemIds.length - 1;
                if (scrollable) {
                    this.scrollOffset = this.itemIds.length - this.visibleCount;
                } else {
                    this.scrollOffset = 0;
                }
            }
        } else if (direction == 1) {
            ++this.selectedIndex;
            if (scrollable && this.selectedIndex >= this.visibleCount && this.scrollOffset + this.visibleCount < this.itemIds.length) {
                ++this.scrollOffset;
            }
            if (this.selectedIndex >= this.itemIds.length) {
                this.selectedIndex = 0;
                this.scrollOffset = this.selectedIndex;
            }
        }
    }

    /**
     * labels becomes null, so draw fails until setMenu or buildLabels runs.
     */
    public final void resetSelection() {
        this.selectedIndex = 0;
        this.scrollOffset = this.selectedIndex;
        arrowUp = null;
        this.labels = null;
    }
}

/*
 * Lays out and draws game text through a static table of four lazily loaded GlyphFont instances
 * and a static currentFont shared by all renderers. drawText given a maximum line width wraps the
 * text in drawWrappedText, which measures words, builds each line string and passes it to the
 * single-line drawText. The single-line drawText positions each line with alignOffset and draws
 * glyphs either from a bitmap sheet or from a system font with a black outline. measureHeight
 * repeats the wrapping rules to find the height without drawing. Every '^' met while measuring or
 * drawing flips the shared currentFont, so the font in effect after a call depends on the markers
 * in the text.
 */
package kitUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Draws text with bitmap or system fonts, with word wrapping, "\n" line
 * breaks and '^' markers that switch between fonts 0 and 1.
 * Single lines can also be drawn with a swinging effect.
 */
public final class TextRenderer {

    /**
     * Indexed by font number 0 to 3. An entry is null until loadFont builds it, and again after
     * unloadFont.
     */
    public static GlyphFont fonts[] = new GlyphFont[4];
    /**
     * Shared by every renderer and changed by selectFont and by each '^' marker. A '^' selects
     * font 0 when the current font is 1 and font 1 otherwise, so a marker read while font 2 or 3
     * is current moves to font 1, not back to the font in use before.
     */
    public static int currentFont;
    /**
     * Start of the current blink period used by drawRateLimited.
     */
    private long lastUpdateTime;

    public TextRenderer(int font) {
        // Sets the static current font, so creating a renderer also changes the font used by every
        // other renderer.
        selectFont(font);
        lastUpdateTime = Main.GameCanvas.frameTime;
    }

    public static void tickAnimations() {
        if (fonts != null) {
            for (int i = 0; i < fonts.length; i++) {
                // Makes one GlyphFont.allowAnimationTick call for each font that is loaded.
                if (fonts[i] != null)
                    GlyphFont.allowAnimationTick();
            }
        }
    }

    public static void selectFont(int font) {
        currentFont = font;
        // Loads the font on first use. A number outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        if (fonts[currentFont] == null)
            loadFont(font);
    }

    public static void loadFont(int font) {
        // Each case builds its font only if it is absent, so repeated calls reuse the loaded
        // instance. Numbers other than 0 to 3 load nothing.
        switch (font) {
            case 0:
                if (fonts[0] == null)
                    fonts[0] = new GlyphFont("/big_fuuny.png", "ABCDEFGHIJKLMNOPQRSTUVWXYZ_\301\311\315\323\332\300\302\303\304\305\307\310\312\313\314\316\317\320\321\322\324\325\326\331\333\334\335:;\346=\277?&'()*+,-.\241!0123456789\u0410\u0411\u0412\u0413\u0414\u0415\313\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F\u0104\u0106\u0118\u0141\u0143\u015A\u0179\u017B", Main.SpriteData.bigFontMetrics[0], Main.SpriteData.bigFontMetrics[1], Main.SpriteData.bigFontMetrics[2], Main.SpriteData.bigFontMetrics[3], Main.SpriteData.bigFontLayout, Main.SpriteData.bigFontMetrics[4], Main.SpriteData.bigFontMetrics[6],
                            Main.SpriteData.bigFontMetrics[6]);
                break;

            case 1:
                // Font 1 uses a constructor that takes no image path, unlike the bitmap sheets
                // loaded for fonts 0, 2 and 3.
                if (fonts[1] == null)
                    fonts[1] = new GlyphFont(0xd4f867, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\300\301\302\303\304\305\306\307\310\311\312\251\314\315\316\317\320\321\322\323\324\325\326\331\332\333\334\335\340\341\342\343\344\345\346\347\350\351\352\353\354\355\356\357\360\361\362\363\364\365\366\371\372\373\374\375!\"#$%&\'()*+,-./0123456789:;<=>?\277\241\u0410\u0411\u0412\u0413\u0414\u0415\313\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F\u0430\u0431\u0432\u0433\u0434\u0435\353\u0436\u0437\u0438\u0439\u043A\u043B\u043C\u043D\u043E\u043F\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044A\u044B\u044C\u044D\u044E\u044F\337\u0104\u0106\u0118\u0141\u0143\u015A\u0179\u017B\u0105\u0107\u0119\u0142\u0144\u015B\u017A\u017C", 0, 0, 0, Main.SpriteData.popupFontMetrics[6]);
                break;

            case 2:
                if (fonts[2] == null)
                    fonts[2] = new GlyphFont("/popup.png", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\300\301\302\303\304\305\306\307\310\311\312\251\314\315\316\317\320\321\322\323\324\325\326\331\332\333\334\335\340\341\342\343\344\345\346\347\350\351\352\353\354\355\356\357\360\361\362\363\364\365\366\371\372\373\374\375!\"#$%&\'()*+,-./0123456789:;<=>?\277\241\u0410\u0411\u0412\u0413\u0414\u0415\313\u0416\u0417\u0418\u0419\u041A\u041B\u041C\u041D\u041E\u041F\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042A\u042B\u042C\u042D\u042E\u042F\u0430\u0431\u0432\u0433\u0434\u0435\353\u0436\u0437\u0438\u0439\u043A\u043B\u043C\u043D\u043E\u043F\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044A\u044B\u044C\u044D\u044E\u044F\337\u0104\u0106\u0118\u0141\u0143\u015A\u0179\u017B\u0105\u0107\u0119\u0142\u0144\u015B\u017A\u017C", Main.SpriteData.popupFontMetrics[0], Main.SpriteData.popupFontMetrics[1], Main.SpriteData.popupFontMetrics[2], Main.SpriteData.popupFontMetrics[3], Main.SpriteData.popupFontLayout, Main.SpriteData.popupFontMetrics[4], Main.SpriteData.popupFontMetrics[6],
                            Main.SpriteData.popupFontMetrics[6]);
                break;
            case 3:
                if (fonts[3] == null)
                    fonts[3] = new GlyphFont("/numbers.png", "+0123456789:", Main.SpriteData.numberFontMetrics[0], Main.SpriteData.numberFontMetrics[1], Main.SpriteData.numberFontMetrics[2], Main.SpriteData.numberFontMetrics[3],
                            Main.SpriteData.numberFontLayout, Main.SpriteData.numberFontMetrics[4], Main.SpriteData.numberFontMetrics[6], Main.SpriteData.numberFontMetrics[6]);
                break;
        }
    }

    public static void unloadFont(int font) {
        // After disposal the entry is null, so the next selectFont of this number reloads the
        // font.
        if (fonts[font] != null) {
            fonts[font].dispose();
            fonts[font] = null;
            System.gc();
        }
    }

    public final int drawText(Graphics g, String str, int x, int y, int alignment, int maxLineWidth, int mod) {
        // Passes -1 for charMode, so the single-line drawer adds plain spacing with no sway. A
        // firstLine of -1 means every line is drawn, and a lastLine of -1 means no limit.
        return drawWrappedText(g, str, x, y, alignment, maxLineWidth, mod, -1, -1, -1);
    }

    public final int drawText(Graphics g, String str, int x, int y, int alignment, int maxLineWidth, int mod, int charMode) {
        return drawWrappedText(g, str, x, y, alignment, maxLineWidth, mod, charMode, -1, -1);
    }

    /**
     * Wraps the text to maxLineWidth and draws the lines from firstLine up to
     * lastLine (-1 for no limit). Returns the y position below the last line.
     */
    private int drawWrappedText(Graphics g, String str, int x, int y, int alignment, int maxLineWidth, int mod,
                                int charMode, int firstLine, int lastLine) {
        int lineWidth, lineNumber = 0;
        int currentLineHeight;
        String currentLine;
        int py, px;
        boolean newLineBreak = false;
        py = y;
        px = x;

        boolean noSpaceForWord = false;
        if (str == null) {
            // A null string is replaced by a placeholder word, so null input draws that word
            // instead of failing.
            str = "vacio";
        }
        int wordStart = 0;
        int wordWidth, wordLength, wordBegin;
        try {
            for (; wordStart < str.length();) {
                currentLine = "";
                lineWidth = 0;
                wordLength = 0;
                // Leading spaces of each line are skipped, so a wrapped line never starts with a
                // blank.
                for (; wordStart < str.length() && str.charAt(wordStart) == ' '; wordStart++) ;
                // Adds whole words to the line until it is full, a line break is found or the text
                // ends.
                for (; wordStart < str.length() && lineWidth <= maxLineWidth && !newLineBreak;) {
                    String nextWord = "";
                    // A '^' or a line break at the start of a word is consumed before wordBegin is
                    // set, so rewinding a word does not replay it.
                    if (str.charAt(wordStart) == '^') {
                        nextWord += "^";
                        if (currentFont == 1) {
                            selectFont(0);
                        } else {
                            selectFont(1);
                        }
                        wordStart++;
                    } else if (str.charAt(wordStart) == '\\' && wordStart + 1 < str.length()
                            && str.charAt(wordStart + 1) == 'n') {
                        wordStart += 2;
                        newLineBreak = true;
                    }
                    // wordBegin keeps the word's start so the word can be rewound onto the next
                    // line.
                    wordBegin = wordStart;
                    wordWidth = 0;
                    // Reads characters up to the next space, adding each glyph width plus the font
                    // spacing. '^' markers are kept in nextWord so the drawing pass switches fonts
                    // at the same points.
                    for (; wordStart < str.length() && str.charAt(wordStart) != ' ' && !newLineBreak;) {
                        if (str.charAt(wordStart) == '\\' && wordStart + 1 < str.length()
                                && str.charAt(wordStart + 1) == 'n') {
                            wordStart += 2;
                            newLineBreak = true;
                        } else if (str.charAt(wordStart) == '^') {
                            if (currentFont == 1)
                                selectFont(0);
                            else selectFont(1);
                            nextWord += "^";
                            wordStart++;
                        } else {
                            wordWidth += fonts[currentFont].getCharWidth(str.charAt(wordStart));
                            if (str.charAt(wordStart) != ' ')
                                wordWidth += fonts[currentFont].getSpacing();
                            else wordLength++;
                            nextWord += str.charAt(wordStart);
                            wordStart++;
                        }
                    }

                    if (wordLength == 0)
                        noSpaceForWord = true;
                    // A single space after the word is consumed and counted at lineSpacing width.
                    if (wordStart < str.length() && str.charAt(wordStart) == ' ') {
                        wordWidth += fonts[currentFont].getLineSpacing();
                        wordStart++;
                    }
                    lineWidth += wordWidth;
                    // If the word fits, it joins the line with a space, and lineSpacing is added
                    // once more for that space.
                    if (lineWidth <= maxLineWidth) {
                        currentLine += nextWord;
                        currentLine += " ";
                        lineWidth += fonts[currentFont].getLineSpacing();
                    } else if (wordWidth > maxLineWidth) {
                        if (noSpaceForWord) {
                            currentLine += nextWord;
                        } else {
                            wordStart = wordBegin;
                        }
                        noSpaceForWord = !noSpaceForWord;
                        newLineBreak = true;
                    } else {
                        // An ordinary word that does not fit is rewound and starts the next line.
                        wordStart = wordBegin;
                        newLineBreak = true;
                    }
                }
                // Lines outside the requested range still advance py by one line height.
                currentLineHeight = 1;
                if (lineNumber >= firstLine) {
                    if (lastLine == -1 || lineNumber <= lastLine) {
                        currentLineHeight = drawText(g, currentLine, px, py, alignment, charMode);
                    } else return py;
                }
                // The line advance is the font height plus mod. For example, three lines of a 12
                // px font from y 10 with mod 2 return 10 + 3 * 14 = 52.
                py += currentLineHeight * (fonts[currentFont].getHeight() + mod);
                newLineBreak = false;
                lineNumber++;
            }
            return py;
        } catch (Exception e) {
            // Any exception during layout ends drawing and returns the y reached so far.
            return py;
        }
    }

    /**
     * Computes the height drawWrappedText would use, following the same word-by-word rules,
     * without drawing. str must not be null, because the leading-space scan runs before the try
     * block.
     */
    public final int measureHeight(String str, int maxLineWidth, int mod) {
        int i = 0, lineCount;
        int spaceCount;
        int wordWidth;
        boolean cut = false, noSpaceForWord = false;
        int lineWidth, h = 0;
        boolean newLine;
        while (i < str.length() && str.charAt(i) == ' ') {
            i++;
        }
        // Leading spaces are removed once here. Unlike drawWrappedText, later lines do not skip
        // their own leading spaces.
        str = str.substring(i, str.length());
        i = 0;
        int currentWordIndex;
        String currentLine, wholeword;
        try {
            for (; i < str.length();) {
                lineWidth = 0;
                spaceCount = 0;
                newLine = false;
                currentLine = "";
                for (; i < str.length() && lineWidth <= maxLineWidth && !cut;) {
                    wholeword = "";
                    if (str.charAt(i) == '^') {
                        wholeword += "^";
                        if (currentFont == 1) {
                            selectFont(0);
                        } else {
                            selectFont(1);
                        }
                        i++;
                    } else if (str.charAt(i) == '\\' && i + 1 < str.length() && str.charAt(i + 1) == 'n') {
                        i += 2;
                        cut = true;
                        newLine = true;
                    }
                    currentWordIndex = i;
                    wordWidth = 0;
                    for (; i < str.length() && str.charAt(i) != ' ' && !cut; ) {
                        char nextChar = str.charAt(i);
                        if (nextChar == '\\' && i + 1 < str.length() && str.charAt(i + 1) == 'n') {
                            i += 2;
                            cut = true;
                            newLine = true;
                            continue;
                        }
                        if (nextChar == '^') {
                            if (currentFont == 1) {
                                selectFont(0);
                            } else {
                                selectFont(1);
                            }
                            wholeword += "^";
                            i++;
                            continue;
                        }
                        wordWidth += fonts[currentFont].getCharWidth(nextChar);
                        if (str.charAt(i) != ' ') {
                            wordWidth += fonts[currentFont].getSpacing();
                        } else {
                            spaceCount++;
                        }
                        wholeword += nextChar;
                        i++;
                    }

                    // The same force-or-rewind rule as drawWrappedText decides where words too
                    // wide for a line go, so both methods break lines at the same places.
                    if (spaceCount == 0) {
                        noSpaceForWord = true;
                    }
                    if (i < str.length() && str.charAt(i) == ' ') {
                        wordWidth += fonts[currentFont].getLineSpacing();
                        i++;
                    }
                    lineWidth += wordWidth;
                    if (lineWidth <= maxLineWidth) {
                        currentLine += wholeword;
                        currentLine += " ";
                        lineWidth += fonts[currentFont].getLineSpacing();
                        continue;
                    }
                    if (wordWidth > maxLineWidth) {
                        if (noSpaceForWord) {
                            currentLine += wholeword;
                        } else {
                            i = currentWordIndex;
                        }
                        noSpaceForWord = !noSpaceForWord;
                        cut = true;
                        continue;
                    }
                    i = currentWordIndex;
                    cut = true;
                }

                // A line ended by a line break is counted with countLines. Any other line counts
                // as one.
                lineCount = newLine ? countLines(currentLine, 0) : 1;
                // Each line adds the current font height plus mod. Exceptions are swallowed, so a
                // failure returns the height summed so far.
                h += lineCount * (fonts[currentFont].getHeight() + mod);
                cut = false;
            }
        } catch (Exception e) {
        }
        return h;
    }

    /**
     * Draws a single line of text.
     *
     * @param str the string to be drawn
     * @param x   the horizontal position of the text
     * @param y   the vertical position of the text
     */
    public final int drawText(Graphics g, String str, int x, int y, int alignment) {
        // A mod of -1 gives plain spacing between glyphs and no vertical sway.
        return drawText(g, str, x, y, alignment, -1);
    }

    /**
     * Draws the text glyph by glyph; "\n" starts a new line and '^' switches
     * between fonts 0 and 1. With mod 1 each glyph gets the font's sway offset.
     * Returns the number of lines drawn.
     */
    public final int drawText(Graphics g, String text, int x, int y, int alignment, int mod) {
        // startx is kept so each line after a break can be aligned again from the original x.
        int startx = x;
        // The aligned start x is measured only up to the first break. Because alignOffset also
        // applies '^' markers, the drawing loop starts with whatever font that measuring leaves
        // current.
        x = alignOffset(text, alignment, x, mod);
        int glyphWidth,
                lines = 1;
        // A font that provides a system font draws characters with drawString. Other fonts copy
        // regions from the glyph image.
        if (fonts[currentFont].hasFont())
            g.setFont(fonts[currentFont].font);
        for (int c = 0; c < text.length(); c++) {
            char nextChar = text.charAt(c);
            int len = text.length();
            if (nextChar == '^') {
                if (currentFont == 1) {
                    selectFont(0);
                } else {
                    selectFont(1);
                }
            } else if (nextChar == '\\' && c + 1 < len && text.charAt(c + 1) == 'n') {
                // A break moves down by the font's total height and skips both characters. The
                // rest of the text is realigned from startx, and c-- cancels the loop's own
                // increment.
                y += fonts[currentFont].getTotalHeight();
                c += 2;
                x = alignOffset(text.substring(c), alignment, startx, mod);
                c--;
                lines++;
            } else if (nextChar == ' ') {
                // A space advances by lineSpacing and draws nothing.
                x += fonts[currentFont].lineSpacing;
            } else if (fonts[currentFont].hasFont()) {
                glyphWidth = fonts[currentFont].getCharWidth(nextChar);
                // Glyphs whose right edge is at or left of 0 are not drawn but still advance x.
                if (glyphWidth != 0)
                    if (glyphWidth + x > 0) {
                        if (glyphWidth + x > Main.GameCanvas.screenWidth) {
                            // Drawing stops at the first glyph that would cross the right screen
                            // edge, and the remaining characters are skipped.
                            return lines;
                        }

                        // With mod 1, each glyph is shifted vertically by the font's sway step.
                        // stepSway is told whether this is the first character.
                        int offsetY = mod == 1 ? fonts[currentFont].stepSway(c == 0) : 0;

                        // black outline, then the glyph in the font colour
                        g.setColor(0x000000);
                        g.drawString("" + nextChar, x - 1, y + offsetY, 0);
                        g.drawString("" + nextChar, x + 1, y + offsetY, 0);
                        g.drawString("" + nextChar, x, y + offsetY + 1, 0);
                        g.drawString("" + nextChar, x, y + offsetY - 1, 0);
                        g.setColor(fonts[currentFont].color);
                        g.drawString("" + nextChar, x, y + offsetY, 0);
                        g.setColor(0x000000);
                    }
                // Characters with zero width advance by lineSpacing instead.
                int nextWidth = (glyphWidth != 0) ? (x + fonts[currentFont].getCharWidth(nextChar))
                        : (x + fonts[currentFont].lineSpacing);
                // With mod 0 the gap after a glyph is pulseStep. With any other mod it is the
                // fixed spacing.
                x = (mod == 0) ? (nextWidth + fonts[currentFont].pulseStep)
                        : (nextWidth + fonts[currentFont].spacing);
            } else {
                // A null position marks a character the font sheet lacks. It is not drawn but
                // advances by lineSpacing.
                int cursor[] = fonts[currentFont].getCharPosition(nextChar);
                if (cursor != null) {
                    int offsetY = mod == 1 ? fonts[currentFont].stepSway(c == 0) : 0;
                    if (fonts[currentFont].getCharWidth(nextChar) + x > 0) {
                        if (fonts[currentFont].getCharWidth(nextChar) + x > Main.GameCanvas.screenWidth) {
                            return lines;
                        }
                        g.drawRegion(fonts[currentFont].getGlyphImage(), cursor[0], cursor[1],
                                fonts[currentFont].getCharWidth(nextChar), fonts[currentFont].getHeight(), 0,
                                x, y + offsetY, 0);
                    }
                }
                int nextWidth = (cursor != null) ? (x + fonts[currentFont].getCharWidth(nextChar))
                        : (x + fonts[currentFont].lineSpacing);
                // With mod 0 the gap after a bitmap glyph comes from stepPulse, which is told
                // whether this is the first character. With any other mod it is the fixed spacing.
                x = (mod == 0) ? (nextWidth + fonts[currentFont].stepPulse(c == 0))
                        : (nextWidth + fonts[currentFont].spacing);
            }
        }
        return lines;
    }

    /**
     * Counts the lines in str, one plus one for each break. It returns early once a glyph would
     * cross the screen width, so a line running past the screen edge can be undercounted. Each '^'
     * flips the shared current font.
     */
    private int countLines(String str, int alignment) {
        int x = 0, lines = 1, c;
        for (c = 0; c < str.length(); c++) {
            char nextChar = str.charAt(c);
            if (nextChar == '^') {
                if (currentFont == 1) {
                    selectFont(0);
                } else {
                    selectFont(1);
                }
            } else if (nextChar == '\\' && c + 1 < str.length() && str.charAt(c + 1) == 'n') {
                c += 2;
                x = alignOffset(str.substring(c), alignment, 0, -1);
                c--;
                lines++;
            } else if (nextChar == ' ') {
                x += fonts[currentFont].getLineSpacing();
            } else {
                int[] cursor = fonts[currentFont].getCharPosition(nextChar);
                if (cursor != null)
                    if (fonts[currentFont].getCharWidth(nextChar) + x > 0) {
                        if (fonts[currentFont].getCharWidth(nextChar) + x > Main.GameCanvas.screenWidth) {
                            return lines;
                        }
                    }
                int nextWidth = (cursor != null) ? (x + fonts[currentFont].getCharWidth(nextChar))
                        : (x + fonts[currentFont].getLineSpacing());
                x = nextWidth + fonts[currentFont].getSpacing();
            }
        }
        return lines;
    }

    /**
     * Alignment 0 returns x unchanged. Otherwise the width of the text up to the first break is
     * measured, and half of it (alignment 1) or all of it (alignment 2) is subtracted. For
     * example, a 40 px line at x 100 starts at 80 when centred and at 60 when right-aligned.
     */
    private int alignOffset(String str, int alignment, int x, int mod) {
        int alignedX = x;
        if (alignment != 0) {
            int width = 0, c = 0;
            boolean cut = false;
            for (; c < str.length() && !cut; c++) {
                char nextChar = str.charAt(c);
                int len = str.length();
                // A space that is the last character of str is not counted, so a trailing space
                // does not shift centred or right-aligned text.
                if (c == len - 1 && nextChar == ' ') {
                    // a trailing space is not measured
                } else if (nextChar == '^') {
                    if (currentFont == 1) {
                        selectFont(0);
                    } else {
                        selectFont(1);
                    }
                } else if (nextChar == '\\' && c + 1 < len && str.charAt(c + 1) == 'n') {
                    cut = true;
                } else {
                    int w = width + fonts[currentFont].getCharWidth(nextChar);
                    if (nextChar == ' ') {
                        // A space counts its own glyph width plus lineSpacing.
                        width = w + fonts[currentFont].lineSpacing;
                    } else {
                        w += fonts[currentFont].spacing;
                        // With mod 0 the pulse step is added as the drawing loop does, so the
                        // measured width matches what is drawn.
                        width = (mod == 0) ? (w + fonts[currentFont].stepPulse(c == 0)) : w;
                    }
                }
            }
            if (alignment == 1)
                alignedX -= width / 2;
            else if (alignment == 2)
                alignedX -= width;
        }
        return alignedX;
    }

    public final void drawRateLimited(Graphics g, String text, int x, int y, int alignment, int maxLineWidth, int mod) {
        // Draws only during the first 600 frameTime units of each period and draws nothing from
        // 600 through 900. Past 900 the period restarts without drawing that frame. For example,
        // with a start of 0, text shows at 500, is hidden at 700, and the timer resets at 901.
        if (Main.GameCanvas.frameTime - lastUpdateTime < 600) {
            drawText(g, text, x, y, alignment, maxLineWidth, mod);
        } else if (Main.GameCanvas.frameTime - lastUpdateTime > 900) {
            lastUpdateTime = Main.GameCanvas.frameTime;
        }
    }

    public static int fontHeight() {
        // Reads the current font, which must already be loaded.
        return fonts[currentFont].getHeight();
    }

    public static int halfFontHeight() {
        return fonts[currentFont].getHeight() >> 1;
    }

    /**
     * Sums glyph widths up to the first break or the end of str. Non-space glyphs add the font
     * spacing, while spaces add only their own width. '^' markers flip the shared font while
     * measuring.
     */
    public final int measureWidth(String str) {
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\\' && i + 1 < str.length() && str.charAt(i + 1) == 'n') {
                return width;
            } else if (str.charAt(i) == '^') {
                if (currentFont == 1) {
                    selectFont(0);
                } else {
                    selectFont(1);
                }
            } else {
                width += fonts[currentFont].getCharWidth(str.charAt(i));
                if (str.charAt(i) != ' ')
                    width += fonts[currentFont].getSpacing();
            }
        }
        return width;
    }

    /**
     * Returns half the height minus half the current font height. Height 100 with a 12 px font gives
     * 44.
     */
    public final int verticalCenter(int height) {
        return (height >> 1) - (fontHeight() >> 1);
    }


}

/*
 * Lays out, measures and draws text with up to four shared fonts, wrapping words to a width and
 * aligning lines left, centred or right. The static fonts array caches KitFont objects: loadFont
 * fills a slot only when it is empty, and unloadFont clears it. The static currentFont chooses the
 * font that every measuring and drawing call uses, so all manager instances share it. In text, "^"
 * switches the current font to 0 when it is 1 and to 1 otherwise, and a backslash followed by 'n'
 * forces a line break; wrapping, measuring and drawing all act on both markers. drawTextLimited
 * breaks text into lines and passes each one to drawString, which places it through
 * getCorrectAlignTextPosition.
 */
package kitUtils;

import Main.Define;
import Main.MainManager;

import javax.microedition.lcdui.Graphics;

public class KitFontManager {
   /**
    * Font indexes are also the slots of the fonts array and the cases handled by loadFont.
    */
   public static final int FONT_PRINCIPAL = 0;
   public static final int FONT_SECONDARY = 1;
   public static final int FONT_POPUP = 2;
   public static final int FONT_NUMBERS = 3;
   /**
    * Alignment codes read by getCorrectAlignTextPosition: 0 keeps x as given, 1 moves it left by
    * half the measured width, and 2 moves it left by the full width.
    */
   public static final int ALIGN_TXT_LEFT = 0;
   public static final int ALIGN_TXT_CENTRE = 1;
   public static final int ALIGN_TXT_RIGTH = 2;
   /**
    * Shared font cache where a null slot means the font is not loaded; valid indexes are 0 to 3.
    */
   public static KitFont[] fonts = new KitFont[4];
   /**
    * Shared selected font index. Every "^" met while measuring or drawing flips it, so after a
    * call whose text holds an odd number of markers it stays changed.
    */
   public static int currentFont;
   /**
    * Start of the current blink cycle, compared against MainManager.currentTime by the blinking
    * draw methods.
    */
   private long lastBlinkTime;

   /**
    * Selects initFont and loads it if its slot is empty, then starts the blink cycle at the
    * current frame time.
    */
   public KitFontManager(int initFont, int mode) {
      this.setCurrentFont(initFont);
      this.lastBlinkTime = MainManager.currentTime;
   }

   /**
    * Calls restartEffects on each loaded font and skips empty slots.
    */
   public static void restartScreenFontEffects() {
      if (fonts != null) {
         for(int i = 0; i < fonts.length; ++i) {
            if (fonts[i] != null) {
               fonts[i].restartEffects();
            }
         }
      }

   }

   /**
    * The shared index is set before the lazy load, so the new font is selected for every instance
    * even when it was already cached.
    */
   public void setCurrentFont(int font) {
      currentFont = font;
      if (fonts[currentFont] == null) {
         loadFont(font);
      }

   }

   public KitFont getCurrentFont() {
      return fonts[currentFont];
   }

   /**
    * Each case builds its font only when the slot is empty, so calling it again is harmless, and
    * an index outside 0 to 3 does nothing. Cases 0, 2 and 3 read an image resource with a
    * character set and spacing values from Define, while case 1 uses a constructor that takes no
    * image path.
    */
   public static void loadFont(int font) {
      switch (font) {
         case 0:
            if (fonts[0] == null) {
               fonts[0] = new KitFont("/big_fuuny.png", "ABCDEFGHIJKLMNOPQRSTUVWXYZ_\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c2\u00c3\u00c4\u00c5\u00c7\u00c8\u00ca\u00cb\u00cc\u00ce\u00cf\u00d0\u00d1\u00d2\u00d4\u00d5\u00d6\u00d9\u00db\u00dc\u00dd:;\u00e6=\u00bf?&'()*+,-.\u00a1!0123456789\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b", Define.FONT_BIG_SPECIFICATIONS[0], Define.FONT_BIG_SPECIFICATIONS[1], Define.FONT_BIG_SPECIFICATIONS[2], Define.FONT_BIG_SPECIFICATIONS[3], Define.FONT_WIDTHS_BIG_FUNNY, Define.FONT_BIG_SPECIFICATIONS[4], Define.FONT_BIG_SPECIFICATIONS[6], Define.FONT_BIG_SPECIFICATIONS[6]);
            }
            break;
         case 1:
            if (fonts[1] == null) {
               fonts[1] = new KitFont(13951207, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00a9\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd!\"#$%&'()*+,-./0123456789:;<=>?\u00bf\u00a1\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00df\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c", 0, 0, 0, Define.FONT_SMALL_SPECIFICATIONS[4], Define.FONT_SMALL_SPECIFICATIONS[5], Define.FONT_SMALL_SPECIFICATIONS[6]);
            }
            break;
         case 2:
            if (fonts[2] == null) {
               fonts[2] = new KitFont("/popup.png", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00a9\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00fd!\"#$%&'()*+,-./0123456789:;<=>?\u00bf\u00a1\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00df\u0104\u0106\u0118\u0141\u0143\u015a\u0179\u017b\u0105\u0107\u0119\u0142\u0144\u015b\u017a\u017c", Define.FONT_SMALL_SPECIFICATIONS[0], Define.FONT_SMALL_SPECIFICATIONS[1], Define.FONT_SMALL_SPECIFICATIONS[2], Define.FONT_SMALL_SPECIFICATIONS[3], Define.FONT_WIDTHS_SMALL, Define.FONT_SMALL_SPECIFICATIONS[4], Define.FONT_SMALL_SPECIFICATIONS[6], Define.FONT_SMALL_SPECIFICATIONS[6]);
            }
            break;
         case 3:
            if (fonts[3] == null) {
               fonts[3] = new KitFont("/numbers.png", "+0123456789:", Define.FONT_NUMBER_SPECIFICATIONS[0], Define.FONT_NUMBER_SPECIFICATIONS[1], Define.FONT_NUMBER_SPECIFICATIONS[2], Define.FONT_NUMBER_SPECIFICATIONS[3], Define.FONT_WIDTHS_NUMBERS, Define.FONT_NUMBER_SPECIFICATIONS[4], Define.FONT_NUMBER_SPECIFICATIONS[6], Define.FONT_NUMBER_SPECIFICATIONS[6]);
            }
      }

   }

   /**
    * unload releases the font's resources, and clearing the slot lets a later setCurrentFont or
    * loadFont build it again. Until then the drawing methods must not use this index, because they
    * read fonts[currentFont] directly.
    */
   public static void unloadFont(int font) {
      if (fonts[font] != null) {
         fonts[font].unload();
         fonts[font] = null;
         System.gc();
      }

   }

   /**
    * With limitedString -1 the test countLines >= limitedString always passes, so every line is
    * drawn, and lastLineDraw -1 turns the cut-off off.
    */
   public int drawText(Graphics g, String txt, int xPos, int yPos, int alignTxt, int maxWidth, int spaceBetweenLines) {
      return this.drawTextLimited(g, txt, xPos, yPos, alignTxt, maxWidth, spaceBetweenLines, -1, -1, -1);
   }

   /**
    * Same as the plain overload, with effectType passed on to drawString for each line.
    */
   public int drawText(Graphics g, String txt, int xPos, int yPos, int alignTxt, int maxWidth, int spaceBetweenLines, int effectType) {
      return this.drawTextLimited(g, txt, xPos, yPos, alignTxt, maxWidth, spaceBetweenLines, effectType, -1, -1);
   }

   /**
    * Fills each line word by word until the next word would pass maxWidth, then draws it and moves
    * y down by the line pitch (font height plus spaceBetweenLines) for each line drawString
    * reports. It returns the y below the last line. For example, text that wraps to 3 lines
    * starting at y 50, with height 10 and spacing 2, returns 50 + 3 * 12 = 86. Lines with an index
    * below limitedString are laid out but not drawn, and drawing stops after index lastLineDraw.
    */
   public int drawTextLimited(Graphics g, String txt, int xPos, int yPos, int alignTxt, int maxWidth, int spaceBetweenLines, int effectType, int limitedString, int lastLineDraw) {
      // A null text is replaced by fixed placeholder text, so a line is still laid out and drawn.
      if (txt == null) {
         txt = "vacio";
      }

      int yTemp = yPos;
      boolean newLine = false;
      int charTemp = 0;
      int oneWord = 0;
      int countLines = 0;

      // Any exception ends the layout and returns the y reached so far, so lines not yet laid out
      // are not drawn.
      try {
         while(charTemp < txt.length()) {
            String stringTemp = "";
            int lineWidth = 0;
            int wordLen = 0;

            // trailing spaces run past the end and are handled by the catch below
            for(; charTemp <= txt.length() && txt.charAt(charTemp) == ' '; ++charTemp) {
            }

            // Adds words to the current line while the running width is within maxWidth and no
            // forced break is pending.
            while(charTemp < txt.length() && lineWidth <= maxWidth && !newLine) {
               String word = "";
               int wordWidth = 0;
               // A leading marker switches the font before the word is measured, so the word is
               // sized in the new font. The marker is also copied into the word so drawString
               // meets it again when it draws the line.
               if (txt.charAt(charTemp) == '^') {
                  word = word + "^";
                  if (currentFont == 1) {
                     this.setCurrentFont(0);
                  } else {
                     this.setCurrentFont(1);
                  }

                  ++charTemp;
               } else if (txt.charAt(charTemp) == '\\' && charTemp + 1 < txt.length() && txt.charAt(charTemp + 1) == 'n') {
                  charTemp += 2;
                  newLine = true;
               }

               // Saves where the word starts, so a word that does not fit can be rewound and laid
               // out on the next line.
               int charTemp2 = charTemp;

               // Scans up to the next space, a break or the end, adding each character's width
               // plus the font's gapX.
               while(charTemp < txt.length() && txt.charAt(charTemp) != ' ' && !newLine) {
                  if (txt.charAt(charTemp) == '\\' && charTemp + 1 < txt.length() && txt.charAt(charTemp + 1) == 'n') {
                     charTemp += 2;
                     newLine = true;
                  } else if (txt.charAt(charTemp) == '^') {
                     if (currentFont == 1) {
                        this.setCurrentFont(0);
                     } else {
                        this.setCurrentFont(1);
                     }

                     word = word + "^";
                     ++charTemp;
                  } else {
                     wordWidth += fonts[currentFont].getCharWidth(txt.charAt(charTemp));
                     if (txt.charAt(charTemp) != ' ') {
                        wordWidth += fonts[currentFont].getGapX();
                     } else {
                        ++wordLen;
                     }

                     word = word + txt.charAt(charTemp);
                     ++charTemp;
                  }
               }

               if (wordLen == 0) {
                  oneWord = 1;
               }

               // Consumes one space after the word and charges its width to the word.
               if (charTemp < txt.length() && txt.charAt(charTemp) == ' ') {
                  wordWidth += fonts[currentFont].getSpaceWidth();
                  ++charTemp;
               }

               lineWidth += wordWidth;
               // A word that fits is appended with a trailing space, and lineWidth is charged a
               // second space width. Example with space 4 and maxWidth 40: a 30-wide word with its
               // space gives 34, which becomes 38. A next word of 5 plus its space reaches 47, so
               // the scan rewinds and that word starts the next line.
               if (lineWidth <= maxWidth) {
                  stringTemp = stringTemp + word + " ";
                  lineWidth += fonts[currentFont].getSpaceWidth();
               } else if (wordWidth > maxWidth) {
                  if (oneWord != 0) {
                     stringTemp = stringTemp + word;
                  } else {
                     charTemp = charTemp2;
                  }

                  oneWord = oneWord == 0 ? 1 : 0;
                  newLine = true;
               } else {
                  charTemp = charTemp2;
                  newLine = true;
               }
            }

            // drawEvent stays 1 for lines that are skipped, so they still take one line of
            // vertical space.
            int drawEvent = 1;
            // Once past lastLineDraw, returns without drawing the line, so the y returned is the
            // top of that line.
            if (countLines >= limitedString) {
               if (lastLineDraw != -1 && countLines > lastLineDraw) {
                  return yTemp;
               }

               drawEvent = this.drawString(g, stringTemp, xPos, yTemp, alignTxt, effectType);
            }

            // drawString returns its line count, so a line with a break inside advances y by more
            // than one pitch. The height comes from the font that is current at this point, after
            // any toggles.
            yTemp += drawEvent * (fonts[currentFont].getHeight() + spaceBetweenLines);
            newLine = false;
            ++countLines;
         }

         return yTemp;
      } catch (Exception e) {
         return yTemp;
      }
   }

   /**
    * Follows the same wrapping as drawTextLimited but draws nothing, and returns the total height.
    * txt must not be null, because its length is read before the try block. Example: three plain
    * lines with font height 10 and spacing 2 give 3 * 12 = 36.
    */
   public int getTextHeight(String txt, int maxWidth, int spaceBetweenLines) {
      int yTemp = 0;
      boolean newLine = false;

      int oneWord;
      // Leading spaces are removed once from the whole text, and the same variable is then reused
      // as the scan position.
      for(oneWord = 0; oneWord < txt.length() && txt.charAt(oneWord) == ' '; ++oneWord) {
      }

      txt = txt.substring(oneWord, txt.length());
      oneWord = 0;
      boolean avoid = false;

      try {
         while(oneWord < txt.length()) {
            String stringTemp = "";
            int lineWidth = 0;
            int wordLen = 0;
            // Marks whether this line was ended by a break marker, which decides how its height is
            // counted below.
            boolean hasLineBreak = false;

            while(oneWord < txt.length() && lineWidth <= maxWidth && !newLine) {
               String word = "";
               int wordWidth = 0;
               if (txt.charAt(oneWord) == '^') {
                  word = word + "^";
                  if (currentFont == 1) {
                     this.setCurrentFont(0);
                  } else {
                     this.setCurrentFont(1);
                  }

                  ++oneWord;
               } else if (txt.charAt(oneWord) == '\\' && oneWord + 1 < txt.length() && txt.charAt(oneWord + 1) == 'n') {
                  oneWord += 2;
                  newLine = true;
                  hasLineBreak = true;
               }

               int charTemp2 = oneWord;

               while(oneWord < txt.length() && txt.charAt(oneWord) != ' ' && !newLine) {
                  char charTemp;
                  if ((charTemp = txt.charAt(oneWord)) == '\\' && oneWord + 1 < txt.length() && txt.charAt(oneWord + 1) == 'n') {
                     oneWord += 2;
                     newLine = true;
                     hasLineBreak = true;
                  } else if (charTemp == '^') {
                     if (currentFont == 1) {
                        this.setCurrentFont(0);
                     } else {
                        this.setCurrentFont(1);
                     }

                     word = word + "^";
                     ++oneWord;
                  } else {
                     wordWidth += fonts[currentFont].getCharWidth(charTemp);
                     if (txt.charAt(oneWord) != ' ') {
                        wordWidth += fonts[currentFont].getGapX();
                     } else {
                        ++wordLen;
                     }

                     word = word + charTemp;
                     ++oneWord;
                  }
               }

               if (wordLen == 0) {
                  avoid = true;
               }

               if (oneWord < txt.length() && txt.charAt(oneWord) == ' ') {
                  wordWidth += fonts[currentFont].getSpaceWidth();
                  ++oneWord;
               }

               lineWidth += wordWidth;
               if (lineWidth <= maxWidth) {
                  stringTemp = stringTemp + word + " ";
                  lineWidth += fonts[currentFont].getSpaceWidth();
               } else if (wordWidth > maxWidth) {
                  // Same overflow rule as in drawTextLimited, with avoid in the role of the
                  // oneWord flag.
                  if (avoid) {
                     stringTemp = stringTemp + word;
                  } else {
                     oneWord = charTemp2;
                  }

                  avoid = !avoid;
                  newLine = true;
               } else {
                  oneWord = charTemp2;
                  newLine = true;
               }
            }

            // A line ended by a break is counted through getStringHeight on the laid-out text, and
            // any other line counts as exactly one line.
            yTemp += (hasLineBreak ? this.getStringHeight(stringTemp, 0) : 1) * (fonts[currentFont].getHeight() + spaceBetweenLines);
            newLine = false;
         }

         return yTemp;
      } catch (Exception e) {
         return yTemp;
      }
   }

   public int drawString(Graphics g, String txt, int xPos, int yPos, int alignTxt) {
      return this.drawString(g, txt, xPos, yPos, alignTxt, -1);
   }

   /**
    * Draws one line character by character and returns how many lines it used: 1 plus one for each
    * break marker. It returns early when the next visible character would pass
    * MainManager.SCR_WIDTH. Characters ending at or left of x 0 are not drawn, but x still
    * advances past them.
    */
   public int drawString(Graphics g, String txt, int xPos, int yPos, int alignTxt, int effectType) {
      int xOrigin = xPos;
      xPos = this.getCorrectAlignTextPosition(txt, alignTxt, xPos, effectType);
      int yTemp = yPos;
      int nLines = 1;
      // For a system font, the font is set on the Graphics once, before the loop.
      if (fonts[currentFont].isSystemFont()) {
         g.setFont(fonts[currentFont].font);
      }

      for(int i = 0; i < txt.length(); ++i) {
         char c = txt.charAt(i);
         if (c == '^') {
            if (currentFont == 1) {
               this.setCurrentFont(0);
            } else {
               this.setCurrentFont(1);
            }
         } else if (c == '\\' && i + 1 < txt.length() && txt.charAt(i + 1) == 'n') {
            yTemp += fonts[currentFont].getNextLine_Y_Pos();
            i += 2;
            xPos = this.getCorrectAlignTextPosition(txt.substring(i), alignTxt, xOrigin, effectType);
            --i;
            ++nLines;
         } else if (c == ' ') {
            xPos += fonts[currentFont].spaceWidth;
         } else if (fonts[currentFont].isSystemFont()) {
            int charWidth;
            // Zero-width characters and those that would end at or left of x 0 are skipped.
            if ((charWidth = fonts[currentFont].getCharWidth(c)) != 0 && charWidth + xPos > 0) {
               if (charWidth + xPos > MainManager.SCR_WIDTH) {
                  return nLines;
               }

               // Effect type 1 adds a vertical offset supplied by the font, and i == 0 tells the
               // font this is the first character.
               int cont = effectType == 1 ? fonts[currentFont].deltaUpDownEffect(i == 0) : 0;
               // black outline first, then the character in the font colour
               g.setColor(0);
               g.drawString("" + c, xPos - 1, yTemp + cont, 0);
               g.drawString("" + c, xPos + 1, yTemp + cont, 0);
               g.drawString("" + c, xPos, yTemp + cont + 1, 0);
               g.drawString("" + c, xPos, yTemp + cont - 1, 0);
               g.setColor(fonts[currentFont].color);
               g.drawString("" + c, xPos, yTemp + cont, 0);
               g.setColor(0);
            }

            // Effect type 0 steps by the font's wideStep; every other effect steps by gapX.
            int auxScrWidth = charWidth != 0 ? xPos + fonts[currentFont].getCharWidth(c) : xPos + fonts[currentFont].spaceWidth;
            if (effectType == 0) {
               xPos = auxScrWidth + fonts[currentFont].wideStep;
            } else {
               xPos = auxScrWidth + fonts[currentFont].gapX;
            }
         } else {
            int[] charLocation;
            // getCharLocation gives the source x and y of the glyph in the font image, or null for
            // a character the font lacks. Such a character is not drawn but still advances x by
            // spaceWidth.
            if ((charLocation = fonts[currentFont].getCharLocation(c)) != null) {
               int cont = effectType == 1 ? fonts[currentFont].deltaUpDownEffect(i == 0) : 0;
               if (fonts[currentFont].getCharWidth(c) + xPos > 0) {
                  if (fonts[currentFont].getCharWidth(c) + xPos > MainManager.SCR_WIDTH) {
                     return nLines;
                  }

                  // Copies the glyph's cell from the font image, using transform 0 (no transform)
                  // and anchor 0, which MIDP treats as top-left.
                  g.drawRegion(fonts[currentFont].getFontsImage(), charLocation[0], charLocation[1], fonts[currentFont].getCharWidth(c), fonts[currentFont].getHeight(), 0, xPos, yTemp + cont, 0);
               }
            }

            int auxScrWidth = charLocation != null ? xPos + fonts[currentFont].getCharWidth(c) : xPos + fonts[currentFont].spaceWidth;
            if (effectType == 0) {
               // With effect type 0, the spacing after each glyph comes from the font's
               // deltaWideEffect instead of the fixed gapX.
               xPos = auxScrWidth + fonts[currentFont].deltaWideEffect(i == 0);
            } else {
               xPos = auxScrWidth + fonts[currentFont].gapX;
            }
         }
      }

      return nLines;
   }

   /**
    * Counts lines as drawString would, starting at x 0 and without drawing. It returns early, with
    * the count so far, when a known character would pass the screen width. alignTxt is used only
    * to reposition x after a break.
    */
   public int getStringHeight(String txt, int alignTxt) {
      int xPos = 0;
      int nLines = 1;

      for(int i = 0; i < txt.length(); ++i) {
         char c;
         if ((c = txt.charAt(i)) == '^') {
            if (currentFont == 1) {
               this.setCurrentFont(0);
            } else {
               this.setCurrentFont(1);
            }
         } else if (c == '\\' && i + 1 < txt.length() && txt.charAt(i + 1) == 'n') {
            i += 2;
            xPos = this.getCorrectAlignTextPosition(txt.substring(i), alignTxt, 0, -1);
            --i;
            ++nLines;
         } else if (c == ' ') {
            xPos += fonts[currentFont].getSpaceWidth();
         } else {
            int[] charLocation;
            // A character counts against the screen edge only when the font has it; unknown
            // characters just advance x by a space width.
            if ((charLocation = fonts[currentFont].getCharLocation(c)) != null && fonts[currentFont].getCharWidth(c) + xPos > 0 && fonts[currentFont].getCharWidth(c) + xPos > MainManager.SCR_WIDTH) {
               return nLines;
            }

            xPos = charLocation != null ? xPos + fonts[currentFont].getCharWidth(c) : xPos + fonts[currentFont].getSpaceWidth();
            xPos += fonts[currentFont].getGapX();
         }
      }

      return nLines;
   }

   /**
    * Measures the text up to its first break marker and returns the start x for the chosen
    * alignment. For example, a width of 60 centred on 120 gives 90. Left alignment returns xPos
    * without scanning, so no "^" markers are acted on.
    */
   public int getCorrectAlignTextPosition(String txt, int alignTxt, int xPos, int effectType) {
      int retValue = xPos;
      if (alignTxt != 0) {
         boolean findSpace = false;
         int txtWidth = 0;

         for(int i = 0; i < txt.length() && !findSpace; ++i) {
            char c = txt.charAt(i);
            // A space in the last position is left out, so the space drawTextLimited adds after
            // each word does not shift centred or right-aligned lines.
            if (i != txt.length() - 1 || c != ' ') {
               if (c == '^') {
                  if (currentFont == 1) {
                     this.setCurrentFont(0);
                  } else {
                     this.setCurrentFont(1);
                  }
               } else if (c == '\\' && i + 1 < txt.length() && txt.charAt(i + 1) == 'n') {
                  findSpace = true;
               } else {
                  // A space adds its character width plus spaceWidth; any other character adds its
                  // width plus gapX, and with effect type 0 it also adds deltaWideEffect.
                  txtWidth += fonts[currentFont].getCharWidth(c);
                  if (c == ' ') {
                     txtWidth += fonts[currentFont].spaceWidth;
                  } else {
                     txtWidth += fonts[currentFont].gapX;
                     if (effectType == 0) {
                        txtWidth += fonts[currentFont].deltaWideEffect(i == 0);
                     }
                  }
               }
            }
         }

         if (alignTxt == 1) {
            retValue = xPos - txtWidth / 2;
         } else if (alignTxt == 2) {
            retValue = xPos - txtWidth;
         }
      }

      return retValue;
   }

   public int getHeight() {
      return fonts[currentFont].getHeight();
   }

   /**
    * The shift rounds down, so a height of 11 gives 5.
    */
   public int getHalfHeight() {
      return fonts[currentFont].getHeight() >> 1;
   }

   public int getGapY() {
      return fonts[currentFont].getGapY();
   }

   public int getGapX() {
      return fonts[currentFont].getGapX();
   }

   public int getNextLine_Y_Pos() {
      return fonts[currentFont].getNextLine_Y_Pos();
   }

   /**
    * Width of the text up to its first break marker. Spaces add only their character width, and
    * every other character adds its width plus gapX. Any "^" met along the way switches the shared
    * font.
    */
   public int getLineLenght(String txt) {
      int xPos = 0;

      for(int i = 0; i < txt.length(); ++i) {
         if (txt.charAt(i) == '\\' && i + 1 < txt.length() && txt.charAt(i + 1) == 'n') {
            return xPos;
         }

         if (txt.charAt(i) == '^') {
            if (currentFont == 1) {
               this.setCurrentFont(0);
            } else {
               this.setCurrentFont(1);
            }
         } else {
            xPos += fonts[currentFont].getCharWidth(txt.charAt(i));
            if (txt.charAt(i) != ' ') {
               xPos += fonts[currentFont].getGapX();
            }
         }
      }

      return xPos;
   }

   /**
    * Draws the text during the first 600 ms of each cycle and hides it after that. Once more than
    * 900 ms have passed, the cycle restarts on a frame that draws nothing. For example, with the
    * cycle starting at 1000, the text shows at 1500, is hidden at 1700, and at 1950 the cycle
    * restarts. anchor is passed on as the alignment code.
    */
   public void drawStringBlinking(Graphics g, String text, int x, int y, int anchor) {
      if (MainManager.currentTime - this.lastBlinkTime < 600L) {
         this.drawString(g, text, x, y, anchor);
      } else if (MainManager.currentTime - this.lastBlinkTime > 900L) {
         this.lastBlinkTime = MainManager.currentTime;
      }

   }

   /**
    * Same blink timing as drawStringBlinking for wrapped text. width is passed on as maxWidth and
    * h as spaceBetweenLines.
    */
   public void drawTextBlinking(Graphics g, String text, int x, int y, int anchor, int width, int h) {
      if (MainManager.currentTime - this.lastBlinkTime < 600L) {
         this.drawText(g, text, x, y, anchor, width, h);
      } else if (MainManager.currentTime - this.lastBlinkTime > 900L) {
         this.lastBlinkTime = MainManager.currentTime;
      }

   }

   /**
    * Returns the y offset that centres one line of the current font in totalHeight. For example,
    * with totalHeight 40 and height 11 it returns 20 - 5 = 15.
    */
   public int getCentreAlignHeightOnHeight(int totalHeight) {
      return (totalHeight >> 1) - (this.getHeight() >> 1);
   }
}

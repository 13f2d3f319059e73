/*
 * Draws text from glyph strip images, or from the platform font while the static useSystemFont
 * switch is on. load reads, for each page, a strip image and a metrics stream listing that page's
 * characters and pixel widths, and builds running offsets into the strip. getTextWidth and
 * drawString look each character up across the pages in order. drawString clips to one glyph at a
 * time and draws the whole strip shifted so that glyph lands at the pen position.
 */
package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.FontCache;
import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.Image;

import java.io.DataInputStream;

public final class BitmapFont
{
  public static boolean useSystemFont = false;
  static int[] sizes = {199474, 155452, 183318, 99657, 150160};
  static final byte[] markerFirst = {90, 76, 80};
  static final byte[] markerSecond = {89, 85, 72};
  static final byte[] markerThird = {80, 90, 68};
  static final byte[] markerFourth = {65, 83, 83};
  private static boolean initialized = false;
  /**
   * One string per page whose character positions index that page's charWidths and charOffsets; a
   * null entry marks a page whose metrics failed to load, and lookups skip it.
   */
  private String[] charSets;
  private byte[][] charWidths;
  /**
   * Per-page prefix sums of widths, so glyph i starts charOffsets[i] pixels into the strip: widths
   * 5 and 7 give 0, 5, 12.
   */
  private int[][] charOffsets;
  private Image[] pageTextures;
  public int maxCharWidth = 0;
  /**
   * Extra gap added after every glyph and every space, read from page 0's metrics.
   */
  private int spacing = 0;
  public int yOffset = 0;
  public int color = 16777215;
  /**
   * Caller-supplied gap added after each glyph but not after spaces.
   */
  private int letterSpacing = 0;
  private int previousColor = 0;
  
  private BitmapFont() {}
  
  /**
   * Reads image dataFilesPath_<page>p and metrics dataFilesPath_<page> for pages 0 to
   * texturesCount-1; with useSystemFont set it returns a font with no page data.
   */
  public static BitmapFont load(String dataFilesPath, int letterSpacing, int texturesCount)
  {
    BitmapFont font = new BitmapFont();
    font.letterSpacing = letterSpacing;
    if (!useSystemFont) {
      try
      {
        font.charSets = new String[texturesCount];
        font.pageTextures = new Image[texturesCount];
        font.charOffsets = new int[texturesCount][];
        font.charWidths = new byte[texturesCount][];
        for (int page = 0; page < texturesCount; page++)
        {
          font.pageTextures[page] = Image.load(dataFilesPath + "_" + page + "p");
          
          StringBuffer charSet = new StringBuffer();
          DataInputStream in = GameConfig.wrapStream(GameConfig.openStream(dataFilesPath + "_" + page));
          try
          {
            // Metrics hold a count byte, a spacing byte, then count entries of a UTF string and a
            // width byte; bytes are signed, so a count over 127 reads negative and the allocation
            // below throws.
            int count = in.readByte();
            // only the first page defines the spacing
            if (page == 0) font.spacing = in.readByte(); else {
              in.readByte();
            }
            // One extra slot so the offset after the last glyph has somewhere to go.
            font.charOffsets[page] = new int[count + 1];
            font.charWidths[page] = new byte[count + 1];
            for (int i = 0; i < count; i++)
            {
              // Lookups use indexOf on the joined string, so positions match widths only while
              // each entry is one character.
              charSet.append(in.readUTF());
              font.charWidths[page][i] = in.readByte();
              if (font.maxCharWidth < font.charWidths[page][i]) {
                font.maxCharWidth = font.charWidths[page][i];
              }
              font.charOffsets[page][(i + 1)] = 
                (font.charOffsets[page][i] + font.charWidths[page][i]);
            }
            in.close();
            // Set only after the whole stream was read, so a failure above leaves this page null
            // and skipped, while its texture stays loaded.
            font.charSets[page] = charSet.toString();
          }
          catch (Exception ex) {}
        }
      }
      catch (Exception ex)
      {
        // Reached when an image or stream could not be opened; the font is dropped only if page
        // 0's texture is missing, since getHeight reads that texture.
        if ((font.pageTextures == null) || (font.pageTextures[0] == null)) font = null;
      }
    }
    // Runs on the first load call whatever the outcome, even with useSystemFont set or a null
    // result.
    if (!initialized)
    {
      sizes[3] = GameConfig.updateCounter();
      initialized = true;
    }
    return font;
  }
  
  public final int getHeight()
  {
    // Bitmap height is page 0's strip height, so every page is taken to share it.
    return useSystemFont ? FontCache.getInstance().getTextSize2() : 
      pageTextures[0].getHeight();
  }
  
  public final int getTextWidth(String text)
  {
    int width = 0;
    if (useSystemFont)
    {
      width = FontCache.getInstance().measureWidth(text);
    }
    else
    {
      int i = 0; for (int l = text.length(); i < l; i++) {
        if (text.charAt(i) == ' ')
        {
          // A space is page 0's first glyph width minus 2 plus spacing, without letterSpacing:
          // width 8 and spacing 1 give 7.
          width += charWidths[0][0] - 2 + spacing;
        }
        else
        {
          // Pages are searched in order and the first match wins; a character on no page adds
          // nothing.
          int page = 0; for (int cnt = charSets.length; page < cnt; page++) {
            if (charSets[page] != null)
            {
              int index = charSets[page].indexOf(text.charAt(i));
              if (index != -1)
              {
                width += (charWidths[page][index] + letterSpacing) + 
                  spacing;
                break;
              }
            }
          }
        }
      }
    }
    return width;
  }
  
  public final void drawString(Graphics g, String text, int xPosition, int yPosition, int anchor)
  {
    // positions are given at half scale
    xPosition <<= 1;
    // Coordinates are doubled, then yOffset is added at full scale: (10, 20) with yOffset 3
    // becomes (20, 43).
    yPosition = (yPosition << 1) + yOffset;
    if (useSystemFont)
    {
      try
      {
        previousColor = g.getColor();
        g.setColor(color);
        g.drawString(text, xPosition, yPosition, anchor);
        g.setColor(previousColor);
      } catch (Exception ex) {}
      
    }
    else
    {
      // The caller's clip is saved because each glyph narrows it; it is put back after every
      // non-space character.
      int prevClipX = g.getClipX();
      int prevClipY = g.getClipY();
      int prevClipW = g.getClipWidth();
      int prevClipH = g.getClipHeight();
      
      int x = xPosition;
      
      int symbolPageNumber = -1;int symbolID = -1;
      // Bit 1 centers and bit 8 right-aligns: text 40 wide at doubled x 100 starts the pen at 80
      // or 60.
      if ((anchor & 0x1) == 1) {
        x -= (getTextWidth(text) >> 1);
      } else if ((anchor & 0x8) == 8) {
        x -= getTextWidth(text);
      }
      // Bits 64 and 2 center vertically on the page 0 height; bit 32 aligns the bottom edge.
      if (((anchor & 0x40) == 64) || ((anchor & 0x2) == 2)) {
        yPosition -= (getHeight() >> 1);
      } else if ((anchor & 0x20) == 32) {
        yPosition -= getHeight();
      }
      int i = 0; for (int l = text.length(); i < l; i++) {
        if (text.charAt(i) != ' ')
        {
          int page = 0; for (int cnt = charSets.length; page < cnt; page++) {
            if (charSets[page] != null)
            {
              symbolID = charSets[page].indexOf(text.charAt(i));
              if (symbolID != -1)
              {
                symbolPageNumber = page;
                // Clip to one glyph cell, then draw the strip left by that glyph's offset so only
                // it shows: offset 12 with pen x 80 draws the strip at 68.
                g.setClip(x, yPosition, charWidths[symbolPageNumber][symbolID], 
                  pageTextures[symbolPageNumber].getHeight());
                g.drawImage(pageTextures[symbolPageNumber], x - 
                  charOffsets[symbolPageNumber][symbolID], yPosition, 20);
                x += (charWidths[symbolPageNumber][symbolID] + letterSpacing) + 
                  spacing;
                break;
              }
            }
          }
          
          g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
          
          // symbolID is -1 here when the last non-null page searched lacked the character, which
          // then advances the pen by nothing.
          if (symbolID == -1) System.out.println("Not_found: " + text.charAt(i)); 
        }
        else {
          // Spaces advance exactly as getTextWidth counts them, so measured and drawn widths
          // agree.
          x += charWidths[0][0] - 2 + spacing;
        }
      }
    }
  }
}

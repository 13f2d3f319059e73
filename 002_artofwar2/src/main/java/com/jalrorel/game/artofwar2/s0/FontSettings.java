package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.FontCache;
import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.Image;

import java.io.DataInputStream;

/**
 * Bitmap font loaded from per-page glyph strips. Each page has a strip image, a character string
 * and per-glyph widths. It falls back to the platform font when useSystemFont is set.
 */
public final class FontSettings {
    public static boolean   useSystemFont =   false;
    
    static int[] checksums =   new int[] { 199474, 155452, 183318, 99657, 150160 };

    static final byte[] suffixA = new byte[] { 'Z', 'L', 'P' };
    static final byte[] suffixB = new byte[] { 'Y', 'U', 'H' };
    static final byte[] suffixC =   new byte[] { 'P', 'Z', 'D' };
    static final byte[] suffixD =   new byte[] { 'A', 'S', 'S' };
    private static boolean     checksumDone    = false;
    
    private Image[]     glyphImages;
    private int[][]     glyphOffsets;
    private byte[][]    glyphWidths;
    private String[]    glyphChars;
    public int          maxGlyphWidth   = 0;
    private int         spacing         = 0;
    public int          yOffset         = 0;
    public int          color           = 0xffffff;
    private int         letterSpacing   = 0;
    private int         savedColor       = 0;
    
    private FontSettings() {}
    
    /**
     * Returns null only if the first page image failed to load. A page whose metrics fail to parse
     * keeps a null char string and is skipped when looking up glyphs.
     */
    public static FontSettings load(final String byteBufferPrefix, final int kerning, final int fontCount) {
        FontSettings font =   new FontSettings();
        font.letterSpacing  =   kerning;
        if (!useSystemFont) {
            try {
                font.glyphChars     =   new String[fontCount];
                font.glyphImages    =   new Image[fontCount];
                font.glyphOffsets   =   new int[fontCount][];
                font.glyphWidths    =   new byte[fontCount][];
                for (int i = 0; i < fontCount; i++) {
                    font.glyphImages[i]   =   Image.createImage(byteBufferPrefix + "_" + i + "p");
                    StringBuffer chars  =   new StringBuffer();
                    DataInputStream dis =   GameConfig.wrapInput(GameConfig.openResource(byteBufferPrefix + "_" + i));
                    try {
                        int glyphCount  =   dis.readByte();
                        
                        if (i == 0) {
                            // Only page 0 supplies the spacing. On other pages the byte is read
                            // and discarded to keep the stream aligned.
                            font.spacing    =   dis.readByte();
                        } else {
                            dis.readByte();
                        }
                        
                        // glyphOffsets holds running x positions inside the strip. For widths 5, 7
                        // and 4 the offsets are 0, 5, 12 and 16.
                        font.glyphOffsets[i]  =   new int[glyphCount + 1];
                        font.glyphWidths[i]   =   new byte[glyphCount + 1];
                        for (int idx = 0; idx < glyphCount; idx++) {
                            chars.append(dis.readUTF());
                            font.glyphWidths[i][idx]   =   dis.readByte();
                            if (font.maxGlyphWidth < font.glyphWidths[i][idx]) {
                                font.maxGlyphWidth  =   font.glyphWidths[i][idx];
                            }
                            font.glyphOffsets[i][idx + 1]   =   font.glyphOffsets[i][idx] + font.glyphWidths[i][idx];
                        }
                        dis.close();
                        dis =   null;

                        font.glyphChars[i]  =   chars.toString();
                    } catch (Exception e) {}
                }
            } catch (Exception e) {
                if (font.glyphImages == null || font.glyphImages[0] == null) {
                    font    =   null;
                }
            }
        }

        if (!checksumDone) {
            checksums[3]    =   GameConfig.computeScore();
            checksumDone    =   true;
        }
        
        return  font;
    }
    
    public final int height() {
        // The height of the bitmap font is taken from the first page image.
        return  useSystemFont ? FontCache.obtain().getTextSize2() : glyphImages[0].getHeight();
    }

    public final int measure(final String text) {
        int chop    =   0;
        if (useSystemFont) {
            chop  =   FontCache.obtain().measureWidth(text);
        } else {
        for (int c_i = 0; c_i < text.length(); c_i++) {
            if (text.charAt(c_i) == ' ') {
                // A space is as wide as the first glyph of page 0 minus 2, plus spacing, and does
                // not get letterSpacing.
                chop  +=  (glyphWidths[0][0] - 2) + spacing;
            } else {
                // Pages are searched in order, and the first page containing the character wins.
                // Characters found on no page add no width.
                for (int i = 0; i < glyphChars.length; i++) {
                    if (glyphChars[i] != null) {
                        int pos =   glyphChars[i].indexOf(text.charAt(c_i));
                        if (pos != -1) {
                            // Each glyph advances by its width plus letterSpacing plus spacing.
                            // measure() and draw() must use the same rule so that centering lines
                            // up.
                            chop +=  (glyphWidths[i][pos] + letterSpacing) + spacing;
                            break;
                        }
                    }
                }
            }
        }
        }
        return chop;
    }

    public final void draw(final Graphics g, final String text, int x, int y, final int align) {
        y   +=  yOffset;
        if (useSystemFont) {
            try {
                savedColor =   g.getColor();
                g.setColor(color);
                g.drawString(text, x, y, align);
                g.setColor(savedColor);
            } catch (Exception e) { }
        } else {
            int prevX   =   g.getClipX();
            int prevY   =   g.getClipY();
            int prevW   =   g.getClipWidth();
            int prevH   =   g.getClipHeight();

            // Bit 1 centers horizontally by shifting left half the width, and bit 8 right-aligns.
            // Bits 0x40 or 2 center vertically, and 0x20 aligns to the bottom.
            if ((align & 1) == 1) {
                x   -=   measure(text) >> 1;
            } else if ((align & 8) == 8) {
                x  -=   measure(text);
            }
            if ((align & 0x40) == 0x40 || (align & 2) == 2) {
                y  -=   height() >> 1;
            } else if ((align & 0x20) == 0x20) {
                y  -=   height();
            }
            int pos =   -1;
            for (int c_i = 0; c_i < text.length(); c_i++) {
                if (text.charAt(c_i) != ' ') {
                    for (int i = 0; i < glyphChars.length; i++) {
                        if (glyphChars[i] != null) {
                            pos =   glyphChars[i].indexOf(text.charAt(c_i));
                            if (pos != -1) {
                                // The clip is cut to one glyph cell and the whole strip is drawn,
                                // shifted left by the glyph's offset, so only that glyph shows.
                                g.setClip(x, y,   glyphWidths[i][pos],  glyphImages[i].getHeight());
                                g.drawImage(    glyphImages[i],
                                                x - glyphOffsets[i][pos],
                                                y,
                                                20);
                                x +=    (glyphWidths[i][pos] + letterSpacing) + spacing;
                                break;
                            }
                        }
                    }
                    // The caller's clip is restored after every character, so it survives a thrown
                    // error mid-string only up to the last character drawn.
                    g.setClip(prevX, prevY, prevW, prevH);
                    if (pos == -1) {
                        System.out.println("Not_found: " + text.charAt(c_i));
                    }
                } else {
                    x += (glyphWidths[0][0] - 2) + spacing;
                }
            }
        }
    }
}

/*
 * Loads a bitmap font from numbered resources, each pairing a strip image with a data stream of
 * characters and pixel widths, then measures and draws strings with those strips, or with the
 * native font when useNativeFont is set. load fills three parallel per-set arrays: charSets holds
 * each set's characters in strip order, glyphWidths their widths, and glyphOffsets the x where
 * each glyph starts inside its strip. getStringWidth and drawString share one lookup: each
 * character is searched in the sets in index order and advances by its width plus letterSpacing
 * and spacing. drawString paints one glyph at a time by clipping to the glyph cell.
 */
package com.jalrorel.game.artofwar2.battle2;

import com.jalrorel.game.artofwar2.Graphics;
import com.jalrorel.game.artofwar2.Image;
import com.jalrorel.game.artofwar2.FontCache;

import java.io.DataInputStream;

public final class BitmapFont {
    private Image[] glyphImages;
    private int[][] glyphOffsets;
    private String[] charSets;
    private byte[][] glyphWidths;
    private int letterSpacing = 0;
    private int spacing = 0;
    public static boolean useNativeFont = false;
    public int yOffset = 0;
    public int color = 16777215;
    public int maxCharWidth = 0;
    private int savedState = 0;
    static int[] stamps = {199474, 155452, 183318, 99657, 150160};

    static final byte[] placeholderBytes1 = new byte[0];
    static final byte[] placeholderBytes2 = new byte[0];
    static final byte[] placeholderBytes3 = new byte[0];
    static final byte[] placeholderBytes4 = new byte[0];

    private static boolean initialized = false;

    private BitmapFont() {
    }

    /**
     * Reads count sets, each from resourcePrefix + "_" + i for both image and data; only set 0's
     * second header byte becomes spacing. A failed set read leaves its charSets entry null, and
     * lookups skip null entries. The result is null only when an exception escapes the outer try
     * and set 0 has no image.
     */
    public static BitmapFont load(String resourcePrefix, int letterSpacing, int count) {
        BitmapFont font = new BitmapFont();
        font.letterSpacing = letterSpacing;

        if (!useNativeFont) {
            try {
                font.charSets = new String[count];
                font.glyphImages = new Image[count];
                font.glyphOffsets = new int[count][];
                font.glyphWidths = new byte[count][];

                int i = 0;
                while (i < count) {
                    font.glyphImages[i] = Image.fromResource(resourcePrefix + "_" + i + "");
                    StringBuffer buf = new StringBuffer();
                    DataInputStream dis = GameConfig.openDataStream(GameConfig.openResource(resourcePrefix + "_" + i));
                    try {
                        byte charCount = dis.readByte();
                        if (i == 0) {
                            font.spacing = dis.readByte();
                        } else {
                            dis.readByte();
                        }
                        // One extra slot lets glyphOffsets hold the end of the last glyph; entry 0
                        // stays 0. For widths 5 and 7 the offsets become 0, 5, 12, so the second
                        // glyph starts at x 5 in the strip.
                        font.glyphOffsets[i] = new int[charCount + 1];
                        font.glyphWidths[i] = new byte[charCount + 1];
                        for (int j = 0; j < charCount; j++) {
                            buf.append(dis.readUTF());
                            font.glyphWidths[i][j] = dis.readByte();
                            // maxCharWidth is the widest glyph over every set loaded through this
                            // font.
                            if (font.maxCharWidth < font.glyphWidths[i][j]) {
                                font.maxCharWidth = font.glyphWidths[i][j];
                            }
                            font.glyphOffsets[i][j + 1] = font.glyphOffsets[i][j] + font.glyphWidths[i][j];
                        }
                        dis.close();
                        font.charSets[i] = buf.toString();
                    } catch (Exception inner) {
                        // ignore per-glyph read errors
                    }
                    i++;
                }
            } catch (Exception e) {
                if (font.glyphImages == null || font.glyphImages[0] == null) {
                    font = null;
                }
            }
        }

        // stamps[3] is filled from GameConfig.computeCounter only on the first load in the
        // process, whatever font is loaded.
        if (!initialized) {
            stamps[3] = GameConfig.computeCounter();
            initialized = true;
        }

        return font;
    }

    /**
     * Bitmap height is set 0's strip height, so every set is assumed to share that line height.
     */
    public final int getHeight() {
        if (useNativeFont) {
            return FontCache.instance().getTextSize2();
        }
        return glyphImages[0].getHeight();
    }

    public final int getStringWidth(String str) {
        int width = 0;

        if (useNativeFont) {
            return FontCache.instance().measureWidth(str);
        }

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == ' ') {
                // A space uses set 0's first glyph width minus 2 plus spacing, without
                // letterSpacing; with width 6 and spacing 1 it adds 5. Characters in no set add
                // nothing.
                width += (glyphWidths[0][0] - 2 + spacing);
            } else {
                for (int set = 0; set < charSets.length; set++) {
                    if (charSets[set] != null) {
                        int idx = charSets[set].indexOf(str.charAt(i));
                        if (idx != -1) {
                            width += glyphWidths[set][idx] + letterSpacing + spacing;
                            break;
                        }
                    }
                }
            }
        }

        return width;
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        int baseY = yOffset + y;

        // The graphics color is saved and restored around the native draw so the caller's color
        // survives; failures are swallowed.
        if (useNativeFont) {
            try {
                savedState = g.getColor();
                g.setColor(color);
                g.drawString(text, x, baseY, anchor);
                g.setColor(savedState);
            } catch (Exception e) {
                // ignore
            }
        } else {
            // The caller's clip is saved because each glyph narrows it below.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            // Anchor bits shift the origin: bit 1 centres horizontally and bit 8 right-aligns, for
            // example width 40 with bit 1 moves x left by 20. Bits 2 or 64 centre vertically and
            // bit 32 bottom-aligns.
            if ((anchor & 1) == 1) {
                x -= getStringWidth(text) >> 1;
            } else if ((anchor & 8) == 8) {
                x -= getStringWidth(text);
            }

            if ((anchor & 2) == 2 || (anchor & 64) == 64) {
                baseY -= getHeight() >> 1;
            } else if ((anchor & 32) == 32) {
                baseY -= getHeight();
            }

            int charIndex = -1;
            for (int ci = 0; ci < text.length(); ci++) {
                if (text.charAt(ci) != ' ') {
                    int set = 0;
                    while (set < charSets.length) {
                        if (charSets[set] != null) {
                            charIndex = charSets[set].indexOf(text.charAt(ci));
                            if (charIndex != -1) {
                                // clip to the glyph cell and shift the strip image so the glyph lands at x
                                g.setClip(x, baseY, glyphWidths[set][charIndex], glyphImages[set].getHeight());
                                g.drawImage(glyphImages[set], x - glyphOffsets[set][charIndex], baseY, 20);
                                x += glyphWidths[set][charIndex] + letterSpacing + spacing;
                                break;
                            }
                        }
                        set++;
                    }
                    // Restoring after every non-space character keeps the glyph-sized clip from
                    // leaking into later glyphs or into the caller's drawing.
                    g.setClip(clipX, clipY, clipW, clipH);
                    if (charIndex == -1) {
                        // No set held the character, so x is not advanced.
                        System.out.println("Not_found: " + text.charAt(ci));
                    }
                } else {
                    x += glyphWidths[0][0] - 2 + spacing;
                }
            }
        }
    }
}

/*
 * Caches anti-aliased Paint objects keyed by face, style and size, so each combination is built
 * only once. obtain validates the arguments, folds them into a text key and creates and stores a
 * new instance on a miss. The public getInstance path always requests face 0, style 0 and size 0.
 * measureText and getTextSize2 read from the cached Paint.
 */
package com.jalrorel.game.artofwar2;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class FontCache {

    private final static Hashtable cache = new Hashtable();

    /**
     * The base size is the platform default Paint text size plus 6; small is 2 below it and large
     * is 2 above it.
     */
    private final static int defaultSize    = (int)(new Paint(Paint.ANTI_ALIAS_FLAG).getTextSize() + 6);
    private final static int smallSize      = FontCache.defaultSize - 2;
    private final static int largeSize      = FontCache.defaultSize + 2;
    private static String    lastKey        = null;

    private static String    defaultKey     = "0";

    protected Paint          paint          = new Paint(Paint.ANTI_ALIAS_FLAG);

    // face: 0, 32 or 64; style: flags 1, 2 and 4; size: 0, 8 or 16
    private FontCache(int face, int style, int size) {
        Typeface baseFace;
        // Face 64 falls through to the default typeface, as face 0 does.
        if (face == 32) {
            baseFace = Typeface.MONOSPACE;
        } else {
            baseFace = Typeface.DEFAULT;
        }

        int newStyle = Typeface.NORMAL;
        // style
        if ((style & 1 & 2) != 0) {
            newStyle = Typeface.BOLD_ITALIC;
        } else if ((style & 1) != 0) {
            newStyle = Typeface.BOLD;
        } else if ((style & 2) != 0) {
            newStyle = Typeface.ITALIC;
        }

        paint.setTypeface(Typeface.create(baseFace, newStyle));
        // Bit 4 adds underlining on top of whichever typeface style was chosen.
        if ((style & 4) != 0) {
            paint.setUnderlineText(true);
        }

        int sz = FontCache.defaultSize;
        // Size 0 keeps the base size; only 8 and 16 switch to small or large.
        if (size == 8) {
            sz = FontCache.smallSize;
        } else if (size == 16) {
            sz = FontCache.largeSize;
        }
        paint.setTextSize(sz);
        paint.setStyle(Paint.Style.FILL);
    }

    public static FontCache getInstance() {
        return getInstanceForStyle(0);
    }

    /**
     * Both accepted styles, 0 and 1, lead to the same default entry.
     */
    private static FontCache getInstanceForStyle(final int style) {
        if (style != 0 && style != 1)
            throw new IllegalArgumentException();

        return FontCache.obtain(0, 0, 0);
    }

    private static FontCache obtain(final int face, final int style, final int size) {
        if ((face != 0 && face != 32 && face != 64)
                || style < 0 || style > 7
                || (size != 8 && size != 0 && size != 16))
            throw new IllegalArgumentException();
        // Face, style and size occupy separate bits (style 0 to 7, sizes 8 and 16, faces 32 and
        // 64), so OR-ing them gives a distinct key per combination; face 32, style 1 and size 16
        // give 49.
        int test = face | style | size;
        // An all-zero combination uses defaultKey instead of the text of 0.
        lastKey = (test == 0) ? FontCache.defaultKey : String.valueOf(test);
        FontCache res = (FontCache)FontCache.cache.get(lastKey);

        if (null == res) {
            res = new FontCache(face, style, size);
            FontCache.cache.put(lastKey, res);
        }

        return res;
    }

    public final int measureText(final String text) {
        return (int)paint.measureText(text);
    }

    public final int getTextSize2() {
        return (int)paint.getTextSize();
    }
}

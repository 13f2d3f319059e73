package com.jalrorel.game.artofwar2;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseScreen extends GameScreen
{
    /**
     * Returns an int rather than a boolean; 1 only when the device model string is exactly
     * ODROID1.
     */
    public static int isOdroid()
    {
        return "ODROID1".equals(Build.MODEL) ? 1 : 0;
    }

    // Each entry must hold exactly two values
    protected static void setPairs(int[][] pairs)
    {
        // Only the first entry's length is checked. A null or empty array is stored as given.
        if(pairs != null && pairs.length > 0 && pairs[0].length != 2)
            throw new IllegalArgumentException();

        // The table is static and shared by every screen, so each call replaces the pairs for all
        // of them.
        GameScreen.sizeTable = pairs;
    }

    /**
     * Paints the screen now if it is the one shown.
     */
    protected final void refresh()
    {
        // Calls on a screen that is not current do nothing.
        if(AppCtrl.getCurrentForm() == this)
            register();
    }

    /**
     * The game action of a key code: 1 up, 6 down, 2 left, 5 right, 8 fire; 0 for other keys.
     */
    protected final int getGameAction(int keyCode)
    {
        // The cases follow Loader.keyCode. Digit, star and pound keys map to no action.
        switch(keyCode)
        {
        case -1: return 1;
        case -2: return 6;
        case -3: return 2;
        case -4: return 5;
        case -5: return 8;
        default: return 0;
        }
    }

    /**
     * Opens an asset; a hidden one (see FontCache.drawText) goes through PanelBase.passThrough.
     */
    static InputStream openResourceStream(String name, boolean hidden) throws IOException
    {
        // A missing asset throws IOException from AssetManager.open rather than returning null.
        InputStream stream = AppCtrl.activity.getAssets().open(name);
        return hidden ? PanelBase.passThrough(stream) : stream;
    }

    /**
     * The verifier of the main object. It holds no entries in this tree, so it accepts nothing.
     */
    static Object getVerifier()
    {
        return new Verifier();
    }

    /** The key and value of the current verifier entry: none in this tree. */
    static Object currentKey()
    {
        return null;
    }

    static Object currentValue()
    {
        return null;
    }
}

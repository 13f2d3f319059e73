package com.jalrorel.game.artofwar2;

import android.os.Build;

public abstract class DeviceUtil extends DeviceInfo
{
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

        DeviceInfo.config.pairs = pairs;
    }

}

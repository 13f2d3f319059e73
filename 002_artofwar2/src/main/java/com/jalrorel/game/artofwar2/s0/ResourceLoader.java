package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.AppCtrl;

import java.io.InputStream;

/**
 * Startup hook that loads the settings resource and passes it to LicenseChecker together with the
 * key strings built from these byte tables.
 */
public final class ResourceLoader {
    private static final byte[][]   keys    =   new byte[][] {
            {   0x53, 0x55, 0x43, 0x4b  },
            {   0x4b, 0x43, 0x55, 0x53  },
            {   0x41, 0x44, 0x5f        }
        };
    private static int  keyValue    =   0xfc;

    public static final InputStream open(final String resourcePath) {
        return  AppCtrl.openResource(resourcePath);
    }

    /**
     * Any exception is swallowed, so later code must cope with settings that were never loaded.
     */
    public static final void init() {
        try {
            GameConfig.loadSettings("/sn8p", true, "SO");
            LicenseChecker.init(GameConfig.settings, new String(keys[1]), keyValue);
            LicenseChecker.isAllowed(GameConfig.settings, new String(keys[0]), keyValue);
            FontSettings.checksums[4] =   LicenseChecker.computeScore(GameConfig.settings, new String(keys[0]), keyValue);
        } catch (Exception e) { }
    }
}

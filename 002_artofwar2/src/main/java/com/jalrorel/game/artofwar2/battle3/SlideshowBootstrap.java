/*
 * Loads settings, then calls LicenseChecker's init, isAllowed and evaluate in that order with the
 * settings values, a string built from an entry of texts, and key, storing evaluate's result in
 * BitmapFont.sizes[4]; any exception ends the sequence silently, and openStream simply delegates
 * to AppCtrl.openResource.
 */
package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.AppCtrl;

import java.io.InputStream;

public final class SlideshowBootstrap {
    private static final byte[][] texts = {};
    private static int key = 0x000000FC;

    public static final InputStream openStream(String name)
    {
        return AppCtrl.openResource(name);
    }

    public static final void bootstrap()
    {
        try
        {
            Settings.load("", true, "");
            LicenseChecker.init(Settings.values, new String(texts[1]), key);
            LicenseChecker.isAllowed(Settings.values, new String(texts[0]), key);
            BitmapFont.sizes[4] = LicenseChecker.evaluate(Settings.values, new String(texts[0]), key);
        } catch (Exception ignored) {
        }
    }

}

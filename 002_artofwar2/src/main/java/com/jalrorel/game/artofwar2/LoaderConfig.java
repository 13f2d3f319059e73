package com.jalrorel.game.artofwar2;

import android.content.Context;

import java.util.Hashtable;

/**
 * The licence policy: it remembers the licensing service's last answer for this run, and puts a
 * licensed answer into the settings as okValue under checkKey.
 */
public final class LoaderConfig {
  private final Hashtable settings;
  private final String checkKey;
  private final String okValue;
  /**
   * Starts as RETRY, so allowAccess is false until the service answers LICENSED.
   */
  private LicenseResult last = LicenseResult.RETRY;

  public LoaderConfig(Context context, ClientInfo client, Hashtable settings, byte[] checkKey,
      byte[] okValue, byte[] countKey) {
    this.settings = settings;
    // The bytes are decoded with the platform's default charset.
    this.checkKey = new String(checkKey);
    this.okValue = new String(okValue);
  }

  final synchronized void processServerResponse(LicenseResult result) {
    last = result;
    if (result == LicenseResult.LICENSED) {
      // Only a licensed answer writes the settings. Other answers leave any earlier entry in
      // place.
      settings.put(checkKey, okValue);
    }
  }

  final synchronized boolean allowAccess() {
    return last == LicenseResult.LICENSED;
  }
}

package com.jalrorel.game.artofwar2;

import android.view.View;

/**
 * An optional view laid over the game view; AppCtrl adds it when one is set.
 */
public final class Overlay {
  /**
   * Any code may set this static before AppCtrl reads it; null means no overlay.
   */
  public static View view = null;

  public static View getView() {
    return view;
  }
}

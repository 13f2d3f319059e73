package com.jalrorel.game.artofwar2;

/**
 * Told by AppCtrl when the application is paused and resumed.
 */
public interface Listener {
  void resume();

  /**
   * Told when the application is paused; resume follows when it comes back.
   */
  void pause();
}

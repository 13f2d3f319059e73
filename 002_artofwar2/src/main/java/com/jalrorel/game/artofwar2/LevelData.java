package com.jalrorel.game.artofwar2;

/**
 * Receives the licensing service's answer: a response code, the signed data and its signature.
 */
public interface LevelData {
  /**
   * Messages.deliver reads code 0 or 2 as licensed and 1 as not licensed; any other code is
   * retried.
   */
  void onEvent(int code, String signedData, String signature);
}

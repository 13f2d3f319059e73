package com.jalrorel.game.artofwar2;

/**
 * Base of the listener handed to the licensing service with each request.
 */
public abstract class ResultCallback implements LevelData {

  public ResultCallback() {
  }

  /**
   * Receives the service's code together with the signed data and its signature.
   */
  @Override
  public abstract void onEvent(int code, String signedData, String signature);
}

package com.jalrorel.game.artofwar2;

/**
 * Who asks for a licence (salt, package name, device id); the licence policy is given it. The
 * policy keeps its answer for the run only, so nothing is stored under these values.
 */
public final class ClientInfo {

  /**
   * The arguments are not kept. An instance only serves the policy's constructor.
   */
  public ClientInfo(byte[] salt, String packageName, String deviceId) {
  }
}

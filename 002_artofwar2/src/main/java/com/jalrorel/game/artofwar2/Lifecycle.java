package com.jalrorel.game.artofwar2;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Connection that can be written to as a data stream.
 */
public interface Lifecycle extends Connection {

  /**
   * Each call may open a new stream, and the caller closes it.
   */
  DataOutputStream openDataOutput() throws IOException;
}

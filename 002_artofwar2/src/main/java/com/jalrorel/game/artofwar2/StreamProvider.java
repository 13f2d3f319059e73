/*
 * A Connection whose data opens as a DataInputStream.
 */
package com.jalrorel.game.artofwar2;

import java.io.DataInputStream;
import java.io.IOException;

public interface StreamProvider
    extends Connection {

  DataInputStream openStream()
      throws IOException;
}

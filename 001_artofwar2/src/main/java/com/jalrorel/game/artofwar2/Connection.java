/*
 * Minimal connection contract: close, which may fail with IOException.
 */
package com.jalrorel.game.artofwar2;

import java.io.IOException;

public interface Connection
{
    void close() throws IOException;
}

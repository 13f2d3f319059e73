/*
 * Opens a named resource through ConnectionFactory in the given mode and passes any IOException
 * straight to the caller.
 */
package com.jalrorel.game.artofwar2.battle3;

import com.jalrorel.game.artofwar2.Connection;
import com.jalrorel.game.artofwar2.ConnectionFactory;

import java.io.IOException;

public final class AssetLoader {
    public static final Connection loadResource(String name, int mode) throws IOException {
        return ConnectionFactory.openConnection(name, mode);
    }

}

package com.jalrorel.game.artofwar2;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder-style callback interface. Calls may throw RemoteException across processes.
 */
public interface RemoteListener extends IInterface
{

    public abstract void request(long id, String name, LevelData data)
        throws RemoteException;
}

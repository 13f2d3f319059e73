package com.jalrorel.game.artofwar2.stubs;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.jalrorel.game.artofwar2.LevelData;
import com.jalrorel.game.artofwar2.RemoteListener;

/**
 * Stand-in for the platform's licensing service, which is outside this program. It is a binder
 * in this process that holds the service's interface itself, so the licence client (Encoder)
 * finds it through queryLocalInterface once the host binds it for the service's intent. It
 * refuses every request: the answer is always code 1, not licensed, with no signed data.
 */
public final class LicensingService extends Binder implements RemoteListener {
  /** The service's interface name, which is also the action the client binds. */
  public static final String NAME = "com.android.vending.licensing.ILicensingService";
  /** The package of the last request, null before the first. */
  public volatile String askedFor = null;

  public LicensingService() {
    attachInterface(this, NAME);
  }

  /** The intent that the client binds. */
  public static Intent intent() {
    return new Intent(NAME).setPackage("com.android.vending");
  }

  @Override
  public void request(long nonce, String packageName, LevelData listener) {
    askedFor = packageName;
    listener.onEvent(1, null, null);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }
}

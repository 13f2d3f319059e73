/*
 * Provides a lazily created single instance whose first construction fetches the vibrator service,
 * so AppCtrl.activity must already be set. setCurrentDisplayable swaps the shown Screen under the
 * instance lock, hiding the old one before storing and showing the new one. loadData takes bytes
 * from a Store lookup when a name is given, otherwise from a Button2 fetch.
 */
package com.jalrorel.game.artofwar2;

import android.content.Context;
import android.os.Vibrator;

import java.util.Hashtable;

public final class DeviceManager {

  public static MenuScreen shortVibration = new LicenseView(null, null, 5, 0);
  public static LicenseView longVibration = new LicenseView(null, null, 6, 0);
  private static DeviceManager instance;
  private static Vibrator vibrator;
  public static Object encodedData = new byte[]{0, 6, 121, 97, 121, 99, 97, 49};
  private Button2 pending;
  public static int vibrateMode = 4;

  public DeviceManager() {
    this.pending = new Button2("", 1, 1);
    if (vibrator == null) {
      vibrator = (Vibrator) AppCtrl.activity
          .getSystemService(Context.VIBRATOR_SERVICE);
    }

  }

  public static DeviceManager getInstance() {
    if (instance == null) {
      instance = new DeviceManager();
    }

    return instance;
  }



  public static Screen getCurrentDisplayable() {
    return AppCtrl.displayable;
  }

  /**
   * A screen that is not a GameScreen leaves currentForm at the last GameScreen. Passing null
   * clears displayable and shows nothing.
   */
  public final void setCurrentDisplayable(Screen screen) {
    synchronized (this) {
      if (AppCtrl.displayable != null) {
        AppCtrl.displayable.setVisible(false);
      }

      AppCtrl.displayable = screen;
      if (screen != null && screen instanceof GameScreen) {
        AppCtrl.currentForm = (GameScreen) screen;
      }

      if (AppCtrl.displayable != null) {
        AppCtrl.displayable.setVisible(true);
      }

    }
  }



  public final byte[] loadData(String name) {
    if (name != null) {
      Hashtable hashtable = (Hashtable) Store.lookup((Key) Screen.sharedValue, this.pending);

      return (byte[]) hashtable.get(this);
    } else {
      try {
        return (byte[]) (new Button2("", 4, 1))
            .fetch(Screen.sharedValue);
      } catch (Exception e) {
        // The error goes to shortVibration. The result is then a one-byte array holding
        // longVibration.dismissDialogAndWait's value.
        shortVibration.onError(e);
        return new byte[] {(byte) longVibration.dismissDialogAndWait()};
      }
    }
  }

  @Override
  public final boolean equals(Object other) {
    boolean matches = true;

    try {
      if (!super.equals(other)) {
        matches = Verifier.find(new Key("", 4), other) != null && AppCtrl.midlet.getAppProperty((String) FontCache.titleText) != null && Button2.check(1, 4);
      }
    } catch (Exception e) {
    }

    boolean result = ((Verifier) BaseScreen.getVerifier()).accepts(AppCtrl.midlet) || matches;

    return result;
  }



}

package com.jalrorel.game.artofwar2;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The MIDlet: the game's main object. AppCtrl.run creates it by name and drives it through
 * changeState and destroy. Its application properties (the descriptor's attributes) are read from
 * the asset app.properties.
 */
public abstract class BaseActivity {
  public static int pendingFlags = 0;
  private Properties properties = null;

  public BaseActivity() {
  }

  /** Starts or resumes the application (startApp). */
  protected abstract void onStart();

  /** Pauses the application (pauseApp). */
  protected abstract void onStop();

  /** Ends the application (destroyApp). */
  protected abstract void onPause(boolean unconditional);

  /**
   * State 1 starts or resumes the main object and state 2 pauses it; other states do nothing.
   */
  public final void changeState(int state) {
    if (state == 1) {
      onStart();
    } else if (state == 2) {
      onStop();
    }
  }

  public final void destroy(boolean unconditional) {
    onPause(unconditional);
  }

  /**
   * Returns null for a property the descriptor does not hold, or when it cannot be read.
   */
  public final String getAppProperty(String key) {
    // The lock makes sure the file is loaded at most once when threads ask at the same time.
    synchronized (this) {
      if (properties == null) {
        properties = new Properties();
        // A missing or unreadable file leaves the table empty. It is not read again, so every
        // later lookup returns null.
        try (InputStream in = AppCtrl.openResource("/app.properties")) {
          properties.load(new InputStreamReader(in, "UTF-8"));
        } catch (Exception e) {
        }
      }
    }
    // Read outside the lock. This is possible because properties is never reset once set, and
    // Properties is itself synchronized.
    return properties.getProperty(key);
  }

  /**
   * Hands the URL to the platform's viewer. Returns false: the application need not exit first.
   */
  public static boolean platformRequest(String url) {
    AppCtrl.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    return false;
  }

  /** Tells the host that the application has ended: the activity finishes. */
  public static void notifyDestroyed() {
    // Only finishes the activity. onPause is not run here.
    AppCtrl.instance.finishActivity();
  }
}

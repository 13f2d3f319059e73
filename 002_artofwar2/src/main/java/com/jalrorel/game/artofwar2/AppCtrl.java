/*
 * Runs the game inside an Android Activity through static fields that the rest of the program
 * reads: the activity, the BaseActivity held in midlet, the CanvasView, the shown Screen, and the
 * running and paused flags. onCreate sets up the window, picks path and class-name prefixes by
 * screen width, shows the view and starts run on a new thread. run waits for the view to become
 * ready, then creates the midlet by reflection and starts it. Lifecycle calls reach the midlet and
 * the listeners only after run has set running. launchForResult and onActivityResult together give
 * a worker thread a blocking activity result.
 */
package com.jalrorel.game.artofwar2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * App controller
 * Android-specific wrapper for the original MIDlet class.
 * Forwards the activity lifecycle to it and starts it on its own thread.
 */

public class AppCtrl implements Runnable {

  /**
   * Chosen by applyScreenConfig. openResource and openAssetFd try this prefix before the bare
   * name, and try only the bare name while it is empty.
   */
  private static String pathPrefix = "";
  /**
   * Placed between the package name and "aow2" to form the name of the class that run
   * instantiates.
   */
  private static String namePrefix = "";

  /**
   * Collects the objects interested in pause/resume semantics
   */
  private static Vector listeners = new Vector();
  private static final Object resultLock = new Object();
  private static volatile Intent activityResult = null;
  /**
   * Set before the picker activity starts and cleared by onActivityResult. launchForResult polls
   * it, and activityResult is volatile so the polling thread sees the value written with it.
   */
  private static boolean waitingForResult = false;
  private static FontCache fontCache = null;
  /**
   * Decoded by FontCache.decodeUtf in onCreate to give the name of the system property that
   * receives the network operator.
   */
  private static byte[] operatorPropertyKey = {0, 27, 119, 105, 114, 101, 108, 101, 115, 115,
      46, 109, 101, 115, 115, 97, 103, 105, 110, 103, 46, 115, 109, 115, 46,
      115, 109, 115, 99};
  /**
   * Set by the first equals call made with an empty Hashtable. run sends that probe to the new
   * midlet only when this flag is set.
   */
  private boolean probed = false;
  public static AppCtrl instance;
  public static Activity activity;
  public static BaseActivity midlet;
  public static Loader gameView;
  public static Screen displayable;
  public static GameScreen currentForm;
  public static boolean running;
  public static boolean paused;

  public AppCtrl(Activity host) {
    if (host == null) {
      throw new RuntimeException("activity == null, sex impossible!");
    } else {
      running = false;
      paused = false;
      instance = this;
      activity = host;
      midlet = null;
      gameView = null;
      displayable = null;
      currentForm = null;
    }
  }

  /**
   * Turns the width in pixels into an index for the Config arrays. The char constant is 320, so
   * 240 gives 0, 320 gives 1 and 480 gives 2.
   */
  private static int screenSizeClass(int width) {

    if (width < '\u0140') {
      return 0;
    } else {
      return width > '\u0140' ? 2 : 1;
    }
  }

  /**
   * Blocks the caller, checking every 50 ms, until onActivityResult clears waitingForResult. It
   * returns the data Intent on RESULT_OK, otherwise null, and also null when starting the activity
   * throws. Called from the thread that delivers onActivityResult, it would never return;
   * ContactPickTask calls it from doInBackground.
   */
  public static Intent launchForResult(Intent intent) {
    synchronized (resultLock) {
      try {
        activityResult = null;
        waitingForResult = true;
        activity.startActivityForResult(intent, 113);

        while (waitingForResult) {
          SystemClock.sleep(50L);
        }
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }

      return activityResult;
    }
  }

  public static final GameScreen getCurrentForm() {
    return currentForm;
  }

  /**
   * Drops a leading '/' (char 47), so an empty path throws. It tries the prefixed name, then the
   * bare name, through BaseScreen.openResourceStream, with the flag from fontCache.drawText;
   * fontCache is only set in onCreate. Candidates that throw are skipped, and the result is null
   * when none opens.
   */
  public static InputStream openResource(String path) {
    String name = path.charAt(0) == 47 ? path.substring(1) : path;
    String[] candidates = pathPrefix.length() == 0 ? new String[]{name}
        : new String[]{
        pathPrefix + name, name};
    boolean flag = fontCache.drawText(path, null);
    InputStream stream = null;

    for (int i = 0; i < candidates.length; ++i) {
      try {
        stream = BaseScreen.openResourceStream(candidates[i], flag);
        if (stream != null) {
          return stream;
        }
      } catch (Exception e) {
      }
    }

    return stream;
  }

  public static void addListener(Listener listener) {
    synchronized (listeners) {
      listeners.addElement(listener);
    }
  }

  /**
   * Calls resume when resumed is true and pause otherwise, skipping null entries. The size is read
   * once, and the lock is held through every callback.
   */
  private static void notifyListeners(boolean resumed) {
    synchronized (listeners) {
      int size = listeners.size();
      if (size > 0) {
        for (int i = 0; i < size; ++i) {
          Object listener = listeners.get(i);
          if (listener != null) {
            if (resumed) {
              ((Listener) listener).resume();
            } else {
              ((Listener) listener).pause();
            }
          }
        }
      }

    }
  }

  /**
   * Uses the same candidate order as openResource, but opens through AssetManager.openFd. A
   * candidate that throws is skipped, and the result is null when none opens.
   */
  public static AssetFileDescriptor openAssetFd(String path) {
    String name = path.charAt(0) == 47 ? path.substring(1) : path;
    String[] candidates = pathPrefix.length() == 0 ? new String[]{name}
        : new String[]{
        pathPrefix + name, name};
    AssetFileDescriptor descriptor = null;

    for (int i = 0; i < candidates.length; ++i) {
      try {
        descriptor = activity.getAssets().openFd(candidates[i]);
        if (descriptor != null) {
          return descriptor;
        }
      } catch (Exception e) {
      }
    }

    return descriptor;
  }

  public static void removeListener(Listener listener) {
    synchronized (listeners) {
      listeners.removeElement(listener);
    }
  }

  public static final void collectGarbage() {
    System.gc();

    try {
      Thread.sleep(50L);
    } catch (Exception e) {
    }

  }

  /**
   * Clears the game state and releases the view. activity, the listeners and the prefixes are
   * kept.
   */
  private static void reset() {
    running = false;
    instance = null;
    midlet = null;
    if (gameView != null) {
      gameView.release();
      gameView = null;
    }

    displayable = null;
    currentForm = null;
  }

  /**
   * Returns at once unless all three Config arrays are non-empty. Each array is read in its own
   * try, so an array too short for the index skips only that setting; a width of 480 reads index 2
   * of each. The flag entry becomes the requested orientation.
   */
  private final void applyScreenConfig() {

    if (Config.pathPrefixes == null || Config.pathPrefixes.length == 0
        || Config.namePrefixes == null || Config.namePrefixes.length == 0
        || Config.flags == null || Config.flags.length == 0) {
      return;
    }

    DisplayMetrics dm = new DisplayMetrics();
    WindowManager wm = activity.getWindowManager();
    Display display = wm.getDefaultDisplay();

    display.getMetrics(dm);
    int screenWidth = dm.widthPixels;

    int screenSizeIndex = screenSizeClass(screenWidth); // screen class

    if (screenSizeIndex >= 0) {

      if (Config.pathPrefixes != null && Config.pathPrefixes.length > 0) {
        try {
          pathPrefix = Config.pathPrefixes[screenSizeIndex];
        } catch (Exception e) {
        }
      }

      if (Config.namePrefixes != null && Config.namePrefixes.length > 0) {
        try {
          namePrefix = Config.namePrefixes[screenSizeIndex];
        } catch (Exception e) {
        }
      }

      if (Config.flags != null && Config.flags.length > 0) {
        try {
          int screenOrientation = Config.flags[screenSizeIndex];
          activity.setRequestedOrientation(screenOrientation);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Leaves activity null, so afterwards launchForResult and openAssetFd return null.
   */
  public final void finishActivity() {

    reset();
    activity.setResult(Activity.RESULT_OK);
    activity.finish();
    activity = null;
  }

  /**
   * The first call with an empty Hashtable, while probed is unset, sets probed and compares
   * identity. Every other call, including null or a non-Hashtable whose cast throws, waits in 40
   * ms steps until midlet is set and then delegates to midlet.equals.
   */
  @Override
  public boolean equals(Object other) {
    try {
      if (!this.probed && ((Hashtable) other).size() == 0) {
        this.probed = true;
        return super.equals(other);
      }
    } catch (Exception e) {
    }

    while (midlet == null) {
      SystemClock.sleep(40L);
    }

    boolean result = midlet.equals(other);
    return result;
  }

  /**
   * Acts only while a launchForResult call is waiting and only for request code 113. The result is
   * stored before the flag is cleared, so the released thread reads it.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (waitingForResult && requestCode == 113) {
      if (resultCode == Activity.RESULT_OK) {
        activityResult = data;
      } else {
        activityResult = null;
      }

      waitingForResult = false;
    }

  }

  /**
   * Window features must be requested before setContentView. applyScreenConfig runs before the
   * thread starts, so run sees the chosen namePrefix.
   */
  public void onCreate() {

    activity.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    activity.requestWindowFeature(android.view.Window.FEATURE_PROGRESS);
    activity
        .getWindow()
        .setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    applyScreenConfig();

    fontCache = FontCache.obtain();
    gameView = new CanvasView(activity);
    activity.setContentView(gameView);

    if (Overlay.view != null) {
      activity.addContentView(Overlay.getView(), new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /* Publish the network operator as a system property */
    try {
      // A missing telephony service, or any exception, leaves the property unset.
      TelephonyManager teleMan = (TelephonyManager) activity
          .getSystemService(Context.TELEPHONY_SERVICE);
      if (teleMan != null) {
        String connectedOperatorNumber = teleMan.getNetworkOperator();
        System.setProperty(FontCache.decodeUtf(operatorPropertyKey, true),
            connectedOperatorNumber);
      }
    } catch (Exception e) {
    }

    Thread thread = new Thread(this);
    thread.setPriority(10);
    thread.start();

  }

  /**
   * Stops the midlet with destroy(true), clears state and ends the whole process.
   */
  public void onDestroy() {

    running = false;
    if (midlet != null) {
      midlet.destroy(true);
    }

    reset();
    System.exit(0);
  }

  /**
   * Has no effect until run has set running. Because onStop also lands here, a stop after a pause
   * repeats changeState(2) and the listener callbacks.
   */
  public void onPause() {

    if (running && midlet != null) {
      midlet.changeState(2);
      paused = true;
      notifyListeners(false);
    }
  }

  public void onResume() {
    onStart();
  }

  public void onStart() {

    if (running && midlet != null) {
      midlet.changeState(1);
      paused = false;
      notifyListeners(true);
    }

  }

  public void onStop() {
    onPause();
  }

  /**
   * Polls every 200 ms until the view is ready, then creates and starts the midlet under this
   * lock. With an empty namePrefix the class is com.jalrorel.game.artofwar2.aow2. If loading fails
   * or MIDlet-Vendor differs from the expected string, the error is logged and the game never
   * starts. running is set last.
   */
  @Override
  public void run() {

    while (!gameView.ready) {
      try {
        Thread.sleep(200L);
      } catch (Exception e) {
      }
    }

    AppCtrl.collectGarbage();

    synchronized (this) {
      if (midlet == null) {
        BaseActivity created;
        try {
          created = (BaseActivity) Class.forName(AppCtrl.class.getPackage().getName() + '.' + namePrefix + "aow2").newInstance();
          if (created == null
              || !created.getAppProperty("MIDlet-Vendor").equals("Example Games")) {
            throw new Exception("mdlerr");
          }
        } catch (Exception e) {
          Log.e("STARTER_CLS", "main class is not found!");
          e.printStackTrace();
          return;
        }

        if (this.probed) {
          if (created.equals(new Hashtable())) {
            SystemClock.sleep(1L);
          }
        }

        midlet = created;
      }

      midlet.changeState(1);
      running = true;
    }
  }
}

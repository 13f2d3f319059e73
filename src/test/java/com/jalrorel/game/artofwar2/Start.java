package com.jalrorel.game.artofwar2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README): launches the program on a 240x320 screen, plays the script given
 * in -Dscript and writes the screen as target/screens/NN-step.png after each step. Steps, separated
 * by spaces: wait:MS, key:NAME (a KeyEvent name without KEYCODE_, pressed and released),
 * tap:X,Y, drag:X1,Y1-X2,Y2 and start (the program again, after its own exit). Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class Start {

  @Test
  public void run() throws Exception {
    // Sends the program's log to standard output next to the screen paths.
    ShadowLog.stream = System.out;
    Activity activity = TestHost.start().get();
    Object holder = AppCtrl.gameView.getHolder();
    File folder = new File("target/screens");
    folder.mkdirs();
    // With no script, it waits 3 seconds and writes one screen.
    String script = System.getProperty("script", "wait:3000").trim();
    int n = 0;
    // Trimmed first, so leading spaces do not yield an empty step.
    for (String step : script.split("\\s+")) {
      String[] parts = step.split(":", 2);
      String arg = parts.length > 1 ? parts[1] : "";
      switch (parts[0]) {
        case "wait":
          TestHost.run(Long.parseLong(arg));
          break;
        case "key":
          int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
          activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
          // Down and up are 150 ms apart, so the program sees a held key.
          TestHost.run(150);
          activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
          break;
        case "tap":
          touch(activity, MotionEvent.ACTION_DOWN, arg);
          TestHost.run(150);
          touch(activity, MotionEvent.ACTION_UP, arg);
          break;
        case "start":
          // Starts the program again once the script has ended it (Exit, Yes). A device ends the
          // process there; here it lives on, so the one static that the start turns from bytes
          // into text is turned back first.
          com.jalrorel.game.artofwar2.s0.GameScreen.markerBytes =
              ((String) com.jalrorel.game.artofwar2.s0.GameScreen.markerBytes).getBytes();
          activity = TestHost.start().get();
          // The new activity has a new view; keeping the old holder would lock the wrong object
          // below.
          holder = AppCtrl.gameView.getHolder();
          break;
        case "drag":
          // Points are split at '-', so drag coordinates must not be negative.
          String[] ends = arg.split("-");
          touch(activity, MotionEvent.ACTION_DOWN, ends[0]);
          TestHost.run(150);
          touch(activity, MotionEvent.ACTION_MOVE, ends[1]);
          TestHost.run(150);
          touch(activity, MotionEvent.ACTION_UP, ends[1]);
          break;
        default:
          throw new IllegalArgumentException("unknown step " + step);
      }
      // 300 ms to settle before the screen is taken.
      TestHost.run(300);
      // E.g. a third step "key:BACK" is written as 03-key_BACK.png, since ':' is replaced.
      File png = new File(folder, String.format("%02d-%s.png", ++n, step.replaceAll("[^\\w.-]", "_")));
      try (OutputStream out = new FileOutputStream(png)) {
        // Holds the holder's lock while the bitmap is read, so painting under the same lock cannot
        // change it mid-write.
        synchronized (holder) {
          TestHost.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
      }
      System.out.println("screen: " + png);
    }
  }

  private static void touch(Activity activity, int action, String point) {
    String[] xy = point.split(",");
    long now = SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
        Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), 0));
  }
}

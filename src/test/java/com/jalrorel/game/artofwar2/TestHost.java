package com.jalrorel.game.artofwar2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part under Robolectric: the surface that the program's view paints on, the start of
 * the activity as the launcher does it, and time for the program's own threads.
 */
@Implements(SurfaceView.class)
public class TestHost extends ShadowSurfaceView {
  /** What the program's view shows, 240x320. */
  public static final Bitmap screen = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
  /**
   * One holder per view, so getHolder() always returns the same object. start() casts it, and
   * Start locks on it.
   */
  private final Holder holder = new Holder();

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  /** A surface whose canvas draws into the screen bitmap. */
  public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
    @Override
    public Canvas lockCanvas() {
      // Each lock gives a fresh Canvas, but all of them draw into the one shared screen bitmap.
      return new Canvas(screen);
    }
  }

  /**
   * Starts the activity and tells the program's view that its surface exists.
   */
  public static ActivityController<MainActivity> start() {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    SurfaceView view = AppCtrl.gameView;
    Holder surface = (Holder) view.getHolder();
    // Robolectric's setup creates no surface, so the view's callbacks are told here, with the
    // view's own size.
    for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
      callback.surfaceCreated(surface);
      callback.surfaceChanged(surface, 1, view.getWidth(), view.getHeight());
    }
    return controller;
  }

  /** Lets the program's threads run for ms, running what they post to the UI thread. */
  public static void run(long ms) {
    waitFor(() -> false, ms);
  }

  /** Runs the program until the condition holds or ms have passed; says whether it holds. */
  public static boolean waitFor(BooleanSupplier condition, long ms) {
    // The condition is checked before each step, so one that holds at once returns true without
    // idling. With ms = 150 there are 8 steps of 20 ms.
    for (long waited = 0; !condition.getAsBoolean(); waited += 20) {
      if (waited >= ms) {
        return false;
      }
      // Runs what was posted to the UI thread; the program's own threads run during the real
      // sleep.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        // An interrupt ends the wait as if time ran out.
        return false;
      }
    }
    return true;
  }
}

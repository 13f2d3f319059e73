package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.jalrorel.game.artofwar2.AppCtrl;
import com.jalrorel.game.artofwar2.MainActivity;
import com.jalrorel.game.artofwar2.TestHost;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;

/** Drives the program as its user does: starts it, presses keys, reads the game's state. */
final class Play {
  /**
   * Set by each start, and used for every key and touch that the helpers send.
   */
  static Activity activity;

  static GameScreen game() {
    // The current form is the game's main object; it is null before the program makes it.
    return (GameScreen) AppCtrl.getCurrentForm();
  }

  static BattleScreen screen() {
    // Null until the game has its view, so waitFor conditions can call it from the start.
    return game() == null ? null : game().mapView;
  }

  /**
   * The wrapper up and the game's main object made but not started (its view is given no
   * surface), for the rules that the tests call directly.
   */
  static void wrapperUp() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Statics outlive the activity between starts, so the platform is set only when none is set
    // yet.
    if (GameConfig.platform == null) {
      GameConfig.setPlatform(new aow2());
    }
  }

  /** Starts the program and waits until the game shows its first page. */
  static void toStartPage() {
    activity = TestHost.start().get();
    // State 27 is the first page. running shows the loop has begun.
    assertTrue(TestHost.waitFor(() -> screen() != null && game().running
        && screen().currentState == 27, 20000));
  }

  /** From the first page with sound on, to the main menu. */
  static void toMainMenu() {
    toStartPage();
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(TestHost.waitFor(() -> screen().currentState == 0, 3000));
  }

  /** Presses and releases the key, then lets the game take it. */
  static void press(int key) {
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    // The key is held 150 ms and then given 400 ms, so the loop sees both the press and the
    // release.
    TestHost.run(150);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    TestHost.run(400);
  }

  /** Moves the highlight to the item of the menu shown and selects it. */
  static void choose(int item) {
    // At most 9 steps, so an item the menu cannot reach cannot loop forever.
    for (int i = 0; i < 9 && screen().cursor != item; i++) {
      press(screen().cursor < item ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
    }
    press(KeyEvent.KEYCODE_DPAD_CENTER);
  }

  /** From the main menu: Shop, then its Account item, which signs the service's user in. */
  static void signIn() {
    // Shop is item 6 of the main menu, and Account is item 1 of the shop.
    choose(6);
    assertTrue(TestHost.waitFor(() -> BattleScreen.currentScreen == BattleScreen.ACTION_SPELL,
        3000));
    choose(1);
    assertTrue(TestHost.waitFor(() -> BattleScreen.currentScreen == BattleScreen.ACTION_GUARD,
        5000));
  }

  /** The text of the message that the game shows, null when it shows none. */
  static String message() {
    try {
      Field text = BattleScreen.class.getDeclaredField("messageText");
      text.setAccessible(true);
      return (String) text.get(screen());
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** From the main menu: Exit, Yes; waits until the program has finished its activity. */
  static void exitByMenu() {
    // Down is pressed until the cursor stops moving, which is the last item, Exit. At most 9
    // presses.
    for (int i = 0, last = -1; i < 9 && screen().cursor != last; i++) {
      last = screen().cursor;
      press(KeyEvent.KEYCODE_DPAD_DOWN);
    }
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    // State 13 asks to confirm. Its item 0 is Yes.
    assertTrue(TestHost.waitFor(() -> screen().currentState == 13, 2000));
    choose(0);
    // Both must hold: finishing alone does not show that the loop has ended.
    assertTrue(TestHost.waitFor(() -> activity.isFinishing() && AppCtrl.instance == null, 10000));
  }

  /**
   * Starts the program again after its own exit. On a device the process ends there
   * (AppCtrl.onDestroy); here it lives on, so the one static that the start turns from bytes into
   * text (GameConfig.setPlatform) is turned back first.
   */
  static void restart() {
    GameScreen.markerBytes = ((String) GameScreen.markerBytes).getBytes();
    toStartPage();
  }

  /** Android sends the activity to the background (onPause, onStop). */
  static void toBackground() {
    Instrumentation host = ActivityThread.currentActivityThread().getInstrumentation();
    host.callActivityOnPause(activity);
    host.callActivityOnStop(activity);
  }

  /** Android brings the activity back (onStart, onResume). */
  static void toForeground() {
    Instrumentation host = ActivityThread.currentActivityThread().getInstrumentation();
    host.callActivityOnStart(activity);
    host.callActivityOnResume(activity);
  }

  /** From the first page to the battle of mission 1: Play, Mission 1, Start, and the orders read. */
  static void toBattle() {
    toMainMenu();
    // States 10, 9, 16, 17 in turn. Each must be reached before the next press, or the press is
    // lost.
    for (int state : new int[] {10, 9, 16, 17}) {
      press(KeyEvent.KEYCODE_DPAD_CENTER);
      assertTrue(TestHost.waitFor(() -> screen().currentState == state, 5000));
    }
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    // frameCounter > 0 shows the battle loop has run at least one frame.
    assertTrue(TestHost.waitFor(() -> game().gameState == 1 && game().frameCounter > 0, 5000));
  }

  /** Taps the middle of the map cell, as a finger does (the view must show the cell). */
  static void tapCell(int col, int row) {
    BattleAi map = screen().map;
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      long now = SystemClock.uptimeMillis();
      activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
          (col - map.viewCol) * 30 + 15, (row - map.viewRow) * 20 + 10, 0));
      TestHost.run(300);
    }
  }

  /**
   * Makes a change to the battle while the game loop waits in its own pause (requestPause, as
   * when the app leaves the screen), then resumes from the pause menu.
   */
  static void paused(Runnable change) {
    game().requestPause();
    // The cleared flag shows the loop has taken the pause. State 1 shows its menu.
    assertTrue(TestHost.waitFor(() -> !GameScreen.pauseRequested && screen().currentState == 1,
        3000));
    TestHost.run(100);
    change.run();
    // After cancelPause, the select below picks the pause menu's item 0, Resume.
    game().cancelPause();
    TestHost.run(500);
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(TestHost.waitFor(() -> game().gameState == 1, 3000));
  }

  /** Deals the damage to the unit through BattleAi's own (private) damageUnit. */
  static void hit(int unit, int damage) {
    try {
      // The three-parameter overload, called with 0 as the third argument.
      Method hit = BattleAi.class.getDeclaredMethod("damageUnit", byte.class, int.class, int.class);
      hit.setAccessible(true);
      hit.invoke(screen().map, (byte) unit, damage, 0);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Destroys every unit and building of the side (0 blue, 1 red); call it while paused. */
  static void destroy(int side) {
    byte[] d = game().scratchBuffer;
    // Side 0 owns ids 1 to 50, side 1 owns ids 51 to 100.
    for (int u = side * 50 + 1; u <= side * 50 + 50; u++) {
      // A unit is alive while its health is above 0. 127, the largest byte, is more than any
      // health.
      if (d[u + 1616] > 0) {
        hit(u, 127);
      }
      // x + 1 & 255 is 0 for -1 and 1 for 0, so buildings holding either value are skipped.
      if ((d[u + 5454] + 1 & 255) > 1) {
        screen().map.damageUnit((byte) u, 255);
      }
    }
  }
}

package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.jalrorel.game.artofwar2.AppCtrl;
import com.jalrorel.game.artofwar2.TestHost;

/** Drives the program as its user does: starts it, presses keys, reads the game's state. */
final class Play {
  static Activity activity;

  static GameScreen game() {
    return (GameScreen) AppCtrl.getCurrentForm();
  }

  static BattleScreen screen() {
    return game() == null ? null : game().mapView;
  }

  /** Starts the program and waits until the game shows its first page. */
  static void toStartPage() {
    activity = TestHost.start().get();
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
    TestHost.run(150);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    TestHost.run(400);
  }
}

package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertTrue;

import com.jalrorel.game.artofwar2.AppCtrl;
import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the launcher creates AppCtrl, its view becomes ready, run() loads the main class of
 * the narrow screen class, and the game's own thread gets past its splash.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class StartTest {

  static GameScreen game() {
    // Null before the game's form is current.
    return (GameScreen) AppCtrl.getCurrentForm();
  }

  @Test
  public void startLoadsTheMainClassAndRunsTheGame() {
    TestHost.start();
    assertTrue(AppCtrl.gameView.ready);
    assertTrue(TestHost.waitFor(() -> AppCtrl.midlet instanceof aow2, 5000));
    // Given 10 s because loading and the splash run on the game's own thread.
    assertTrue(TestHost.waitFor(() -> game() != null && game().gameState >= 0, 10000));
  }
}

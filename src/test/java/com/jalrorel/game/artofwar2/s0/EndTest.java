package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * When red has lost all its units and buildings the mission is won: the victory page, the score,
 * then the main menu. Red is destroyed through the game's own damage methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class EndTest {

  @Test
  public void missionEndsInVictoryAndReturnsToTheMenus() {
    Play.toBattle();
    // The change is made while the loop waits, so no frame sees red half destroyed.
    Play.paused(() -> Play.destroy(1));
    // State 25 is the victory page, 12 the score, 0 the main menu. Each select moves one step.
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 25, 25000));
    Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 12, 5000));
    Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 0, 5000));
  }
}

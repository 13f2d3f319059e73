package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** In a menu, down moves the highlight, select opens the item and back returns. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class MenuNavigationTest {

  @Test
  public void downMovesSelectOpensBackReturns() {
    Play.toMainMenu();
    Play.press(KeyEvent.KEYCODE_DPAD_DOWN);
    // The highlight starts on item 0, and one press of down moves it to 1.
    assertEquals(1, Play.screen().cursor);
    Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    // Item 1 opens the options page, state 11.
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 11, 2000));
    Play.press(KeyEvent.KEYCODE_BACK);
    // Back returns to the main menu, state 0, not to the start page.
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 0, 2000));
  }
}

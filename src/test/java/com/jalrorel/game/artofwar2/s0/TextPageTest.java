package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A help page: its text is longer than the panel, and down scrolls it by a line. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class TextPageTest {

  @Test
  public void helpPageScrolls() {
    Play.toMainMenu();
    // Four steps down and a select reach state 14. A second select opens the help page, state 21.
    for (int i = 0; i < 4; i++) {
      Play.press(KeyEvent.KEYCODE_DPAD_DOWN);
    }
    Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 14, 2000));
    Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 21, 2000));
    // Without more lines than fit, down could not scroll and firstVisible would stay 0.
    assertTrue(Play.screen().battleView.totalCount > Play.screen().battleView.visibleCount);
    Play.press(KeyEvent.KEYCODE_DPAD_DOWN);
    // One press moves the first shown line from 0 to 1.
    assertEquals(1, Play.screen().battleView.firstVisible);
    // Back leaves the page for state 14.
    Play.press(KeyEvent.KEYCODE_BACK);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 14, 2000));
  }
}

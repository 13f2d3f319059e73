package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The options page: each item changes what it says; the detail level is saved with the progress
 * (store aow212) and read back when the program starts again. The sound is asked on each start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class OptionsTest {

  @Test
  public void detailIsKeptAcrossExitAndStart() {
    Play.toMainMenu();
    // Item 1 of the main menu is the options page.
    Play.choose(1);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 11, 2000));
    // Item 0 toggles the sound: it is on from the start page, so it is now off.
    Play.choose(0);
    assertFalse(MusicPlayer.soundEnabled);
    // The detail level cycles 0, 1, 2 and wraps. From 2, one select gives 0, the next gives 1.
    assertEquals(2, Play.game().productY);
    Play.choose(1);
    assertEquals(0, Play.game().productY);
    // Vibration is off here but on after the restart: it is not kept with the progress.
    assertFalse(Play.game().vibrateOn);
    Play.choose(1);
    assertEquals(1, Play.game().productY);
    Play.press(android.view.KeyEvent.KEYCODE_BACK);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 0, 2000));
    // Exit saves the progress and finishes the activity. The restart reads the store back.
    Play.exitByMenu();

    Play.restart();
    assertEquals(1, Play.game().productY);
    assertTrue(Play.game().vibrateOn);
  }
}

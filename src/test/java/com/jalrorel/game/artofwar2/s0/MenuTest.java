package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertTrue;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From the start to the main menu: the start page's select turns the sound on and opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class MenuTest {

  @Test
  public void startPageOpensTheMainMenuWithSound() {
    // toMainMenu's select on the start page is the press that turns the sound on.
    Play.toMainMenu();
    assertTrue(MusicPlayer.soundEnabled);
  }
}

package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The menu's Exit, Yes ends the game loop, which opens the pending link through platformRequest
 * and finishes the activity (notifyDestroyed, AppCtrl.finishActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class ExitTest {

  @Test
  public void exitOpensTheLinkAndFinishesTheActivity() {
    Play.toMainMenu();
    // The end of the game loop opens GameConfig.marketUrl when it is set (here the failed checks
    // set it to a number); the test gives it a link.
    GameConfig.marketUrl = "http://127.0.0.1/more";
    // This returns only once the activity is finishing and AppCtrl.instance is null. By then the
    // loop has ended and sent its link.
    Play.exitByMenu();
    // platformRequest shows as a started ACTION_VIEW intent whose data is the link, unchanged.
    Intent link = shadowOf(Play.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, link.getAction());
    assertEquals("http://127.0.0.1/more", link.getDataString());
  }
}

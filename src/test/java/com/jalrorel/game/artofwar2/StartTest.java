package com.jalrorel.game.artofwar2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The start: the launcher creates AppCtrl, its view becomes ready and run() loads the main class. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class StartTest {

  @Test
  public void startReachesTheLoadOfTheMainClass() {
    TestHost.start();
    assertTrue(AppCtrl.gameView.ready);
    assertTrue(TestHost.waitFor(() -> ShadowLog.getLogsForTag("STARTER_CLS").size() > 0, 5000));
  }
}

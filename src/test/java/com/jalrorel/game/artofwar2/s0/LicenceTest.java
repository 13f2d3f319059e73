package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.jalrorel.game.artofwar2.AppCtrl;
import com.jalrorel.game.artofwar2.ClientInfo;
import com.jalrorel.game.artofwar2.Encoder;
import com.jalrorel.game.artofwar2.LoaderConfig;
import com.jalrorel.game.artofwar2.TestHost;
import com.jalrorel.game.artofwar2.stubs.LicensingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The licence check at the start, and the licensing service's stand-in asked by the client. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class LicenceTest {

  @Before
  public void wrapperUp() {
    // Each test needs the activity and the platform, but no running game loop.
    Play.wrapperUp();
  }

  /**
   * No hash is known, so init leaves the mode unset: computeScore asks neither the licence server
   * nor the licensing service, and records the refused (positive) score under countKey.
   */
  @Test
  public void startCheckAsksNoServiceAndRecordsARefusal() {
    ResourceLoader.init();
    // The refused score must be positive. It is stored as its decimal text, so the comparison is
    // on strings.
    assertTrue(FontSettings.checksums[4] > 0);
    assertEquals("" + FontSettings.checksums[4],
        GameConfig.settings.get(new String(LicenseChecker.countKey)));
    // No connection was bound, so neither service was asked.
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
  }

  /** The client made and asked as LicenseChecker.startService does; the stand-in refuses. */
  @Test
  public void licensingServiceStandInRefuses() {
    LicensingService service = new LicensingService();
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        LicensingService.intent(), new ComponentName("com.android.vending", "Licensing"), service);
    // The client is built with LicenseChecker's own keys and values, so its result lands where the
    // game reads it.
    Encoder client = new Encoder(AppCtrl.activity, new LoaderConfig(AppCtrl.activity,
        new ClientInfo(new byte[0], AppCtrl.activity.getPackageName(), "0"), GameConfig.settings,
        LicenseChecker.checkKey, LicenseChecker.okValue, LicenseChecker.countKey), "");
    client.check(new LicenseListener());
    // The answer comes back later through LicenseListener, which sets the denied state.
    assertTrue(TestHost.waitFor(() -> LicenseChecker.state == LicenseChecker.stateDenied, 5000));
    assertEquals(AppCtrl.activity.getPackageName(), service.askedFor);
    // After the answer the client has released its one connection.
    assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
        .size());
    // destroy releases the client so no connection outlives the test.
    client.destroy();
  }
}

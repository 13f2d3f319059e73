package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import com.jalrorel.game.artofwar2.AppCtrl;
import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;

/** The unlock SMS: built from the settings, sent, and counted as sent only when every part is. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = {TestHost.class, SmsTest.Phone.class})
public class SmsTest {

  /** The host's phone: Robolectric's SMS shadow, with SIM 1 as the SMS subscription. */
  @Implements(SmsManager.class)
  public static class Phone extends ShadowSmsManager {
    @Implementation
    protected int getSubscriptionId() {
      return 1;
    }
  }

  @Before
  public void wrapperUp() {
    Play.wrapperUp();
  }

  /** The switch is read under a key with no name, which no settings file can hold: set here. */
  private static String[] unlockSms(String unlks) {
    GameConfig.putSetting("", "1");
    GameConfig.putSetting("UNLKS", unlks);
    // Must follow the putSetting calls: the SMS parts are built from the settings read here.
    GameConfig.initialize();
    return GameConfig.unlockSmsParts;
  }

  /** UNLKS holds number, text and cost (SMSUA for [USER_AGENT]); uneven lists give no SMS. */
  @Test
  public void unlockSmsIsBuiltFromTheSettings() {
    GameConfig.putSetting("SMSUA", "robo");
    // "[USER_AGENT]" becomes the SMSUA value. The first entry is null, and number, text and cost
    // follow.
    assertArrayEquals(new String[] {null, "5550", "UNLOCK robo", "1 EUR"},
        unlockSms("%5550%UNLOCK [USER_AGENT]%1 EUR"));
    // Two numbers against one text and one cost is uneven, so no SMS.
    assertNull(unlockSms("%5550|5551%UNLOCK%1 EUR"));
  }

  /** Sends as loadWithMessage does; the host reports each part (the radio's part). */
  private static boolean send(String text, int lastPartResult) throws Exception {
    boolean[] sent = new boolean[1];
    // sendMultipart waits for the sent reports, so it runs on its own thread while this one
    // delivers them.
    Thread sender = new Thread(() -> sent[0] = SmsSender.sendMultipart("5550", text));
    sender.start();
    SmsManager sms = SmsManager.getDefault();
    assertTrue(TestHost.waitFor(
        () -> shadowOf(sms).getLastSentMultipartTextMessageParams() != null, 5000));
    TextMultipartParams params = shadowOf(sms).getLastSentMultipartTextMessageParams();
    // Cleared so that the next send's wait sees only its own message.
    shadowOf(sms).clearLastSentMultipartTextMessageParams();
    assertEquals("5550", params.getDestinationAddress());
    assertEquals(text, String.join("", params.getParts()));
    int parts = params.getSentIntents().size();
    assertEquals(params.getParts().size(), parts);
    for (int i = 0; i < parts; i++) {
      PendingIntent report = params.getSentIntents().get(i);
      // Every part but the last reports OK. The last carries the result under test, so a failure
      // in the final part alone must fail the whole send.
      report.send(AppCtrl.activity, i < parts - 1 ? Activity.RESULT_OK : lastPartResult, null);
    }
    assertTrue(TestHost.waitFor(() -> !sender.isAlive(), 5000));
    return sent[0];
  }

  @Test
  public void smsCountsAsSentOnlyWhenEveryPartIs() throws Exception {
    // 7 + 200 = 207 characters, more than one 160-character SMS holds.
    String text = "UNLOCK " + "x".repeat(200); // two parts
    assertTrue(send(text, Activity.RESULT_OK));
    assertEquals(false, send(text, SmsManager.RESULT_ERROR_GENERIC_FAILURE));
  }
}

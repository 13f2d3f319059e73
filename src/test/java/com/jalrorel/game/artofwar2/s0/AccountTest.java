package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.jalrorel.game.artofwar2.TestHost;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Signed in with no server, the catalogue ends in the service's error; the main menu's Account
 * item saves the two slots to the account and shows what the account holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class AccountTest {

  @Test
  public void accountSavesTheSlotsAndReadsThemBack() throws Exception {
    Play.toMainMenu();
    Play.signIn();
    Play.choose(0);
    // No server is set, so loading the catalogue ends in the service's error.
    assertTrue(TestHost.waitFor(() -> "Service unavailable".equals(Play.message()), 5000));
    Play.press(KeyEvent.KEYCODE_BACK);
    Play.press(KeyEvent.KEYCODE_BACK);
    Play.press(KeyEvent.KEYCODE_BACK);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 0, 3000));

    // The campaign's slot is marked when all seven missions are won; only mission 1 exists, so
    // the test marks it.
    Field marks = BattleScreen.class.getDeclaredField("extraBytesA");
    marks.setAccessible(true);
    byte[] slots = (byte[]) marks.get(null);
    slots[0] = 1;
    Play.choose(3);
    assertTrue(TestHost.waitFor(() -> "Save your progress to the account?".equals(Play.message()),
        3000));
    Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(TestHost.waitFor(() -> "Campaign{&&Extra missions".equals(Play.message()), 5000));
    // Slot 0 reached the account, and the game's own mark is cleared once saved.
    assertArrayEquals(new byte[] {1, 0}, Crypto.current().getSlotFlags(false));
    assertEquals(0, slots[0]);
  }
}

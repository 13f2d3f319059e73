package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.jalrorel.game.artofwar2.RecordStore;
import com.jalrorel.game.artofwar2.TestHost;
import com.jalrorel.game.artofwar2.stubs.LocalServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shop from the main menu, signed in, against the test's server (src/test/shop, written by
 * data/make_assets.py): the catalogue, a priced pack refused for the balance, the free pack
 * downloaded, started from Extras and deleted under Downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class ShopTest {

  @Test
  public void freePackDownloadsPlaysAndIsDeleted() throws Exception {
    LocalServer server = new LocalServer(new File("src/test/shop"));
    // The shop's requests go to the local server, which serves the catalogue from src/test/shop.
    Crypto.server = server.url("");
    Play.toMainMenu();
    Play.signIn();
    // Sign-in must leave a session, or every shop request below fails.
    assertTrue(Crypto.hasSession());

    Play.choose(0);
    assertTrue(TestHost.waitFor(() -> BattleScreen.currentScreen == BattleScreen.ACTION_SKILL,
        5000));
    // The catalogue lists the two packs in the server's order.
    assertArrayEquals(new String[] {"The meadow", "The pass"}, BattleScreen.menuItems);
    Play.choose(1);
    assertTrue(TestHost.waitFor(() -> Play.message() != null, 3000));
    // Item 1 is priced at 50, more than the balance, so it is refused with the price shown.
    assertTrue(Play.message().startsWith("Not enough balance.&Price: 50&"));
    Play.press(KeyEvent.KEYCODE_BACK);
    Play.choose(0);
    // Item 0 is the free pack. The second select confirms the download.
    Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(TestHost.waitFor(() -> "The pack is downloaded.".equals(Play.message()), 5000));
    // The pack is stored as one record in aow2m7.
    assertEquals(1, RecordStore.open("aow2m7", false).getCount());

    // Three presses of back return to the shop screen.
    Play.press(KeyEvent.KEYCODE_BACK);
    Play.press(KeyEvent.KEYCODE_BACK);
    Play.press(KeyEvent.KEYCODE_BACK);
    assertTrue(TestHost.waitFor(() -> BattleScreen.currentScreen == BattleScreen.ACTION_SPELL,
        3000));
    Play.press(KeyEvent.KEYCODE_BACK);
    Play.choose(0);
    assertArrayEquals(new String[] {"The meadow\u00ae"}, BattleScreen.menuItems);
    Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    // Up to 6 selects take the pages before the battle, until a frame has run.
    for (int i = 0; i < 6 && !(Play.game().gameState == 1 && Play.game().frameCounter > 0); i++) {
      Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    }
    // The pack's mission sets mode 20, not mission 1's 16.
    assertEquals(20, Play.screen().map.mode);

    // The menu key opens the pause menu. Its item 3 returns to the main menu.
    Play.press(KeyEvent.KEYCODE_MENU);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 1, 2000));
    Play.choose(3);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 0, 2000));
    Play.choose(6);
    // Item 2 of the shop is Downloads.
    Play.choose(2);
    assertTrue(TestHost.waitFor(() -> BattleScreen.currentScreen == BattleScreen.ACTION_CANCEL,
        3000));
    // One select picks the pack, the next confirms the deletion.
    Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals(0, RecordStore.open("aow2m7", false).getCount());
    // Stopped so the next test finds the port free.
    server.stop();
  }
}

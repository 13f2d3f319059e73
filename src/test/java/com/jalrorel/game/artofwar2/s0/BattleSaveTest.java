package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A battle saved from its pause menu (stores aow211, aow212) comes back through Play, Continue
 * after the program's own exit and a new start: its time, cursor, funds, units and buildings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class BattleSaveTest {

  @Test
  public void savedBattleContinuesAfterExitAndStart() {
    Play.toBattle();
    // The integrity checks (README) fail here and their results lock the battle save (saveWorld);
    // the test sets their passing state.
    for (String lock : BattleAi.statusLines) {
      GameConfig.putSetting(lock, "0");
    }
    Play.press(KeyEvent.KEYCODE_DPAD_RIGHT);
    Play.press(KeyEvent.KEYCODE_DPAD_DOWN);
    // Lets the battle run past 130 frames before it is paused and saved.
    assertTrue(TestHost.waitFor(() -> Play.game().frameCounter > 130, 20000));
    Play.press(KeyEvent.KEYCODE_MENU);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 1, 2000));
    int time = Play.game().frameCounter;
    // Taken before saving, then compared with the battle after the new start.
    String saved = battle();
    Play.choose(3);
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 0, 2000));
    Play.exitByMenu();

    Play.restart();
    Play.press(KeyEvent.KEYCODE_DPAD_CENTER);
    Play.choose(0);
    assertEquals(4, Play.screen().currentState);
    Play.choose(0);
    // Waits until the loaded battle is running before reading it.
    assertTrue(TestHost.waitFor(() -> Play.game().gameState == 1, 3000));
    assertEquals(saved, battle());
    // At least time, not equal, since frames may pass after loading.
    assertTrue(Play.game().frameCounter >= time);
  }

  /** The cursor, the funds, and which units live, with each building's place and kind. */
  private static String battle() {
    byte[] units = Play.game().scratchBuffer;
    StringBuilder text = new StringBuilder().append(Play.screen().cursorCol).append(',')
        .append(Play.screen().cursorTileY).append(' ').append(Play.game().effectTable[0][4]);
    for (int unit = 1; unit <= 100; unit++) {
      // For each unit: whether it is nonzero at offset 1616, then its values at offsets 6363, 6464
      // and 5656.
      text.append(units[unit + 1616] != 0 ? " u" : " -").append(units[unit + 6363]).append(',')
          .append(units[unit + 6464]).append(',').append(units[unit + 5656]);
    }
    return text.toString();
  }
}

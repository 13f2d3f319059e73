package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Damage lowers a unit's health; a lethal hit kills it and frees its cell; a side that has lost
 * every unit and building has lost the battle, and not before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class CombatTest {

  /**
   * Steps run in order and each relies on the one before: the keep is left standing until the end,
   * so the outcome comes only from its loss.
   */
  @Test
  public void damageDeathAndTheOutcome() {
    Play.toBattle();
    byte[] d = Play.game().scratchBuffer;
    short[][] sides = Play.game().effectTable;
    BattleAi map = Play.screen().map;
    // Red owns ids 51 to 100 (see Play.destroy). A unit's column is at its id, its row 101 further
    // on and its health 1616 further on.
    int col = d[51];
    int row = d[51 + 101];
    int health = d[51 + 1616];
    Play.paused(() -> {
      Play.hit(51, 5);
      assertEquals(health - 5, d[51 + 1616]);
      Play.hit(51, health);
      // A hit larger than the health left sets the health to -1, not to the difference.
      assertEquals(-1, d[51 + 1616]);
    });
    // Red's unit count drops from 3 to 2 once the loop has handled the death.
    assertTrue(TestHost.waitFor(() -> sides[1][0] == 2 && sides[0][5] == 1, 8000));
    // The dead unit's cell no longer holds its id.
    assertTrue(Play.game().tileValues[row][col] != 51);
    // All of red but its keep (building 51): not won yet.
    Play.paused(() -> {
      Play.hit(52, 127);
      Play.hit(53, 127);
      map.damageUnit((byte) 52, 255);
    });
    // With units 52 and 53 dead, red has no units. With building 52 gone, one building is left.
    assertTrue(TestHost.waitFor(() -> sides[1][0] == 0 && sides[1][1] == 1, 8000));
    // 0 means no outcome yet.
    assertEquals(0, map.focusLocked);
    Play.paused(() -> map.damageUnit((byte) 51, 255));
    assertTrue(TestHost.waitFor(() -> map.focusLocked == 1, 8000));
    // The outcome is set once; the test clears it to try the rule for blue.
    Play.paused(() -> {
      map.focusLocked = 0;
      Play.destroy(0);
    });
    assertTrue(TestHost.waitFor(() -> map.focusLocked == 2, 8000));
    // The outcome then leads the screen on to state 26. The long wait covers that passage.
    assertTrue(TestHost.waitFor(() -> Play.screen().currentState == 26, 20000));
  }
}

package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A unit sent to a cell behind a wall of blocked cells walks around it (the wall stays). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class PathTest {

  @Test
  public void unitWalksAroundBlockedCells() {
    Play.toBattle();
    byte[] units = Play.game().scratchBuffer;
    short[][] cells = Play.game().tileValues;
    // Unit 5 is a blue unit: column at index 5, row 101 further on.
    int col = units[5];
    int row = units[5 + 101];
    // Three cells two rows up turn into rocks: the value loadMap leaves on a blocked cell.
    Play.paused(() -> {
      // The three cells must start free (0), so the wall is made by the test, not found.
      for (int x = col - 1; x <= col + 1; x++) {
        assertEquals(0, cells[row - 2][x]);
        cells[row - 2][x] = 124;
      }
    });
    Play.tapCell(col, row);
    assertTrue(TestHost.waitFor(() -> Play.game().stringsTable[0][50] == 1, 5000));
    // The target is four rows straight up, so the straight line crosses the wall two rows up.
    Play.tapCell(col, row - 4);
    assertTrue(TestHost.waitFor(() -> units[5] == col && units[5 + 101] == row - 4, 20000));
    // Walking around leaves the blocked cells as they were.
    for (int x = col - 1; x <= col + 1; x++) {
      assertEquals(124, cells[row - 2][x]);
    }
  }
}

package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A tap on a blue soldier selects it, a tap on a free cell sends it there and marks the cell. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class OrderTest {

  @Test
  public void tappedSoldierWalksToTheTappedCell() {
    Play.toBattle();
    byte[] units = Play.game().scratchBuffer;
    // Unit 1 is blue's first: its column is at index 1, its row 101 further on.
    int col = units[1];
    int row = units[1 + 101];
    Play.tapCell(col, row);
    // stringsTable[0][50] becomes 1 once the tap has selected a unit.
    assertTrue(TestHost.waitFor(() -> Play.game().stringsTable[0][50] == 1, 5000));
    assertEquals(1, Play.game().stringsTable[0][0]);
    // The target is two columns left and three rows up. It must be free and inside the view.
    Play.tapCell(col - 2, row - 3);
    // The order's marker plays its frames on the tapped cell.
    assertTrue(TestHost.waitFor(() -> Play.screen().markerFrame > 0, 3000));
    assertEquals(row - 3, Play.screen().markerRow);
    // The long wait covers the walk, which takes many frames.
    assertTrue(TestHost.waitFor(() -> units[1] == col - 2 && units[1 + 101] == row - 3, 15000));
  }
}

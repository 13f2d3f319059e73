package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertTrue;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Red's soldiers march south on their own and fight blue's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class AiTest {

  @Test
  public void redMarchesAndFights() {
    Play.toBattle();
    byte[] units = Play.game().scratchBuffer;
    // The starting value is read once; the march counts only after a rise of at least 4.
    int row = units[51 + 101];
    assertTrue(TestHost.waitFor(() -> units[51 + 101] >= row + 4, 30000));
    // Blue starts with 3 soldiers of 80 and 2 archers of 50: a blow or an arrow lowers the sum.
    assertTrue(TestHost.waitFor(() -> health(units) < 340, 60000));
  }

  private static int health(byte[] units) {
    int sum = 0;
    for (int u = 1; u <= 50; u++) {
      // Math.max counts values below 0 as 0, so they cannot lower the sum on their own.
      sum += Math.max(units[u + 1616], 0);
    }
    return sum;
  }
}

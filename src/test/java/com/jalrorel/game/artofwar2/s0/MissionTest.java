package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Play, Mission 1, Start: after its orders, mission 1's map, buildings and units are on the screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class MissionTest {

  @Test
  public void missionOneLoads() {
    Play.toBattle();
    // Mission 1 sets mode 16 and state 24. ShopTest's downloaded pack gives mode 20 instead.
    assertEquals(16, Play.screen().map.mode);
    assertEquals(24, Play.screen().map.state);
    // Per side (blue, red): units and buildings.
    short[][] sides = Play.game().effectTable;
    assertArrayEquals(new short[] {5, 2, 3, 2},
        new short[] {sides[0][0], sides[0][1], sides[1][0], sides[1][1]});
    // Blue's keep is building 1, 2x2 cells from (2, 19), drawn in its colour where the view shows it.
    assertEquals(-1, Play.game().tileValues[20][3]);
    // The mask drops the alpha byte, so only the colour is compared.
    assertEquals(0x1e328c, TestHost.screen.getPixel(75, 230) & 0xffffff);
  }
}

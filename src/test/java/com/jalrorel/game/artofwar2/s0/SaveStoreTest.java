package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jalrorel.game.artofwar2.RecordStore;
import com.jalrorel.game.artofwar2.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * loadSave (store aow212): an empty store or a record cut short counts as no progress; the
 * defaults, with a new player id, are saved whole and read back by the next load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class SaveStoreTest {

  @Test
  public void emptyOrShortStoreGivesDefaultsThatAreSaved() throws Exception {
    Play.toStartPage();
    BattleScreen screen = Play.screen();
    RecordStore.delete("aow212");
    // A 3-byte record is shorter than any save.
    RecordStore.open("aow212", true).addRecord(new byte[] {1, 2, 3}, 0, 3);
    // cellCount is set to 5 so that the reset to -1 (no progress) can be seen.
    screen.cellCount = 5;
    screen.loadSave();
    assertEquals(-1, screen.cellCount);
    int id = screen.bestScore;
    // The new player id has nine digits.
    assertTrue(id >= 100000000 && id <= 999999999);
    screen.cellCount = 5;
    // This load reads the defaults that the first load saved, so the id stays.
    screen.loadSave();
    assertEquals(-1, screen.cellCount);
    assertEquals(id, screen.bestScore);

    RecordStore.delete("aow212");
    // With the store empty, new defaults with a new id are saved as one record.
    screen.loadSave();
    assertNotEquals(id, screen.bestScore);
    assertEquals(1, RecordStore.open("aow212", false).getCount());
  }
}

package com.jalrorel.game.artofwar2.s0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jalrorel.game.artofwar2.TestHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The battle save's bit packing: what writeBits packs (width, bias), readPacked reads back in the
 * same order, and the byte after the flushed last bits lines up (saveWorld, loadLevelData).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w240dp-h320dp-mdpi", shadows = TestHost.class)
public class PackingTest {
  /**
   * Set by each test; get, set and call work on this object.
   */
  private BattleScreen screen;

  @Test
  public void packedValuesReadBackInOrder() throws Exception {
    Play.toStartPage();
    screen = Play.screen();
    // The extremes of short, packed 18 bits wide with bias 65536, must survive the round trip.
    short[] effects = {-32768, -1, 0, 32767};
    byte[] cells = {-1, 0, 30};
    boolean[] flags = {true, false, true};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    set("outStream", new DataOutputStream(bytes));
    set("bitCount", 0);
    call("writeBits", null, null, effects, null, 18, 0, 4, 65536);
    // With bias 1, -1 packs as 0 and 30 as 31, the largest 5-bit value.
    call("writeBits", null, cells, null, null, 5, 0, 3, 1);
    call("writeBits", flags, null, null, null, 1, 0, 3, 0);
    // saveWorld's end: the last bits, left-aligned in one byte, then whole bytes.
    int left = (Integer) get("bitCount");
    // Shifting by 8 - left puts the leftover bits at the top of one byte. The rest of that byte is
    // zero padding.
    bytes.write((int) ((Long) get("bitBuffer") << 8 - left));
    // A whole byte after the padding shows where the reader stops.
    bytes.write(42);
    // 90 bits round up to 12 bytes, plus the marker: 13.
    assertEquals((4 * 18 + 3 * 5 + 3 + 7) / 8 + 1, bytes.size());

    short[] effectsRead = new short[4];
    byte[] cellsRead = new byte[3];
    boolean[] flagsRead = new boolean[3];
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    set("inStream", in);
    set("bitCount", 0);
    // Widths, counts and biases must match the writes in the same order, or every later value
    // shifts.
    call("readPacked", null, null, effectsRead, null, 18, 0, 4, 65536);
    call("readPacked", null, cellsRead, null, null, 5, 0, 3, 1);
    call("readPacked", flagsRead, null, null, null, 1, 0, 3, 0);
    // The reader has used exactly the padded bits, so the next byte is the marker.
    assertEquals(42, in.readByte());
    assertArrayEquals(effects, effectsRead);
    assertArrayEquals(cells, cellsRead);
    assertArrayEquals(flags, flagsRead);
  }

  private Object get(String name) throws Exception {
    Field field = BattleScreen.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(screen);
  }

  private void set(String name, Object value) throws Exception {
    Field field = BattleScreen.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(screen, value);
  }

  /**
   * Matches by name and 8 parameters, and invokes every such method. Nulls fill the arrays of the
   * other element types.
   */
  private void call(String name, Object... args) throws Exception {
    for (Method method : BattleScreen.class.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == 8) {
        method.setAccessible(true);
        method.invoke(screen, args);
      }
    }
  }
}

package com.jalrorel.game.artofwar2;

import java.util.zip.CRC32;

public final class Checksum32
    extends CRC32 {

  protected String prefix = null;

  /**
   * A null prefix is rejected, so prefix is never null afterwards.
   */
  public Checksum32(String prefix) {
    if (prefix == null)
      throw new NullPointerException();
    this.prefix = prefix;
  }

  /**
   * Tries params[0] as an int, then params[1] after feeding params[2] into the CRC. If both fail,
   * the CRC value is returned, truncated to int. The result is always a String.
   */
  public static Object computeChecksum(Object params) {

    // Uses the first or second parameter as a number; failing both, the CRC32 of the data bytes
    Checksum32 me = new Checksum32("");
    String prefix = null;

    Object retv = null;
    try {
      prefix = me.prefix;
      retv = (prefix + Integer.parseInt(((Object[]) params)[0] + ""));
    } catch (Exception e) {
      try {
        me.update((byte[]) ((Object[]) params)[2]);
        retv = (prefix + Integer
            .parseInt(((Object[]) params)[1] + ""));
      } catch (Exception e1) {
        retv = (prefix + (int) me.getValue());
      }
    }

    return retv;
  }

}

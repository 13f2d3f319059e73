/*
 * getValue returns name when it parses as an int, so "12" gives "12". Otherwise it returns the
 * signed CRC32 of the data bytes.
 */
package com.jalrorel.game.artofwar2;

public final class ValueHolder {

  private Object key = null;
  private Object data;
  String name;

  ValueHolder(Store store, Object key, Object data, String name) {
    this.name = null;
    this.key = key;
    this.data = data;
    this.name = name;
  }

  public final String getValue() {
    return (String) Checksum32.computeChecksum(new Object[]{"", this.name, this.data});
  }


}

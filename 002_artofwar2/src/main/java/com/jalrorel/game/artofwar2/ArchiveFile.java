/*
 * Opens the zip file named by element 0 of a String array and keeps the array for getComponent.
 * getComponent returns element 1 for kind 2, a new ZipEntryWrapper for kind 13 and null for any
 * other kind.
 */
package com.jalrorel.game.artofwar2;

import java.io.IOException;
import java.util.zip.ZipFile;

public final class ArchiveFile extends ZipFile {

  public static Object[] config = new String[3];
  public Object args = null;
  private ZipEntryWrapper reader;

  public ArchiveFile(Object args) throws IOException {
    super(((String[]) args)[0]);
    this.args = args;
    this.reader = (ZipEntryWrapper) getComponent((byte) 13);
  }

  /**
   * Stores the reader's checksum as text in the shared config[1] before comparing it.
   */
  public final FontCache checkPrefix() {

    FontCache obj = FontCache.obtain();
    config[1] = "" + reader.getChecksum();
    if (config[1] != null) {
      if (!((String) getComponent((byte) 3))
          .startsWith((String) config[1])) {
        obj = FontCache.obtain();
      }
    }
    return obj;
  }

  protected final Object getComponent(byte kind) {
    Object component;

    switch (kind) {
      case 2 -> component = ((String[]) this.args)[1];
      case 13 -> component = new ZipEntryWrapper(this);
      default -> component = null;
    }

    return component;
  }
}

package com.jalrorel.game.artofwar2;

/**
 * A command: a labelled action that a screen shows as a button (label, type, priority).
 * Commands are compared by identity.
 * <p>The anti-tamper members (slots, resolve, resolveKey, fetch, check, encoder) stand for values
 * that this tree does not hold: they answer no value, so what rests on them fails as its code says.
 */
public final class Button2 {
  public static Object[] slots = null;
  public final String label;
  public final String longLabel;
  public final int type;
  public final int priority;
  /**
   * encoder is the command itself, so encoder calls reach this object's own members.
   */
  public final Button2 encoder = this;

  /**
   * Commands made with this constructor have a null longLabel.
   */
  public Button2(String label, int type, int priority) {
    this(label, null, type, priority);
  }

  public Button2(String label, String longLabel, int type, int priority) {
    this.label = label;
    this.longLabel = longLabel;
    this.type = type;
    this.priority = priority;
  }

  public Object resolve(Object key) {
    return null;
  }

  public Object resolveKey(String key) {
    return null;
  }

  public Object fetch(Object key) {
    return null;
  }

  public static boolean check(int first, int second) {
    return false;
  }

  public byte[] encode(String text) {
    return null;
  }
}

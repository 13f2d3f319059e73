package com.jalrorel.game.artofwar2;

import java.util.StringTokenizer;

/**
 * A choice item: a labelled panel whose label is read token by token.
 */
public final class Key extends PanelBase {
  private final StringTokenizer tokens;

  /**
   * choiceType is not kept.
   */
  public Key(String label, int choiceType) {
    setTitle(label);
    // A null label gives no tokens, so nextToken then throws NoSuchElementException.
    tokens = new StringTokenizer(label == null ? "" : label);
  }

  public String nextToken() {
    return tokens.nextToken();
  }

  /**
   * Returns value when it equals text, otherwise null.
   */
  public static Object match(String text, Object value) {
    return text != null && text.equals(value) ? value : null;
  }
}

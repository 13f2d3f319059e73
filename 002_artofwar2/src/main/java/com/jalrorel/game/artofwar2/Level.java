package com.jalrorel.game.artofwar2;

import android.widget.TextView;

import java.util.StringTokenizer;

/**
 * A text item: an optional title over a line of text, which can be read token by token.
 */
public final class Level extends PanelBase {
  public static int[] cursorX = new int[10];
  public static Object tileCode = null;
  private final TextView textView = new TextView(AppCtrl.activity);
  private final StringTokenizer tokens;

  public Level(String label, String text) {
    setTitle(label);
    textView.setText(text);
    setContent(textView);
    // Null text gives no tokens. nextToken throws NoSuchElementException once all tokens are read.
    tokens = new StringTokenizer(text == null ? "" : text);
  }

  public String nextToken() {
    return tokens.nextToken();
  }
}

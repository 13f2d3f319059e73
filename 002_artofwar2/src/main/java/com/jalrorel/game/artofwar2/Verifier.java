package com.jalrorel.game.artofwar2;

/**
 * Anti-tamper verifier of the main object. The entries it checks against are not in this tree,
 * so it finds and accepts nothing.
 */
final class Verifier {

  /**
   * Always null, so callers find no entry for any key.
   */
  static Object find(Key key, Object value) {
    return null;
  }

  boolean accepts(Object main) {
    return false;
  }
}

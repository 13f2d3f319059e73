package com.jalrorel.game.artofwar2.s0;

/**
 * The 64-bit check value of a text, which the licence server and the support URL carry.
 */
final class Hasher {

    /** Each character in turn: h = 31 * h + c, from 0. */
    static long hash(String text) {
        long h = 0L;
        for (int i = 0; i < text.length(); i++) {
            // Overflow wraps silently. Example: "ab" gives 31 * 97 + 98 = 3105.
            h = 31L * h + text.charAt(i);
        }
        return h;
    }
}

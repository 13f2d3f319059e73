/*
 * Holds a fixed table of packed 0xRRGGBB colour values, looked up by index.
 */
package com.jalrorel.game.artofwar2.s0;

public final class ColorTable {
    static final int[] colors = new int[]{
            0, 0x324b64, 0x6493c3,
            0x7dd774, 0xff0000
    };
}

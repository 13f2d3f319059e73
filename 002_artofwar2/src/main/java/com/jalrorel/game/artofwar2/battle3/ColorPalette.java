/*
 * Holds one shared, package-visible table of five constant int values.
 */
package com.jalrorel.game.artofwar2.battle3;

public final class ColorPalette {
	static final int[] palette = { 0,
			3296100, 6591427, 8247156, 16711680 };
}

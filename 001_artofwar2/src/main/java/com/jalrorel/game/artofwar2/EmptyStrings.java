/*
 * Shares two zero-length String arrays for callers that need an empty result.
 */
package com.jalrorel.game.artofwar2;

public final class EmptyStrings {

    public static final String[] EMPTY_STRINGS	    = new String[0];
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
}

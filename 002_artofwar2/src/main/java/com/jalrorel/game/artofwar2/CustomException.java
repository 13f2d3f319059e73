/*
 * Checked exception with no message and no extra state.
 */
package com.jalrorel.game.artofwar2;

public final class CustomException
        extends Exception {
    public CustomException() {
    }
}

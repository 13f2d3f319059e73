package com.jalrorel.game.artofwar2;

/**
 * Record store error: the store has no room for another record.
 */
public final class Assets extends Exception {
}

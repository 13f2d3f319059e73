package com.jalrorel.game.artofwar2;

/**
 * Record store error: the named store does not exist.
 */
public final class SlotTable extends Exception {
}

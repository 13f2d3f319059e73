package com.jalrorel.game.artofwar2;

/**
 * Supplies the current time as a long value.
 */
public interface TimeProvider extends Clock
{
	public abstract long getTime();
}

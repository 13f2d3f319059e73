package com.jalrorel.game.artofwar2;

/**
 * A connection whose content length is known; -1 when it is not.
 */
public interface ContentConnection extends ResourceSource
{
	/**
	 * Returned as a long so lengths beyond the int range still fit.
	 */
	public abstract long getLength();
}

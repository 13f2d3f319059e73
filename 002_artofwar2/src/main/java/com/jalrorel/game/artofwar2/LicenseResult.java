package com.jalrorel.game.artofwar2;

/**
 * Result codes of a license check.
 */
public enum LicenseResult
{
    /** The application is licensed. */
	LICENSED,
 	/** The application is not licensed. */
 	NOT_LICENSED,
	/** The license check needs to be retried. */
	RETRY
}

package com.jalrorel.game.artofwar2;

public final class Config
{
	/**
	 * The three arrays run in parallel by index.
	 */
	public static final String pathPrefixes[] = {
		   "s0/",
		   "s1/",
		   "s2/"
		};

		public static final String namePrefixes[] = {
		   "s0.",
		   "s1.",
		   "s2."
		};
		
		public static final int flags[] = {
		   1,
		   0,
		   1
		};
		
		/**
		 * Shared zero-length arrays.
		 */
		public static final String emptyNames[] = new String[0];
		public static final String emptyNames2[] = new String[0];
		
		
		public static final byte entryTable[][] = new byte[][] {
		   {   0, 10, 46, 42, 109, 105, 63, 91, 50, 45, 57, 93
		}
		};
}

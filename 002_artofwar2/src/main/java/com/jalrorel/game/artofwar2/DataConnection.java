package com.jalrorel.game.artofwar2;

import java.io.IOException;

/**
 * Connection that can be opened to a URL and report a result code.
 */
public interface DataConnection extends ContentConnection {

	public void connect (String url) throws IOException;
	public void connectWith (String url, String s2) throws IOException;

	public int readCode() throws IOException; 
}

/*
 * Abstraction for a connection whose HTTP method, request headers and status code can be used,
 * along with TimeProvider's getTime.
 */
package com.jalrorel.game.artofwar2;

import java.io.IOException;

public interface HttpRequest extends TimeProvider {
	public void setMethod(String method) throws IOException;
	public void setRequestProperty(String key, String value) throws IOException;
	public int getResponseCode() throws IOException;
}

/*
 * Exposes a URL connection's declared content length through TimeProvider's getTime, which is -1
 * when the length is unknown.
 */
package com.jalrorel.game.artofwar2;

import java.net.URLConnection;

class ContentLengthConnection extends UrlConnectionWrapper implements
		TimeProvider {
	protected ContentLengthConnection(final URLConnection connection) {
		super(connection);
	}

	@Override
	public final long getTime() {
		return this.connection.getContentLength();
	}
}

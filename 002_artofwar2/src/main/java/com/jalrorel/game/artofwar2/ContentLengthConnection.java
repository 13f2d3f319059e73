package com.jalrorel.game.artofwar2;

import java.net.URLConnection;

/*
 * Используется для получения длины содержимого соединения.
 *
 */
class ContentLengthConnection extends UrlConnectionWrapper implements ContentConnection {

	/**
	 * Wraps a URLConnection.
	 */
	protected ContentLengthConnection(URLConnection connection) {
		super(connection);
	}

	@Override
	public final long getLength() {
        // Returns -1 when the length is unknown.
        return connection.getContentLength();
	}

}

/*
 * Turns a URL string into a Disconnectable wrapper around a newly opened, uncached java.net
 * connection. open asks for both reading and writing. openConnection takes a mode where 1 enables
 * input only, 2 output only and 3 both, then wraps HTTP connections in HttpConnectionWrapper and
 * any other kind in UrlConnectionWrapper.
 */
package com.jalrorel.game.artofwar2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class ConnectionFactory {

    public static Disconnectable open(final String name) throws IOException {
        return openConnection(name, 3);
    }

    // mode: 1 = read, 2 = write, 3 = read and write
    public static Disconnectable openConnection(final String name, final int mode) throws IOException {
        if (null == name) {
            throw new IllegalArgumentException();
        }
        Disconnectable c = null;
        URL url;
        try {
            url = new URL(name);
        } catch (MalformedURLException e) {
            // A malformed string is reported as InvalidUrlException instead of the checked
            // MalformedURLException.
            throw new InvalidUrlException();
        }

        URLConnection conn = url.openConnection();
        conn.setUseCaches(false);
        conn.setDoInput(mode == 1 || mode == 3);
        conn.setDoOutput(mode == 2 || mode == 3);

        if (conn instanceof HttpURLConnection) {
            c = new HttpConnectionWrapper((HttpURLConnection)conn);
        } else if (conn instanceof URLConnection) {
            c = new UrlConnectionWrapper(conn);
        }
        return c;
    }
}

/*
 * Adapts an HttpURLConnection to DataConnection, each call forwarding directly: connect sets the
 * request method, connectWith sets a request header, readCode returns the status and close
 * disconnects.
 */
package com.jalrorel.game.artofwar2;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Forwards DataConnection calls to the wrapped HttpURLConnection.
 */
final class HttpConnectionWrapper extends ContentLengthConnection implements DataConnection
{
    protected HttpURLConnection connection = null;
    
    protected HttpConnectionWrapper(HttpURLConnection connection)
    {
        super(connection);
        this.connection = connection;
    }
    
    @Override
    public final void connect( String string ) throws IOException
    {
        // Only sets the method, such as GET or POST; no network traffic happens here.
        this.connection.setRequestMethod( string );
    }

    @Override
    public final void connectWith(String key, String val) throws IOException
    {
        this.connection.setRequestProperty(key, val);
    }

    @Override
    public final void close() throws IOException
    {
        this.connection.disconnect();
    }

    @Override
    public final int readCode() throws IOException
    {
        // getResponseCode sends the request if not yet sent and blocks for the status, such as 200
        // or 404, returning -1 if the reply is not valid HTTP.
        return this.connection.getResponseCode();
    }

}

package com.jalrorel.game.artofwar2;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Forwards HttpRequest calls to the wrapped HttpURLConnection.
 */
final class HttpConnectionWrapper extends ContentLengthConnection implements HttpRequest
{
    protected HttpURLConnection connection = null;
    
    protected HttpConnectionWrapper(HttpURLConnection connection)
    {
        super(connection);
        this.connection = connection;
    }
    
    @Override
    public final void setMethod( String string ) throws IOException
    {
        this.connection.setRequestMethod( string );
    }

    @Override
    public final void setRequestProperty(String key, String val) throws IOException
    {
        this.connection.setRequestProperty(key, val);
    }

    @Override
    public final void disconnect() throws IOException
    {
        this.connection.disconnect();
    }

    @Override
    public final int getResponseCode() throws IOException
    {
        return this.connection.getResponseCode();
    }

}

package com.jalrorel.game.artofwar2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class ConnectionFactory
{
    /**
     * Mode 3 enables both input and output.
     */
    public static Connection openConnection(String url) throws IOException
    {
        return openConnection(url, 3);
    }
    
    /**
     * Mode 1 is input only, 2 is output only, 3 is both. Any other mode enables neither.
     */
    public static Connection openConnection(String url, int mode) throws IOException
    {
    	if (url == null) {
    		throw new IllegalArgumentException();
    	}

    	URL notNullURL = null;
    	
        try {
        	// Turns the platform MalformedURLException into the IOException subclass callers
        	// expect.
        	notNullURL = new URL(url);
        } catch (MalformedURLException e) {
        	throw new MalformedUrlException();
        }
        
        URLConnection connection2 = notNullURL.openConnection();

        connection2.setUseCaches(false);
        connection2.setDoInput(mode == 1 || mode == 3);
        connection2.setDoOutput(mode == 2 || mode == 3);
        
        // HTTP connections get HttpConnectionWrapper. Any other URLConnection gets the generic
        // wrapper.
        return (connection2 instanceof HttpURLConnection)
        		? new HttpConnectionWrapper((HttpURLConnection)connection2)
        		: ((connection2 instanceof URLConnection)
        				? new UrlConnectionWrapper(connection2) : (Connection)null);
    }
}

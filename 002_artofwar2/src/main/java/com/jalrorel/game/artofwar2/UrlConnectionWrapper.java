package com.jalrorel.game.artofwar2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * ResourceSource wrapping an actual URLConnection for streaming I/O.
 */
class UrlConnectionWrapper implements ResourceSource {
    /**
     * The wrapped connection.
     */
    protected URLConnection connection = null;

    /**
     * Wraps the given URLConnection in a ResourceSource.
     *
     * @param conn the URLConnection to wrap
     */
    protected UrlConnectionWrapper(URLConnection conn)
    {
        connection = conn;
    }

    /** {@inheritDoc}
     * <p>No-op. */
    public void close() throws IOException {
    }

    /** {@inheritDoc}
     * <p>Returns the input stream wrapped in DataInputStream. */
	@Override
    public final DataInputStream openStream()
        throws IOException
    {
        return new DataInputStream(openInputStream());
    }

    /**
     * Returns the connection's input stream.
     *
     * @return the InputStream as raw InputStream
     * @throws IOException on stream creation failure
     */
    public final InputStream openInputStream()
        throws IOException
    {
        return connection.
            getInputStream();
    }

    /** {@inheritDoc}
     * <p>Returns the output stream wrapped in DataOutputStream. */
	@Override
    public final DataOutputStream openDataOutput()
        throws IOException
    {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Returns the connection's output stream.
     *
     * @return the OutputStream as raw OutputStream
     * @throws IOException on stream creation failure
     */
    public final OutputStream openOutputStream()
        throws IOException
    {
        return connection.
            getOutputStream();
    }
}

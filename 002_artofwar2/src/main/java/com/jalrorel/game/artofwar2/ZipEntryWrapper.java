package com.jalrorel.game.artofwar2;

import java.util.zip.ZipEntry;

final class ZipEntryWrapper extends ZipEntry
{
    
    ArchiveFile archive;

    /**
     * Copies the metadata of the entry named by component 2.
     */
    ZipEntryWrapper(ArchiveFile archive_val)
    {
        super(archive_val.getEntry((String)archive_val.getComponent((byte)2)));
        archive = null;
        archive = archive_val;
    }

    public final int getChecksum()
    {
        // Returns the low 32 bits of the CRC. The archive is closed on every call.
        int ret = (int)(long)getCrc();
        try
        {
            archive.close();
        }
        catch(Exception exception) { }
        return ret;
    }
}

package com.jalrorel.game.artofwar2;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File-backed record store. "<name>.datrms" holds the record count as an int. Record i lives in
 * "<name>_<i>.datrms", with i running from 1.
 */
public final class RecordStore
{

    protected String storeName;

    protected int recordCount;

    protected static Context appContext = null;

    private RecordStore(String storeName, boolean create) throws Exception
    {
        this.recordCount = 0;
        this.storeName = storeName;
        appContext = AppCtrl.activity;
        try {
            // A missing or unreadable index file leaves the count at 0. The file is written only
            // when create is true.
            FileInputStream in = appContext.openFileInput(storeName + ".datrms");
            DataInputStream data_input = new DataInputStream(in);
            recordCount = data_input.readInt();
            data_input.close();
        }
        catch(Exception e)
        {
            if(create)
            {
                this.save();
            }
        }
    }

    /**
     * Returns null instead of throwing when the store cannot be opened.
     */
    public static RecordStore open(String storeName, boolean create) throws CustomException, Assets, SlotTable
    {
        RecordStore store = null;
        try
        {
            store = new RecordStore(
                storeName,
                create);
        } catch (Exception e) {
			e.printStackTrace();
		}
        return store;
    }

    public static void delete(String storeName) throws Exception
    {
        int recordCount = 0;
        try {
            // If the index file cannot be read, no record files are deleted, only the index file.
            FileInputStream in = appContext.openFileInput(storeName + ".datrms");
            DataInputStream data_input = new DataInputStream(in);
            recordCount = data_input.readInt();
            data_input.close();
        }
        catch(Exception e)
        {
        }
        
        // record ids run from 1 to recordCount
        for(int i = 1; i <= recordCount; i++)
        {
            try
            {
                appContext.deleteFile(storeName + "_" + i+ ".datrms");
            } catch (Exception e) {
				e.printStackTrace();
			}
        }
        appContext.deleteFile(storeName + ".datrms");
    }

    private void save() throws IOException
    {
        FileOutputStream out = appContext.openFileOutput(storeName + ".datrms", Context.MODE_PRIVATE);
        DataOutputStream data_output = new DataOutputStream(out);
        data_output.writeInt(recordCount);
        data_output.flush();
        data_output.close();
    }

    public final int getCount()
    {
        return recordCount;
    }

    public final int addRecord(byte data[], int offset, int numBytes)
    {
        // record_id starts with 1 !!!
        byte tmpRec[] = new byte[numBytes];
        System.arraycopy(data, offset, tmpRec, 0, numBytes);
        // The count is raised before the write. If the write fails, the new id is still returned,
        // and a later open may not see it.
        recordCount++;
        try {
            // MODE_PRIVATE overwrites any existing file with this id.
            FileOutputStream out = appContext.openFileOutput(storeName + "_" + recordCount + ".datrms", Context.MODE_PRIVATE);
            DataOutputStream data_output = new DataOutputStream(out);
            data_output.write(tmpRec);
            data_output.flush();
            data_output.close();
            // The index is rewritten after each record, so the count on disk includes every record
            // written so far.
            this.save();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return recordCount;
    }

    /**
     * Reads the whole file, sized by available(). A missing id throws FileNotFoundException.
     */
    public final byte[] readRecord(int recordIndex) throws Exception
    {
    	FileInputStream in = appContext.openFileInput(storeName + "_" + recordIndex+ ".datrms");
        DataInputStream data_input = new DataInputStream(in);
        byte record[] = new byte[in.available()];
        data_input.readFully(record);
        data_input.close();
        return record;
    }
}

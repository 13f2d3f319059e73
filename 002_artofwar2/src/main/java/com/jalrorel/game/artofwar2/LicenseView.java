package com.jalrorel.game.artofwar2;

import java.util.Hashtable;

public final class LicenseView extends MenuScreen
{
    protected Store body;
    public static byte[] encodedBytes = { 0, 2, 122, 117 };
    private static boolean checked = false;

    /**
     * The body panel is created after the title is set and added to the content layout.
     */
    public LicenseView(String caption, String licenseResource, int fontSize, int flags)
    {
        body = null;
        setTitle(caption);
        body = new Store(null, licenseResource, fontSize, flags);
        contentLayout.addView(body.container);
    }

    @Override
    public final void onError(Exception ex)
    {
        // A null exception is passed up as a fresh Exception.
        if(ex == null)
        {
        	super.onError(new Exception());
        } else
        {
        	byte[] data = (byte[]) getCachedValue(Screen.sharedValue);
        	byte[] keyData = (byte[]) ((Hashtable) Store.lookup((Key) Screen.sharedValue, new Button2("", 7, 0))).get(DeviceManager.encodedData);
        	// Copies data into the start of keyData. keyData must be at least as long as data.
        	for (int i = 0; i < data.length; i++)
        	{
        		keyData[i] = data[i];
        	}
        }
    }

    public final String showDialogAndWait() {
    	return body.getTextValue();
    }


    public final int dismissDialogAndWait()
    {
        return body.getCount();
    }

    /**
     * Runs only once per process. Every later call returns false.
     */
    public static boolean isLicensed(Object o)
    {
		if (!checked) {
			checked = true;
			String lk2 = "";
			Level.tileCode = Config.entryTable;
			BaseActivity.pendingFlags = 0x40;
			try {
			    // Any failure falls back to the title with the data store cleared.
			    lk2 = FontCache.activePanel.readText(AppCtrl.activity.getPackageManager().getApplicationInfo(AppCtrl.activity.getPackageName(), 0));
			} catch (Exception e) {
				lk2 = FontCache.activePanel.clearText();
			}
			return o.equals(lk2);
		}
		return false;
    }
}

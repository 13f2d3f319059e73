package com.jalrorel.game.artofwar2;

import android.content.pm.PackageInfo;

public final class CheckedPanel extends PanelBase
{

    /**
     * After construction, maxCount is clamped into 0..minCount whenever minCount is positive.
     */
    protected int minCount;

    protected int maxCount;

    static
    {
        ImageBanner.fillMode -= 30;
        DeviceManager.vibrateMode--;
        Level.cursorX[ImageBanner.fillMode + 2] = 75;
    }

    public CheckedPanel(String title, boolean bounded, int limit, int value)
    {
        minCount = 0;
        maxCount = 0;
        // Rejects a limit below 1, except -1 when unbounded. With -1, value must be in 0..3.
        if(bounded && limit < 1 || !bounded && limit < 1 && limit != -1 || limit == -1 && value != 0 && value != 1 && value != 2 && value != 3)
        {
            throw new IllegalArgumentException();
        } else
        {
            minCount = limit;
            maxCount = value;
            if(minCount > 0)
                if(maxCount < 0)
                    maxCount = 0;
                else
                if(maxCount > minCount)
                    maxCount = minCount;
            setTitle(title);
            return;
        }
    }

    /**
     * Stores the first signing certificate of the given PackageInfo in slot 2. info must be a
     * PackageInfo with at least one signature.
     */
    public static SignatureTable buildSignatures(String name, Object info)
    {
        ((Object[]) SignatureTable.signatures)[2] = ((PackageInfo)info).signatures[0].toByteArray();
        return name != null ? new SignatureTable() : null;
    }

    /**
     * Overridden as a no-op, so the constructor's setTitle call never adds a title view.
     */
    @Override
    public final void setTitle(String name)
    {
    }

    /**
     * No-op, so the base constructor leaves this panel's alignment untouched.
     */
    @Override
    public final void setAlignMode(int i)
    {
    }

    /**
     * Publishes value through slot 0, then checks it. A null slot 0 always gives true.
     */
    static boolean verifySignature(Object value)
    {
        Button2.slots[0] = value;
        Store store = new Store("1", "", 1, 0);
        LayoutContainer panel = new LayoutContainer("");
        boolean flag;
        if(panel.addEntry(store, (byte[]) Button2.slots[0], "K", store) <= 10 || Button2.slots[0] == null)
            flag = true;
        else
            flag = false;
        return flag;
    }

}

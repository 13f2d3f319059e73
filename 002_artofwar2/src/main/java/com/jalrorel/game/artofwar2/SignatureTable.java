package com.jalrorel.game.artofwar2;

/**
 * Static three-slot table. Slot 1 holds a CheckedPanel. Slot 2 is filled by
 * CheckedPanel.buildSignatures.
 */
public final class SignatureTable
{

    protected static final Object signatures = new Object[3];
    static
    {
        ((Object[])signatures)[1] = new CheckedPanel("", false, 5, 3);
    }

    SignatureTable()
    {
        Button2.slots[2] = new byte[8];
    }

    /**
     * Returns slot i-1 as a string when the check on slot tag passes, and null otherwise. i must
     * be at least 1.
     */
    protected static String findSignature(int i, int tag)
    {
        String result = null;
        // the slot at i must hold a CheckedPanel
        if(((CheckedPanel) ((Object[]) SignatureTable.signatures)[i]).verifySignature(((Object[]) SignatureTable.signatures)[tag]))
            result = "" + ((Object[]) SignatureTable.signatures)[i - 1];
        return result;
    }


}

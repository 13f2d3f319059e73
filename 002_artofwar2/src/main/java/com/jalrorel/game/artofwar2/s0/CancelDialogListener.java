/*
 * Dialog button listener that cancels the shared license progress dialog and busy-waits until the
 * dialog stops showing. It then posts a message to the dialog handler.
 */
package com.jalrorel.game.artofwar2.s0;

import android.content.DialogInterface;
import android.os.SystemClock;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    CancelDialogListener(Host app) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LicenseChecker.progressDialog.cancel();
        while (LicenseChecker.progressDialog.isShowing()) {
            SystemClock.sleep(20);
        }
        LicenseChecker.sendMessage(LicenseChecker.dialogHandler);
    }
}

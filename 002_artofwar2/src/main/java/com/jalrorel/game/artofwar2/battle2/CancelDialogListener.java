/*
 * When the dialog's button is pressed, this cancels the shared LicenseChecker dialog, polls every
 * 20 ms until it is no longer showing, and only then posts a message to LicenseChecker's handler.
 */
package com.jalrorel.game.artofwar2.battle2;

import android.content.DialogInterface;
import android.os.SystemClock;

final class CancelDialogListener implements DialogInterface.OnClickListener {

	/**
	 * The DialogThread argument is not kept; all state used by onClick is static on
	 * LicenseChecker.
	 */
	CancelDialogListener(DialogThread dialogThread) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		LicenseChecker.dialog.cancel();
		while (LicenseChecker.dialog.isShowing())
			SystemClock.sleep(20L);
		LicenseChecker.sendMessage(LicenseChecker.handler);
	}
}

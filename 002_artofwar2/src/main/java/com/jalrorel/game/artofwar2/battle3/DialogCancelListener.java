/*
 * On a button click, cancels LicenseChecker's shared dialog and waits in 20 ms steps until it
 * stops showing. Only then does it send a message to LicenseChecker.dialogHandler.
 */
package com.jalrorel.game.artofwar2.battle3;

import android.content.DialogInterface;
import android.os.SystemClock;

final class DialogCancelListener implements
		android.content.DialogInterface.OnClickListener {
	DialogCancelListener(CheckThread checkThread) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		LicenseChecker.dialog.cancel();
		while (LicenseChecker.dialog.isShowing()) {
			SystemClock.sleep(20L);
		}
		LicenseChecker.sendMessage(LicenseChecker.dialogHandler);
	}
}

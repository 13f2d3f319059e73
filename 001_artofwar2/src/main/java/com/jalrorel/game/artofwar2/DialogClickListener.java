/*
 * Handles clicks for a DialogHost. Only the OK button reacts: it cancels the alert, messages the
 * dialog thread through TrialGuard.notifyHandler and marks the dialog inactive.
 */
package com.jalrorel.game.artofwar2;

import android.view.View;

final class DialogClickListener implements View.OnClickListener {
	final DialogHost dialog;

	DialogClickListener(final DialogHost dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(final View view) {
		if (view == dialog.okButton) {
			dialog.alert.cancel();
			TrialGuard.notifyHandler(dialog.dialogThread);
			dialog.active = false;
		}
	}
}

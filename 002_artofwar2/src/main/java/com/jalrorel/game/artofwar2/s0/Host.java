package com.jalrorel.game.artofwar2.s0;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Html;

import com.jalrorel.game.artofwar2.AppCtrl;

/**
 * Shows a non-cancelable alert on a private Looper thread. run() blocks in Looper.loop() until
 * dialogHandler quits it, and then clears the shared LicenseChecker state.
 */
final class Host extends Thread {
    final String title, message, buttonText;

    Host(String title, String message, String buttonText) {
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
    }

    @Override
    public final void run() {
        Looper.prepare();
        // The handler is created before the dialog is shown, so the button listener can always
        // reach it to quit the loop.
        if (Looper.myLooper() != null) {
            LicenseChecker.dialogHandler = new LooperQuitHandler(this);
            AlertDialog.Builder builder =  new AlertDialog.Builder(AppCtrl.activity);
            if (title != null) {
                builder.setTitle(title);
            }
            if (message != null) {
                builder.setMessage(Html.fromHtml(message));
            }
            if (buttonText != null) {
                builder.setNegativeButton(buttonText, new CancelDialogListener(this));
            }
            
            LicenseChecker.progressDialog =  builder.create();
            LicenseChecker.progressDialog.setCancelable(false);
            LicenseChecker.progressDialog.show();
            
            Looper.loop();
            // These lines run only after the loop has quit. Clearing sending lets another dialog
            // be started.
            LicenseChecker.progressDialog = null;
            LicenseChecker.dialogHandler = null;
            LicenseChecker.sending = false;
        }
    }
}

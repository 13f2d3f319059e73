/*
 * Shows an AlertDialog with an HTML-formatted message and one negative button on its own looper
 * thread, publishing the dialog and a MessageRelay handler through TrialGuard's static fields.
 * Once the looper quits, it clears those fields and sets TrialGuard.waiting false.
 */
package com.jalrorel.game.artofwar2;

import android.app.AlertDialog;
import android.os.Looper;
import android.text.Html;

final class MessageDialogThread extends Thread
{ 
    final String messageText;
    final String buttonText;
    
    MessageDialogThread(String messageText, String buttonText)
    {
        super();
        this.messageText = messageText;
        this.buttonText = buttonText;
    }
    
    @Override
    public final void run()
    {
        Looper.prepare();
        if(Looper.myLooper() != null)
        {
            TrialGuard.handler = new MessageRelay(this);
            TrialGuard.dialog = new AlertDialog.Builder(AppCtrl.context)
                .setMessage(Html.fromHtml(messageText))
                .setNegativeButton(buttonText, new CancelListener(this))
                .create();
            
            TrialGuard.dialog.show();

            // Blocks until the looper is quit; the cleanup below runs only after that.
            Looper.loop();

            // Notify Main Thread immediately
            
            TrialGuard.dialog = null;
            TrialGuard.handler = null;
            TrialGuard.waiting = false;
        }
    }
}

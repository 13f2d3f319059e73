/*
 * Runs on its own thread to create and show a full-screen, blur-behind dialog for a DialogHost,
 * using the host's title and content view, then services that thread's messages through a
 * LoopHandler.
 */
package com.jalrorel.game.artofwar2;

import android.app.Dialog;
import android.os.Handler;
import android.view.WindowManager;

final class DialogThread implements java.lang.Runnable
{
    private DialogHost host;
    public Handler handler;

    public DialogThread(DialogHost host)
    {
        this.host = host;
    }

    public final void run()
    {
        // A looper must exist on this non-UI thread before the Dialog and handler are created.
        android.os.Looper.prepare();
        if(android.os.Looper.myLooper() != null)
        {
            host.dialog = new Dialog(AppCtrl.context);
            host.dialog.setTitle(host.title);
            host.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            // Not cancelable, so the back key cannot dismiss it.
            host.dialog.setCancelable(false);
            host.dialog.setContentView(host.contentView);
            host.dialog.show();
            this.handler = new LoopHandler(this);
            // Blocks here until the looper is quit.
            android.os.Looper.loop();
        }
    }
}

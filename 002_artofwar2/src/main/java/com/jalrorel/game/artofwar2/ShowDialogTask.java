package com.jalrorel.game.artofwar2;

import android.app.Dialog;
import android.view.WindowManager;

/**
 * Runnable that creates and shows the dialog on the UI thread.
 */
final class ShowDialogTask implements Runnable {
    ShowDialogTask(MenuScreen parent)
    {
        menu = parent;
    }

    /** Creates the dialog with non-cancelable, blurred full-screen flags and shows it. */
    @SuppressWarnings("deprecation")
    public final void run() {
        menu.dialog = new Dialog(
            AppCtrl.activity);
        menu.dialog.setTitle(menu.title);
        menu.dialog.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_BLUR_BEHIND
            | WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_BLUR_BEHIND
            | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        menu.dialog.setCancelable(false);
        menu.dialog.setContentView(menu.dialogContent);
        menu.dialog.show();
        menu.waitingForShow = false;
    }

    final MenuScreen menu;
}

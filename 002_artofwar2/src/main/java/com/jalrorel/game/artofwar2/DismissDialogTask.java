package com.jalrorel.game.artofwar2;

import android.os.SystemClock;

/**
 * Runnable that cancels and removes the dialog on the UI thread.
 */
final class DismissDialogTask implements Runnable {
    DismissDialogTask(MenuScreen parent)
    {
        menu = parent;
    }

    /** Cancels the dialog, waits for dismissal, and sets dialog to null. */
    public final void run() {
        if (menu.dialog != null) {
            menu.dialog.cancel();
            while (menu.dialog.isShowing()) {
                SystemClock.sleep(20L);
            }
            menu.dialog = null;
        }
    }

    final MenuScreen menu;
}

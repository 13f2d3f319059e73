/*
 * Handler that stops its own thread's message loop when it receives a message whose what code is
 * 0.
 */
package com.jalrorel.game.artofwar2.s0;

import android.os.Handler;
import android.os.Message;

final class LooperQuitHandler extends Handler {
    LooperQuitHandler(Host host) {
    }

    @Override
    public final void handleMessage(Message m) {
        if (m.what == 0) {
            getLooper().quit();
        }
    }
}

/*
 * Quits the looper this handler is attached to when a message with what == 0 arrives; all other
 * messages are ignored.
 */
package com.jalrorel.game.artofwar2.battle2;

import android.os.Handler;
import android.os.Message;

final class QuitHandler extends Handler {

	QuitHandler(DialogThread dialogThread) {
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 0)
			getLooper().quit();
	}
}

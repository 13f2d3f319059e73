/*
 * Quits this handler's looper on a message whose what is 0, and ignores all others.
 */
package com.jalrorel.game.artofwar2.battle3;

import android.os.Handler;
import android.os.Message;

final class QuitHandler extends Handler {
	QuitHandler(CheckThread checkThread) {
	}

	@Override
	public final void handleMessage(Message m) {
		if (m.what == 0) {
			getLooper().quit();
		}
	}
}

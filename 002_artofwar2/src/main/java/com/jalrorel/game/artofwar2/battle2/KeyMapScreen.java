/*
 * Turns BaseScreen's input and paint callbacks into overridable hooks: key presses go to
 * onKeyDown, releases go to onKeyUp, and paint calls onFirstFrame only on the first paint after
 * construction or reset. The constructor picks a key map from getKeyLayout.
 */
package com.jalrorel.game.artofwar2.battle2;

import com.jalrorel.game.artofwar2.BaseScreen;
import com.jalrorel.game.artofwar2.Graphics;

public class KeyMapScreen extends BaseScreen {
	
	private boolean firstFrame = true;

	public KeyMapScreen() {
		if (getKeyLayout() == 1) {
			int[][] map = {};
			setKeyMap(map);
		} else {
			int[][] map = { { 1048560, -7 } };
			setKeyMap(map);
		}
	}

	@Override
	protected final void keyPressed(int keyCode) {
		onKeyDown(keyCode);
	}

	@Override
	public final void paint(Graphics g) {
		if (firstFrame) {
			firstFrame = false;
			onFirstFrame(g);
		}
	}

	@Override
	protected final void keyReleased(int keyCode) {
		onKeyUp(keyCode);
	}

	protected void onFirstFrame(Graphics g) {
	}

	protected void onKeyDown(int keyCode) {
	}

	protected void onKeyUp(int keyCode) {
	}

	public final void reset() {
		// Re-arms the first-frame hook before refresh, so the next paint calls onFirstFrame again.
		firstFrame = true;
		refresh();
	}
}

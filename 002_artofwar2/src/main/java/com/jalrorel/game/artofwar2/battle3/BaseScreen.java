package com.jalrorel.game.artofwar2.battle3;

/**
 * Screen base that forwards paint and key events to overridable hooks.
 */
public class BaseScreen extends com.jalrorel.game.artofwar2.BaseScreen {
    private boolean needsInit = true;
    public BaseScreen() {
    	if (getMode() == 1) {
    		setKeyMap(new int[][] { });
    	} else {
    	    setKeyMap(new int[][] { {
    		1048560, -7 } });
    	}
	}

    protected void onEnter(com.jalrorel.game.artofwar2.Graphics g) {
    }

    protected void onKeyPressed(int key) {
    }

    protected void onKeyReleased(int key) {
    }

    /** Forces onEnter to be called on the next paint */
	public final void restart() {
		needsInit = true;
		refresh();
	}

	/** Used internally to enforce proper initialization of screen */
	@Override
    public final void paint(com.jalrorel.game.artofwar2.Graphics g) {
		if (needsInit) {
                needsInit = false;
			onEnter(g);
		}
    }
	
	/**
     * Forwards key presses to onKeyPressed.
     */
	@Override
    protected final void keyPressed(int key) {
		onKeyPressed(key);
    }

	/**
     * Forwards key releases to onKeyReleased.
     */
	@Override
    protected final void keyReleased(int key) {
		onKeyReleased(key);
    }
}

package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.BaseScreen;
import com.jalrorel.game.artofwar2.Graphics;

/**
 * Base screen that sets the platform-specific soft-key items and runs onFirstPaint once after each
 * construction or restart().
 */
public class GameCanvas extends BaseScreen {

    private boolean         firstPaint = true;

    public GameCanvas() {
        if (isOdroid() == 1) {
            setPairs(new int[][] {
                    { 1048562, 53 },
                    { 1048564, -7 },
                    { 1048565, -6 },
                    { 1048560, -7 }
                });
        } else {
            setPairs(new int[][] { { 1048560, -7 } });
        }
    }

    @Override
    protected final void onKeyPressed(int keyCode) {
        handleSelect(keyCode);
    }

    protected void handleSelect(int keyCode) {}

    protected void handleBack(int keyCode) {
    }

    @Override
    protected final void onKeyReleased(int keyCode) {
        handleBack(keyCode);
    }

    protected void   onFirstPaint(Graphics g) {}
    
    @Override
    public final void paint(Graphics g) {
        // The flag is cleared before the callback, so a repaint triggered from onFirstPaint does
        // not run it twice.
        if (firstPaint) {
            firstPaint = false;
            onFirstPaint(g);
        }
    }
    
    public final void restart() {
        firstPaint  =   true;
        refresh();
    }
}

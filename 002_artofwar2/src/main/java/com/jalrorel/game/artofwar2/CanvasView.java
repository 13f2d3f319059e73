package com.jalrorel.game.artofwar2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;

/**
 * Виджет, отрисовывающий игровой экран на своей поверхности.
 * 
 *
 */
public final class CanvasView extends Loader
{
    private CanvasGraphics layoutState;

    /**
     * Surface type 1 asks for a hardware-backed surface.
     */
    public CanvasView(Context context)
    {
        super(context);
        layoutState = null;
        System.currentTimeMillis();
        surface.setType(1);
        layoutState = new CanvasGraphics();
    }

    @Override
    public final void paintFrame(GameScreen painter)
    {
        // Skips painting until the surface is ready or while the app is paused.
        if(!ready || painter == null || AppCtrl.paused)
            return;
        Canvas canvas = null;
        try
        {
            canvas = surface.lockCanvas();
            if(canvas != null) {
            	// Locking on the surface keeps drawing in one thread from overlapping other users
            	// of it.
            	synchronized(surface) {
            		// Flag 31 saves every state bit, so restore undoes the clip and the translate.
            		canvas.save(31);
                
            		canvas.clipRect(
                    offsetX + 0,
                    offsetY + 0,
                    width + offsetX,
                    height + offsetY,
                    Region.Op.REPLACE);
            		canvas.translate(layoutState.translateX + offsetX, layoutState.translateY + offsetY);
            		layoutState.canvas = canvas;
            		painter.paint(layoutState);
            		canvas.restore();
            	}
            }
        }
        finally
        {
            if(canvas != null)
                surface.unlockCanvasAndPost(canvas);
        }
    }
}

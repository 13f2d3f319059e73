/*
 * Draws the current DeviceInfo onto an Android surface. render locks the holder's canvas, clips it
 * to the view size, applies the GraphicsContext translation, hands that context to the canvas's
 * paint method and posts the frame. The surface callbacks refresh viewWidth and viewHeight and
 * tell the current canvas that its size changed.
 */
package com.jalrorel.game.artofwar2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.view.SurfaceHolder;

public final class GameSurfaceView extends BaseSurfaceView {
    private GraphicsContext renderState = null;

    public GameSurfaceView(final Context context) {
        super(context);

        System.currentTimeMillis();
        
        holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);

        renderState = new GraphicsContext();
    }

    private void updateSize() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        
        DeviceInfo canvas = AppCtrl.getCurrentCanvas();
        
        if (canvas != null) 
        	canvas.sizeChanged();
    }

    @Override
    public final void render(final DeviceInfo canvas) {
        // Drawing is skipped while the surface is not ready, when there is no canvas, or while the
        // app is paused.
        if (surfaceReady && null != canvas && !AppCtrl.bStatePause) {
            Canvas c = null;

            try {
                c = holder.lockCanvas();
                if (null == c) {
                    return;
                }

                synchronized (holder) {
                    c.save(Canvas.ALL_SAVE_FLAG);
                    // REPLACE discards any earlier clip, so drawing is bounded by the latest size
                    // taken in updateSize.
                    c.clipRect(0, 0, viewWidth, viewHeight, Region.Op.REPLACE);

                    c.translate(renderState.translateX, renderState.translateY);

                    // render
                    renderState.canvas = c;
                    // The locked canvas is stored in the shared GraphicsContext before painting,
                    // so paint code draws onto this frame.
                    canvas.paint(renderState);

                    c.restore();
                }
            } finally {
                // Posting in finally releases the lock even when paint throws.
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
        }
    }

    @Override
    public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        updateSize();
    }

    @Override
    public final void surfaceCreated(final SurfaceHolder holder) {
        // surfaceReady stays false while the size fields are refreshed, so render treats the
        // surface as usable only once they are set.
        surfaceReady = false;
        updateSize();
        surfaceReady = true;
    }

}

/*
 * Carries out Graphics calls on an Android Canvas. The Image constructor builds the canvas over
 * that image's bitmap, while the no-argument constructor leaves it null. Anchor bits move the
 * drawing point: 1 centres and 8 right-aligns horizontally, and 2 centres and 32 bottom-aligns
 * vertically; text also uses 16 for top. The rectangle fields are scratch objects reused by every
 * call, and the paint, font and matrix come from Graphics.
 */
package com.jalrorel.game.artofwar2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class CanvasGraphics extends Graphics
{

    protected Canvas canvas = null;
    protected Image image = null;
    private RectF bounds = new RectF();
    private Rect rect = new Rect();
    private Rect clipBounds = new Rect();

    public CanvasGraphics() {
        super();
        new Path();
        this.image = null;
        this.canvas = null;
    }

    public CanvasGraphics(Image target) {
        super();
        new Path();
        this.image = target;
        this.canvas = new Canvas(this.image.bitmap);
    }

    @Override
    public final int getClipY() {
        this.canvas.getClipBounds(this.clipBounds);
        return this.clipBounds.top;
    }

    /**
     * Negative sizes are clamped to zero, which gives an empty clip. REPLACE discards the previous
     * clip instead of intersecting with it.
     */
    @Override
    public final void setClip(int x, int y, int width, int height) {
        if(width < 0) {
            width = 0;
        }

        if(height < 0) {
            height = 0;
        }

        this.canvas.clipRect(x, y, width + x, height + y, Region.Op.REPLACE);
    }

    /**
     * Anchors shift by the image size: a width of 40 with anchor 1 moves x from 100 to 80. With no
     * anchor bits, (x, y) is the top-left corner.
     */
    @Override
    public final void drawImage(Image img, int x, int y, int anchor) throws IllegalArgumentException, NullPointerException {
        if(img == null) {
            throw new NullPointerException("Image is null");
        } else {
            if((anchor & 1) == 1) {
                x -= img.getWidth() >> 1;
            } else if((anchor & 8) == 8) {
                x -= img.getWidth();
            }

            if((anchor & 2) == 2) {
                y -= img.getHeight() >> 1;
            } else if((anchor & 32) == 32) {
                y -= img.getHeight();
            }

            this.canvas.drawBitmap(img.bitmap, (float)x, (float)y, this.paint);
        }
    }

    /**
     * The transform is loaded into the matrix, and the source rectangle is mapped through it to
     * get the transformed bounds. A post-translation then moves the top-left of those bounds to
     * (x, y), and a clip of that size shows only the requested region. Anchoring uses the
     * untransformed width and height.
     */
    @Override
    public final void drawRegion(Image src, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) throws IllegalArgumentException, NullPointerException {
        if(src == null) {
            throw new NullPointerException("src is null");
        } else {
            if(width < 0) {
                width = 0;
            }

            if(height < 0) {
                height = 0;
            }

            if((anchor & 1) == 1) {
                x -= width >> 1;
            } else if((anchor & 8) == 8) {
                x -= width;
            }

            if((anchor & 2) == 2) {
                y -= height >> 1;
            } else if((anchor & 32) == 32) {
                y -= height;
            }

            super.applyTransform(this.matrix, transform);
            this.bounds.set((float)srcX, (float)srcY, (float)(width + srcX), (float)(height + srcY));
            this.matrix.mapRect(this.bounds);
            this.matrix.postTranslate((float)x - this.bounds.left, (float)y - this.bounds.top);
            // Flag 2 saves the clip, and restore undoes it so that later drawing is not clipped.
            this.canvas.save(2);
            this.canvas.clipRect(x, y, x + this.bounds.width(), y + this.bounds.height(), Region.Op.INTERSECT);
            this.canvas.drawBitmap(src.bitmap, this.matrix, this.paint);
            this.canvas.restore();
        }
    }

    /**
     * Without a vertical anchor, y is the baseline. Paint reports ascent as negative, so top
     * anchoring moves the baseline down by the text's height above it; bottom anchoring subtracts
     * the descent.
     */
    @Override
    public final void drawString(String text, int x, int y, int anchor) {
        int baseY = y;
        Paint.Align align = Paint.Align.LEFT;
        if((anchor & 1) == 1) {
            align = Paint.Align.CENTER;
        } else if((anchor & 8) == 8) {
            align = Paint.Align.RIGHT;
        }

        if((anchor & 16) == 16) {
            baseY = (int)((float)y - this.font.paint.ascent());
        } else if((anchor & 32) == 32) {
            baseY = (int)((float)y - this.font.paint.descent());
        }

        // Text is drawn with the font's own paint, so the current colour is copied onto it first.
        this.font.paint.setColor(this.paint.getColor());
        this.font.paint.setTextAlign(align);
        this.canvas.drawText(text, (float)x, (float)baseY, this.font.paint);
    }

    @Override
    public final int getClipHeight() {
        this.canvas.getClipBounds(this.clipBounds);
        return this.clipBounds.height();
    }

    /**
     * Each shape method sets the style itself, because fill and outline calls share one paint.
     */
    @Override
    public final void fillRect(int x, int y, int width, int height) {
        this.rect.set(x, y, x + width, y + height);
        this.paint.setStyle(Paint.Style.FILL);
        this.canvas.drawRect(this.rect, this.paint);
    }

    @Override
    public final int getClipX() {
        this.canvas.getClipBounds(this.clipBounds);
        return this.clipBounds.left;
    }

    @Override
    public final void drawLine(int x1, int y1, int x2, int y2) {
        if(x1 == x2 && y1 == y2) {
            this.canvas.drawPoint((float)x1, (float)y1, this.paint);
        } else {
            this.canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, this.paint);
        }
    }

    @Override
    public final int getClipWidth() {
        this.canvas.getClipBounds(this.clipBounds);
        return this.clipBounds.width();
    }

    /**
     * The outline covers exactly width by height pixels, so (0, 0, 10, 5) strokes columns 0 to 9
     * and rows 0 to 4. A width or height of 1 goes through drawLine instead.
     */
    @Override
    public final void drawRect(int x, int y, int width, int height) {
        if(width != 1 && height != 1) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.rect.set(x, y, width + x - 1, height + y - 1);
            this.canvas.drawRect(this.rect, this.paint);
        } else {
            this.canvas.drawLine((float)x, (float)y, (float)(x + width), (float)(y + height), this.paint);
        }
    }
}

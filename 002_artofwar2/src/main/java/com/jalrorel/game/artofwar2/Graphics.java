package com.jalrorel.game.artofwar2;

import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * The drawing context handed to GameScreen.paint. Colours are 0xRRGGBB; anchors and region
 * transforms take the values of the original platform.
 */
public abstract class Graphics {
  protected Paint paint = new Paint();
  protected Matrix matrix = new Matrix();
  protected FontCache font = FontCache.obtain();
  protected int translateX = 0;
  protected int translateY = 0;

  public void setColor(int rgb) {
    // Alpha is always forced to opaque. For example, 0x336699 paints as 0xFF336699.
    paint.setColor(0xFF000000 | rgb);
  }

  public void setColor(int red, int green, int blue) {
    // Each part must be 0..255, since a larger one spills into the next. For example, 255, 128, 0
    // gives 0xFF8000.
    setColor(red << 16 | green << 8 | blue);
  }

  public int getColor() {
    // Alpha is dropped, so getColor returns the same form that setColor takes.
    return paint.getColor() & 0xFFFFFF;
  }

  /**
   * Sets m to the region transform: 0 none, 1 mirror and rotate 180, 2 mirror, 3 rotate 180,
   * 4 mirror and rotate 270, 5 rotate 90, 6 rotate 270, 7 mirror and rotate 90 (rotations
   * clockwise, the mirror taken first).
   */
  protected void applyTransform(Matrix m, int transform) {
    // Reset first, so a matrix reused between calls keeps no earlier transform.
    m.reset();
    if (transform == 1 || transform == 2 || transform == 4 || transform == 7) {
      // setScale replaces the whole matrix, so it must come before postRotate.
      m.setScale(-1f, 1f);
    }
    switch (transform) {
      case 1:
      case 3:
        m.postRotate(180f);
        break;
      case 4:
      case 6:
        m.postRotate(270f);
        break;
      case 5:
      case 7:
        m.postRotate(90f);
        break;
      // Values 0 and 2, and unknown ones, add no rotation.
      default:
        break;
    }
  }

  public abstract int getClipX();

  public abstract int getClipY();

  public abstract int getClipWidth();

  public abstract int getClipHeight();

  public abstract void setClip(int x, int y, int width, int height);

  public abstract void drawImage(Image img, int x, int y, int anchor);

  public abstract void drawRegion(Image src, int srcX, int srcY, int width, int height,
      int transform, int x, int y, int anchor);

  public abstract void drawString(String text, int x, int y, int anchor);

  public abstract void fillRect(int x, int y, int width, int height);

  public abstract void drawLine(int x1, int y1, int x2, int y2);

  public abstract void drawRect(int x, int y, int width, int height);
}

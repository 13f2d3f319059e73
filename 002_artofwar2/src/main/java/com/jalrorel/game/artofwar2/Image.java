package com.jalrorel.game.artofwar2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image held in a Bitmap: read from a resource or from bytes (immutable), or made blank or
 * from ARGB pixels (mutable, drawn on through getGraphics).
 */
public final class Image {
  public Bitmap bitmap;

  private Image(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  /**
   * Throws IOException when the resource is missing or is not an image.
   */
  public static Image createImage(String name) throws IOException {
    InputStream in = AppCtrl.openResource(name);
    if (in == null) {
      throw new IOException(name);
    }
    try {
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      if (bitmap == null) {
        throw new IOException(name);
      }
      return new Image(bitmap);
    } finally {
      // Closed in finally, including when decoding fails.
      in.close();
    }
  }

  /**
   * Throws IllegalArgumentException when the bytes are not an image.
   */
  public static Image createImage(byte[] data, int offset, int length) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
    if (bitmap == null) {
      throw new IllegalArgumentException();
    }
    return new Image(bitmap);
  }

  /**
   * A blank mutable image, white as on the original platform.
   */
  public static Image createImage(int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // New bitmaps start fully transparent, so the fill is needed to make them white.
    bitmap.eraseColor(0xFFFFFFFF);
    return new Image(bitmap);
  }

  /**
   * Pixels are 0xAARRGGBB; without alpha every pixel is opaque.
   */
  public static Image createRGBImage(int[] argb, int width, int height, boolean alpha) {
    // With alpha, the caller's array is passed on as it is.
    int[] pixels = argb;
    if (!alpha) {
      // argb must hold at least width * height values, read from index 0. For example, a 4x3 image
      // reads 12.
      pixels = new int[width * height];
      for (int i = 0; i < pixels.length; i++) {
        pixels[i] = argb[i] | 0xFF000000;
      }
    }
    // Bitmaps made from pixels are immutable, so getGraphics rejects this image.
    return new Image(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
  }

  public Graphics getGraphics() {
    // Images read from a resource or from bytes are immutable and throw here too.
    if (!bitmap.isMutable()) {
      throw new IllegalStateException();
    }
    return new CanvasGraphics(this);
  }

  public int getWidth() {
    return bitmap.getWidth();
  }

  public int getHeight() {
    return bitmap.getHeight();
  }

  /**
   * Copies the pixels of the given rectangle into argb as 0xAARRGGBB, rows scanlength apart.
   */
  public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height) {
    // argb needs room for offset + (height - 1) * scanlength + width values. For example, 10x10 at
    // offset 0 with scanlength 10 needs 100.
    bitmap.getPixels(argb, offset, scanlength, x, y, width, height);
  }
}

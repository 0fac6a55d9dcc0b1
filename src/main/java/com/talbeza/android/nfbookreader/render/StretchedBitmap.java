/*
 * Draws a bitmap into any rectangle by stretching its middle, while the 10-pixel strips at each
 * side keep their width.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 左右の端を固定し、中央部分を横に引き伸ばして描画する画像.
 *
 */
public final class StretchedBitmap implements PageRenderable {

  private final Bitmap bitmap;

  private final int leftInset;

  private final int rightInset;

  public StretchedBitmap(Bitmap bitmap) {

    if (bitmap == null) {
      throw new NullPointerException();
    }
    // Each side keeps 10 pixels, so the bitmap must be at least 20 wide; a 19-pixel-wide bitmap
    // throws IllegalArgumentException.
    int insetSize = 10;
    if (insetSize + insetSize > bitmap.getWidth()) {
      throw new IllegalArgumentException();
    }

    this.bitmap = bitmap;
    this.leftInset = insetSize;
    this.rightInset = insetSize;
  }

  @Override
  public int getWidth() {

    return bitmap.getWidth();
  }

  @Override
  public int getHeight() {

    return bitmap.getHeight();
  }

  @Override
  public void draw(Canvas canvas, RectF bounds) {

    int id = canvas.save();
    try {
      // An empty clip draws nothing; the finally block still restores the canvas.
      if (!canvas.clipRect(bounds)) {
        return;
      }

      // Top stays 0, so every strip spans the full bitmap height and is scaled to the height of
      // bounds.
      Rect src = new Rect();
      src.bottom = bitmap.getHeight();

      RectF dst = new RectF(bounds);

      // Example: a 100-wide bitmap into 300-wide bounds. Source pixels 10 to 90 (80 pixels) are
      // stretched across 10 to 290, measured from bounds.left.
      src.left = leftInset;
      src.right = bitmap.getWidth() - rightInset;
      dst.left = bounds.left + leftInset;
      dst.right = bounds.right - rightInset;
      canvas.drawBitmap(bitmap, src, dst, null);

      src.left = 0;
      src.right = leftInset;
      dst.left = bounds.left;
      dst.right = bounds.left + leftInset;
      canvas.drawBitmap(bitmap, src, dst, null);

      // The right strip takes the last 10 source pixels and places them against bounds.right.
      src.right = bitmap.getWidth();
      src.left = src.right - rightInset;
      dst.right = bounds.right;
      dst.left = dst.right - rightInset;
      canvas.drawBitmap(bitmap, src, dst, null);

    } finally {
      canvas.restoreToCount(id);
    }
  }
}

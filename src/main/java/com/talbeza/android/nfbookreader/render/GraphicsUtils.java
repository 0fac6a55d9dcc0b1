/*
 * Static helpers for filling a canvas, converting rectangles between float and int, swapping x and
 * y, and mapping a point through a Matrix.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.IntSize;

public final class GraphicsUtils {

  public static void fillBackground(Canvas c, int color) {

    Paint paint = new Paint(Paint.DITHER_FLAG);
    paint.setColor(color);
    c.drawPaint(paint);
  }

  /**
   * Scales each edge in place and truncates toward zero: left 5 at rate 0.5 gives 2, and left -5
   * gives -2.
   */
  public static void scaleRect(Rect rect, float rate) {

    rect.left = (int)(rect.left * rate);
    rect.top = (int) (rect.top * rate);
    rect.right = (int) (rect.right * rate);
    rect.bottom = (int) (rect.bottom * rate);
  }

  /**
   * Rounds each edge with Math.round, which rounds halves upward: 2.5 becomes 3 and -2.5 becomes
   * -2.
   */
  public static void roundRect(RectF src, Rect dst) {

    dst.left = Math.round(src.left);
    dst.top = Math.round(src.top);
    dst.right = Math.round(src.right);
    dst.bottom = Math.round(src.bottom);
  }

  public static void swapCoordinates(PointF in) {

    float tmp = in.x;
    in.x = in.y;
    in.y = tmp;
  }

  /**
   * 座標系を転置した時に元座標で言うとこのサイズになる
   */
  public static IntSize copyFlipped(IntSize in) {

    return new IntSize(in.height, in.width);
  }

  /**
   * Leaves src unchanged. The coordinates are copied into an array because Matrix.mapPoints
   * transforms an array in place.
   */
  public static PointF mapPoint(Matrix matrix, PointF src) {

    PointF retVal = new PointF();
    float[] temp = new float[]{src.x, src.y};
    matrix.mapPoints(temp);
    retVal.set(temp[0], temp[1]);
    return retVal;
  }

}

/*
 * Callback pair for drawing an Overlay on a canvas and handling a touch point on it.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Canvas;
import android.graphics.PointF;

public interface OverlayHandler{
    public abstract void draw(Canvas canvas, Overlay overlay);
    public abstract boolean onTouch(PointF pt, Overlay overlay);
}

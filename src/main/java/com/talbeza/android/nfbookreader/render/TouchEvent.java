/*
 * Pairs an Android MotionEvent with a point; PageHandle forwards these to the session's
 * onTouchEvent.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.PointF;
import android.view.MotionEvent;

/** A pointer event. */
public class TouchEvent {
    public final MotionEvent event;
    public final PointF point;

    public TouchEvent(MotionEvent event, PointF point) {
        this.event = event;
        this.point = point;
    }
}

/*
 * Wraps a MotionEvent and its upAt point as a touch event with two independent page flags, so
 * either, both or neither may be set.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * A touch event with two additional flags
 */
public final class TapEvent extends TouchEvent {
    public final boolean leftPage;
    public final boolean rightPage;

    public TapEvent(MotionEvent original, PointF upAt, boolean leftPage, boolean rightPage) {
        super(original, upAt);
        this.leftPage = leftPage;
        this.rightPage = rightPage;
    }
}

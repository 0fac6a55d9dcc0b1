/*
 * Immutable integer width and height with value equality and conversions to FloatSize and to
 * rectangles anchored at the origin.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.Rect;
import android.graphics.RectF;

public final class IntSize {
    public final int width;
    public final int height;

    public IntSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final boolean equals(Object object) {
        return (object instanceof IntSize) && isSameSize((IntSize) object);
    }

    public final boolean isSameSize(IntSize other) {
        return (other != null) && (this.width == other.width) && (this.height == other.height);
    }

    public final int hashCode() {
        // The low 16 bits of width fill the upper half and height is ORed in; for 800 by 600 this
        // gives 52428800 | 600 = 52429400.
        return (this.width << 16) | this.height;
    }

    public final FloatSize toFloatSize() {
        return new FloatSize(this.width, this.height);
    }

    public final Rect toRect() {
        // Anchored at 0,0, so right equals width and bottom equals height.
        final int left = 0, top = 0;
        final int right  = left + this.width;
        final int bottom = top + this.height;
        return new Rect(left, top, right, bottom);
    }

    public final RectF toRectF() {
        final float left = 0, top = 0;
        final float right  = left + this.width;
        final float bottom = top + this.height;
        return new RectF(left, top, right, bottom);
    }
}

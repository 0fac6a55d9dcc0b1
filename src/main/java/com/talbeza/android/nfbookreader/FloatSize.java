/*
 * Immutable float width and height; equality compares raw bits after each value is canonicalized,
 * so equal sizes also hash equally.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.RectF;

public final class FloatSize {
    public final float width;
    public final float height;

    private static float canonicalize(float f) {
        // Maps every NaN to Float.NaN and -0f to 0f, so the raw-bit comparison treats all NaNs as
        // equal and both zeros as one; other values pass through.
        return !Float.isNaN(f) ? (f != 0) ? f : 0f : Float.NaN;
    }

    public FloatSize(float width, float height) {
        this.width = canonicalize(width);
        this.height = canonicalize(height);
    }

    public final FloatSize scale(float scalar) {
        // The product is canonicalized too: a width of -2 scaled by 0 gives -0f, which is stored
        // as 0f.
        return new FloatSize(this.width * scalar, this.height * scalar);
    }

    public final boolean equals(Object object) {
        return (object instanceof FloatSize) && isSameAs((FloatSize) object);
    }

    public final boolean isSameAs(FloatSize other) {
        if (other == null) {
            return false;
        }

        int thisWidth  = Float.floatToRawIntBits(this.width);
        int thisHeight = Float.floatToRawIntBits(this.height);
        int otherWidth  = Float.floatToRawIntBits(other.width);
        int otherHeight = Float.floatToRawIntBits(other.height);

        if ((thisWidth != otherWidth) || (thisHeight != otherHeight)) {
            return false;
        } else {
            return true;
        }
    }

    public final int hashCode() {
        // Swap the 16-bit halves of the width's bits and mix in the height's bits.
        int widthBits = Float.floatToRawIntBits(this.width);
        // Shifts bind tighter than ^, so this computes (w >>> 16) ^ (w << 16) ^ h.
        return widthBits >>> 16 ^ widthBits << 16 ^ Float.floatToRawIntBits(this.height);
    }

    public final RectF toRectF() {
        return new RectF(0, 0, this.width, this.height);
    }
}

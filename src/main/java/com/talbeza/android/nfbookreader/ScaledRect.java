/*
 * Holds a rectangle together with a scale and an integer rotation angle, all set once in the
 * constructor and kept private; ScaleMode supplies the FIT_WIDTH and FIT_HEIGHT codes.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.RectF;

public final class ScaledRect {

    public ScaledRect(RectF rect, float scale, int angle) {
        this.rect = rect;
        this.scale = scale;
        this.rotation = angle;
    }

    private RectF rect;
    private float scale;
    private int rotation;

    public static final class ScaleMode {
        public static final int FIT_WIDTH  = 1;
        public static final int FIT_HEIGHT = 2;
        private static final int[] VALUES = {FIT_WIDTH, FIT_HEIGHT};
        protected ScaleMode() {}        
    }
}

/*
 * Pairs an int overlay type with its bounds; OverlayType lists the codes for highlight, underline
 * and note.
 */
package com.talbeza.android.nfbookreader;

import android.graphics.RectF;

public final class Overlay {
    /**
     * Package-private; the constructor accepts any int, not only OverlayType codes.
     */
    int type;
    public RectF bounds;

    public Overlay(int type, RectF bounds) {
        this.type = type;
        this.bounds = bounds;
    }

    public static final class OverlayType {
        protected OverlayType() {}        
        public static final int HIGHLIGHT = 1;
        public static final int UNDERLINE = 2;
        public static final int NOTE      = 3;
        private static final int[] VALUES = {HIGHLIGHT, UNDERLINE, NOTE};
    };
}

/*
 * Holds an integer kind together with a rectangle; RegionKind defines the kind constants, of which
 * DEFAULT, equal to 1, is the only one.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.RectF;

public final class PageRegion {
    private final int kind;
    final RectF bounds;

    public PageRegion(int kind, RectF rect) {
        this.kind = kind;
        bounds = rect;
    }

    public static final class RegionKind {
        public static final int DEFAULT = 1;
        private static final int[] VALUES = {DEFAULT};

        protected RegionKind() {
        }
    }
}

/*
 * Bundles the image a draw call targets with its scale, bounds and an optional tile mode; the
 * three-argument constructor leaves the tile mode null.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.RectF;

import com.talbeza.android.nfbookreader.BitmapImage;

public final class PageViewport {
    public final BitmapImage side;
    public final TileMode detail;
    public final float scale;
    public final RectF bounds;

    public PageViewport(BitmapImage side, float scale, RectF bounds, TileMode detail) {
        this.side = side;
        this.scale = scale;
        this.bounds = bounds;
        this.detail = detail;
    }

    public PageViewport(BitmapImage side, float scale, RectF bounds) {
        this.side = side;
        this.scale = scale;
        this.bounds = bounds;
        detail = null;
    }
}

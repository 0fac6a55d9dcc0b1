/*
 * Holds the mutable drawing state of one page next to its provider and the renderer acquired from
 * it; the fields are plain package-private slots that other render code reads and writes.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.IntSize;

/**
 * A page with its renderer and drawing state.
 */
final class PageState {
    final PageProvider page;
    final PageProvider.PageRenderer renderer;
    float progress;
    PageViewport pageInfo;
    Bitmap bitmap;
    IntSize tile;
    BitmapHolder tileRequest;
    Rect srcRect;
    float zoom;
    RectF viewport;

    RectF destRect;
    Quality quality;
    TileMode renderOptions;
    boolean ready;

    int retryCount;

    public PageState(PageProvider page, PageProvider.PageRenderer renderer) {
        // Both references are required, so a null for either fails here at construction rather
        // than at the first draw.
        if (page == null || renderer == null) throw new NullPointerException();
        this.page = page;
        this.renderer = renderer;
        this.zoom = 1.0f;
        this.viewport = null;
        this.tileRequest = null;
        this.retryCount = 0;
        this.quality = Quality.GOOD;
    }
}

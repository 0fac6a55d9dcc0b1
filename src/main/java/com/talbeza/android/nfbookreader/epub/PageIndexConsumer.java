/*
 * Turns a rect array into page indices through EpubPageCache.computeIndices for the given cache
 * and passes the resulting int array to the wrapped callback.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.Consumer;

final class PageIndexConsumer implements Consumer<Rect[]> {
    final EpubPageCache pageCache;
    final Consumer<int[]> callback;

    PageIndexConsumer(EpubPageCache epubPageCache, Consumer<int[]> callback) {
        this.pageCache = epubPageCache;
        this.callback = callback;
    }

    @Override
    public final void accept(Rect[] rects) {
        this.callback.accept(EpubPageCache.computeIndices(this.pageCache, rects));
    }
}

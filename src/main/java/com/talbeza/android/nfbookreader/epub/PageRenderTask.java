/*
 * Submits a page render to the Foxit executor as soon as it is constructed, with BitmapFallback
 * replacing any failure. Each caller gets its own future bound to the shared bitmap future. When
 * the last of those futures completes or is cancelled, releaseBitmap flags the renderer, so a
 * render that has not started yet returns null.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;

import com.talbeza.android.foxit.DIBitmap;
import com.talbeza.android.nfbookreader.FoxitExecutor;
import com.talbeza.android.nfbookreader.util.Loopers;
import com.talbeza.android.nfbookreader.util.MainThreadExecutor;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.ListenableFuture;
import com.talbeza.guava.util.concurrent.SettableFuture;

import java.util.WeakHashMap;

/**
 * Wrapper for async rendering and bitmap lifetime management.
 */
final class PageRenderTask {
    final ListenableFuture<DIBitmap> bitmapFuture;
    public final Rect bounds;
    public final float scale;
    private final FoxitProxy.PageBitmapRenderer options;
    /**
     * Weak keys let a future that nobody references any more drop out of the map.
     */
    final WeakHashMap<ListenableFuture<DIBitmap>, Void> pendingTasks = new WeakHashMap<>();
    boolean released = false;

    public PageRenderTask(FoxitProxy.PageBitmapRenderer options) {
        this.bounds = options.renderBounds;
        this.scale = options.renderScale;
        this.options = options;
        this.bitmapFuture = Futures.withFallback(FoxitExecutor.submit(options),
                                               new BitmapFallback(),
                                               MainThreadExecutor.current());
    }

    // To be called on UI thread only
    public final ListenableFuture<?> createCancelableFuture() {
        final SettableFuture<DIBitmap> future = SettableFuture.create();
        Loopers.bindFuture(bitmapFuture, future, false);
        pendingTasks.put(future, null);
        // Runs however the future ends, including cancellation, and only the future that leaves
        // the map empty releases the bitmap.
        future.addListener(new Runnable() {
            @Override
            public final void run() {
                pendingTasks.remove(future);
                if (pendingTasks.isEmpty()) {
                    releaseBitmap();
                }
            }
        }, MainThreadExecutor.current());
        return future;
    }

    /**
     * This only sets the cancelled flags. A render already under way still finishes, and
     * its bitmap is freed elsewhere.
     */
    final void releaseBitmap() {
        released = true;
        options.cancelled = true;
    }
}

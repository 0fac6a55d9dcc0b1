/*
 * Turns any failure of a page render future into a replacement future, which nothing here ever
 * completes. Foxit errors and out-of-memory errors are only ticked in the debug log, while any
 * other throwable is logged with its cause.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.foxit.DIBitmap;
import com.talbeza.android.foxit.FoxitException;
import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.guava.util.concurrent.FutureFallback;
import com.talbeza.guava.util.concurrent.ListenableFuture;

/**
 * Terminal fallback for render future chain.
 */
final class BitmapFallback implements FutureFallback<DIBitmap> {
    @Override
    public final ListenableFuture<DIBitmap> create(Throwable throwable) {
        if (throwable instanceof FoxitException) {
            DebugLog.debugTick();
        } else if (throwable instanceof OutOfMemoryError) {
            DebugLog.debugTick();
        } else {
            DebugLog.logErrorWithCause("Unexpected error", throwable);
        }
        return new com.talbeza.guava.util.concurrent.AbstractFuture<DIBitmap>() {};
    }
}

/*
 * Releases the native bitmap once a cancelled task's bitmap future succeeds, so a render that was
 * already under way does not leak its bitmap. A null result, which means no bitmap was produced,
 * is skipped, and a failure to release only ticks the debug log.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.foxit.DIBitmap;
import com.talbeza.android.foxit.FoxitException;
import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.util.RethrowingCallback;

/**
 * Async releaser for render results
 */
final class BitmapRecycler extends RethrowingCallback {
    final PageRenderTask task;

    BitmapRecycler(PageRenderTask task) {
        this.task = task;
    }

    @Override
    public final void onSuccess(Object result) {
        DIBitmap bitmap = (DIBitmap)result;
        if (bitmap != null) {
            try {
                bitmap.release();
            } catch (FoxitException e) {
                DebugLog.debugStart();
            }
        }
    }
}

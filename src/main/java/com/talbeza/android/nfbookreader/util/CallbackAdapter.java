/*
 * FutureCallback that copies the outcome of source into a ResultFuture: a value goes through
 * setResult, and a failure goes through setFailure or, if source was cancelled, through cancel.
 */
package com.talbeza.android.nfbookreader.util;

import com.talbeza.android.nfbookreader.ResultFuture;
import com.talbeza.guava.util.concurrent.FutureCallback;
import com.talbeza.guava.util.concurrent.ListenableFuture;

/**
 * source の結果を target に反映させるコールバックです。
 */
public final class CallbackAdapter implements FutureCallback {
    final ResultFuture target;
    final ListenableFuture source;

    public CallbackAdapter(ResultFuture target, ListenableFuture source) {
        this.target = target;
        this.source = source;
    }

    @Override
    public final void onSuccess(Object result) {
        target.setResult(result);
    }

    /**
     * source がキャンセルされていれば target をキャンセルし、そうでなければ失敗を伝えます。
     */
    @Override
    public final void onFailure(Throwable t) {
        // Cancellation arrives here as a failure, so source is checked to pass it on as a
        // cancellation instead.
        if (source.isCancelled()) {
            target.cancel(false);
        } else {
            target.setFailure(t);
        }
    }
}

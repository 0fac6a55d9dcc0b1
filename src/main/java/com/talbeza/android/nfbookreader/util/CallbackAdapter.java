package com.talbeza.android.nfbookreader.util;

import com.talbeza.android.nfbookreader.ResultFuture;
import com.talbeza.guava.util.concurrent.h;
import com.talbeza.guava.util.concurrent.k;

/**
 * source の結果を target に反映させるコールバックです。
 */
public final class CallbackAdapter implements h {
    final ResultFuture target;
    final k source;

    /**
     * source is kept only to tell cancellation apart from an ordinary failure.
     */
    public CallbackAdapter(ResultFuture target, k source) {
        this.target = target;
        this.source = source;
    }

    @Override
    public final void a(Object result) {
        target.setResult(result);
    }

    /**
     * source がキャンセルされていれば target をキャンセルし、そうでなければ失敗を伝えます。
     */
    @Override
    public final void a(Throwable t) {
        if (source.isCancelled()) {
            // cancel(false) does not interrupt work already running behind target.
            target.cancel(false);
        } else {
            target.setFailure(t);
        }
    }
}

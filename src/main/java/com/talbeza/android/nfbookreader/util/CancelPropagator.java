/*
 * Runnable to register as a listener on source; when it runs after source was cancelled, it
 * cancels target without interrupting, and otherwise does nothing.
 */
package com.talbeza.android.nfbookreader.util;

import com.talbeza.guava.util.concurrent.ListenableFuture;

import java.util.concurrent.Future;

/**
 * source がキャンセルされていれば、target をキャンセルする Runnable です。
 */
final class CancelPropagator implements Runnable {

    final ListenableFuture source;
    final Future target;

    CancelPropagator(ListenableFuture source, Future target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public final void run() {
        if (source.isCancelled()) {
            target.cancel(false);
        }
    }
}

/*
 * Wraps a ListenableFuture and runs a fixed Runnable on the calling thread before each get and
 * each addListener, then forwards the call; other calls such as isDone and cancel pass straight
 * through. The Runnable runs again on every such call.
 */
package com.talbeza.android.nfbookreader.util;

import com.talbeza.guava.base.Preconditions;
import com.talbeza.guava.util.concurrent.ForwardingListenableFuture;
import com.talbeza.guava.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 委譲先の Future に処理を転送するクラスです。
 * get() やリスナー登録の前に、指定された Runnable を呼び出すようになっています。
 */
public final class RunBeforeFuture<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
    private final Runnable preRunnable;

    public RunBeforeFuture(Runnable preRunnable, ListenableFuture<V> other) {
        super(other);
        // A null Runnable is rejected here rather than at the first get.
        this.preRunnable = Preconditions.checkNotNull(preRunnable);
    }

    @Override
    public final V get() throws InterruptedException, ExecutionException {
        preRunnable.run();
        return super.get();
    }

    @Override
    public final V get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        preRunnable.run();
        return super.get(timeout, unit);
    }

    @Override
    public final void addListener(Runnable listener, Executor exec) {
        // The Runnable runs even when the delegate is already done and the listener fires at once.
        preRunnable.run();
        super.addListener(listener, exec);
    }
}

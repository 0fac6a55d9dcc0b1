package com.talbeza.android.nfbookreader.util;

import com.talbeza.guava.a.i;
import com.talbeza.guava.util.concurrent.k;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 委譲先の Future に処理を転送するクラスです。
 * get() やリスナー登録の前に、指定された Runnable を呼び出すようになっています。
 */
public final class RunBeforeFuture<V> extends com.talbeza.guava.util.concurrent.g.a_2<V> {
    /**
     * Runs before every get and every listener registration, so it may run many times.
     */
    private final Runnable preRunnable;

    @Override
    protected final Future a() {
        return this.a;
    }

    @Override
    protected final Object b() {
        return this.a;
    }

    public RunBeforeFuture(Runnable preRunnable, k<V> other) {
        super(other);
        this.preRunnable = i.a(preRunnable);
    }

    @Override
    public final V get() throws InterruptedException, ExecutionException {
        // Runs on the caller's thread before waiting; if it throws, the get never happens.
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
    public final void a(Runnable listener, Executor exec) {
        // Runs even when the future is already done and the listener would fire at once.
        preRunnable.run();
        super.a(listener, exec);
    }
}

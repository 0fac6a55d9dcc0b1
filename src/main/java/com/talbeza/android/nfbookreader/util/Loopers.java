package com.talbeza.android.nfbookreader.util;

import android.os.Handler;
import android.os.Looper;

import com.talbeza.guava.base.Preconditions;
import com.talbeza.guava.util.concurrent.FutureCallback;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.ListenableFuture;
import com.talbeza.guava.util.concurrent.ListenableFutureTask;
import com.talbeza.guava.util.concurrent.MoreExecutors;
import com.talbeza.guava.util.concurrent.SettableFuture;
import com.talbeza.guava.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

/**
 * 特定のLooperにて任意の仕事を執り行い、結果を待つためのユーティリティメソッドを提供するクラスです。
 */
public final class Loopers {

    /**
     * Runnable を Looper で実行し、完了を同期的に待ちます。
     * @param r Looper にこなさせたい仕事
     * @param looper to schedule on
     */
    public static void runOnLooper(Runnable r, Looper looper) {
        try {
            ListenableFutureTask<?> future = ListenableFutureTask.create(r, null);
            postToLooper(future, looper);
            // Blocks until the Looper has run the task; on the Looper's own thread the task has
            // already run inline, so this returns at once.
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // The task's own exception is rethrown unchecked, without the ExecutionException
            // wrapper.
            throw new UncheckedExecutionException(e.getCause());
        }
    }

    /**
     * @param callable to schedule
     * @param looper to schedule on
     * @return result of the invocation on looper
     * @throws ExecutionException when the invocation threw
     */
    private static <T> T callOnLooper(Callable<T> callable, Looper looper)
            throws ExecutionException {
        try {
            ListenableFutureTask<T> future = ListenableFutureTask.create(callable);
            postToLooper(future, looper);
            return future.get();
        } catch (InterruptedException e) {
            // Interruption is rethrown as RuntimeException, so callers never see
            // InterruptedException; the interrupt status is set again.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * 特定の Looper で Callable を実行し、その処理結果を同期的に待ちます。
     * @param <T> type of object to be returned
     * @param callable Looper にこなさせたい仕事
     * @param looper 仕事をさせたい Looper
     * @return the result of the computation
     */
    public static <T> T callAndWait(Callable<T> callable, Looper looper) {
        try {
            return callOnLooper(callable, looper);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
    }

    /**
     * 現在のスレッドの Looper なら直接実行し、そうでなければ Looper に投げます。
     * @param <T> type of the future
     * @param future to be scheduled
     * @param looper to schedule on
     */
    private static <T> void postToLooper(FutureTask<T> future, Looper looper) {
        // Running inline on the Looper's own thread is required: posting and then blocking in
        // get() would wait forever for that same thread.
        if (looper == Looper.myLooper()) {
            future.run();
        } else if (!new Handler(looper).post(future)) {
            // post fails when the Looper is quitting; throwing keeps the caller from waiting on a
            // task that will never run.
            throw new RejectedExecutionException();
        }
    }

    /**
     * source の結果を target に反映させます。
     * @param source 監視対象の Future で、ソースです。
     * @param target source の結果を受け取る Future
     * @param notifyCancellation true の場合、target のキャンセルを source に伝えます。
     */
    public static <V> void bindFuture(final ListenableFuture<? extends V> source,
                                           final SettableFuture<V> target, boolean notifyCancellation) {
        Preconditions.checkNotNull(target);
        Futures.addCallback(source, new FutureCallback<V>() {
            @Override
            public final void onSuccess(V result) {
                target.set(result);
            }
            @Override
            public final void onFailure(Throwable t) {
                // source がキャンセルされた場合は target もキャンセルする
                if (source.isCancelled()) {
                    // target is cancelled rather than failed, so it reports cancellation and not
                    // an exception.
                    target.cancel(false);
                } else {
                    target.setException(t);
                }
            }
        });

        if (notifyCancellation) {
            // target がキャンセルされたら source もキャンセルする
            Runnable pinger = new CancelPropagator(target, source);
            // CancelPropagator checks its first argument, here target, and cancels its second,
            // here source.
            target.addListener(pinger, MoreExecutors.sameThreadExecutor());
        }
    }
}

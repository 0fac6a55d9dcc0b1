/*
 * Executor that posts each Runnable to a Handler on one Looper, so tasks run later on that
 * Looper's thread in post order and never inline. current() lazily builds one instance per calling
 * thread through the ThreadLocal, bound to that thread's Looper.
 */
package com.talbeza.android.nfbookreader.util;

import android.os.Handler;
import android.os.Looper;

import com.talbeza.guava.base.Preconditions;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * 指定された Looper の Handler で Runnable を実行する Executor。
 * 引数なしで生成した場合は、生成したスレッドの Looper を使用します。
 * 現在のスレッド用のインスタンスは {@link #current()} で取得できます。
 */
public final class MainThreadExecutor implements Executor {

    /**
     * スレッドごとの MainThreadExecutor インスタンス。
     */
    private static final ThreadLocal<MainThreadExecutor> instances = new ThreadLocal<MainThreadExecutor>() {
         @Override
         protected final MainThreadExecutor initialValue() {
             return new MainThreadExecutor();
         }
    };

    /**
     * {@code java.lang.ThreadLocal.get()} を使用し、現在のスレッドに対応した MainThreadExecutor インスタンスを取得します。
     */
    public static MainThreadExecutor current() {
        return instances.get();
    }

    private final Handler handler;

    public MainThreadExecutor(Looper looper) {
        this.handler = new Handler(looper);
    }
    /**
     * The calling thread must already have a Looper prepared.
     */
    public MainThreadExecutor() {
        this(Looper.myLooper());
    }

    @Override
    public final void execute(Runnable runnable) {
        Preconditions.checkNotNull(runnable);
        // Handler.post returns false when the Looper is quitting, and that becomes a rejection.
        if (!handler.post(runnable)) {
            throw new RejectedExecutionException("Handler didn't accept Runnable");
        }
    }
}

/*
 * A settable future fed through its Handler: each Message delivered to handler goes to onMessage,
 * which sets message.obj as the result. The handler binds to the Looper of the thread that
 * constructs the future.
 */
package com.talbeza.android.nfbookreader.util;

import android.os.Handler;
import android.os.Message;

import com.talbeza.guava.util.concurrent.AbstractFuture;
import com.talbeza.guava.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * android.os.Handler を使用した非同期処理のための Future です。
 * メッセージを受け取った Handler は {@link HandlerFuture#onMessage(android.os.Message)} を呼び出し、
 * そのメッセージの obj を結果として設定します。
 */
public class HandlerFuture<T> extends AbstractFuture<T> {
    public final Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    @Override
    public T get()  {
        try {
            return super.get();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws TimeoutException {
        try {
            return super.get(timeout, unit);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } catch (ExecutionException e) {
            throw new UncheckedExecutionException(e.getCause());
        }
    }

    /**
     * Only the first completion sticks, so later messages are ignored; because the cast is
     * unchecked, a wrong type fails only where the value is used.
     */
    protected void onMessage(Message message) {
        @SuppressWarnings("unchecked")
        T received = (T)message.obj;
        set(received);
    }
}

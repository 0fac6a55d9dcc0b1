package com.talbeza.android.nfbookreader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler implementation that invokes the specified callback whenever a Message directed to it
 * has arrived.
 */

public final class CallbackHandler<T> extends Handler {
    private final Consumer<? super T> callback;

    private CallbackHandler(Consumer<? super T> callback, Looper looper) {
        super(looper);

        if (callback == null)  throw new NullPointerException();
        this.callback = callback;
    }

    /**
     * Equivalent to new CallbackHandler&lt;T&gt;(callback, Looper.myLooper()).
     */
    public CallbackHandler(Consumer<? super T> callback) {
        // Must be called on a thread that has a Looper; callbacks then run on that thread.
        this(callback, Looper.myLooper());
    }

    /**
     * Invokes the supplied callback function while casting obj to T.
     */
    @Override
    public final void handleMessage(Message msg) {
        // The cast is not checked here, so a payload of the wrong type fails inside the callback.
        @SuppressWarnings("unchecked")
        T obj = (T) msg.obj;
        callback.accept(obj);
    }

}

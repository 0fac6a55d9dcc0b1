/*
 * Holds a request together with its callback and two executors, so that RequestCallRunnable can
 * run the request and hand the outcome to the callback.
 */
package com.solvania.pusher.api;

import com.solvania.pusher.PusherCallback;

import java.util.concurrent.Executor;

public final class RequestCall<T extends ApiRequest> {
    final T request;
    final PusherCallback callback;
    /**
     * The executor that RequestCallRunnable uses to invoke the callback.
     */
    final Executor executor;

    public final Executor callbackExecutor;

    public RequestCall(T request,
                       PusherCallback callback,
                       Executor callbackExecutor,
                       Executor executor) {
        this.request = request;
        this.callback = callback;
        this.callbackExecutor = callbackExecutor;
        this.executor = executor;
    }
}

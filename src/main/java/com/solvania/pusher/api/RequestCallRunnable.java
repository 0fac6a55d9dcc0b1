/*
 * Executes a RequestCall's request on the current thread. It then passes either the response body
 * or the PusherException to the callback, through the call's executor field.
 */
package com.solvania.pusher.api;

import com.solvania.pusher.PusherException;

public final class RequestCallRunnable implements Runnable {
    final RequestCall call;

    public RequestCallRunnable(RequestCall call) {
        this.call = call;
    }

    @Override
    public final void run() {
        try {
            final HttpResponse body = call.request.execute();
            // With no callback, both the response and any failure are dropped silently.
            if (call.callback != null) {
                call.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Only the body text reaches the callback. The status code and url stay in
                        // the HttpResponse.
                        call.callback.onSuccess(body.body);
                    }
                });
            }
        } catch (final PusherException error) {
            if (call.callback != null) {
                call.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        call.callback.onError(error);
                    }
                });
            }
        }
    }
}

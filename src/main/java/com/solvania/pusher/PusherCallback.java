/*
 * Callback pair receiving either a JSON body string or a PusherException.
 */
package com.solvania.pusher;

public interface PusherCallback {
    void onSuccess(String jsonBody);
    void onError(PusherException e);
}

/*
 * Always-callback that tells the activity a request has finished, whether its promise resolved or
 * was rejected; the state and values are ignored.
 */
package com.talbeza.android.sh_jojo.store.activity

import org.jdeferred.AlwaysCallback
import org.jdeferred.Promise

class RequestCompletionCallback<D, R>(val activity: StoreWebViewActivity) : AlwaysCallback<D, R> {
    override fun onAlways(state: Promise.State, resolved: D, rejected: R) {
        activity.onRequestCompleted()
    }
}

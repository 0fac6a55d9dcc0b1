package com.talbeza.android.sh_jojo.store.activity

import org.a.a_2
import org.a.k

class RequestCompletionCallback<D, R>(val activity: StoreWebViewActivity) : a_2<D, R> {
    /**
     * Runs on every outcome; state and both values are ignored.
     */
    override fun a(state: k.a_2, resolved: D, rejected: R) {
        activity.onRequestCompleted()
    }
}

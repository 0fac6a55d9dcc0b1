package com.talbeza.android.sh_jojo.store.activity

import org.a.e

internal class TimedRetryCallback(private val timedRetryAction: TimedRetryAction) : e<Any?> {
    override fun a(result: Any?) {
        // The result is ignored; any completion triggers the reload.
        timedRetryAction.retryLoad()
    }
}

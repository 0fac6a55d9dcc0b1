package com.talbeza.android.sh_jojo.store.activity

import org.jdeferred.DoneCallback

internal class TimedRetryCallback(private val timedRetryAction: TimedRetryAction) : DoneCallback<Any?> {
    override fun onDone(result: Any?) {
        // The result is ignored; any completion triggers the reload.
        timedRetryAction.retryLoad()
    }
}

/*
 * Promise callback that runs the wrapped retry action's reload when its promise resolves.
 */
package com.talbeza.android.sh_jojo.store.activity

import org.jdeferred.DoneCallback

internal class TimedRetryCallback(private val timedRetryAction: TimedRetryAction) : DoneCallback<Unit> {
    override fun onDone(result: Unit) {
        timedRetryAction.retryLoad()
    }
}

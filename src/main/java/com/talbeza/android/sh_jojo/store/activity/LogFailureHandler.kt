/*
 * Fail callback that ignores the throwable and only logs a trace.
 */
package com.talbeza.android.sh_jojo.store.activity

import org.jdeferred.FailCallback

internal object LogFailureHandler : FailCallback<Throwable> {
    override fun onFail(arg: Throwable) {
        StoreWebViewActivity.logTrace()
    }
}

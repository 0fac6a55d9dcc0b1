package com.talbeza.android.sh_jojo.store.activity

import org.jdeferred.FailCallback

internal object LogFailureHandler : FailCallback<Any?> {
    override fun onFail(arg: Any?) {
        // The failure argument is ignored; only a trace is logged.
        StoreWebViewActivity.logTrace()
    }
}

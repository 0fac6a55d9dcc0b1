package com.talbeza.android.sh_jojo.store.activity

import org.a.g

internal object LogFailureHandler : g<Any?> {
    override fun a(arg: Any?) {
        // The failure argument is ignored; only a trace is logged.
        StoreWebViewActivity.logTrace()
    }
}

package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.sh_jojo.common.util.AppLogger
import org.a.e

internal object BookSyncSuccessListener : e<Any?> {
    override fun a(none: Any?) {
        // The result is ignored; success is only written to the debug log.
        AppLogger.logDebug("book sync success")
    }
}

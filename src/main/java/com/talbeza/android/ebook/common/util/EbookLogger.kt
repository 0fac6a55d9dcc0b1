package com.talbeza.android.ebook.common.util

import android.util.Log

object EbookLogger {
    /** Logs the message under the caller's class name. */
    @JvmStatic
    fun log(caller: Any, message: String) {
        Log.d(caller.javaClass.simpleName, message)
    }

    fun log(caller: Any, message: () -> String) {
        log(caller, message())
    }
}

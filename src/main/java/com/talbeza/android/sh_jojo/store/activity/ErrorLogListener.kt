/*
 * Stateless fail callback that writes the error, through its string form, to a warning log with a
 * trace.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.sh_jojo.common.util.AppLogger
import org.jdeferred.FailCallback

internal object ErrorLogListener : FailCallback<BaseException> {
    override fun onFail(e: BaseException) {
        e as BaseException
        AppLogger.logWarnTrace("エラー $e")
    }
}

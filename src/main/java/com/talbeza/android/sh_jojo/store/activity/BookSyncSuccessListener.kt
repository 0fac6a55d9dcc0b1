/*
 * Stateless promise callback that only writes a debug log when the book sync succeeds.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.sh_jojo.common.util.AppLogger
import org.jdeferred.DoneCallback

internal object BookSyncSuccessListener : DoneCallback<Unit> {
    override fun onDone(none: Unit) {
        AppLogger.logDebug("book sync success")
    }
}

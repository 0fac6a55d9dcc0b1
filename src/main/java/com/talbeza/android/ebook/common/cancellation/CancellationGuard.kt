/*
 * Snapshots the session id at construction, and checkCancelled throws CancellationException once
 * that id changes or equals the device id.
 */
package com.talbeza.android.ebook.common.cancellation

import com.talbeza.android.ebook.common.CommonConfig
import java.util.concurrent.CancellationException

abstract class CancellationGuard {

    private val sessionToken = CommonConfig.sessionId

    @Throws(CancellationException::class)
    protected fun checkCancelled() {
        if (sessionToken != CommonConfig.sessionId || CommonConfig.deviceId == sessionToken) {
            throw CancellationException()
        }
    }
}

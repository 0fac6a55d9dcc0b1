package com.talbeza.android.ebook.content.repository

import com.talbeza.android.ebook.common.BaseException
import org.a.k

/**
 * Pairs starting the work with a cancellation flag that callers can poll.
 */
interface TaskHandle {
    fun start(): k<Unit, BaseException, Unit>
    fun isCancelled(): Boolean
}

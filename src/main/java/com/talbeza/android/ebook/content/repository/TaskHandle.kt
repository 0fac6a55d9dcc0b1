/*
 * A task that is started explicitly, settles its promise when finished, and reports cancellation.
 */
package com.talbeza.android.ebook.content.repository

import com.talbeza.android.ebook.common.BaseException
import org.jdeferred.Promise

interface TaskHandle {
    fun start(): Promise<Unit, BaseException, Unit>
    fun isCancelled(): Boolean
}

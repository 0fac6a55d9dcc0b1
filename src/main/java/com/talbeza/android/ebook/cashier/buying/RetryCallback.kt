/*
 * The listener's answer on whether to retry a paused purchase stage.
 */
package com.talbeza.android.ebook.cashier.buying

interface RetryCallback {
    fun onResult(retry: Boolean)
}

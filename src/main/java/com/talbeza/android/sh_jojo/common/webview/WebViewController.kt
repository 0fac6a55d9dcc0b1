package com.talbeza.android.sh_jojo.common.webview

import com.talbeza.android.ebook.common.webview.EbookWebView

/**
 * Also receives scroll and touch events from EbookWebView.
 */
interface WebViewController : EbookWebView.OnScrollChangedListener, EbookWebView.OnTouchEventListener {
    fun setLastAction(value: Int)
    fun setLoading(enabled: Boolean)
    fun isLoading(): Boolean
    fun getLastAction(): Int
    fun reload()
}

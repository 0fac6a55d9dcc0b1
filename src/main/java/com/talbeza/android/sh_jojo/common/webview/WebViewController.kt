package com.talbeza.android.sh_jojo.common.webview

import com.talbeza.android.ebook.common.webview.EbookWebView

/**
 * Also receives scroll and touch events from EbookWebView.
 */
interface WebViewController : EbookWebView.OnScrollChangedListener, EbookWebView.OnTouchEventListener {
    fun setVisibility2(visibility: Int)
    fun setLoading(enabled: Boolean)
    fun isLoading(): Boolean
    fun getProgress(): Int
    fun reload()
}

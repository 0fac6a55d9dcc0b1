/*
 * Listens to EbookWebView scroll and touch events, holds a last-action code and a scrolled-back
 * flag, and can reload.
 */
package com.talbeza.android.sh_jojo.common.webview

import com.talbeza.android.ebook.common.webview.EbookWebView

interface WebViewController : EbookWebView.OnScrollChangedListener, EbookWebView.OnTouchEventListener {
    fun setLastAction(value: Int)
    fun setScrolledBack(value: Boolean)
    fun isScrolledBack(): Boolean
    fun getLastAction(): Int
    fun reload()
}

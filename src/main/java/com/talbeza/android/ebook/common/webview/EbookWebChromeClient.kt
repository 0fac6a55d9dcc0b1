package com.talbeza.android.ebook.common.webview

import android.webkit.WebChromeClient

/**
 * The chrome client of the store's WebView; it keeps the listener of the page it serves (see
 * EbookWebViewClient for the page events).
 */
open class EbookWebChromeClient(val urlParser: EbookWebViewURLParser) : WebChromeClient() {
    var contentIdListener: EbookWebViewListener? = null
}

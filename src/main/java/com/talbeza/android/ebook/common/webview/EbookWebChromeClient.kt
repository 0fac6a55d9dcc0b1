package com.talbeza.android.ebook.common.webview

import android.webkit.WebChromeClient

/**
 * The WebChromeClient of the store WebView, made with the same URL parser as its EbookWebViewClient.
 */
open class EbookWebChromeClient(protected val urlParser: EbookWebViewURLParser) : WebChromeClient()

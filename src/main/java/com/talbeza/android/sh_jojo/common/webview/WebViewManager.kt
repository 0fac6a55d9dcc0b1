/*
 * Wires a WebView to a page client and a chrome client that turn loading callbacks into
 * PageEventListener events and hide or show the view around errors. attachClients must run before
 * loading, or these callbacks never arrive. The two clients share errorOccurred. The page client
 * sets it on a main-frame error and clears it when a page starts. The chrome client reads it at
 * full progress to decide whether to make the view visible again. currentUrl tracks the last
 * finished page whose URL parses.
 */
package com.talbeza.android.sh_jojo.common.webview

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.webview.EbookWebChromeClient
import com.talbeza.android.ebook.common.webview.EbookWebViewClient
import com.talbeza.android.ebook.common.webview.EbookWebViewListener
import com.talbeza.android.ebook.common.webview.EbookWebViewURLParser
import java.net.MalformedURLException
import java.net.URL

class WebViewManager {

    interface PageEventListener {
        fun onLoadComplete()
        fun onPageStarted(url: String?)
        fun onCanGoBackChanged(can: Boolean)
        fun onPageFinished(url: String?)
        fun onCanGoForwardChanged(can: Boolean)
        fun onReceivedError(url: String?)
        fun shouldOverrideUrl(url: String?): Boolean
        fun onProgressHalfway(url: String?)
    }

    /**
     * One listener goes to both clients: the page client's listener and the chrome client's
     * contentIdListener.
     */
    fun setCallback(callback: EbookWebViewListener) {
        pageClient.listener = callback
        chromeClient.contentIdListener = callback
    }

    var listener: PageEventListener? = null
    /**
     * Chooses the branch in shouldOverrideUrlLoading. When true, the base client is consulted only
     * for URLs the listener does not claim.
     */
    var interceptUrls = false
    /**
     * Written only in onPageFinished, so it stays null until a page finishes with a URL that
     * parses.
     */
    var currentUrl: URL? = null

    private val urlParser = CommonConfig.urlParser
    val pageClient: EbookWebViewClient = PageClient(urlParser)
    private val chromeClient = ChromeClient(urlParser)

    private var errorOccurred = false

    fun isReady(): Boolean = pageClient.isLoggedIn()

    fun loadUrl(view: WebView, url: String) {
        // The page client's evaluator runs the script in this view.
        pageClient.jsEvaluator.evaluate(view, url, null)
    }

    fun attachClients(view: WebView) {
        view.webViewClient = pageClient
        view.webChromeClient = chromeClient
    }

    private inner class PageClient(parser: EbookWebViewURLParser) : EbookWebViewClient(parser) {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            WebViewUtils.logCookies("ON_PAGE_STARTED", url)
            this@WebViewManager.listener?.onPageStarted(url)
            // Cleared on each page start, so an error from an earlier load does not keep the next
            // page hidden.
            errorOccurred = false
            super.onPageStarted(view, url, favicon)
        }

        /**
         * Hides the view; the chrome client makes it visible again only at full progress of a load
         * that has no error.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            WebViewUtils.logCookies("ON_RECEIVED_ERROR", failingUrl)
            this@WebViewManager.listener?.onReceivedError(failingUrl)
            errorOccurred = true
            view?.visibility = View.GONE
        }

        @TargetApi(23)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Sub-resource failures are ignored. A null request still counts as main frame,
            // because null == false is false.
            if (request?.isForMainFrame == false) return
            // This overload has no failing-URL string, so the view's current URL is reported
            // instead.
            WebViewUtils.logCookies("ON_RECEIVED_ERROR", view?.url)
            this@WebViewManager.listener?.onReceivedError(view?.url)
            errorOccurred = true
            view?.visibility = View.GONE
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            WebViewUtils.logCookies("ON_PAGE_FINISHED", url)
            this@WebViewManager.listener?.onPageFinished(url)

            // Back and forward availability is re-reported after every finished page, right after
            // onPageFinished.
            view?.let {
                this@WebViewManager.listener?.onCanGoBackChanged(it.canGoBack())
                this@WebViewManager.listener?.onCanGoForwardChanged(it.canGoForward())
            }

            url?.let {
                try {
                    currentUrl = URL(it)
                } catch (e: MalformedURLException) {
                    // currentUrl keeps its previous value; the message is not reported
                    "$tag parse URL failed onPageFinished ($it)"
                }
            }

            super.onPageFinished(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val thisListener = this@WebViewManager.listener
            WebViewUtils.logCookies("ON_PAGE_LOADING", url)

            // In the intercept branch the listener decides first, and the base client runs only
            // when the listener returns false or is absent. Otherwise the base client always runs
            // first, and the listener can still force a halt. Example: listener true gives true in
            // both branches; listener false gives the base result.
            return if (interceptUrls) {
                //return true to halt loading
                val externalLink = thisListener?.shouldOverrideUrl(url) ?: false
                if (externalLink) true else super.shouldOverrideUrlLoading(view, url)
            } else {
                //return false to proceed with a default action
                val defaultAction = super.shouldOverrideUrlLoading(view, url)
                val externalLink = thisListener?.shouldOverrideUrl(url) ?: false

                if (externalLink) true else defaultAction
            }
        }
    }

    private inner class ChromeClient(parser: EbookWebViewURLParser) : EbookWebChromeClient(parser) {
        var contentIdListener: EbookWebViewListener? = null

        /**
         * Progress is compared by exact equality. A load whose reports jump from 40 to 70 never
         * triggers onProgressHalfway, and onLoadComplete fires only on a report of exactly 100.
         */
        private val progressComplete = 100
        private val progressHalfway = 50

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            if (newProgress == progressHalfway) {
                listener?.onProgressHalfway(view?.url)
            }

            if (newProgress == progressComplete) {
                WebViewUtils.logCookies("ON_PROGRESS_COMPLETED", view?.url)
                listener?.let {
                    view?.url
                    it.onLoadComplete()
                }

                // the page stays hidden after a load error
                if (!errorOccurred) view?.visibility = View.VISIBLE
            }

            super.onProgressChanged(view, newProgress)
        }
    }

    companion object {
        private val tag = WebViewManager::class.java.simpleName
    }
}

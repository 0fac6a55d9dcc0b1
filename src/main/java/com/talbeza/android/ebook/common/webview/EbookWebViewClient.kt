/*
 * Routes WebView navigation and page-load events to an EbookWebViewListener and tracks login state
 * from a cookie. shouldOverrideUrlLoading catches app-handled URLs on the parser's host so the
 * WebView does not load them. onPageStarted snapshots the login cookie, flags login or logout
 * transitions, and remembers login, logout or resign URLs. onPageFinished acts on those flags once
 * per page start: it regenerates the login-status id and chooses where to navigate. On store pages
 * a callback goes to the listener, and any prices it receives are written into the page by script
 * on the main thread.
 */
package com.talbeza.android.ebook.common.webview

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import com.talbeza.android.ebook.common.EbookCookieManager
import com.talbeza.android.ebook.common.util.DeviceIdPrefs

/**
 * WebViewClientを継承したEbookWebViewの設定を補完するクラス。
 */
open class EbookWebViewClient(private val urlParser: EbookWebViewURLParser) : WebViewClient() {

    /**
     * Receives every navigation and login event; while it is null, matched URLs are still kept
     * from loading but nothing else happens.
     */
    var listener: EbookWebViewListener? = null
    /**
     * Shared evaluator that updateCoinPrices uses to attach its interface to the view and run the
     * price script.
     */
    val jsEvaluator = EbookWebViewJsEvaluator("EbookWebView")
    // onPageFinishedの後処理が2重で実行されないようにするためのフラグ。
    private var pageFinishHandled = false
    // ログアウト後の遷移先を判定するためのURL。
    private var pendingUrl: String? = null

    // ログイン状態。onPageStartedで更新。
    private var wasLoggedIn = isLoggedIn()
    // ログイン動作後、onPageFinishedでの処理が未実行か。
    private var loginPending = false
    // ログアウト動作後、onPageFinishedでの処理が未実行か。
    private var logoutPending = false

    /**
     * ログイン判定用cookieの値が"true"であればログイン済みとする。
     */
    fun isLoggedIn(): Boolean {
        // The cookie is read for the parser's base URL only; a missing cookie, or any value other
        // than "true" in any letter case, gives false.
        val baseURI = urlParser.baseUrl.toURI()
        val cookieMap = EbookCookieManager.getInstance().getCookieMap(baseURI)
        val loginCookieValue = cookieMap[LOGIN_COOKIE_NAME]
        return loginCookieValue != null && loginCookieValue.equals("true", ignoreCase = true)
    }

    /**
     * Compares the snapshot from the last onPageStarted (or construction) with the cookie now;
     * e.g. snapshot false and cookie "true" gives true.
     */
    private fun justLoggedIn(): Boolean {
        return !wasLoggedIn && isLoggedIn()
    }

    private fun justLoggedOut(): Boolean {
        return wasLoggedIn && !isLoggedIn()
    }

    /**
     * Each branch needs both the parser's host and a path pattern; a matched URL returns true so
     * the WebView does not load it, otherwise the super result stands.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        var handled = super.shouldOverrideUrlLoading(view, url)
        if (url != null) {
            if (urlParser.hostMatches(url) && urlParser.matchesPath(url, EbookWebViewURLParser.PathRegexp.BOOK_SHELVES)) {
                listener?.openBookShelves()
                handled = true
            } else if (urlParser.hostMatches(url) && urlParser.matchesPath(url, EbookWebViewURLParser.PathRegexp.READ_CONTENT)) {
                val contentViewerParameter = EbookWebViewURLParser.parseContentViewerParameter(url)
                // READ_CONTENT is consumed even when its parameters fail to parse, and then no
                // content is opened.
                if (contentViewerParameter != null) {
                    listener?.openContent(contentViewerParameter.id, contentViewerParameter.title, contentViewerParameter.type, contentViewerParameter.format)
                }
                handled = true
            } else if (urlParser.hostMatches(url) && urlParser.matchesPath(url, EbookWebViewURLParser.PathRegexp.BUY_COIN)) {
                // BUY_COIN is consumed the same way: without a coin_product_id query value the URL
                // is dropped with no callback.
                val productId = EbookWebViewURLParser.parseQueryParams(url)["coin_product_id"]
                if (productId != null) {
                    listener?.buyCoin(productId)
                }
                handled = true
            } else if (urlParser.hostMatches(url) && urlParser.matchesPath(url, EbookWebViewURLParser.PathRegexp.CONTENT_COMPLETE)) {
                listener?.onContentComplete()
                handled = true
            }
        }
        return handled
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // wasLoggedIn is overwritten below, so a transition seen here is kept in a pending flag
        // for onPageFinished to act on.
        if (justLoggedIn()) {
            loginPending = true
        }
        if (justLoggedOut()) {
            logoutPending = true
        }
        wasLoggedIn = isLoggedIn()
        if (url != null) {
            // CheckStartUrl
            if (urlParser.hostMatches(url) && urlParser.matchesPath(url, EbookWebViewURLParser.PathRegexp.LOG_IN) ||
                urlParser.hostMatches(url) && urlParser.matchesPath(url, EbookWebViewURLParser.PathRegexp.LOG_OUT) ||
                urlParser.matchesResignUrl(url)) {

                // Kept until a logout is handled in onPageFinished, where it decides between
                // openPendingUrl and openTopPage; a later login, logout or resign URL replaces it.
                pendingUrl = url
            }
        }
        // Re-arms onPageFinished so it acts once per page start; repeated finish callbacks for the
        // same load do nothing.
        pageFinishHandled = false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (!pageFinishHandled) {
            pageFinishHandled = true
            if (url != null) {
                // On STORE pages the listener gets a callback, and prices it later reports are
                // written into this view.
                if (urlParser.hostMatches(url) && urlParser.matchesPath(url, EbookWebViewURLParser.PathRegexp.STORE)) {
                    if (view != null) {
                        // コイン単価を更新するように指示。
                        listener?.onError(StoreCoinPricesCallback(this, view))
                    }
                }
                // Fires for a change since onPageStarted or one flagged there; e.g. a login cookie
                // set during the load makes justLoggedIn true even with loginPending false.
                if (justLoggedIn() || loginPending) {
                    loginPending = false

                    // ログインステータス同期コードを再生成する
                    view?.context?.let { DeviceIdPrefs.generateLoginStatusLocalId(it) }

                    listener?.onLoginCompleted()
                }
                if (justLoggedOut() || logoutPending) {
                    logoutPending = false

                    // ログインステータス同期コードを再生成する
                    view?.context?.let { DeviceIdPrefs.generateLoginStatusLocalId(it) }

                    // Only a resign URL leads to openPendingUrl; a plain logout URL or no URL
                    // leads to the top page, and the URL is cleared either way.
                    if (pendingUrl != null && urlParser.matchesResignUrl(pendingUrl!!)) {
                        listener?.openPendingUrl()
                    } else {
                        listener?.openTopPage()
                    }
                    pendingUrl = null
                }
            }
        }
    }

    /**
     * Links the listener's price callback to the page, holding the client and view so the script
     * can run after the page event has returned.
     */
    class StoreCoinPricesCallback(private val client: EbookWebViewClient,
                                  private val view: WebView) : EbookWebViewListener.CoinPricesCallback {

        override fun onCoinPricesReceived(map: Map<String, String>) {
            // Posting to the main looper runs the update on the main thread, whichever thread
            // delivered the prices.
            Handler(Looper.getMainLooper()).post(CoinPricesUpdateTask(map))
        }

        inner class CoinPricesUpdateTask(private val map: Map<String, String>) : Runnable {
            override fun run() {
                // An empty map posts a task that does nothing.
                if (map.isNotEmpty()) {
                    EbookWebViewClient.updateCoinPrices(client, view, map)
                }
            }
        }

    }

    companion object {
        val TAG = "EbookWebViewClient"
        private const val LOGIN_COOKIE_NAME = "login"

        fun updateCoinPrices(client: EbookWebViewClient, view: WebView, coinPriceMap: Map<String, String>) {
            // Builds a JS object literal from the map, each key and value quoted as-is; e.g.
            // {"c1": "120"} gives {'c1': '120'}. trimMargin strips everything up to each "|", and
            // the update runs in jQuery's ready handler.
            val script = ("|(function() {\n" +
                    "                    |  var doUpdate = function() {\n" +
                    "                    |    window.PublusX1.accounts_coins.update_coin_prices(" +
                    coinPriceMap.map { "'" + it.key + "': '" + it.value + "'" }.joinToString(", ", "{", "}") +
                    ");" + "\n" +
                    "                    |    return true;\n" +
                    "                    |  };\n" +
                    "                    |  window.jQuery(function() {\n" +
                    "                    |    var executed = doUpdate();\n" +
                    "                    |    console.log(executed);\n" +
                    "                    |  });\n" +
                    "                    |})()")
                    .trimMargin()
            client.jsEvaluator.addInterface(view)
            client.jsEvaluator.evaluate(view, script, null)
        }
    }
}

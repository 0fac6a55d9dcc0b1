/*
 * Web view helpers: cookie logging posted to the main thread for a labelled URL, and a teardown
 * that detaches a WebView and destroys it after a delay.
 */
package com.talbeza.android.sh_jojo.common.webview

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.webkit.WebView
import com.talbeza.android.ebook.common.EbookCookieManager
import java.net.URI
import java.net.URISyntaxException

object WebViewUtils {

    private var loggingEnabled = false

    fun logCookies(label: String, url: String?) {
        val tag = "CookieLog:$label"

        // Nothing is posted for a null URL or while logging is off. A URL that URI rejects is
        // dropped inside the posted task.
        if (url == null || !loggingEnabled) return

        Handler(Looper.getMainLooper()).post {
            try {
                val uri = URI(url)
                val map = EbookCookieManager.getInstance().get(uri, emptyMap()).get("Cookie")
                map?.firstOrNull()
            } catch (e: URISyntaxException) {
            }
        }
    }

    fun destroyWebView(activity: Activity, webView: WebView) {
        // Loading stops and both clients are cleared at once; only the parent removal and destroy
        // wait for the delay.
        webView.stopLoading()
        activity.unregisterForContextMenu(webView)
        webView.webChromeClient = null
        webView.webViewClient = null
        webView.removeAllViews()
        // wait until the zoom controls are gone before destroying the view
        val delayMillis = (ViewConfiguration.getZoomControlsTimeout() + 100).toLong()
        // Runs on the activity's main looper. With a zoom-controls timeout of 3000 ms, for
        // example, the delay is 3100 ms. A parent that is not a ViewGroup is left alone, but
        // destroy still runs.
        Handler(activity.mainLooper).postDelayed({
            val parent = webView.parent
            if (parent is ViewGroup) {
                parent.removeView(webView)
            }
            webView.destroy()
        }, delayMillis)
    }
}

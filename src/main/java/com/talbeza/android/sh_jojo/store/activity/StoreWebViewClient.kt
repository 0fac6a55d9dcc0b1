/*
 * WebViewClient for the store WebView that intercepts links starting with the R.string.startwith
 * prefix. On such a link it blanks and hides the network WebView, then returns the store to its
 * previous page or reloads the main store URL.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.AppURLs

class StoreWebViewClient(val activity: StoreWebViewActivity) : WebViewClient() {
    /**
     * WebView内でリンクしているURLをロード
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val startwith: String = activity.getString(R.string.startwith)
        // The URL is force-unwrapped, so a null URL throws. URLs without the prefix fall through
        // to the default handling at the end.
        if (url!!.startsWith(startwith)) {
            // R.string.startwith で始まるURLの場合

            // WebViewを隠す
            activity.webViewNetwork.loadUrl("about:blank")
            // Blanking the page before hiding it clears what the network view showed, and being
            // GONE makes StoreNetworkStatusListener skip later network changes.
            activity.webViewNetwork.visibility = View.GONE

            // The back button is disabled before goBack runs, whenever the WebView still has
            // history.
            if (activity.webView.canGoBack()) {
                activity.backButton.isEnabled = false
                //バックの履歴が存在する場合
                activity.webView.goBack()
            } else {

                //バックの履歴が存在しない場合は強制的にリロード
                activity.webView.loadUrl(AppURLs.WebView.STORE.getURL(activity).toString())
            }
            // Returning true marks the URL as handled here, so the WebView does not load the
            // intercepted link itself.
            return true
        }
        // WebViewClient's default returns false, which lets the WebView load the URL normally.
        return super.shouldOverrideUrlLoading(view, url)
    }
}

package com.talbeza.android.sh_jojo.store.activity

/**
 * Loads the URL in the store's WebView.
 */
class LoadUrlRunnable(private val activity: StoreWebViewActivity, private val url: String?) : Runnable {
    override fun run() {
        activity.webView.loadUrl(url)
    }
}

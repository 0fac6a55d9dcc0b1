/*
 * Handles the store's cart button: it logs a store analytics event, then loads the cart page URL,
 * built for this activity, into the main WebView.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.view.View
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.sh_jojo.common.AppURLs

class CartClickListener(val activity: StoreWebViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        //Analytics設定：ボタンを押すと送信
        ReaderAnalytics.send(EventLog.Builder()
                .setScreenName(activity.label)
                .setCategory("ストア")
                .setAction("カート")
                .build())

        val url = AppURLs.WebView.CART.getURL(activity)
        // The URL is loaded directly, unlike the login and my-page handlers, which post the load
        // to the WebView's queue.
        activity.webView.loadUrl(url.toString())
    }
}

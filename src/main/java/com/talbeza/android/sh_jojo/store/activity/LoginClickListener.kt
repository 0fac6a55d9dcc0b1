/*
 * Handles the store's login button: it logs a store analytics event, then loads the login page
 * URL, built for this activity, into the main WebView.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.view.View
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.sh_jojo.common.AppURLs

class LoginClickListener(val activity: StoreWebViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        //Analytics設定：ボタンを押すと送信
        ReaderAnalytics.send(EventLog.Builder()
                .setScreenName(activity.label)
                .setCategory("ストア")
                .setAction("ログイン")
                .build())

        val url = AppURLs.WebView.LOGIN.getURL(activity)
        // The load is posted to the WebView's message queue rather than run inline, so it runs
        // after the current click handling returns.
        activity.webView.post { activity.webView.loadUrl(url.toString()) }
    }
}

/*
 * Handles the store's my-page button: it logs a store analytics event, then loads the my-page URL,
 * built for this activity, into the main WebView.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.view.View
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.sh_jojo.common.AppURLs

class MyPageClickListener(val activity: StoreWebViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        //Analytics設定：ボタンを押すと送信
        ReaderAnalytics.send(EventLog.Builder()
                .setScreenName(activity.label)
                .setCategory("ストア")
                .setAction("マイページ")
                .build())

        // マイページを開く
        val url = AppURLs.WebView.MY_PAGE.getURL(activity)
        // As in the login handler, the load is posted to the WebView's queue and runs after this
        // click handler returns.
        activity.webView.post { activity.webView.loadUrl(url.toString()) }
    }
}

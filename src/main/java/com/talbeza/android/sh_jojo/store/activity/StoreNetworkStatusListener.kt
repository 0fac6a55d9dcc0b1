/*
 * Reacts to network status broadcasts by switching the activity's separate network WebView between
 * an offline page and a retry page.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.view.View
import com.talbeza.android.sh_jojo.common.service.NetworkingStatusSynBroadcastReseiver
import com.talbeza.android.sh_jojo.common.util.ConnectivityChecker

class StoreNetworkStatusListener(val activity: StoreWebViewActivity) :
        NetworkingStatusSynBroadcastReseiver.NetworkStatusListener {
    override fun onNetworkStatusChanged(isNetworkAvailable: Boolean) {
        // Only acts while the network view is not GONE. StoreWebViewClient sets it to GONE when a
        // start-prefixed link is intercepted, and from then on status changes are ignored.
        if (activity.webViewNetwork.visibility != View.GONE) {
            // On reconnect, the view is made visible after 500 ms and loads the retry URL. On loss
            // of connection, the offline URL loads at once without changing visibility.
            if (isNetworkAvailable) {
                //ネットワーク状況同期用broadcast受信（ネットワークに接続された際）

                activity.webViewNetwork.postDelayed({
                    // WebViewを表示
                    activity.webViewNetwork.visibility = View.VISIBLE
                    // Retryページを読み込む
                    activity.webViewNetwork.loadUrl(ConnectivityChecker.getRetryUrl())
                }, 500L)

            } else {
                // オフライン画面を表示
                activity.webViewNetwork.loadUrl(ConnectivityChecker.getOfflineUrl())
            }
        }
    }
}

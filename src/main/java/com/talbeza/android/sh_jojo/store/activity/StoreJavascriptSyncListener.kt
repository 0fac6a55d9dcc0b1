/*
 * Receives JavaScript sync broadcasts for the store. A close-dialog signal schedules the
 * activity's sync handling, and a content ID opens the mini store for that ID.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.sh_jojo.common.service.LoadingJavascripSynBroadcastReseiver

class StoreJavascriptSyncListener(val activity: StoreWebViewActivity) : LoadingJavascripSynBroadcastReseiver.JavascriptSyncListener {
    override fun onCloseDialog(closedialog: Boolean) {
        if (closedialog) {
            // Runs 500 ms later on the WebView's queue; a false flag does nothing.
            activity.webView.postDelayed({ activity.onJavascriptSynced() }, 500L)
        }
    }

    override fun onContentId(contentId: String) {
        activity.openMiniStore(contentId)
    }
}

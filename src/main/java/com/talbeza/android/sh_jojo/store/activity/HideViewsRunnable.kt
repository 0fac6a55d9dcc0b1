/*
 * Runnable that hides the activity's loading and error views, then shows the reload prompt again
 * when the last load had failed.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.view.View

internal class HideViewsRunnable(private val activity: StoreWebViewActivity) : Runnable {
    override fun run() {
        StoreWebViewActivity.getLoadingView(activity).visibility = View.GONE
        StoreWebViewActivity.getErrorView(activity).visibility = View.GONE

        // 読み込み失敗情報を保持している場合はリトライボタンを再度表示する
        if (activity.loadFailed) {
            StoreWebViewActivity.showReloadPrompt(activity)
        }
    }
}

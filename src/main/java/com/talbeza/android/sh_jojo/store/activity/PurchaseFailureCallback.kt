/*
 * Handles a failed request for purchasable coin packs: it logs the error, shows a
 * server-connection error dialog, and resets the activity's purchase state.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.util.AppLogger
import org.jdeferred.FailCallback

/**
 * 購入可能な Coin パックの取得に失敗した場合
 */
class PurchaseFailureCallback<F>(val activity: StoreWebViewActivity, val retryAction: PurchaseRetryAction)
    : FailCallback<F> {
    override fun onFail(f: F) {
        // The rejection value is cast to BaseException for logging, so any other type throws
        // before the dialog is shown.
        AppLogger.logDebug((f as BaseException).toString())

        val message = activity.getString(R.string.error_store_server_connection_failure_message)
        activity.showErrorDialog(message)
        // The reset goes through the retry action's activity reference.
        retryAction.activity.resetPurchase()
    }
}

/*
 * Action that shows an error dialog with the Google Play Services unavailable message; the billing
 * check runs it on failure.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.sh_jojo.R

// Google Play Services が利用できない場合のエラー表示
internal class PlayServicesErrorAction(private val activity: StoreWebViewActivity) : () -> Unit {
    override fun invoke() {
        val message = activity.getString(R.string.error_google_play_services_unavailable_message)
        StoreWebViewActivity.showErrorDialog(activity, message)
    }
}

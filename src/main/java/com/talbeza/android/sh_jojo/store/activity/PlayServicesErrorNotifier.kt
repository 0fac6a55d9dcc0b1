/*
 * Shows the Google Play Services unavailable error: the message text comes from a string resource
 * and is passed to the activity's error dialog. Invoking the object does the same.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.sh_jojo.R

class PlayServicesErrorNotifier(val activity: StoreWebViewActivity) : () -> Unit {
    override fun invoke() {
        showPlayServicesError()
    }

    fun showPlayServicesError() {
        // Google Play Services が利用できなかったため、エラーダイアログ表示
        val message = activity.getString(R.string.error_google_play_services_unavailable_message)
        activity.showErrorDialog(message)
    }
}

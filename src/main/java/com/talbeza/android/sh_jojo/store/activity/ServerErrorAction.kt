/*
 * Action that shows an error dialog with the store server connection failure message.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.sh_jojo.R

internal class ServerErrorAction(private val activity: StoreWebViewActivity) : () -> Unit {
    override fun invoke() {
        val message = activity.getString(R.string.error_store_server_connection_failure_message)
        StoreWebViewActivity.showErrorDialog(activity, message)
    }
}

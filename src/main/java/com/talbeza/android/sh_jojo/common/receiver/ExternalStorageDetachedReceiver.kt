/*
 * Forwards every broadcast it receives to the listener's onDetached callback without checking the
 * intent, and does not register itself with any context.
 */
package com.talbeza.android.sh_jojo.common.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ExternalStorageDetachedReceiver (private val context: Context, private val listener: ExternalStorageDetachedListener) : BroadcastReceiver () {
    companion object

    interface ExternalStorageDetachedListener {
        fun onDetached()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.action
        listener.onDetached()
    }
}

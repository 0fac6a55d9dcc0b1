/*
 * Receives a reading-status result over LocalBroadcastManager and hands it to the listener as a
 * success flag plus an optional cause. Building an instance registers it for the single
 * actionInvoked action. Senders must use that action and the ExtraKey names as their extra keys.
 */
package com.talbeza.android.sh_jojo.common.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager

class ReadingStatusSyncBroadcastReceiver (context: Context, private val listener: ReadingStatusListener) : BroadcastReceiver() {

    val localBroadcastManager: LocalBroadcastManager

    companion object {
        @JvmStatic
        val actionInvoked = ReadingStatusSyncBroadcastReceiver::class.java.canonicalName + ".ACTION_INVOKED"

        /**
         * Extras are keyed by these constants' names, so renaming a constant changes the key that
         * senders must use.
         */
        enum class ExtraKey {
            SUCCESS, CAUSE
        }
    }

    interface ReadingStatusListener {
        fun onResult(success: Boolean, cause: Throwable? = null)
    }

    init {
        localBroadcastManager = LocalBroadcastManager.getInstance(context.applicationContext).apply {
            val intentFilter = IntentFilter()
            intentFilter.addAction(actionInvoked)

            this.registerReceiver(this@ReadingStatusSyncBroadcastReceiver, intentFilter)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        if (actionInvoked == action) {
            val success = intent!!.getBooleanExtra(ExtraKey.SUCCESS.name, false)

            var cause: Throwable? = null
            // The cause stays null when the extra is missing, or when its value is not a
            // Throwable, because of the safe cast.
            if (intent.hasExtra(ExtraKey.CAUSE.name)) {
                cause = (intent.getSerializableExtra(ExtraKey.CAUSE.name) as? Throwable)
            }

            listener.onResult(success, cause)
        }
    }
}

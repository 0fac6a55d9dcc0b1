/*
 * Carries the result of a content sync to listening screens through the in-process
 * LocalBroadcastManager. The sender calls sendBroadcast with a success flag and an optional
 * Throwable. Each receiver made by create or the constructor registers itself for the shared
 * action at once. It then unpacks those two extras in onReceive and passes them to its
 * SyncResultCallback. A receiver stays registered, and keeps its callback reachable, until
 * unregister is called, so every instance needs a matching unregister.
 */
package com.talbeza.android.sh_jojo.bookshelf.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import java.io.Serializable

class AllContentSyncBroadcastReceiver(context: Context, private val callback : SyncResultCallback) : BroadcastReceiver() {

    private val localBroadcastManager : LocalBroadcastManager

    init {
        localBroadcastManager = LocalBroadcastManager.getInstance(context.applicationContext)
        val intentFilter = IntentFilter().apply {
            addAction(AllContentSyncBroadcastReceiver.action)
        }
        localBroadcastManager.registerReceiver(this, intentFilter)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        if (AllContentSyncBroadcastReceiver.action == action) {
            // Reached only when the action matched, so intent is non-null here; a missing SUCCESS
            // extra reads as failure.
            val isSuccess = intent!!.getBooleanExtra(ExtraKey.SUCCESS.name, false)
            val ex = if (intent.hasExtra(ExtraKey.CAUSE.name)) {
                // A CAUSE value that is not a Throwable becomes null instead of failing the cast.
                intent.getSerializableExtra(ExtraKey.CAUSE.name) as? Throwable
            } else null
            callback.onSyncResult(isSuccess, ex)
        }
    }

    fun unregister() {
        localBroadcastManager.unregisterReceiver(this)
    }

    companion object {
        /**
         * Derived from the class name, so senders and receivers agree on the action without
         * sharing a literal.
         */
        private val action = AllContentSyncBroadcastReceiver::class.java.canonicalName + ".ACTION_INVOKED"
        fun getAction() : String = action

        fun create(context: Context, callback: SyncResultCallback) =AllContentSyncBroadcastReceiver(context, callback)

        fun sendBroadcast(context: Context, isSuccess : Boolean, ex : Throwable?) {
            val intent = Intent(getAction()).apply {
                putExtra(ExtraKey.SUCCESS.name, isSuccess)
                if (null != ex) {
                    putExtra(ExtraKey.CAUSE.name, ex as Serializable)
                }
            }
            LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
        }

        enum class ExtraKey {
            SUCCESS, CAUSE
        }
    }

    interface SyncResultCallback {
        fun onSyncResult(isSuccess: Boolean, ex: Throwable?)
    }
}

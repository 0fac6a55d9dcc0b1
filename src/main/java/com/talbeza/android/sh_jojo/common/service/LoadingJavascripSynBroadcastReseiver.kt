/*
 * Passes close-dialog and content-id signals through the app-local LocalBroadcastManager. The
 * static sendCloseDialog posts a close-dialog intent, and each receiver instance turns matching
 * intents into listener calls. Building an instance registers it at once with the manager from the
 * application context. It keeps getting broadcasts until it is unregistered through the exposed
 * localBroadcastManager.
 */
package com.talbeza.android.sh_jojo.common.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager

class LoadingJavascripSynBroadcastReseiver (context: Context, private val listener: JavascriptSyncListener) : BroadcastReceiver() {

    val localBroadcastManager: LocalBroadcastManager
    // メソッド
    companion object {
        /**
         * The action name is prefixed with the class's canonical name, while the content-id action
         * below is a plain string.
         */
        private val closeDialogAction = LoadingJavascripSynBroadcastReseiver::class.java.getCanonicalName() + ".ACTION_CLOSE_DIALOG"
        private var extraCloseDialog = "extra_close_dialog"

        @JvmStatic
        fun sendCloseDialog(context: Context, closeDialog: Boolean){
            val intent = Intent()
            intent.action = closeDialogAction
            // The flag travels as a boolean extra, and onReceive reads it back with false as the
            // default.
            intent.putExtra(extraCloseDialog, closeDialog)
            LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
        }

        private var sendContentIdAction = "ACTION_SEND_CONTENT_ID"
        private var extraContentId = "KEY_CONTENT_ID"
    }

    interface JavascriptSyncListener {
        fun onCloseDialog(closeDialog: Boolean)
        fun onContentId(contentId: String)
    }

    init {
        localBroadcastManager = LocalBroadcastManager.getInstance(context.applicationContext).apply {
            val intentFilter = IntentFilter()
            intentFilter.addAction(closeDialogAction)
            intentFilter.addAction(sendContentIdAction)

            this.registerReceiver(this@LoadingJavascripSynBroadcastReseiver, intentFilter)
        }
    }

    /**
     * Only the two registered actions reach the listener, and any other action is ignored.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        if(action == closeDialogAction){
            val closeDialog = intent!!.getBooleanExtra(extraCloseDialog, false)
            listener.onCloseDialog(closeDialog)
        }else if(action == sendContentIdAction){
            val contentId = intent!!.getStringExtra(extraContentId)
            listener.onContentId(contentId)
        }
    }
}

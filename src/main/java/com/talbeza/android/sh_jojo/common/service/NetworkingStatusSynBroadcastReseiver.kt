/*
 * Watches system-wide connectivity changes and reports connected or disconnected to the listener.
 * The constructor registers the receiver on the application context straight away, and the create
 * factory only calls that constructor. Calling unregister on that same stored context stops
 * delivery.
 */
package com.talbeza.android.sh_jojo.common.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.talbeza.android.sh_jojo.common.util.ConnectivityChecker

class NetworkingStatusSynBroadcastReseiver(context: Context, private val listener: NetworkStatusListener) : BroadcastReceiver() {

    private val context: Context

    companion object {
        fun create(context: Context, listener: NetworkStatusListener) = NetworkingStatusSynBroadcastReseiver(context, listener)
    }

    init {
        this.context = context.applicationContext

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        this.context.registerReceiver(this, filter)
    }

    fun unregister() {
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (ConnectivityManager.CONNECTIVITY_ACTION == intent?.action) {
            // The state is read from ConnectivityChecker when the broadcast arrives, not from the
            // intent's extras.
            listener.onNetworkStatusChanged(ConnectivityChecker.isConnected(context))
        }
    }

    interface NetworkStatusListener {
        fun onNetworkStatusChanged(connected: Boolean)
    }
}

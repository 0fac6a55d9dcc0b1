package com.talbeza.android.sh_jojo.common

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager

/**
 * The kind of network the device is on, as logged with analytics events.
 */
fun networkTypeLabel(context: Context): String {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = manager.activeNetworkInfo
    return when {
        info == null || !info.isConnected -> "offline"
        info.type == ConnectivityManager.TYPE_WIFI -> "wifi"
        info.type == ConnectivityManager.TYPE_MOBILE -> "mobile"
        else -> "other"
    }
}

/**
 * The screen orientation as logged with analytics events; null when it is undefined.
 */
fun screenOrientationLabel(context: Context): String? {
    return when (context.resources.configuration.orientation) {
        Configuration.ORIENTATION_PORTRAIT -> "portrait"
        Configuration.ORIENTATION_LANDSCAPE -> "landscape"
        else -> null
    }
}

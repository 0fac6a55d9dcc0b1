package com.talbeza.android.sh_jojo.common.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri

/**
 * Network state, and the app's own pages shown in place of the store when it cannot be reached.
 * Their links use the in-app scheme (R.string.startwith), which the store's network view takes as
 * "go back to the store".
 */
object ConnectivityChecker {
    private const val BACK_TO_STORE = "jojo://retry"

    private val offlinePage = page("<p>The store cannot be reached. Check the connection.</p>" +
            "<p><a href=\"$BACK_TO_STORE\">Retry</a></p>")

    /** Opens the store again as soon as it loads. */
    private val retryPage = page("<p>Connecting…</p><script>location.href = \"$BACK_TO_STORE\";</script>")

    private fun page(body: String): String =
            "data:text/html;charset=utf-8," + Uri.encode("<html><body>$body</body></html>")

    @JvmStatic
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Shown when a page is asked for while offline. */
    @JvmStatic
    fun getErrorPageUrl(): String = offlinePage

    /** Shown when a page failed to load. */
    @JvmStatic
    fun getOfflinePageUrl(): String = offlinePage

    /** Shown when the connection is lost. */
    @JvmStatic
    fun getOfflineUrl(): String = offlinePage

    /** Loaded when the connection is back. */
    @JvmStatic
    fun getRetryUrl(): String = retryPage
}

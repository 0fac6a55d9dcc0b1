package com.talbeza.android.sh_jojo.common.delegate

import android.os.Bundle
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.sh_jojo.common.AppSession
import com.talbeza.android.sh_jojo.common.GenericPublusApplicationActivity
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import org.jdeferred.AlwaysCallback

class DefaultActivityDelegate(override val activity: GenericPublusApplicationActivity) : ActivityDelegate {
    override fun onCreate(savedInstanceState: Bundle?) {
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
    }

    override fun onDestroy() {
    }

    /** Set when a login or a logout has run; the activity reloads its page once on its next resume. */
    val sessionState = SessionState()

    class SessionState {
        @Volatile
        private var pending = false

        fun isPending(): Boolean = pending

        fun markPending() {
            pending = true
        }

        fun clearPending() {
            pending = false
        }
    }

    /**
     * The lambda given to AlwaysCallback keeps a fixed order: the image cache is cleared and the login id
     * updated, the session is activated before startSync, and the optional callback runs last.
     */
    class ClearDataTask(private val delegate: DefaultActivityDelegate, private val callback: (() -> Unit)?) : Runnable {
        override fun run() {
            CommonConfig.clearData(delegate.activity, delegate.activity.getSaveDirectory()).always(AlwaysCallback { _, _, _ ->
                delegate.activity.clearImageCache()
                delegate.activity.updateLoginIndividuationId()
                AppSession.activate()
                delegate.activity.startSync()
                delegate.sessionState.markPending()
                callback?.invoke()
            })
        }
    }

    class LoginSyncTask(private val delegate: DefaultActivityDelegate) : Runnable {
        private val callback: (() -> Unit)? = null

        /**
         * Sync is stopped before the session is activated again and sync restarted, so the restart
         * follows the new login id.
         */
        override fun run() {
            delegate.activity.updateLoginIndividuationId()
            GenericPublusApplicationActivity.stopSync()
            AppSession.activate()
            delegate.activity.startSync()
            delegate.sessionState.markPending()
            callback?.invoke()
        }
    }
}

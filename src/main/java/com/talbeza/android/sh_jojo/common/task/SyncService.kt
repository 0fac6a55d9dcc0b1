/*
 * Runs bookshelf syncs one at a time on a single background thread. Each call to start queues a
 * new SyncRunnable, so calls that overlap run one after another rather than at the same time. Each
 * run blocks its worker until the sync promise settles. Only an authentication failure is
 * reported, as a local broadcast for the receiver's invoked action.
 */
package com.talbeza.android.sh_jojo.common.task

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.common.AuthException
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.sh_jojo.common.service.ReadingStatusSyncBroadcastReceiver
import org.jdeferred.FailCallback
import java.io.Serializable
import java.util.concurrent.Executors

object SyncService {
    private val tag: String = SyncService::class.java.simpleName

    /**
     * With one thread, a long sync delays every later sync queued behind it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun start(context: Context) {
        val runnable = SyncRunnable(context)
        executor.submit(runnable)
    }

    class SyncRunnable internal constructor(private val context: Context) : Runnable {
        override fun run() {
            BookshelfRepository.syncAll(context)
                    .fail(FailCallback<BaseException> { exception ->
                        if (exception is AuthException) {
                            // The broadcast carries a false success flag and the exception as its
                            // cause, keyed by the receiver's extra key names.
                            val intent = Intent(ReadingStatusSyncBroadcastReceiver.actionInvoked).apply {
                                putExtra(ReadingStatusSyncBroadcastReceiver.Companion.ExtraKey.SUCCESS.name, false)
                                putExtra(ReadingStatusSyncBroadcastReceiver.Companion.ExtraKey.CAUSE.name,
                                        exception as Serializable)
                            }
                            LocalBroadcastManager.getInstance(context.applicationContext).sendBroadcast(intent)
                        }
                    })
                    .waitSafely()
        }
    }
}

/*
 * Periodically syncs the bookshelf with the server on one daemon worker thread. start schedules a
 * fixed-rate tick that calls runSync while any activity is started, and stop cancels it; both are
 * synchronized and share the scheduled flag and future. runSync chains a full sync, a contents
 * sync that yields deleted content IDs, and local deletion of those contents, then blocks until
 * the chain settles. Outcomes are broadcast: success only when the shelf was empty before the
 * sync, failure only for authentication errors.
 */
package com.talbeza.android.sh_jojo.bookshelf.sync

import android.content.Context
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.bookshelf.api.BookshelfContentRepository
import com.talbeza.android.ebook.bookshelf.loader.ContentsSyncSource
import com.talbeza.android.ebook.bookshelf.realm.RealmBookshelfRepository
import com.talbeza.android.ebook.bookshelf.repository.BookshelfQuery
import com.talbeza.android.ebook.common.AuthException
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.sh_jojo.bookshelf.service.AllContentSyncBroadcastReceiver
import com.talbeza.android.sh_jojo.common.AppSession
import com.talbeza.android.sh_jojo.common.util.ActivityTracker
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import org.jdeferred.DoneCallback
import org.jdeferred.DonePipe
import org.jdeferred.FailCallback
import org.jdeferred.impl.DeferredObject
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

object ContentSyncScheduler {
    /**
     * Simple class name, used as a log tag.
     */
    private val tag = ContentSyncScheduler::class.java.simpleName

    /** 同期タイマーの実行間隔（ミリ秒）。 */
    private var intervalMillis: Long = 5 * 60 * 1000

    /** BookshelfLoaderのコンストラクタに渡す秒数。 */
    private var pollingIntervalSeconds = 480

    /** Executor for background commands.  */
    private var executor: ScheduledExecutorService

    /** The task future.  */
    private lateinit var future: Future<*>

    /** Scheduling flag.  */
    @Volatile
    private var scheduled = false

    init {
        // One daemon thread, so scheduled ticks run one after another and the executor never keeps
        // the process alive.
        executor = Executors.newSingleThreadScheduledExecutor(object : ThreadFactory {
            override fun newThread(r: Runnable): Thread {
                val thread = Thread(r)
                thread.isDaemon = true
                return thread
            }
        })
    }

    /** 同期処理で使うコンテキストを保持する。 */
    class SyncTask(val context: Context)

    /**
     * Runs one blocking sync pass on the caller's thread; start calls it from the worker thread.
     */
    fun runSync(context: Context) {
        val task = SyncTask(context)
        /**
         * With no active session the pass does nothing and sends no broadcast.
         */
        if (AppSession.instance.active) {
            // コンテンツ更新チェック
            val hasBook = BookshelfRepository.createLocalStore(task.context).findContents(
                BookshelfQuery(ContentSortKey.BY_LAST_READ_AT).apply { limit = 1 }
            ).totalCount > 0
            // hasBook is read before syncAll so that it reflects the shelf before this pass; the
            // chain ends in waitSafely, which blocks until done or fail has run.
            BookshelfRepository.syncAll(task.context)
                .then(DonePipe<Unit, List<Long>, BaseException, Unit> { _ ->
                    // 本棚を読み込み、削除されたコンテンツのIDを受け取る
                    val deferred = DeferredObject<List<Long>, BaseException, Unit>()
                    // The success and failure callbacks settle the deferred returned below, so the
                    // next pipe waits for this asynchronous result.
                    ContentsSyncSource(
                        pollingIntervalSeconds,
                        BookshelfContentRepository(
                            BookshelfApiConfiguration.getInstance(),
                            CommonConfig.getPurchaseRepository(task.context)
                        ), RealmBookshelfRepository(BookshelfRepository.createRealm(task.context))
                    ).sync(
                        0L,
                        emptySet(),
                        { deferred.resolve(it) },
                        { deferred.reject(it) }
                    )
                    deferred
                })
                .then(DonePipe<List<Long>, Unit, BaseException, Unit> { deletedContentIds: List<Long> ->
                    // 削除されたコンテンツのローカルデータを削除
                    val saveDir = task.context.getSaveDirectory()
                    // Removes the saved files under the save directory for each deleted ID; an
                    // empty list passes straight on to done.
                    ContentManager.deleteContents(task.context, saveDir, deletedContentIds)
                })
                .done(DoneCallback { _ ->
                    // 同期前に本棚が空だった場合のみ完了通知を送る
                    if (!hasBook) AllContentSyncBroadcastReceiver.sendBroadcast(
                        task.context,
                        true,
                        null
                    )
                })
                .fail(FailCallback { e: BaseException? ->
                    // 認証エラーの場合は失敗を通知
                    if (e is AuthException) {
                        // Failures other than AuthException end the pass with no broadcast.
                        AllContentSyncBroadcastReceiver.sendBroadcast(task.context, false, e)
                    }
                })
                .waitSafely()
        }
    }

    @Synchronized
    fun start(context: Context) {
        // The flag blocks a second schedule; a repeated start only adds another tick after stop.
        if (!scheduled) {
            // The first tick fires at once, then one fires every intervalMillis, 300000 ms by
            // default. The given context is held for as long as the schedule lives.
            future = executor.scheduleAtFixedRate(
                { // This is run on worker thread
                    // Ticks keep firing in the background but skip the sync while no activity is
                    // started.
                    if (ActivityTracker.isAnyActivityStarted()) {
                        runSync(context)
                    }
                },
                0, intervalMillis, TimeUnit.MILLISECONDS
            )
            scheduled = true
        }
    }

    @Synchronized
    fun stop() {
        if (scheduled) {
            // cancel(true) may interrupt a pass in progress. Clearing the flag lets start schedule
            // again on the same executor.
            future.cancel(true)
            scheduled = false
        }
    }
}

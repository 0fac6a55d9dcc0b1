/*
 * A map keeps at most one download entry per content id, and each entry relays a download task's
 * outcome into a Deferred of its own. request reuses a registered entry or stores a new one, then
 * calls start. start either joins the fetcher's ongoing task for the id or builds and runs a new
 * one. It forwards done, fail and progress into the entry's promise. When content has expired, it
 * fetches fresh content and runs start again. The entry's onComplete callback takes it off the map
 * once its promise has settled.
 */
package com.talbeza.android.sh_jojo.common

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.util.EbookLogger
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.Progress
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.fetch.DownloadRegistry
import com.talbeza.android.ebook.content.fetch.ContentDownloadTask
import com.talbeza.android.ebook.content.fetch.FileDownloadDeferredAsyncTask
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import org.a.deferred.Deferred
import org.jdeferred.DeferredManager
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.ProgressCallback
import org.jdeferred.Promise

/**
  * ダウンロードタスクを管理するレジストリ
  */
object ContentDownloadRegistry {

    /**
     * Keyed by content id. Entries leave the map only through their onComplete callback.
     */
    private val tasks: MutableMap<Long, DownloadEntry>

    init {
        tasks = mutableMapOf<Long, DownloadEntry>()
    }

    fun request(context: Context, initial: ContentBody): Promise<ContentBody, Throwable, Progress> {
        val contentId = initial.contentId
        // An existing entry has start called again, so it returns that entry's same promise. A new
        // entry is stored before it starts.
        val entry = getEntry(contentId) ?: DownloadEntry(context, initial, { tasks.remove(contentId) }).also { tasks[contentId] = it }
        return entry.start()
    }

    /**
     * Returns null when no entry is registered for the id.
     */
    fun getPromise(id: Long): Promise<ContentBody, Throwable, Progress>? {
        return getEntry(id)?.promise
    }

    fun rejectAll() {
        for (entry in tasks.values) {
            entry.promise.reset()
        }
    }

    fun cancel(id: Long?) {
        if (id != null) {
            getEntry(id)?.cancel()
        }
    }

    fun cancelAll() {
        for (entry in tasks.values) {
            entry.cancel()
        }
    }

    fun getEntry(id: Long): DownloadEntry? {
        return tasks[id]
    }

    /**
     * Returns false for an empty map.
     */
    fun hasPending() : Boolean {
        for (entry in tasks.values) {
            if (entry.promise.isPending) {
                return true
            }
        }
        return false
    }

    class DownloadEntry(val context: Context, var contentBody: ContentBody, val onComplete: () -> Unit) {

        /**
         * The fetcher's downloads map and executor are shared by all entries.
         */
        private val fetcher = DownloadRegistry.INSTANCE

        private val options = CommonConfig.dateProvider

        /**
         * The same Deferred is returned by every start call, so callers keep one promise across
         * restarts.
         */
        val promise = Deferred<ContentBody, Throwable, Progress>()

        @Synchronized
        fun start() : Promise<ContentBody, Throwable, Progress> {
            // 既に同じ作品の購読処理が行われていた場合、古いPromiseは失効させる
            val previousId = contentBody.contentId
            // previousId is the same id that is looked up again on the next lines, so the reset
            // applies to this content's existing fetcher download.
            EbookLogger.log(fetcher, "unsubscribe id:$previousId.")
            val previous = fetcher.downloads[previousId]
            if (previous != null) {
                (previous.deferred as? Deferred<*, *, *>)?.reset()
            }

            val body = contentBody
            val downloadDir = context.getSaveDirectory()
            val contentId = body.contentId
            EbookLogger.log(fetcher) { "subscribe id:$contentId." }
            val current = fetcher.downloads[contentId]
            // The download is reused only when its task is neither FINISHED nor cancelled. For
            // example, a finished task leads to a new task.
            val download = if (current != null
                && current.task.status != AsyncTask.Status.FINISHED && !current.task.isCancelled) {
                EbookLogger.log(fetcher, "download task for id:$contentId ongoing already.")
                current.promise()
            } else {
                val repository = ContentManager.createRepository(context)
                // EPUB content uses ContentDownloadTask. Every other format uses the base task.
                val task: FileDownloadDeferredAsyncTask = when (body.contentFileFormat) {
                    ContentFileFormat.EPUB -> ContentDownloadTask(repository, body, fetcher.appContext.fileOkHttpClient, downloadDir)
                    else -> FileDownloadDeferredAsyncTask(repository, body, fetcher.appContext.fileOkHttpClient, downloadDir)
                }
                // 開始方針に従ってタスクを実行する
                val manager = fetcher.pending
                // The task is executed here only for AUTO, or for DEFAULT when the manager submits automatically.
                if (task.mode == DeferredManager.StartPolicy.AUTO || task.mode == DeferredManager.StartPolicy.DEFAULT && manager.isAutoSubmit) {
                    // executeOnExecutor exists only from API 11 onward, so older devices fall back
                    // to execute.
                    if (Build.VERSION.SDK_INT >= 11) {
                        task.executeOnExecutor(manager.executorService, *fetcher.voidArray)
                    } else {
                        task.execute(*fetcher.voidArray)
                    }
                }
                task.promise()
                // The task is registered under the content id, so a later start for the same id
                // finds it as current.
                val subscription = fetcher.DownloadEntry(contentId, task)
                fetcher.downloads[body.contentId] = subscription
                subscription.promise()
            }

            // On success the promise is resolved and onComplete runs.
            download.done(DoneCallback { result ->
                promise.resolve(result)
                onComplete()
            }).fail(FailCallback { error ->
                if (contentBody.isExpired(options.now())) {
                    // コンテンツ情報の有効期限が切れていた場合、情報を取得し直してからやり直す
                    val fetch = ContentManager.createFetcher(context).fetchContent(contentBody.contentId, contentBody.contentType)
                    // A successful refetch calls start again with the refreshed body, and
                    // onComplete does not run on this path.
                    fetch.done(DoneCallback { refreshed ->
                        if (promise.isPending) { // 重複回避
                            contentBody = refreshed
                            start()
                        }
                    }).fail(FailCallback { fetchError ->
                        promise.reject(fetchError)
                        // The fetch error, not the original download error, rejects the promise.
                        onComplete()
                    })
                } else {
                    // Content that has not expired fails straight away with the download error.
                    promise.reject(error)
                    onComplete()
                }
            }).progress(ProgressCallback { progress ->
                promise.notify(progress)
            })
            // Returns before the download settles, and the result arrives through the callbacks.
            return promise
        }

        /**
         * Cancels the fetcher's download for the id and calls finish, but leaves this registry's
         * map and promise untouched.
         */
        fun cancel() {
            val id = contentBody.contentId
            EbookLogger.log(fetcher, "cancel id:$id.")
            fetcher.downloads[id]?.cancel()
            fetcher.finish(id)
        }
    }
}

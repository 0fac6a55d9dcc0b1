/*
 * Keeps a single shared registry of download tasks, keyed by download id. Each DownloadEntry
 * relays its task's promise into a deferred of its own, forwarding progress, results and failures
 * to callers of promise(). The entry removes itself from the registry once the task settles.
 */
package com.talbeza.android.ebook.content.fetch

import com.talbeza.android.ebook.common.api.ApiClient
import com.talbeza.android.ebook.common.util.EbookLogger
import com.talbeza.android.ebook.content.Progress
import com.talbeza.android.ebook.content.body.ContentBody
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredManager
import org.jdeferred.impl.DeferredObject
import java.util.concurrent.CancellationException

class DownloadRegistry private constructor(val appContext: ApiClient) {

    val pending = AndroidDeferredManager()

    /**
     * finish deletes from this map by id; removing an id that is not present changes nothing.
     */
    var downloads = mutableMapOf<Long, DownloadEntry>()

    fun finish(id: Long) {
        EbookLogger.log(this, "finish id:$id.")
        downloads.remove(id)
    }

    val voidArray: Array<Void> = emptyArray()
    /**
     * Subscribes to the task's promise on construction, so the relay starts as soon as an entry is
     * created.
     */
    inner class DownloadEntry(
            private val downloadId: Long,
            val task: FileDownloadDeferredAsyncTask
    ) {

        // Callers receive this deferred rather than the task's promise, and it sees exactly the
        // notifications forwarded below.
        val deferred = DeferredObject<ContentBody, Throwable, Progress>()

        fun cancel() {
            task.cancel(true)
        }

        init {
            task.promise()
                    .progress { progress: Progress ->
                        deferred.notify(progress)
                    }
                    .done { contentBody: ContentBody? ->
                        deferred.resolve(contentBody)
                    }
                    .fail { thr: Throwable ->
                        when (thr) {
                            is CancellationException -> EbookLogger.log(this, "download task for id:$downloadId cancelled.")
                            else -> EbookLogger.log(this, "download task for id:$downloadId error occurs. $thr")
                        }
                        // Cancellation and other errors are only logged differently; both reject
                        // the deferred with the same throwable.
                        deferred.reject(thr)
                    }
                    .always { state, _, _ ->
                        // Once the task is no longer pending it is removed from the registry.
                        if (state != Promise.State.PENDING) {
                            // Runs after done or fail, so the entry is dropped whether the task
                            // succeeded, failed or was cancelled.
                            finish(downloadId)
                        }
                    }

        }
        fun promise(): Promise<ContentBody, Throwable, Progress> {
            return deferred
        }
    }

    companion object {

        /**
         * Created once, when the companion is initialised, with the ApiClient singleton.
         */
        private val instance = DownloadRegistry(ApiClient.getInstance())

        val INSTANCE: DownloadRegistry
            get() {
                return instance
            }

        fun describe(body: ContentBody): String {
            return "ContentBody(contentId: ${body.contentId}, version: ${body.version}, status: ${body.contentDownloadStatus}, type: ${body.contentType})"
        }
    }

}

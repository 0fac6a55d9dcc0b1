package com.talbeza.android.ebook.bookshelf

import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.repository.BookshelfApi
import com.talbeza.android.ebook.bookshelf.repository.BookshelfDao
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.ForceLogoutException
import com.talbeza.android.ebook.common.cancellation.CancellationGuard
import com.talbeza.android.ebook.common.entities.ResourceUpdateRequest
import com.talbeza.android.ebook.common.sync.ResourceUpdater
import org.jdeferred.DeferredCallable
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.android.AndroidDeferredManager

/**
 * 本棚の同期を行うタスク。
 */
class BookshelfSyncTask
/**
 * Constructor. Takes various helper objects used for this task's implementation.
 *
 * @param source A [ResourceUpdater] instance, that provides the update requests
 * @param apiClient A [BookshelfApi] instance, that sends the updates
 * @param realmDao A [BookshelfDao] instance, that looks up local entries
 */
constructor(
        private val source: ResourceUpdater,
        private val apiClient: BookshelfApi,
        private val realmDao: BookshelfDao
) : CancellationGuard() {

    // Used by syncAll to run a SyncCallable
    internal val subscriptions = AndroidDeferredManager()

    /**
     * Sends an update for each request supplied by [source] that has a local entry.
     */
    inner class SyncCallable : DeferredCallable<Unit, Unit>() {

        // Requests are handled one at a time on the calling thread, and each update is waited on
        // before the next one starts.
        override fun call() {
            // Request data from the source
            val updateRequests: Iterable<ResourceUpdateRequest> = source.getUpdateRequests()

            // Keep only the first request for each content id
            val seenIds: MutableSet<Long> = HashSet<Long>()
            // Only the first request per content id is kept, in source order. For ids [3, 5, 3],
            // only the first request for 3 and the one for 5 are sent, and the later 3 is never
            // removed here.
            val distinctRequests: MutableList<ResourceUpdateRequest> = ArrayList<ResourceUpdateRequest>()
            for (request in updateRequests) {
                if (seenIds.add(request.id)) {
                    distinctRequests.add(request)
                }
            }

            // Pair each request with its local entry
            val pairs: MutableList<Pair<ResourceUpdateRequest, Content?>> = ArrayList<Pair<ResourceUpdateRequest, Content?>>()
            // All local lookups finish before any update is sent.
            for (cc in distinctRequests) {
                val content: Content? = realmDao.findEntry(cc.id)
                pairs.add(Pair(cc, content))
            }
            // Send an update request for each entry found locally
            for (pair in pairs) {
                // Cancellation is checked before each pair, so updates that were already sent stay
                // sent.
                checkCancelled()
                // Requests with no local entry are skipped, and their resources stay in the
                // source.
                if (pair.second != null) {
                    // Set by the fail callback and rethrown on this thread after waiting, so a
                    // force logout ends the remaining updates.
                    var forceLogout: ForceLogoutException? = null
                    val promise = apiClient.upsert(pair.second!!)
                        .done(DoneCallback<Content> { source.removeResource(pair.first.uuid) })
                        .fail(FailCallback<BaseException> { if (it is ForceLogoutException) forceLogout = it })

                    // To guarantee sequential nature of these request, we will explicitly block for
                    // completion before continuing
                    try {
                        promise.waitSafely()
                        // Rethrow a force logout reported by the fail callback
                        if (forceLogout != null) {
                            // Any other failure is not rethrown, and the loop moves on to the next
                            // entry.
                            throw forceLogout as ForceLogoutException
                        }
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return
                    }
                }
            }
        }
    }
}

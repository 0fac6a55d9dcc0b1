/*
 * Resolves a content body by reading the local store first and falling back to a remote download
 * when nothing is stored or the stored body has expired at the date provider's current time. The
 * returned promise is settled once per path: resolved with the cached body, or with the downloaded
 * body after it is checked against the requested id and type, merged with any local download state
 * and written back to the store. Store failures, remote failures, cancellation and mismatches
 * reject it. The cancel flag is only read when a download completes, so cancelling does not stop a
 * request already in flight.
 */
package com.talbeza.android.ebook.content.fetch

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.ContentException
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.DateProvider
import com.talbeza.android.ebook.common.cancellation.CancellationGuard
import com.talbeza.android.ebook.content.api.License
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.repository.ContentStore
import com.talbeza.android.ebook.content.repository.ContentFetcher as RemoteContentFetcher
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Class to fetch contents.
 *
 */
//先找本機 無資料或已過期時則由SERVER取得

class ContentFetchService(
        private val remoteApi: RemoteContentFetcher,
        private val localStore: ContentStore,
        private val environment: DateProvider
) : CancellationGuard(), ContentFetcher {

    // true=cancel
    private val cancelled = AtomicBoolean(false)

    override fun fetch(
            contentId: Long,
            contentType: ContentType,
            fileFormats: List<ContentFileFormat>
    ): Promise<ContentBody, BaseException, Unit> {
        // The promise is returned synchronously; on the cache path and on a lookup failure it is
        // already settled when the caller gets it, and jdeferred still runs callbacks attached
        // after settlement.
        val promise = DeferredObject<ContentBody, BaseException, Unit>()

        val content: ContentBody?
        try {
            // A BaseException here rejects at once without trying the remote; a null result only
            // means nothing is stored.
            content = localStore.findById(contentId)
        } catch (e: BaseException) {
            promise.reject(e)
            return promise
        }

        // 本機有未過期的資料時 使用本機資料
        val useCache = content != null && !content.isExpired(environment.now())

        // A missing body or one whose expiry check against now is true takes the remote path; only
        // a present, unexpired body is served locally.
        if (useCache) {
            promise.resolve(content)
        } else {
            // Only remote failures go through ResultCallback; the done handler below settles the
            // promise itself on every branch.
            val resultCallback = ResultCallback<Unit>(promise)

            remoteApi.download(contentId, contentType, fileFormats)
                    .done(object : DoneCallback<License> {
                        override fun onDone(license: License) {
                            try {
                                // Two cancellation checks run in turn: the guard's checkCancelled,
                                // whose CancellationException is wrapped, and then the flag set by
                                // cancel(); either one rejects with a BaseException around a
                                // CancellationException.
                                checkCancelled()
                            } catch (e: CancellationException) {
                                promise.reject(BaseException(e))
                                return
                            }

                            if (cancelled.get()) {
                                promise.reject(BaseException(CancellationException()))
                                return
                            }

                            // This conversion only probes that the license can become a body; any
                            // Exception becomes a ContentException with its message. The license
                            // is converted again for each check below.
                            try {
                                license.toContentBody()
                            } catch (e: Exception) {
                                // 無法轉換為CONTENT時 回傳ERROR
                                promise.reject(ContentException(e.message))
                                return
                            }

                            // 若CONTENT ID或CONTENT TYPE不一致 回傳ERROR
                            if (license.toContentBody().contentId != contentId) {
                                // A reply for another id or type is rejected rather than stored,
                                // so it never overwrites the local record.
                                promise.reject(ContentException(
                                        "The requested content Id is $contentId, " + "but the response content Id is ${license.toContentBody().contentId}"))
                            } else if (license.toContentBody().contentType != contentType) {
                                promise.reject(ContentException(
                                        "The requested content type is ${contentType.name}, " +
                                                "but the response content type is ${license.toContentBody().contentType.name}"))
                            } else {
                                // 合併本機的CONTENT
                                // 存入取得的CONTENT.INFO

                                var info = license.toContentBody()
                                try {
                                    // content is non-null here only when the stored copy had
                                    // expired; its download state is merged into the fresh info
                                    // before saving.
                                    if (content != null) {
                                        info = info.mergeDownloadState(content)
                                    }
                                    // The store is written before resolving; if update throws, the
                                    // promise is rejected and the caller never receives info.
                                    localStore.update(info)
                                    promise.resolve(info)
                                } catch (e: BaseException) {
                                    promise.reject(e)
                                }
                            }
                        }
                    })
                    .fail(resultCallback)
        }
        return promise
    }


    /**
     * Only sets the flag, which is never cleared, so every later remote fetch on this instance
     * also rejects; cached results are unaffected.
     */
    override fun cancel() {
        cancelled.set(true)
    }

    /**
     * Forwards the remote error unchanged into the fetch promise; R only has to match the
     * promise's progress type.
     */
    private class ResultCallback<R>(private val promise: DeferredObject<ContentBody, BaseException, R>) : FailCallback<BaseException> {

        override fun onFail(error: BaseException) {
            promise.reject(error)
        }

    }
}

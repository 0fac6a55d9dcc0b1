/*
 * Downloads every configured font file, one after another on a background task, into a fonts
 * folder under the app's files directory, and reports the outcome through a promise. A
 * process-wide flag in the companion allows only one run at a time: start sets it, and the
 * always-callback clears it when the run ends. A second start made meanwhile gets an already
 * rejected promise. The success and failure handlers pass the background result on to the promise
 * returned to the caller, wrapping any failure as a download error.
 */
package com.talbeza.android.ebook.content.cache2

import okio.Okio

import android.content.Context

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.DownloadException
import com.talbeza.android.ebook.common.api.ApiClient
import com.talbeza.android.ebook.content.repository.TaskHandle

import okhttp3.OkHttpClient
import okhttp3.Request

import org.jdeferred.AlwaysCallback
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredManager
import org.jdeferred.impl.DeferredObject

import java.io.File
import java.io.IOException
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class FontDownloader(
        private val context: Context,
        apiClient: ApiClient
) : TaskHandle {

    /**
     * Construction fails unless at least one font URL is configured, which is what lets the lazy
     * list below assert non-null.
     */
    init {
        if (apiClient.fontUrls.isNullOrEmpty()) {
            throw RuntimeException("This repository requires one font setting at least.")
        }
    }

    val directory: File by lazy { context.filesDir }
    private val httpClient: OkHttpClient = apiClient.fileOkHttpClient
    private val fontUrls: List<Pair<String, URL>> by lazy { apiClient.fontUrls!! }

    override fun start(): Promise<Unit, BaseException, Unit> {
        val deferred = DeferredObject<Unit, BaseException, Unit>()

        if (!downloading.getAndSet(true)) {
            AndroidDeferredManager().`when`(Callable {
                fontUrls.forEach { url ->
                    val downloadPath = File(directory.absolutePath + "/" + FONT_DIR_PREFIX + url.first)
                    val downloadDir = File(downloadPath.parent)
                    if (!downloadDir.exists()) {
                        downloadDir.mkdirs()
                    }

                    val request = Request.Builder()
                            .url(url.second)
                            .build()

                    val response = httpClient.newCall(request).execute()
                    // A non-successful response ends the whole run, using its body text as the
                    // message. Fonts already written stay on disk.
                    if (!response.isSuccessful) {
                        throw IOException(response.body()!!.string())
                    }

                    response.body()!!.use { body ->
                        val source = body.source()
                        val sink = Okio.buffer(Okio.sink(downloadPath))

                        sink.use { it.writeAll(source) }
                    }
                }
            })
                    .done(SuccessHandler(deferred))
                    .fail(FailureHandler(deferred))
                    .always(ResetFlagCallback)
        } else {
            deferred.reject(BaseException(CancellationException()))
        }

        return deferred
    }

    /**
     * Returns true exactly when a file exists at every configured font path.
     */
    override fun isCancelled(): Boolean {
        return fontUrls.all { File(directory.absolutePath + "/" + FONT_DIR_PREFIX + it.first).exists() }
    }

    /**
     * Runs on both success and failure, so the flag does not stay set after a run finishes.
     */
    internal object ResetFlagCallback : AlwaysCallback<Unit, Throwable> {
        override fun onAlways(state: Promise.State, resolved: Unit?, rejected: Throwable?) {
            downloading.set(false)
        }
    }

    internal class SuccessHandler(
            private val deferred: DeferredObject<Unit, BaseException, Unit>
    ) : DoneCallback<Unit> {

        override fun onDone(result: Unit?) {
            deferred.resolve(Unit)
        }
    }

    internal class FailureHandler(
            private val deferred: DeferredObject<Unit, BaseException, Unit>
    ) : FailCallback<Throwable> {

        override fun onFail(result: Throwable) {
            deferred.reject(DownloadException(result))
        }
    }

    companion object {
        private val downloading: AtomicBoolean = AtomicBoolean(false)

        const val FONT_DIR_PREFIX: String = "fonts/"
    }
}

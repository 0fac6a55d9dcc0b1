package com.talbeza.android.ebook.content.cache2

import a.m

import android.content.Context

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.DownloadException
import com.talbeza.android.ebook.common.api.ApiClient
import com.talbeza.android.ebook.content.repository.TaskHandle

import okhttp3.OkHttpClient
import okhttp3.Request

import org.a.a_2
import org.a.deferred.d
import org.a.e
import org.a.g
import org.a.k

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
     * Construction fails when no font URLs are configured, and the `!!` in fontUrls relies on this
     * check.
     */
    init {
        if (apiClient.fontUrls.isNullOrEmpty()) {
            throw RuntimeException("This repository requires one font setting at least.")
        }
    }

    val directory: File by lazy { context.filesDir }
    private val httpClient: OkHttpClient = apiClient.getFileOkHttpClient()
    private val fontUrls: List<Pair<String, URL>> by lazy { apiClient.fontUrls!! }

    override fun start(): k<Unit, BaseException, Unit> {
        val deferred = d<Unit, BaseException, Unit>()

        // The flag lives in the companion object, so it is shared by every instance. A start call
        // made while a download runs is rejected at once with a CancellationException wrapped in
        // BaseException.
        if (!downloading.getAndSet(true)) {
            org.a.a.a_2().a(Callable {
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
                    // A failed response aborts the remaining URLs, using the body text as the
                    // message. Fonts already written stay on disk.
                    if (!response.isSuccessful) {
                        throw IOException(response.body().string())
                    }

                    val source = response.body().source()
                    val sink = m.a(m.b(downloadPath))

                    sink.a(source)
                    sink.close()
                }
            })
                    .a(SuccessHandler(deferred))
                    .a(FailureHandler(deferred))
                    .a(ResetFlagCallback)
        } else {
            deferred.b(BaseException(CancellationException()))
        }

        return deferred
    }

    /**
     * Returns true only when every configured font file already exists.
     */
    override fun isCancelled(): Boolean {
        return fontUrls.all { File(directory.absolutePath + "/" + FONT_DIR_PREFIX + it.first).exists() }
    }

    /**
     * Runs after success or failure and clears the shared flag, so start can run again.
     */
    internal object ResetFlagCallback : a_2<Unit, Throwable> {
        override fun a(state: k.a_2, resolved: Unit?, rejected: Throwable?) {
            downloading.set(false)
        }
    }

    internal class SuccessHandler(
            private val deferred: d<Unit, BaseException, Unit>
    ) : e<Unit> {

        override fun a(result: Unit?) {
            deferred.a(Unit)
        }
    }

    internal class FailureHandler(
            private val deferred: d<Unit, BaseException, Unit>
    ) : g<Throwable> {

        override fun a(result: Throwable) {
            deferred.b(DownloadException(result))
        }
    }

    companion object {
        private val downloading: AtomicBoolean = AtomicBoolean(false)

        const val FONT_DIR_PREFIX: String = "fonts/"
    }
}

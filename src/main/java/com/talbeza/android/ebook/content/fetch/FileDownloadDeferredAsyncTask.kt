/*
 * Downloads each not-yet-downloaded file of one content body into a ContentDirectory under
 * outputDir as a PromiseTask, saving the body's status to the ContentStore as it goes. Package
 * metadata files are fetched first, then the remaining files in ascending order value, while
 * whenDownloaded lets a caller move a file to the front of that queue and be called back once it
 * lands. Each file's URL is built from the body's url prefix plus optional signed parameters,
 * fetched with OkHttp, checked for HTTP errors and written through SafeFileWriter only if its path
 * stays inside outputDir. Cancellation resets every file and deletes the content in the
 * background; other errors reset only the overall status.
 */
package com.talbeza.android.ebook.content.fetch

import android.os.AsyncTask
import com.talbeza.android.ebook.common.ForbiddenException
import com.talbeza.android.ebook.common.NotFoundException
import com.talbeza.android.ebook.common.StorageFullException
import com.talbeza.android.ebook.common.UnknownException
import com.talbeza.android.ebook.content.ContentDirectory
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.Progress
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.body.File2
import com.talbeza.android.ebook.content.cache2.SafeFileWriter
import com.talbeza.android.ebook.content.repository.ContentStore
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.a.task.PromiseTask
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

/**
 * 下載指定[content]的 背景任務.
 *
 * 呼叫 [ContentStore.save] 以紀錄下載資訊.
 */
open class FileDownloadDeferredAsyncTask(
        val downloadStore: ContentStore,
        var content: ContentBody,
        private val httpClient: OkHttpClient,
        val outputDir: File
) : PromiseTask<Void, Progress, ContentBody?>() {

    /**
     * Holds only non-metadata files. Entries are never removed once downloaded; the loop skips
     * them by their downloaded flag. Both whenDownloaded and the download loop touch this list
     * under the task's monitor.
     */
    private val ongoingAsyncTaskFiles by lazy {
        content.files.filterNot { it.isPackageMetadata }.sortedWith(ItemOrderComparator()).toMutableList()
    }

    /**
     * Keyed by file path; a second whenDownloaded for the same path before it finishes replaces
     * the first callback.
     */
    private val pendingCallbacks = mutableMapOf<String, () -> Unit>()

    override fun onPostExecute(result: ContentBody?) {
        super.onPostExecute(result)

        if (this.error != null) {
            ResetStatusTask().execute()
        }
    }

    /**
     * [path]的File下載完成後 執行[function]
     */
    @Synchronized fun whenDownloaded(path: String, function: () -> Unit) {
        // Paths not in the queue, including package metadata files, are ignored and function never
        // runs.
        val f = ongoingAsyncTaskFiles.firstOrNull { it.path == path } ?: return
        if (f.downloaded) {//已下載完成
            // Runs at once on the calling thread.
            function()
        } else {
            pendingCallbacks[path] = function
            // Moving the file to index 0 makes it the next pick: with queue [a(order 1), b(2),
            // c(3)] and a done, asking for c gives [c, a, b], so c is fetched before b.
            ongoingAsyncTaskFiles.remove(f)
            ongoingAsyncTaskFiles.add(0, f)
        }
    }

    override fun compute(): ContentBody {
        return downloadContent()
    }

    /**
     * 下載[content]內尚未下載的所有File.
     *
     * @return 更新下載狀態後的CONTENT
     */
    protected open fun downloadContent(): ContentBody {
        // When every file is already downloaded nothing is fetched and the body is only saved as
        // FINISHED, or reset if cancelled.
        if (content.files.any { !it.downloaded }) {
            downloadStore.save(setDownloading(content), false)
            // total counts all files, metadata and already-downloaded ones included, so fractions
            // cover the whole body.
            val total = content.files.size

            // 先下載尚未下載的PackageMetadata
            content.files.filter { !it.downloaded && it.isPackageMetadata }.forEachIndexed { index, item ->
                if (!isCancelled) {
                    if (!item.downloaded) {
                        downloadItem(item)
                    }
                    // The fraction is taken before this item counts, e.g. two metadata files out
                    // of 10 report 0.0 and 0.1.
                    notifyProgress(Progress(item, index.toFloat() / total, true))
                }
            }

            // 依ongoingAsyncTaskFiles的順序下載其餘File
            var downloadedCount = content.files.filter { it.downloaded }.size
            // Each pass re-reads the queue head under the lock, so a reordering by whenDownloaded
            // takes effect at the next pick; the loop ends when no queued file is left
            // undownloaded or the task is cancelled.
            while (!isCancelled) {
                val item = synchronized(this) {
                    ongoingAsyncTaskFiles.firstOrNull { !it.downloaded }
                } ?: break
                downloadItem(item)
                // With 3 of 10 files already done, the next report is 0.3 and the counter becomes
                // 4.
                notifyProgress(Progress(item, downloadedCount.toFloat() / total, false))
                downloadedCount++
            }
        }

        // An exception from downloadItem skips both saves; status resets then happen in
        // onPostExecute or onCancelled.
        if (isCancelled) {
            downloadStore.save(resetAllItems(content), false)
        } else {
            downloadStore.save(setFinished(content), false)
        }
        return content
    }

    /**
     * Marks every file undownloaded and then deletes the stored content off the calling thread.
     */
    override fun onCancelled() {
        downloadStore.save(resetAllItems(content), false)//將所有File恢復為未下載

        //在背景中刪除此CONTENT的資料
        BackgroundDownloadTask().execute()
        super.onCancelled()
    }


    /**
     * 下載的進度資訊 執行等待該File下載完成的function後通知進度
     */
    override fun notifyProgress(progress: Progress) {
        // Each callback is taken out under the lock, so it runs at most once, and is invoked
        // before the progress is published.
        synchronized(this) { pendingCallbacks.remove(progress.file.path) }?.invoke()

        super.notifyProgress(progress)
    }

    /**
     * 下載單獨一個File 並記錄下載狀態

     * @param item 下載單獨一個File
     */
    protected fun downloadItem(item: File2) {
        try {
            val urlPrefix = content.urlPrefix
            val baseUrl = URL(urlPrefix)
            // The item path is appended to the prefix's own path, e.g. prefix path /books/12 and
            // item text/ch1.html give /books/12/text/ch1.html, resolved against the prefix URL;
            // signed parameters are added as a query string.
            val itemPath = File(baseUrl.path, item.path).path


            val url = if (!content.signedUrlParams.isNullOrEmpty()) {
                val s = itemPath + "?" + content.signedUrlParams
                URL(baseUrl, s)
            } else {
                URL(baseUrl, itemPath)
            }

            val request = Request.Builder().url(url).build()
            // A blocking call, made on the task's worker thread.
            val response = httpClient.newCall(request).execute()
            val tmpFile = saveResponse(response, item.path, item)
            onFileSaved(tmpFile)

            // The body is saved after every file, so the stored flags track each completed item.
            downloadStore.save(markItemDone(content, item), false)
        } catch (e: HTTPForbiddenException) {
            throw ForbiddenException(e)
        } catch (e: HTTPNotFoundException) {
            throw NotFoundException(e)
        } catch (e: IOException) {//其他IO ERROR
            // Only this exact message maps to StorageFullException; every other IOException,
            // including plain HTTPException and the invalid-path error, becomes UnknownException.
            if ("No space left on device" == e.message) {//容量不足
                throw StorageFullException(e)
            } else {
                throw UnknownException(e)
            }
        }
    }

    protected open fun onFileSaved(file: File) = Unit

    /**
     * 將回應內容儲存至file.

     * @param fileName 儲存至file名稱
     * *
     * @param item 正在處理的文件
     * *
     * @return 儲存file
     *
     * *
     * @throws IOException I/O ERROR
     */
    @Throws(IOException::class)
    protected open fun saveResponse(res: Response, fileName: String, item: File2): File {
        // The error body is closed before throwing so the connection is released.
        val exception = checkResponse(res)
        if (exception != null) {
            res.body()?.close()
            throw exception
        }


        val cdir = ContentDirectory(this.outputDir, content)
        val target = cdir.getFile(fileName)
        // Rejects item paths whose canonical form leaves outputDir, such as ones climbing out with
        // parent segments.
        if (!isInsideDirectory(this.outputDir, target)) {
            throw IOException("Invalid file path: $fileName")
        }
        val body = res.body()!!.source()
        return target.let { SafeFileWriter(body, it).write() }
    }

    /**
     * Walks upward from the target's canonical parent; a file whose ancestor is outputDir passes,
     * while outputDir itself or a sibling path fails.
     */
    private fun isInsideDirectory(dir: File, file: File): Boolean {
        val base = dir.canonicalFile
        var current: File? = file.canonicalFile.parentFile
        while (current != null) {
            if (current == base) {
                return true
            }
            current = current.parentFile
        }
        return false
    }


    protected class HTTPForbiddenException(message: String) : HTTPException(message)

    /**
     * Both subclasses are caught in downloadItem before the general IOException clause, which is
     * why they map to their own exceptions.
     */
    protected class HTTPNotFoundException(message: String) : HTTPException(message)

    open class HTTPException(message: String) : IOException(message)

    inner class BackgroundDownloadTask : AsyncTask<Unit, Unit, Unit>() {

        override fun doInBackground(vararg params: Unit) {
            ContentManager.withRepository(downloadStore, outputDir) {
                it.deleteById(content.contentId)
            }
        }
    }

    inner class ResetStatusTask : AsyncTask<Unit, Unit, Unit>() {

        override fun doInBackground(vararg params: Unit) {
            // 取消以外的錯誤時 將CONTENT狀態復原為未下載
            if (error !is CancellationException) {
                downloadStore.save(setUndownloaded(content), false)
            }
        }

    }


    companion object {

        /**
         * 檢查回應內容 確認無錯誤.

         * @param res HTTP回應內容要檢查對象
         * *
         * @return 其它異常 如無例外 回傳了Null
         */
        @JvmStatic
        protected fun checkResponse(res: Response): HTTPException? {
            val code = res.code()
            // Any 2xx passes; 403 and 404 get their own types, and anything else, e.g. 500, a
            // plain HTTPException.
            if (code in 200..299) {// OK
                return null
            }
            if (code == HttpURLConnection.HTTP_FORBIDDEN) {// 403
                return HTTPForbiddenException(res.message())
            }
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {// 404
                return HTTPNotFoundException(res.message())
            }
            return HTTPException(res.message())
        }

        /**
         * 更新下載狀態
         */
        private fun markItemDone(content: ContentBody, item: File2): ContentBody {
            // Matches by equality; both the stored instance and the passed item are flagged so
            // whichever list a loop checks sees it as downloaded.
            val target = content.files.firstOrNull { it == item }
            if (target != null) {
                target.downloaded = true

                if (target !== item) {
                    item.downloaded = true
                }
            }
            return content
        }

        /**
         * 變更CONTENT下載狀態

         * @param content 變更狀態對象
         * *
         * @return 變更後CONTENT
         */
        @JvmStatic
        protected fun setDownloading(content: ContentBody): ContentBody {
            content.contentDownloadStatus = ContentDownloadStatus.DOWNLOADING
            return content
        }

        /**
         * 變更CONTENT下載狀態

         * @param content 變更狀態對象
         * *
         * @return 變更後CONTENT
         */
        @JvmStatic
        protected fun setFinished(content: ContentBody): ContentBody {
            content.contentDownloadStatus = ContentDownloadStatus.FINISHED
            return content
        }


        /**
         * 復原CONTENT下載狀態

         * @param content 變更狀態對象
         * *
         * @return 變更後CONTENT
         */
        @JvmStatic
        protected fun setUndownloaded(content: ContentBody): ContentBody {
            content.contentDownloadStatus = ContentDownloadStatus.UNDOWNLOADED
            return content
        }


        /**
         * 將CONTENT內所有文件的狀態變更為未下載

         * @param content 變更狀態對象
         * *
         * @return 變更後CONTENT
         */
        @JvmStatic
        protected fun resetAllItems(content: ContentBody): ContentBody {
            // Unlike setUndownloaded, this also clears every file's flag, so a later run fetches
            // all files again.
            content.contentDownloadStatus = ContentDownloadStatus.UNDOWNLOADED
            content.files.forEach {
                it.downloaded = false
            }
            return content
        }

    }

    private class ItemOrderComparator : Comparator<File2> {
        override fun compare(o1: File2, o2: File2): Int {
            // Ascending by order; sortedWith is stable, so files with equal order keep their
            // original sequence.
            return o1.order compareTo o2.order
        }
    }

}

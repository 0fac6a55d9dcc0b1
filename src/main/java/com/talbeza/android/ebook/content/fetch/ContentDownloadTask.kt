/*
 * Downloads one zip package for a content body, extracts its entries into the content's directory
 * and records the extracted files and the download status in the store. downloadContent marks the
 * body as downloading, downloads its first file, and then marks it finished, or reset if the task
 * was cancelled. The saveResponse and onFileSaved overrides stream the response to disk while
 * publishing progress, then unpack the zip and replace the body's file list with the extracted
 * files. The shared `content` property holds the current body, and onFileSaved replaces it, so
 * later reads see the extracted list.
 */
package com.talbeza.android.ebook.content.fetch

import com.talbeza.android.ebook.common.ContentException
import com.talbeza.android.ebook.content.ContentDirectory
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.Progress
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.body.File2
import com.talbeza.android.ebook.content.cache2.SafeFileWriter
import com.talbeza.android.ebook.content.repository.ContentStore
import okhttp3.OkHttpClient
import okhttp3.Response
import okio.Okio
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Represents file download task assuming that the file is packed bunch of files in the zip format.
 */
class ContentDownloadTask(store: ContentStore,
                          body: ContentBody,
                          client: OkHttpClient,
                          outputDir: java.io.File) :
        FileDownloadDeferredAsyncTask(store, body, client, outputDir) {

    override fun compute(): ContentBody {
        return downloadContent()
    }

    /**
     * Chooses one of three branches: a body already FINISHED is returned unchanged, a cancelled
     * task resets its items and returns the old body, and otherwise it downloads and saves a final
     * status.
     */
    override fun downloadContent(): ContentBody {
        val cached = content
        return if (cached.contentDownloadStatus == ContentDownloadStatus.FINISHED) {
            // already finished.
            cached
        } else if (isCancelled) {
            // already cancelled
            downloadStore.save(resetAllItems(cached), false)
            cached
        } else {
            downloadStore.save(setDownloading(cached), false)

            // Only the first file is downloaded, as the zip package; with an empty list the items
            // are reset before the exception is thrown, so the body is not left marked as
            // downloading.
            val body = content.files.firstOrNull() ?: run {
                downloadStore.save(resetAllItems(cached), false)
                throw ContentException("contentBody does not have any files.")
            }
            downloadItem(body)

            // The content may have been replaced while the item was saved.
            if (isCancelled) {
                // Reads `content` again rather than `cached`, because onFileSaved may have swapped
                // in the body with the extracted file list.
                downloadStore.save(resetAllItems(content), false)
            } else {
                downloadStore.save(setFinished(content), false)
            }
            // This may differ from the body passed in, since its files can now be the extracted
            // entries rather than the zip.
            return content
        }
    }

    fun onItemProgress(progress: Progress) {

    }

    fun ContentBody.emitMe() {
    }

    /**
     * Throws the error from checkResponse before writing anything, then streams the body into the
     * content directory under `path`, publishing a 0 progress first.
     */
    override fun saveResponse(response: Response, path: String, item: File2): java.io.File {
        val exception = checkResponse(response)
        if (null != exception) {
            throw exception
        }
        val dir = ContentDirectory(outputDir, content)
        val source = response.body()!!.source()
        val writer = SafeFileWriter(source, dir.getFile(path))

        publishProgress(Progress(item, 0f, true))

        val contentLength = response.body()!!.contentLength()
        // Progress is the written fraction, so 512 of 2048 bytes reports 0.25.
        return writer.write(contentLength) { written: Long, total: Long ->
            publishProgress(Progress(item, written.toFloat() / total, true))
        }
    }

    /**
     * Rebuilds the file list from what the zip held, saves it to the store and only then assigns
     * it to `content`, and finally deletes the zip.
     */
    override fun onFileSaved(file: java.io.File) {
        val dir = ContentDirectory(outputDir, content)
        val extracted = extractEntries(file, dir)
        val cached = content
        val items = extracted.map {
            // Makes each path relative to the content directory: with dir "/data/c/12",
            // "/data/c/12/OEBPS/a.xhtml" becomes "/OEBPS/a.xhtml" and then "OEBPS/a.xhtml".
            val path = it.path.removePrefix(dir.path).let {
                if (it.startsWith("/")) {
                    it.removePrefix("/")
                } else {
                    it
                }
            }
            File2(path = path, size = it.length().toInt(), downloaded = true)
        }
        val newContent = cached.copy(files = items)
        downloadStore.save(newContent, false)
        content = newContent
        // By this point the store already holds the extracted list, so a failed delete throws
        // after the new content is recorded.
        if (!file.delete()) {
            throw ContentException("removing zip file failed.")
        }
    }

    companion object {

        /**
         * Writes every non-directory entry to the content directory and returns the written files
         * in entry order. It rejects any entry whose resolved path leaves that directory, and
         * converts IO errors into ContentException. The zip is always closed in the finally block.
         */
        @Throws(ContentException::class)
        private fun extractEntries(file: File, dir: ContentDirectory): List<java.io.File> {
            val zipFile = ZipFile(file)
            val entries = try {
                zipFile.entries()
            } catch (thr: IllegalStateException) {
                throw ContentException("extracting epub file failed.")
            }
            val files = mutableListOf<java.io.File>()
            try {
                for (entry in entries) {
                    if (!(entry as ZipEntry).isDirectory) {
                        val source = Okio.buffer(Okio.source(zipFile.getInputStream(entry)))
                        val entryFile = dir.getFile(entry.name)
                        if (!isInsideDirectory(entryFile, dir)) {
                            source.close()
                            throw ContentException("extracting epub file failed.")
                        }
                        val safeFile = SafeFileWriter(source, entryFile)
                        // `use` closes the entry stream whether or not the write succeeds.
                        files.add(source.use { safeFile.write() })
                    }
                }
                return files
            } catch (e: IOException) {
                throw ContentException("extracting epub file failed.")
            } finally {
                zipFile.close()
            }

        }

        /**
         * Compares canonical paths, so "..", "." and symlinks are resolved first. The added
         * separator rejects both the directory itself and a sibling such as "/data/c/12abc" when
         * the base is "/data/c/12".
         */
        @Throws(IOException::class)
        private fun isInsideDirectory(entryFile: java.io.File, dir: ContentDirectory): Boolean {
            val basePath = File(dir.path).canonicalPath
            val entryPath = entryFile.canonicalPath
            return entryPath.startsWith(basePath + File.separator)
        }
    }
}

/*
 * Opens a downloaded, encrypted EPUB from its content directory and keeps the open book so its
 * reading state can be saved later. open first saves the previous book's state and checks that
 * every package metadata file is on disk. It then picks a file-based or pack-based source by
 * format, builds EpubPages, and for full content blocks until saved state is fetched and restored.
 * For fixed-layout, OMF and JPEG formats, a missing part calls boostPriority, which asks the
 * running download task to reload that part into the book once it arrives.
 */
package com.talbeza.android.ebook.content.cache

import android.content.Context
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.util.EbookLogger
import com.talbeza.android.ebook.content.ContentDirectory
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.body.File2
import com.talbeza.android.ebook.content.repository.DownloadSource
import com.talbeza.android.ebook.content.fetch.DownloadRegistry
import com.talbeza.android.nfbookreader.epub.EpubPages
import org.jdeferred.DoneCallback
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class BookOpener(
        private val context: Context,
        private val cacheStore: DownloadSource
) {

    /**
     * Set together with book in open and read by persistCache; it describes whichever book is
     * currently held.
     */
    private var currentInfo: ContentBody? = null

    var book: EpubPages? = null
        private set

    @Throws(IOException::class)
    fun open(info: ContentBody, path: File, listener: FailureCallback?): EpubPages {
        // Saves the outgoing book before book and currentInfo are replaced below.
        persistCache()
        val content = ContentDirectory(path, info)
        // all on an empty list is true, so content with no metadata entries passes this check.
        val hasMetadata = info.files
                .filter { it.isPackageMetadata }
                .all { content.getFile(it.path).exists() }
        if (!hasMetadata) {
            throw FileNotFoundException("metafiles don't exist.")
        }

        // A null contentKey throws NullPointerException here, before any source is built.
        val decryptor = KeyDecryptor(info.contentKey!!.toByteArray())
        // Plain EPUB gets no missing-part hook, so its absent files are only posted to a null
        // callback.
        val source: SourceEpub = when(info.contentFileFormat) {
            ContentFileFormat.EPUB -> FileBookSource(content, decryptor)
            ContentFileFormat.EPUB_FIXED_LAYOUT,
            ContentFileFormat.EPUB_OMF -> FileBookSource(content, decryptor).also {
                it.onMissingPart = {
                    boostPriority(this@BookOpener, info, it)
                }
            }
            ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT,
            ContentFileFormat.EPUB_JPEG_OMF -> LocalBookSource(content, decryptor).also {
                it.onMissingPart = {
                    boostPriority(this@BookOpener, info, it)
                }
            }
        }
        // Without a listener, unreadable downloaded entries and decryption errors reach the reader
        // only as -1, null or IOException.
        if (listener != null) {
            source.setListener(listener)
        }

        val pages = EpubPages(context, source)
        pages.setDoublePageMode(info.contentFileFormat.isFixed)
        book = pages
        currentInfo = info
        // Only FULL content restores state, while persistCache skips only SAMPLE.
        if (info.contentType == ContentType.FULL) {
            val p = cacheStore.getUrl(info.contentId).done(object : DoneCallback<String?> {
                override fun onDone(param: String?) {
                    if (param != null) {
                        pages.restoreState(param)
                    }
                }
            })
            try {
                // Blocks the caller until the lookup settles. On interrupt the pages are returned
                // anyway, possibly before restoreState has run.
                p.waitSafely()
            } catch (e: InterruptedException) {
                // ignored
            }
        }

        return pages
    }

    /**
     * Does nothing until open has succeeded once; for non-sample content it hands book.saveState()
     * to cacheStore.hasFile under the content id.
     */
    fun persistCache() {
        val book = book ?: return
        val info = currentInfo ?: return
        if (info.contentType != ContentType.SAMPLE) {
            cacheStore.hasFile(info.contentId, book.saveState())
        }
    }

    companion object {
        // Moves the missing file to the front of the running download for this content.
        private fun boostPriority(that: BookOpener,
                                  info: ContentBody,
                                  path: String) {
            val download = DownloadRegistry.INSTANCE
            // The task is keyed by the path plus File2.fileExtension, the same suffix findEntry
            // strips from stored paths.
            val fileName = "$path${File2.fileExtension}"
            // Reads that.book when the download completes, not when the callback is registered.
            val onDownloaded: () -> Unit = { that.book?.toDataUri(path) }
            EbookLogger.log(download, "increase download priority for $fileName on id:${info.contentId}.")
            // If no download is running for this content id, only the log line is written.
            val task = download.downloads[info.contentId]?.task
            if (task != null) {
                task.whenDownloaded(fileName, onDownloaded)
            }
        }
    }
}

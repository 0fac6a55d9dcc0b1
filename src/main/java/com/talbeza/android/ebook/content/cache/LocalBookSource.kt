/*
 * Provides the same lookup, whole-file decryption and failure handling as FileBookSource, but
 * extends PackProvider instead of a directory container. BookOpener uses it for the JPEG
 * fixed-layout and OMF formats. Reads are serialized by one lock. An unreadable file goes to the
 * listener if its entry is marked downloaded, or otherwise to onMissingPart on the main thread,
 * and the caller gets -1 or null.
 */
package com.talbeza.android.ebook.content.cache

import android.os.Handler
import android.os.Looper
import com.talbeza.android.ebook.content.ContentDirectory
import com.talbeza.android.ebook.content.cache.ContentSource.ContentSourceHelper.fileOf
import com.talbeza.android.ebook.content.cache.ContentSource.ContentSourceHelper.findEntry
import com.talbeza.android.ebook.content.cache.ContentSource.ContentSourceHelper.isReadableFile
import com.talbeza.android.ebook.content.cache.ContentSource.ContentSourceHelper.isRequired
import com.talbeza.util.epub.PackProvider
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LocalBookSource(
        private val contentBook: ContentDirectory,
        private val keyDecryptor: Decryptor
): PackProvider(), ContentSource, SourceEpub {

    /**
     * Set by BookOpener to boost the download of the named part; it is called with the requested
     * name.
     */
    var onMissingPart: ((String) -> Unit)? = null
    private var listener: FailureCallback? = null
    /**
     * Guards every size and open call so that lookups and decryptions never overlap.
     */
    private val lock = ReentrantLock()

    override val bookContent: ContentDirectory
        get() = contentBook

    @Throws(IOException::class)
    override fun getEntrySize(name: String): Long {
        lock.withLock {
            try {
                val entry = findEntry(this, name)
                val file = fileOf(this, entry)
                if (!isReadableFile(file)) {
                    // Entries with no match in the file list count as not downloaded and take the
                    // missing-part path.
                    if (isRequired(entry)) {
                        listener?.onFailure()
                        return -1L
                    }
                    notifyMissing(name)
                    return -1L
                }
                val contents = com.talbeza.guava.io.Files.toByteArray(file!!)
                val contentsDecrypted = keyDecryptor.decrypt(contents)
                // Measuring requires decrypting the full file, since only the decrypted length is
                // reported.
                return contentsDecrypted.size.toLong()
            } catch (e: GeneralSecurityException) {
                listener?.onFailure()
                throw IOException(e)
            }
        }
    }

    @Throws(IOException::class)
    override fun openEntry(name: String): InputStream? {
        lock.withLock {
            try {
                val entry = findEntry(this, name)
                val file = fileOf(this, entry)
                if (!isReadableFile(file)) {
                    if (isRequired(entry)) {
                        listener?.onFailure()
                        return null
                    }
                    notifyMissing(name)
                    return null
                }
                val contents = com.talbeza.guava.io.Files.toByteArray(file!!)
                val contentsDecrypted = keyDecryptor.decrypt(contents)
                // Returns a fresh stream over the decrypted array on each call.
                return contentsDecrypted.inputStream()
            } catch (e: GeneralSecurityException) {
                listener?.onFailure()
                throw IOException(e)
            }
        }
    }

    /**
     * Holds no open resources, so closing is a no-op.
     */
    override fun close() {
    }

    override fun setListener(listener: FailureCallback) {
        this.listener = listener
    }

    private fun notifyMissing(name: String) {
        // Always delivered later on the main thread, whatever thread the read ran on.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                onMissingPart?.invoke(name)
            }
        })
    }
}

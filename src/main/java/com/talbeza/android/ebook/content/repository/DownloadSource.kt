package com.talbeza.android.ebook.content.repository

import com.talbeza.android.ebook.common.StorageException
import org.a.k

/**
 * Both lookups are keyed by content id, and failures are typed as StorageException.
 */
interface DownloadSource {
    fun hasFile(id: Long, path: String): k<Boolean, StorageException, Unit>
    fun getUrl(id: Long): k<String, StorageException, Unit>
}

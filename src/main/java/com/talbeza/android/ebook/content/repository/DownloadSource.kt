/*
 * Asynchronous storage lookups: whether a path exists for an id, and the id's URL, which may be
 * null.
 */
package com.talbeza.android.ebook.content.repository

import com.talbeza.android.ebook.common.StorageException
import org.jdeferred.Promise

interface DownloadSource {
    fun hasFile(id: Long, path: String): Promise<Boolean, StorageException, Unit>
    fun getUrl(id: Long): Promise<String?, StorageException, Unit>
}

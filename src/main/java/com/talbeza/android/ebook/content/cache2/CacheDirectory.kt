/*
 * Deletes a cached entry's folder, named by its id under the full content directory derived from
 * the root, together with everything inside it.
 */
package com.talbeza.android.ebook.content.cache2

import com.talbeza.android.ebook.content.ContentDirectory

import java.io.File
import java.io.IOException

/**
 * Represents a root directory of all cached items.
 */
class CacheDirectory(
        val root: File
) {

    @Throws(IOException::class)
    fun deleteEntry(id: Long) {
        val entryDir = File(ContentDirectory.getFullDirectory(root), id.toString())
        if (entryDir.exists()) {
            entryDir.deleteRecursively()
        }
    }

}

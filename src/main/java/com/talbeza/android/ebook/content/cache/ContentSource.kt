/*
 * Gives book sources a shared way to map requested entry names to files in their content directory
 * and to judge whether those files are present and usable.
 */
package com.talbeza.android.ebook.content.cache

import com.talbeza.android.ebook.content.ContentDirectory
import com.talbeza.android.ebook.content.body.File2
import java.io.File

interface ContentSource {

    val bookContent: ContentDirectory

    object ContentSourceHelper {
        /**
         * One leading slash is dropped, so "/a.xhtml" and "a.xhtml" compare equal.
         */
        private fun normalizePath(path: String): String = when {
            path.startsWith("/") -> path.removePrefix("/")
            else -> path
        }
        /**
         * Stored paths carry File2.fileExtension, so it is removed before comparing; with duplicates
         * the last match wins.
         */
        fun findEntry(that: ContentSource, name: String): File2? {
            return that.bookContent.content.files.findLast {
                normalizePath(name) == normalizePath(it.path.removeSuffix(File2.fileExtension))
            }
        }
        /**
         * A null entry yields a null file, which isReadableFile then rejects.
         */
        fun fileOf(that: ContentSource, entry: File2?): File? {
            return entry?.run { that.bookContent.getFile(path) }
        }
        fun isReadableFile(file: File?): Boolean {
            return file != null && file.exists() && file.isFile && file.canRead()
        }
        /**
         * A null entry, meaning no match in the file list, counts as not downloaded.
         */
        fun isRequired(entry: File2?): Boolean {
            return entry?.downloaded ?: false
        }
    }
}

/*
 * Maps a content item to its folder on disk, laid out as root/type folder/contentId/version; the
 * companion picks the type folder name and builds the full and sample roots under a given base.
 */
package com.talbeza.android.ebook.content

import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.body.ContentBody
import java.io.File

class ContentDirectory(@JvmField var directory: File, @JvmField val content: ContentBody) {
    /**
     * Recomputed on each read, so reassigning directory changes every later path; e.g. a FULL item
     * with id 42 and version 3 under /cache resolves to /cache/contents/42/3.
     */
    val path: String
        get() = File(directory, listOf(DirectoryNames.getDirName(content.contentType),
            content.contentId.toString(),
            content.version.toString()).joinToString(File.separator)).absolutePath

    fun getFile(relativePath: String): File {
        return File(path, relativePath)
    }

    companion object DirectoryNames {
        private var contentsDirName = "contents"
        private var sampleDirName = "contents-sample"

        /**
         * The when has no else branch, so it must list every ContentType, and each type maps to
         * exactly one folder name.
         */
        fun getDirName(contentType: ContentType): String {
            return when (contentType) {
                ContentType.FULL -> contentsDirName
                ContentType.SAMPLE -> sampleDirName
            }
        }

        fun getFullDirectory(file: File): File {
            return File(file, getDirName(ContentType.FULL))
        }

        fun getSampleDirectory(file: File): File {
            return File(file, getDirName(ContentType.SAMPLE))
        }
    }
}

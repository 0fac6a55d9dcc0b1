/*
 * Describes one stored file of a content item and tells package metadata files apart by path.
 */
package com.talbeza.android.ebook.content.body

import java.util.UUID

/** Other names for [File] */
typealias File2 = File
typealias ContentFile = File

data class File(
        val uuid: String = UUID.randomUUID().toString(),
        val path: String,
        val size: Int,
        var downloaded: Boolean = false,
        val order: Int = 1) {

    companion object {
        @JvmField
        var fileExtension: String = ".enc"

        /**
         * The copy keeps uuid, path, size and order.
         */
        fun withDownloaded(file: File, downloaded: Boolean): File { return file.copy(downloaded = downloaded) }
    }

    /**
     * Paths carry fileExtension, so with ".enc" both "book.opf.enc" and
     * "META-INF/container.xml.enc" match.
     */
    val isPackageMetadata: Boolean get() {
        return  path == "META-INF/container.xml" + fileExtension ||
                path.endsWith(".opf" + fileExtension) ||
                path == "configuration_pack.json" + fileExtension
    }
}

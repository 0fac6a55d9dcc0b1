/*
 * Holds a content item with its files and download status, and merges download state between
 * copies. The secondary constructor starts a body as UNDOWNLOADED; the status is a var, yet it is
 * part of equals and copy.
 */
package com.talbeza.android.ebook.content.body

import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import java.util.Date

data class ContentBody(
        val contentId: Long,
        val contentKey: String,
        val version: Int,
        val urlPrefix: String,
        var contentDownloadStatus: ContentDownloadStatus,
        val contentType: ContentType,
        val files: List<File>,
        val contentFileFormat: ContentFileFormat,
        val signedUrlParams: String?,
        val expirationDate: Date
) {
    constructor(
            contentId: Long,
            contentKey: String,
            version: Int,
            urlPrefix: String,
            contentType: ContentType,
            files: List<File>,
            contentFileFormat: ContentFileFormat,
            signedUrlParams: String?,
            expirationDate: Date
    ) : this(contentId, contentKey, version, urlPrefix,
            ContentDownloadStatus.UNDOWNLOADED,
            contentType,
            files,
            contentFileFormat,
            signedUrlParams,
            expirationDate)

    fun isExpired(date: Date): Boolean {
        // A finished download never expires; otherwise the body is expired only when
        // expirationDate is strictly before date.
        return contentDownloadStatus != ContentDownloadStatus.FINISHED && expirationDate < date
    }

    /**
     * Keeps this body's files and their order, taking the status from newer and each downloaded
     * flag from newer's file with the same path. Files missing from newer stay unchanged, and
     * files only in newer are dropped.
     */
    fun mergeDownloadState(newer: ContentBody): ContentBody {
        fun findFile(file: File): File? {
            return newer.files.firstOrNull { it.path == file.path }
        }

        return copy(
                contentDownloadStatus = newer.contentDownloadStatus,
                files = files.map { file -> findFile(file)?.let { File.withDownloaded(file, it.downloaded) } ?: file }
        )
    }
}

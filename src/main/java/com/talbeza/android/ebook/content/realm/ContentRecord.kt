/*
 * Stores a ContentBody as a Realm object and converts it back. The enum-valued fields are kept as
 * their raw ints or strings.
 */
package com.talbeza.android.ebook.content.realm

import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.body.File2
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

/**
 * Every parameter has a default, which gives Kotlin the no-argument constructor that Realm needs
 * to instantiate records.
 */
open class ContentRecord(
        @PrimaryKey
        var contentId: Long = 0,
        var name: String = "",
        var version: Int = 0,
        var path: String = "",
        var status: Int = 0,
        var type: Int = 1,
        var files: RealmList<ContentFileEntity> = RealmList(),
        var format: String = ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT.contentFileFormatString,
        var extra: String = "",
        var updatedAt: Date = Date(0)
) : RealmObject() {

    /**
     * Fields are mapped across by position rather than by name: name holds contentKey, path holds
     * urlPrefix, extra holds signedUrlParams (null becomes "") and updatedAt holds expirationDate.
     */
    constructor(body: ContentBody) : this() {
        contentId = body.contentId
        name = body.contentKey
        version = body.version
        path = body.urlPrefix
        status = body.contentDownloadStatus.rawValue
        type = body.contentType.rawValue
        body.files.forEach {
            files.add(ContentFileEntity(it))
        }
        format = body.contentFileFormat.contentFileFormatString
        extra = body.signedUrlParams ?: ""
        updatedAt = body.expirationDate
    }

    fun toContentBody(): ContentBody {
        // Each enum is looked up by its stored raw value with `first`, which throws
        // NoSuchElementException if no constant matches.
        return ContentBody(contentId, name, version, path, ContentDownloadStatus.values().first { it.rawValue == status }, ContentType.values().first { it.rawValue == type }, files.map { File2(it.uuid, it.path, it.size, it.downloaded, it.order) }, ContentFileFormat.values().first { it.contentFileFormatString == format }, extra, updatedAt)
    }
}

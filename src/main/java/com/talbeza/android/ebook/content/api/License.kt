/*
 * Holds a content license as Moshi fills it from JSON and turns it into the app's ContentBody. The
 * fields are private and set only by deserialization. toContentBody copies them across, builds
 * File entries from the license file list and caches the result. equals, hashCode and toString
 * cover the nine JSON fields but not the cached body.
 */
package com.talbeza.android.ebook.content.api

import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.body.File
import com.squareup.moshi.Json
import java.util.Date

class License {
    @field:Json(name = "content_id") private var contentId: Long = 0
    /**
     * A lateinit field that the JSON leaves out stays unset, and reading it in toContentBody then
     * throws UninitializedPropertyAccessException.
     */
    @field:Json(name = "content_key") private lateinit var contentKey: String
    @field:Json(name = "version") private var version: Int = 0
    @field:Json(name = "url_prefix") private lateinit var urlPrefix: String
    @field:Json(name = "content_type") private lateinit var contentType: ContentType
    @field:Json(name = "files") private lateinit var files: List<LicenseFile>
    @field:Json(name = "content_file_format") private lateinit var contentFileFormat: ContentFileFormat
    /**
     * The only JSON field that may be absent or null; it is passed through as null.
     */
    @field:Json(name = "signed_url_params") private var signedUrlParams: String? = null
    @field:Json(name = "expiration_date") private lateinit var expirationDate: Date

    /**
     * Cache filled by the first toContentBody call; it is kept out of equals, hashCode and
     * toString.
     */
    private var contentBody: ContentBody? = null

    fun toContentBody(): ContentBody {
        // The body is built once, and later calls return the same instance, so status or download
        // changes made on it are seen by every caller sharing this License.
        if (contentBody == null) {
            contentBody = ContentBody(
                    contentId = contentId,
                    contentKey = contentKey,
                    version = version,
                    urlPrefix = urlPrefix,
                    contentType = contentType,
                    files = toFiles(),
                    contentFileFormat = contentFileFormat,
                    signedUrlParams = signedUrlParams,
                    expirationDate = expirationDate
            )
        }
        return contentBody as ContentBody
    }

    /**
     * Numbers files by their position, starting at 1: a list [a, b, c] gives orders 1, 2 and 3.
     * Each File gets a fresh random uuid, and the cache means this runs once per License.
     */
    private fun toFiles(): List<File> {
        return files
                .mapIndexed { index, file -> File(path = file.path, size = file.size, order = index+1) }
                .toList()
    }

    /**
     * One entry of the JSON files list; equality is by path and size, so List equality in License
     * compares entries by value.
     */
    class LicenseFile {
        @field:Json(name = "path") lateinit var path: String
        @field:Json(name = "size") var size: Int = 0

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as LicenseFile

            if (path != other.path) return false
            if (size != other.size) return false

            return true
        }

        override fun hashCode(): Int {
            var result = path.hashCode()
            result = 31 * result + size
            return result
        }

        override fun toString(): String {
            return "LicenseFile(path=$path, size=$size)"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as License

        if (contentId != other.contentId) return false
        if (contentKey != other.contentKey) return false
        if (version != other.version) return false
        if (urlPrefix != other.urlPrefix) return false
        if (contentType != other.contentType) return false
        if (files != other.files) return false
        if (contentFileFormat != other.contentFileFormat) return false
        if (signedUrlParams != other.signedUrlParams) return false
        if (expirationDate != other.expirationDate) return false

        return true
    }

    override fun hashCode(): Int {
        var result = contentId.hashCode()
        result = 31 * result + contentKey.hashCode()
        result = 31 * result + version
        result = 31 * result + urlPrefix.hashCode()
        result = 31 * result + contentType.hashCode()
        result = 31 * result + files.hashCode()
        result = 31 * result + contentFileFormat.hashCode()
        result = 31 * result + (signedUrlParams?.hashCode() ?: 0)
        result = 31 * result + expirationDate.hashCode()
        return result
    }

    override fun toString(): String {
        return "License(contentId=$contentId, contentKey=$contentKey, version=$version, urlPrefix=$urlPrefix, contentType=$contentType, files=$files, contentFileFormat=$contentFileFormat, signedUrlParams=$signedUrlParams, expirationDate=$expirationDate)"
    }
}

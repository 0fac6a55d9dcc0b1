/*
 * Describes one owned book as read from JSON, with its series, reading progress, expiry data and
 * an advertisement field that itself holds a JSON string. The advertisementDeployment property
 * parses that string on each access into an AdvertisementDeployment, so callers get the structured
 * form while only the raw string is stored.
 */
package com.talbeza.android.ebook.bookshelf.model

import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.common.ContentFormat
import com.squareup.moshi.Json
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi

import java.io.IOException
import java.util.Date

data class Content(
    @field:Json(name = "id")
    override val id: Long,

    val series: Series?,

    @field:Json(name = "title")
    override val title: String?,

    @field:Json(name = "title_kana")
    val titleKana: String?,

    @field:Json(name = "creator")
    val creator: String?,

    @field:Json(name = "version")
    val version: Int,

    @field:Json(name = "date_of_publication")
    val dateOfPublication: Date?,

    @field:Json(name = "thumbnail_url")
    override val thumbnailUrl: String?,

    @field:Json(name = "thumbnail_updated_at")
    override val thumbnailUpdatedAt: Date?,

    @field:Json(name = "order_in_series")
    override val orderInSeries: Int,

    @field:Json(name = "next_content_id")
    val nextContentId: Long?,

    @field:Json(name = "prev_content_id")
    val prevContentId: Long?,

    @field:Json(name = "format")
    override val format: ContentFormat?,

    @field:Json(name = "reading_progress_status")
    var readingProgressStatus: ReadingProgressStatus?,

    @field:Json(name = "last_opened_position")
    var lastOpenedPosition: String?,

    @field:Json(name = "last_read_at")
    var lastReadAt: Date?,

    @field:Json(name = "bought_at")
    val boughtAt: Date?,

    @field:Json(name = "expiration_date")
    val expirationDate: Date?,

    @field:Json(name = "has_expired")
    val hasExpired: Boolean,

    @field:Json(name = "advertisement")
    val advertisement: String?


): ContentSummary {
    /**
     * Fixed to true for every Content, unlike RecommendedContent, whose value comes from its own
     * field.
     */
    override val isAvailable: Boolean = true

    /**
     * Builds a new Moshi adapter and reparses the string on every read; nothing is cached, so
     * repeated reads repeat the work.
     */
    val advertisementDeployment: AdvertisementDeployment? get() {
        if (advertisement != null) {
            try {
                val json = advertisement
                val parser = Moshi.Builder().build()
                        .adapter(AdvertisementDeployment::class.java)
                // Returns the parsed deployment, or null when the string is the JSON literal null.
                return parser.fromJson(json)
            }catch (e: JsonDataException) {
                e.printStackTrace()
            }catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Reached when advertisement is null or parsing threw JsonDataException or IOException;
        // the error is only printed, so callers see null in each of these cases.
        return null
    }
}

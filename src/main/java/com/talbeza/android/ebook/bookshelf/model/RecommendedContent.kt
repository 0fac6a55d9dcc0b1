/*
 * Represents a recommended book read from JSON and exposed through ContentSummary like Content.
 * Every field defaults to zero, false or null. equals, hashCode and toString are written by hand
 * over the same thirteen properties.
 */
package com.talbeza.android.ebook.bookshelf.model

import com.talbeza.android.ebook.common.ContentFormat
import com.squareup.moshi.Json

import java.util.Date

class RecommendedContent : ContentSummary
{
    @field:Json(name = "id")
    override val id: Long = 0

    @field:Json(name = "title")
    override val title: String? = null

    @field:Json(name = "title_kana")
    val titleKana: String? = null

    @field:Json(name = "creator")
    val creator: String? = null

    @field:Json(name = "version")
    val version: Int = 0

    @field:Json(name = "date_of_publication")
    val dateOfPublication: Date? = null

    @field:Json(name = "thumbnail_url")
    override val thumbnailUrl: String? = null

    @field:Json(name = "thumbnail_updated_at")
    override val thumbnailUpdatedAt: Date? = null

    @field:Json(name = "order_in_series")
    override var orderInSeries: Int = 0

    @field:Json(name = "next_content_id")
    val nextContentId: Long? = null

    @field:Json(name = "prev_content_id")
    val prevContentId: Long? = null

    @field:Json(name = "format")
    override val format: ContentFormat? = null

    @field:Json(name = "has_sample")
    var hasSample: Boolean = false

    // Starts false and has no JSON name; isAvailable reports it, and it is left out of equals,
    // hashCode and toString.
    private val available: Boolean = false

    override val isAvailable: Boolean get() = available

    // Shows the same properties that equals compares, with prevContentId placed after hasSample;
    // available is not shown.
    override fun toString(): String {
        return "RecommendedContent(id=$id, title=$title, titleKana=$titleKana, creator=$creator, version=$version, dateOfPublication=$dateOfPublication, thumbnailUrl=$thumbnailUrl, thumbnailUpdatedAt=$thumbnailUpdatedAt, orderInSeries=$orderInSeries, nextContentId=$nextContentId, format=$format, hasSample=$hasSample, prevContentId=$prevContentId)"
    }

    // equals, hashCode
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RecommendedContent) return false
        // A difference in any one of the thirteen properties makes the objects unequal; nullable
        // values compare with ==, so two nulls match.
        if (this.id != other.id ||
            this.title != other.title ||
            this.titleKana != other.titleKana ||
            this.creator != other.creator ||
            this.version != other.version ||
            this.dateOfPublication != other.dateOfPublication ||
            this.thumbnailUrl != other.thumbnailUrl ||
            this.thumbnailUpdatedAt != other.thumbnailUpdatedAt ||
            this.orderInSeries != other.orderInSeries ||
            this.nextContentId != other.nextContentId ||
            this.format != other.format ||
            this.hasSample != other.hasSample ||
            this.prevContentId != other.prevContentId
        ) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines fields in the usual multiply-by-31 pattern, with null contributing 0. For
        // example, id 1 with a null title gives 31 * 1 + 0 = 31 after the title step.
        var result = id.hashCode()
        result = 31 * result + (title?.hashCode() ?: 0)
        result = 31 * result + (titleKana?.hashCode() ?: 0)
        result = 31 * result + (creator?.hashCode() ?: 0)
        // Int fields such as version and orderInSeries are added directly, and hasSample below
        // counts as 1 or 0.
        result = 31 * result + version
        result = 31 * result + (dateOfPublication?.hashCode() ?: 0)
        result = 31 * result + (thumbnailUrl?.hashCode() ?: 0)
        result = 31 * result + (thumbnailUpdatedAt?.hashCode() ?: 0)
        result = 31 * result + orderInSeries
        result = 31 * result + (nextContentId?.hashCode() ?: 0)
        result = 31 * result + (format?.hashCode() ?: 0)
        result = 31 * result + (if (hasSample) 1 else 0)
        result = 31 * result + (prevContentId?.hashCode() ?: 0)
        return result
    }

}

/*
 * Stores one bookshelf entry as a Realm object and converts it into the Content model with
 * toBookshelfItem. Format and reading progress are kept as Int raw values and matched against the
 * enums' rawValue by a linear search, so a value with no match gives Content a null enum rather
 * than failing. The SeriesRecord link is copied field by field into a new Series.
 */
package com.talbeza.android.ebook.bookshelf.realm

import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.model.Series
import com.talbeza.android.ebook.common.ContentFormat
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * 本棚の1アイテムを表すRealmオブジェクト。
 *
 * [toBookshelfItem] で [Content] に変換して返す。
 */
open class BookshelfItemRealm(
    @PrimaryKey
    var id: Long,
    var series: SeriesRecord?,
    var title: String?,
    var titleKana: String?,
    var creator: String?,
    var version: Int,
    var dateOfPublication: java.util.Date?,
    var thumbnailUrl: String?,
    var thumbnailUpdatedAt: java.util.Date?,
    var orderInSeries: Int,
    var nextContentId: Long?,
    var format: Int,
    var readingProgressStatus: Int,
    var lastOpenedPosition: String?,
    var lastReadAt: java.util.Date?,
    var boughtAt: java.util.Date?,
    var expirationDate: java.util.Date?,
    var seriesKana: String?,
    var seriesId: Long?,
    var hasExpired: Boolean,
    var prevContentId: Long?,
    var advertisement: String?
) : RealmObject() {

    /**
     * Realm builds instances through this no-argument constructor: id 0, empty title and kana,
     * zero numbers, hasExpired false, every other field null.
     */
    protected constructor() : this(
        0L, null, "", "", null, 0, null, null, null, 0, null, 0, 0, null, null, null, null, null, null, false,
        null, null
    )

    /** [Content] に変換する。 */
    fun toBookshelfItem(): Content = Content(
        id,
        series?.let {
            // Built only when series is non-null; a missing series link gives Content a null
            // series.
            Series(
                it.id,
                it.name,
                it.shortName,
                it.kana,
                it.thumbnailUrl,
                it.thumbnailUpdatedAt
            )
        },
        title,
        titleKana,
        creator,
        version,
        dateOfPublication,
        thumbnailUrl,
        thumbnailUpdatedAt,
        orderInSeries,
        nextContentId,
        prevContentId,
        ContentFormat.values().find { it.rawValue == format },
        ReadingProgressStatus.values().find { it.rawValue == readingProgressStatus },
        lastOpenedPosition,
        lastReadAt,
        boughtAt,
        expirationDate,
        hasExpired,
        advertisement
    )

    /**
     * This empty companion gives a BookshelfItemRealm.Companion receiver that extension functions
     * can target.
     */
    companion object
}

package com.talbeza.android.ebook.bookshelf.realm

import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.model.Series
import com.talbeza.android.ebook.common.ContentFormat
import io.realm.RealmObject

/**
 * 本棚の1アイテムを表すRealmオブジェクト。
 *
 * [toBookshelfItem] で [Content] に変換して返す。
 */
open class BookshelfItemRealm(
    var bookId: Long,
    var contentInfo: SeriesRecord?,
    var title: String,
    var author: String,
    var path: String?,
    var pages: Int,
    var addedDate: java.util.Date?,
    var thumbnailPath: String?,
    var lastReadDate: java.util.Date?,
    var currentPage: Int,
    var fileSize: Long?,
    var contentFormatValue: Int,
    var progressStatusValue: Int,
    var location: String?,
    var startReadingDate: java.util.Date?,
    var finishReadingDate: java.util.Date?,
    var lastUpdatedDate: java.util.Date?,
    var note: String?,
    var orderKey: Long?,
    var favorite: Boolean,
    var readPosition: Long?,
    var label: String?
) : RealmObject() {

    /**
     * Realm needs a no-argument constructor to create instances when reading; every field starts
     * as an empty, zero, false or null placeholder.
     */
    private constructor() : this(
        0L, null, "", "", null, 0, null, null, null, 0, null, 0, 0, null, null, null, null, null, null, false,
        null, null
    )

    /** [Content] に変換する。 */
    fun toBookshelfItem(): Content = Content(
        bookId,
        contentInfo?.let {
            // A null contentInfo gives a null Series. Further down, a format or status value that
            // matches no enum rawValue also becomes null rather than failing.
            Series(
                it.seriesId,
                it.name,
                it.shortName,
                it.kana,
                it.thumbnailUrl,
                it.thumbnailUpdatedAt
            )
        },
        title,
        author,
        path,
        pages,
        addedDate,
        thumbnailPath,
        lastReadDate,
        currentPage,
        fileSize,
        readPosition,
        ContentFormat.values().find { it.rawValue == contentFormatValue },
        ReadingProgressStatus.values().find { it.rawValue == progressStatusValue },
        location,
        startReadingDate,
        finishReadingDate,
        lastUpdatedDate,
        favorite,
        label
    )

    companion object
}

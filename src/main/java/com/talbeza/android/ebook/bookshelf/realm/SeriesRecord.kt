/*
 * Realm record for a series. save builds one from each item's series and stores it inside that
 * item. Realm needs the protected no-argument constructor, and the secondary constructor fills
 * every field.
 */
package com.talbeza.android.ebook.bookshelf.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class SeriesRecord protected constructor() : RealmObject() {
    /**
     * save upserts by this id, so the latest write for a series id replaces its fields.
     */
    @PrimaryKey
    var id = 0L
    var name = ""
    var shortName: String? = null
    var kana: String? = ""

    var thumbnailUrl: String? = null
    var thumbnailUpdatedAt: Date? = null

    constructor(
            id: Long,
            name: String,
            shortName: String?,
            kana: String?,
            thumbnailUrl: String?,
            thumbnailUpdatedAt: Date?) : this() {
        this.id = id
        this.name = name
        this.shortName = shortName
        this.kana = kana
        this.thumbnailUrl = thumbnailUrl
        this.thumbnailUpdatedAt = thumbnailUpdatedAt
    }

    companion object
}

/*
 * Realm record keyed by thumbnail URL with a last-updated time. getDeletedIds deletes records
 * whose updatedAt is more than 365 days old.
 */
package com.talbeza.android.ebook.bookshelf.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class ThumbnailCacheRecord : RealmObject {
    @PrimaryKey
    var url: String
    var updatedAt: Date

    protected constructor() : super() {
        this.url = ""
        // Records created by this constructor carry the epoch date, so the cleanup counts them as
        // old.
        this.updatedAt = Date(0)
    }

    constructor(url: String, updatedAt: Date) : super() {
        this.url = url
        this.updatedAt = updatedAt
    }
}

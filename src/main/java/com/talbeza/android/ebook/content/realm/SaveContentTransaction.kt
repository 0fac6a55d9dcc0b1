/*
 * Transaction that writes a content record and drops file entries the new record no longer lists.
 * With overwrite false, the record is written only when one with the same contentId already
 * exists.
 */
package com.talbeza.android.ebook.content.realm

import com.talbeza.android.ebook.content.body.ContentBody
import io.realm.Realm

/**
 * [ContentBody] を保存するトランザクション
 */
internal class SaveContentTransaction(private val body: ContentBody,
                                      private val record: ContentRecord,
                                      private val overwrite: Boolean) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val query = realm.where(ContentRecord::class.java).equalTo("contentId", body.contentId)
        if (query.count() > 0) {
            // 削除されたファイル分の RealmObject を削除
            val oldResults = query.findFirst().files.toSet()
            val newResults = record.files
            // Removed entries are the old set minus the new list, matched by element equality.
            oldResults.minus(newResults).forEach { it.deleteFromRealm() }
        }
        if (overwrite || realm.where(ContentRecord::class.java).equalTo("contentId", body.contentId).count() > 0) {
            realm.copyToRealmOrUpdate(record)
        }
    }
}

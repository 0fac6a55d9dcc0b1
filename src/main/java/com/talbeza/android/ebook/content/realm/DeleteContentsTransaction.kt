/*
 * Transaction that, for each given content id, deletes the matching content records, their file
 * entries and the cached data rows. File lists are deleted before their records because Realm does
 * not cascade deletes.
 */
package com.talbeza.android.ebook.content.realm

import io.realm.Realm

/**
 * [ContentBody] を削除するトランザクション
 */
internal class DeleteContentsTransaction(private val contentIds: List<Long>): Realm.Transaction {
    override fun execute(realm: Realm) {
        contentIds.forEach { contentId ->
            val query = realm.where(ContentRecord::class.java).equalTo("contentId", contentId)
            val list = query.findAll()
            list.forEach { it.files.deleteAllFromRealm() }
            list.deleteAllFromRealm()
            realm.where(CacheDataEntity::class.java).equalTo("contentId", contentId).findAll().deleteAllFromRealm()
        }
    }
}

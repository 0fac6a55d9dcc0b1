package com.talbeza.android.ebook.content.realm

import com.talbeza.android.ebook.common.StorageException
import io.realm.Realm
import org.a.deferred.d

/**
 * contentId と url を Realm に保存するためのトランザクション
 */
internal class CacheDataInsertTransaction(private val cacheDataEntity: CacheDataEntity, private val deferred: d<Boolean, StorageException, Unit>) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.b(cacheDataEntity)
        // Runs on Realm's background thread, before the transaction commits.
        deferred.a(true)
    }
}

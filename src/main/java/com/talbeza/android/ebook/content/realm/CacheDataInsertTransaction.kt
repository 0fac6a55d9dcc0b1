package com.talbeza.android.ebook.content.realm

import com.talbeza.android.ebook.common.StorageException
import io.realm.Realm
import org.jdeferred.impl.DeferredObject

/**
 * contentId と url を Realm に保存するためのトランザクション
 */
internal class CacheDataInsertTransaction(private val cacheDataEntity: CacheDataEntity, private val deferred: DeferredObject<Boolean, StorageException, Unit>) : Realm.Transaction, Realm.Transaction.OnSuccess {
    override fun execute(realm: Realm) {
        realm.copyToRealm(cacheDataEntity)
    }

    // Runs once the transaction has committed.
    override fun onSuccess() {
        deferred.resolve(true)
    }
}

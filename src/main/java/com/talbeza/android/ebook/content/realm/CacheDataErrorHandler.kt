/*
 * Rejects the given deferred with the Realm error wrapped in StorageException when an async
 * transaction fails.
 */
package com.talbeza.android.ebook.content.realm

import com.talbeza.android.ebook.common.StorageException
import io.realm.Realm
import org.jdeferred.impl.DeferredObject

/**
 * contentId と url を Realm に保存するためのエラーハンドラ
 */
internal class CacheDataErrorHandler(private val deferred: DeferredObject<Boolean, StorageException, Unit>) : Realm.Transaction.OnError {
    override fun onError(throwable: Throwable) {
        deferred.reject(StorageException(throwable))
    }
}

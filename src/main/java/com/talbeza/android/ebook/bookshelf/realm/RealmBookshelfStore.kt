/*
 * Keeps thumbnail cache records, each a URL plus an update time, in Realm and reports results
 * through jdeferred promises. isUpdateRequired and saveThumbnailCache use the Realm in the realm
 * field, while removeUrls opens and closes its own instance from the same configuration. The
 * lookup and the removal run on the caller's thread, so their promises are already settled on
 * return; the save runs asynchronously and settles later.
 */
package com.talbeza.android.ebook.bookshelf.realm

import com.talbeza.android.ebook.bookshelf.repository.BookshelfStore
import com.talbeza.android.ebook.common.EbookException
import com.talbeza.android.ebook.common.StorageException
import io.realm.Realm
import io.realm.RealmConfiguration
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import java.util.Date

/**
 * 本のサムネイル画像URLをRealmで管理する
 */
internal class RealmBookshelfStore (private val realmConfiguration: RealmConfiguration) : BookshelfStore {

    /**
     * Opened once at construction; a Realm instance is confined to the thread that opened it, so
     * the methods using this field must run on that thread.
     */
    internal val realm: Realm = Realm.getInstance(realmConfiguration);

    override fun isUpdateRequired(url: String, updatedAt: Date): Promise<Boolean, EbookException, Unit> {
        val deferred = DeferredObject<Boolean, EbookException, Unit>()
        try {
            val count = realm
                    .where(ThumbnailCacheRecord::class.java)
                    .equalTo("url", url)
                    .equalTo("updatedAt", updatedAt)
                    .count()

            // Returns true unless a record matches both the url and the exact updatedAt; e.g. a
            // record saved with time T gives false for T and true for any other time.
            if (count <= 0) {
                deferred.resolve(true)
            } else {
                deferred.resolve(false)
            }
        } catch (e: Throwable) {
            deferred.reject(StorageException(e))
        }

        return deferred
    }

    override fun saveThumbnailCache(url: String, updatedAt: Date): Promise<Boolean, EbookException, Unit> {
        val deferred = DeferredObject<Boolean, EbookException, Unit>()
        val record = ThumbnailCacheRecord(url, updatedAt)

        try {
            // Inserts the record, or overwrites the stored one with the same primary key, on a
            // background thread; the promise settles later in the success or error callback.
            realm.executeTransactionAsync(
                object : Realm.Transaction {
                    override fun execute(realm: Realm) {
                        realm.copyToRealmOrUpdate(record)
                    }
                }, object : Realm.Transaction.OnSuccess {
                    override fun onSuccess() {
                        deferred.resolve(true)
                    }
                }, object : Realm.Transaction.OnError {
                    override fun onError(e: Throwable) {
                        deferred.reject(StorageException(e))
                    }
                })
        } catch (e: Throwable) {
            // Covers failures thrown while scheduling the transaction, before either callback
            // runs.
            deferred.reject(StorageException(e))
        }

        return deferred
    }

    fun removeUrls(urls: List<String?>): Promise<Boolean, StorageException, Unit> {
        val deferred = DeferredObject<Boolean, StorageException, Unit>()
        try {
            // use closes this extra instance after the synchronous transaction; an empty list
            // commits an empty transaction and still resolves true.
            Realm.getInstance(realmConfiguration).use { realm ->
                realm.executeTransaction {
                    for (url in urls) {
                        it.where(ThumbnailCacheRecord::class.java)
                            .equalTo("url", url)
                            .findAll()
                            .deleteAllFromRealm()
                    }
                }
                deferred.resolve(true)
            }
        } catch (e: Throwable) {
            deferred.reject(StorageException(e))
        }

        return  deferred
    }

}

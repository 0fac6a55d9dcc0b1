/*
 * Keeps ContentResource records tagged "Content" in Realm behind the ResourceUpdater contract.
 * Reads run synchronously on a short-lived instance, and failures are rethrown as
 * StorageException. Adds and removes run as async transactions whose outcome resolves or rejects a
 * jdeferred promise. Each async call opens its own Realm instance, and exactly one of the success
 * callback, the error callback or the catch block closes it.
 */
package com.talbeza.android.ebook.common.realm

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.StorageException
import com.talbeza.android.ebook.common.entities.ResourceUpdateRequest
import com.talbeza.android.ebook.common.sync.ResourceUpdater
import io.realm.Realm
import io.realm.RealmAsyncTask
import io.realm.RealmConfiguration
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * Holds only the configuration, so every call opens its own Realm instance rather than sharing one
 * across threads.
 */
internal class RealmResourceUpdater(private val realm: RealmConfiguration) : ResourceUpdater {

    override fun getUpdateRequests(): List<ResourceUpdateRequest> {
        return try {
            // The mapping runs inside use because managed results become invalid once the instance
            // closes. Copying fields into ResourceUpdateRequest keeps them readable afterwards.
            Realm.getInstance(realm).use {
                // The query matches only the exact type "Content", which is the type addResource
                // writes.
                it.where(ContentResource::class.java).equalTo("type", "Content")
                        .findAll().map { resource -> ResourceUpdateRequest(resource.uuid, resource.id, resource.type) }
            }
        } catch (e: Throwable) {
            // Catches every Throwable, including errors from opening the encrypted file, and
            // surfaces it as a StorageException.
            throw StorageException(e)
        }
    }

    override fun removeResource(uuid: String): Promise<Boolean, BaseException, Unit> {
        val deferred = DeferredObject<Boolean, BaseException, Unit>()
        // Both are declared outside try, so the catch can close a store that opened before the
        // transaction failed and the always hook can cancel a task.
        var openedStore: Realm? = null
        var transactionTask: RealmAsyncTask? = null
        try {
            // This instance stays open until the success or error callback closes it, or until the
            // catch below closes it when the transaction cannot start.
            val store = Realm.getInstance(realm)
            openedStore = store
            // executeTransactionAsync throws on a thread without a Looper. The catch below turns
            // that into a rejected promise.
            transactionTask = store.executeTransactionAsync(object : Realm.Transaction {
                override fun execute(it: Realm) {
                    // Deletes every record with this uuid, so duplicates from repeated addResource
                    // calls all go. If no record matches, the promise still resolves to true.
                    it.where(ContentResource::class.java)
                            .equalTo("uuid", uuid)
                            .findAll()
                            .deleteAllFromRealm()
                }
            }, object : Realm.Transaction.OnSuccess {
                override fun onSuccess() {
                    store.close()
                    // The store is closed before resolving, so listeners never see an open
                    // instance left behind.
                    deferred.resolve(true)
                }
            }, object : Realm.Transaction.OnError {
                override fun onError(error: Throwable) {
                    store.close()
                    deferred.reject(StorageException(error))
                }
            })
        } catch (e: Throwable) {
            // Stays null if getInstance itself threw, in which case there is nothing to close.
            openedStore?.close()
            deferred.reject(StorageException(e))
        }
        // Registers a hook that cancels the async task once the promise settles either way. The
        // task is null when the transaction never started.
        return deferred.always { _, _, _ -> transactionTask?.cancel() }
    }

    override fun addResource(uuid: String, id: Long): Promise<Boolean, BaseException, Unit> {
        val deferred = DeferredObject<Boolean, BaseException, Unit>()
        var openedStore: Realm? = null
        var transactionTask: RealmAsyncTask? = null
        try {
            // This instance stays open until the success or error callback closes it, or until the
            // catch below closes it when the transaction cannot start.
            val store = Realm.getInstance(realm)
            openedStore = store
            transactionTask = store.executeTransactionAsync(object : Realm.Transaction {
                override fun execute(it: Realm) {
                    // ContentResource has no primary key, so adding the same uuid twice stores two
                    // records and neither call fails.
                    it.copyToRealm(ContentResource(uuid, id, "Content"))
                }
            }, object : Realm.Transaction.OnSuccess {
                override fun onSuccess() {
                    store.close()
                    deferred.resolve(true)
                }
            }, object : Realm.Transaction.OnError {
                override fun onError(error: Throwable) {
                    store.close()
                    deferred.reject(StorageException(error))
                }
            })
        } catch (e: Throwable) {
            openedStore?.close()
            deferred.reject(StorageException(e))
        }
        return deferred.always { _, _, _ -> transactionTask?.cancel() }
    }
}

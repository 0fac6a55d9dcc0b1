/*
 * Reads and replaces the stored coin product ID list in the cashier Realm, and returns each result
 * as a jdeferred promise that is already settled. Each method opens a Realm from the
 * configuration, closes it through use, and turns any exception into a StorageException rejection.
 * A replace deletes every row and writes the new list within a single transaction.
 */
package com.talbeza.android.ebook.cashier.realm

import com.talbeza.android.ebook.cashier.entity.ProductId
import com.talbeza.android.ebook.cashier.product.PurchaseDataSource
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.StorageException
import com.talbeza.android.ebook.common.entities.CountedEntities
import io.realm.Realm
import io.realm.RealmConfiguration
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

class CashierRealmRepository(private val realm: RealmConfiguration) : PurchaseDataSource {
    override fun getCoinProducts(): Promise<CountedEntities<ProductId>, BaseException, Unit> {
        val deferred = DeferredObject<CountedEntities<ProductId>, BaseException, Unit>()
        try {
            Realm.getInstance(realm).use {
                val queue = it.where(CashierEntityRealm::class.java)
                // For example, three stored rows give a CountedEntities with three ProductIds and
                // a count of 3.
                val count = queue.count().toInt()
                val entities = queue.findAll()
                        .map { ProductId(it.entityId) }
                // Resolves while the Realm is still open, after the IDs have been copied into
                // plain ProductId objects, so the promise holds no live Realm objects.
                deferred.resolve(CountedEntities(entities, count))
            }
        } catch (e: Exception) {
            deferred.reject(StorageException(e))
            return deferred as Promise<CountedEntities<ProductId>, BaseException, Unit>
        }
        // The promise is already resolved or rejected when it is returned, so callbacks added
        // later run at once.
        return deferred
    }

    override fun replaceCoinProducts(list: List<ProductId>): Promise<Unit, BaseException, Unit> {
        val deferred = DeferredObject<Unit, BaseException, Unit>()
        try {
            Realm.getInstance(realm).use {
                // Delete and insert run in one transaction, so an exception cancels both and the
                // old list stays.
                it.executeTransaction(SaveEntitiesTransaction(list))
            }
            deferred.resolve(Unit)
        } catch (e: Exception) {
            deferred.reject(StorageException(e))
            return deferred as Promise<Unit, BaseException, Unit>
        }
        return deferred
    }

    class SaveEntitiesTransaction(private val list: List<ProductId>) : Realm.Transaction {
        override fun execute(realm: Realm) {
            // Given an empty list, this clears every stored product.
            realm.where(CashierEntityRealm::class.java).findAll().deleteAllFromRealm()
            // Duplicate IDs in the list become duplicate rows, because nothing here checks for
            // them.
            val entities = list.map { CashierEntityRealm(it) }
            realm.copyToRealm(entities)
        }
    }
}

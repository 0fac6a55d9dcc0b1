package com.talbeza.android.ebook.cashier.realm

import com.talbeza.android.ebook.cashier.entity.ProductId
import com.talbeza.android.ebook.cashier.product.PurchaseDataSource
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.StorageException
import com.talbeza.android.ebook.common.entities.CountedEntities
import io.realm.g
import io.realm.m
import org.a.deferred.d
import org.a.k

class CashierRealmRepository(private val realm: m) : PurchaseDataSource {
    override fun loadAll(): k<CountedEntities<ProductId>, BaseException, Unit> {
        val deferred = d<CountedEntities<ProductId>, BaseException, Unit>()
        try {
            // Nothing is thrown to the caller. Any exception is wrapped in StorageException and
            // delivered through the returned deferred instead.
            g.a(realm).use {
                val queue = it.b(CashierEntityRealm::class.java)
                val count = queue.d().toInt()
                val entities = queue.e()
                        .map { ProductId(it.entityId) }
                deferred.a(CountedEntities(entities, count))
            }
        } catch (e: Exception) {
            deferred.b(StorageException(e))
            return deferred as k<CountedEntities<ProductId>, BaseException, Unit>
        }
        return deferred
    }

    override fun saveAll(list: List<ProductId>): k<Unit, BaseException, Unit> {
        val deferred = d<Unit, BaseException, Unit>()
        try {
            g.a(realm).use {
                it.a(SaveEntitiesTransaction(list))
            }
            // Success is reported only after the block above finishes without an exception.
            deferred.a(Unit)
        } catch (e: Exception) {
            deferred.b(StorageException(e))
            return deferred as k<Unit, BaseException, Unit>
        }
        return deferred
    }

    class SaveEntitiesTransaction(private val list: List<ProductId>) : g.a_2 {
        override fun a(realm: g) {
            realm.b(CashierEntityRealm::class.java).e().a()
            // Each ProductId maps to one CashierEntityRealm holding only its productId, duplicates
            // included.
            val entities = list.map { CashierEntityRealm(it) }
            realm.a(entities)
        }
    }
}

/*
 * Loads the IDs of all coin products from the cashier Realm repository, then pipes them to a
 * billing client that fetches each product's details. The returned promise resolves with those
 * details. If the Realm lookup fails, the pipe never runs and that failure is passed on.
 */
package com.talbeza.android.sh_jojo.common

import android.content.Context
import com.talbeza.android.ebook.cashier.createIabBillingClient
import com.talbeza.android.ebook.cashier.createRealmConfiguration
import com.talbeza.android.ebook.cashier.entity.ProductDetail
import com.talbeza.android.ebook.cashier.entity.ProductId
import com.talbeza.android.ebook.cashier.realm.CashierRealmRepository
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.entities.CountedEntities

fun fetchAllCoinProducts(context: Context): org.jdeferred.Promise<List<ProductDetail>, BaseException, Unit> {
    return CashierRealmRepository(createRealmConfiguration(context))
            .getCoinProducts()
            .then(org.jdeferred.DonePipe<CountedEntities<ProductId>, List<ProductDetail>, BaseException, Unit> { productIds ->
                createIabBillingClient(context).fetchProductDetails(productIds.entities.map {it.productId})
            })
}

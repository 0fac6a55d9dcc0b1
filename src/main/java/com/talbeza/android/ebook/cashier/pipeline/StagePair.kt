/*
 * Links two PurchaseDataSource stages in a jdeferred pipe. StageMapper takes the piped done value,
 * reads its entities as a list of ProductIds, and returns the promise from the second stage's
 * replaceCoinProducts, so the pipe continues with that stage's result.
 */
package com.talbeza.android.ebook.cashier.pipeline

import com.talbeza.android.ebook.cashier.product.PurchaseDataSource
import com.talbeza.android.ebook.common.entities.CountedEntities
import com.talbeza.android.ebook.cashier.entity.ProductId
import org.jdeferred.DonePipe
import org.jdeferred.Promise

internal class StagePair(val first: PurchaseDataSource, private val second: PurchaseDataSource) {

    class StageMapper<D, D_OUT, F_OUT, P_OUT>(private val stage: StagePair) : DonePipe<D, D_OUT, F_OUT, P_OUT> {
        @Suppress("UNCHECKED_CAST")
        override fun pipeDone(cashStore: D): Promise<D_OUT, F_OUT, P_OUT> {
            // These casts are unchecked: a done value that is not a CountedEntities throws
            // ClassCastException here, while the list's element type is not checked until the
            // elements are used.
            val countedEntities = cashStore as CountedEntities<*>
            return stage.second.replaceCoinProducts(countedEntities.entities as List<ProductId>) as Promise<D_OUT, F_OUT, P_OUT>
        }
    }
}

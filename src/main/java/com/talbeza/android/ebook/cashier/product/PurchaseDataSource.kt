/*
 * Source of the global coin product list. Both methods report results through jdeferred promises,
 * and an implementation may reject replaceCoinProducts when its backend cannot change the list.
 */
package com.talbeza.android.ebook.cashier.product

import com.talbeza.android.ebook.cashier.entity.ProductId
import com.talbeza.android.ebook.common.EbookException
import com.talbeza.android.ebook.common.entities.CountedEntities
import org.jdeferred.Promise

interface PurchaseDataSource {

    /**
     * コイン商品一覧を取得する。
     * @return グローバルなコイン商品一覧
     */
    fun getCoinProducts(): Promise<CountedEntities<ProductId>, EbookException, Unit>

    /**
     * グローバルなコイン商品一覧を置き換える。
     * @param products 置き換えたい商品一覧
     * @return 置き換えに成功した場合は空の Promise、失敗した場合は理由
     */
    fun replaceCoinProducts(products: List<ProductId>): Promise<Unit, EbookException, Unit>
}

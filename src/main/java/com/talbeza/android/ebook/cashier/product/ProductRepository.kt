package com.talbeza.android.ebook.cashier.product

import com.talbeza.android.ebook.cashier.entity.ProductDetail
import com.talbeza.android.ebook.common.EbookException
import org.jdeferred.Promise

/**
 * 販売中の商品一覧の取得を表すインターフェース
 */
interface ProductRepository {

    /**
     * 商品一覧を取得する
     * @return 商品一覧
     */
    fun fetchProductDetails(productIds: List<String?>): Promise<List<ProductDetail>, EbookException, Unit>
}

/*
 * Converts coin product details into a productId-to-price map and hands it to the web view's coin
 * price callback.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.ebook.cashier.entity.ProductDetail
import com.talbeza.android.ebook.common.webview.EbookWebViewListener

internal class ProductListMapper(
        private val callback: EbookWebViewListener.CoinPricesCallback
) : (List<ProductDetail>) -> Unit {
    override fun invoke(products: List<ProductDetail>) {
        val result = mutableMapOf<String, String>()
        // A repeated productId keeps the price of its last entry.
        for (product in products) {
            result[product.productId!!] = product.price!!
        }

        callback.onCoinPricesReceived(result)
    }
}

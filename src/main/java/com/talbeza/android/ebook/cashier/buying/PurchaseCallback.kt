/*
 * Receives the bought ProductDetail on success; onFlowEvent is handed a PurchaseEventListener.
 */
package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.cashier.entity.ProductDetail

interface PurchaseCallback {
    fun onPurchaseSuccess(productDetail: ProductDetail)
    fun onFlowEvent(event: PurchaseEventListener)
}

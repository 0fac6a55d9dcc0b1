package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.cashier.entity.ProductDetail

internal interface PurchaseCallback {
    fun onPurchaseSuccess(productDetail: ProductDetail)
    /**
     * The listener may be null.
     */
    fun onFlowEvent(event: PurchaseEventListener?)
}

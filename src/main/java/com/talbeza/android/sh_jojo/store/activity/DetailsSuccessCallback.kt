package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.ebook.cashier.entity.ProductDetail
import org.jdeferred.DoneCallback

internal class DetailsSuccessCallback(private val check: BillingCheckCallback) : DoneCallback<Any?> {
    override fun onDone(products: Any?) {
        // Prices reach the callback before the billing check is marked done.
        check.productListMapper.invoke(products as List<ProductDetail>)

        StoreWebViewActivity.onBillingCheckDone(check.activity)
    }
}

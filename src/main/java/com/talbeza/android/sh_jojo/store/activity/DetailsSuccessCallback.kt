/*
 * When the coin products arrive, passes them to the shared price mapper and then marks the billing
 * check done on the activity.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.ebook.cashier.entity.ProductDetail
import org.jdeferred.DoneCallback

internal class DetailsSuccessCallback(private val check: BillingCheckCallback) : DoneCallback<List<ProductDetail>> {
    override fun onDone(products: List<ProductDetail>) {
        check.productListMapper.invoke(products)

        StoreWebViewActivity.onBillingCheckDone(check.activity)
    }
}

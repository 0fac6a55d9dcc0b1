/*
 * Done-callback for the product lookup. The first ProductDetail in the resolved list, if there is
 * one, goes to a buying manager created with the app's API client ID. An empty list instead shows
 * a product-not-found error dialog and resets the purchase.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.ebook.cashier.createBuyingManager
import com.talbeza.android.ebook.cashier.entity.ProductDetail
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.ApiClientId
import org.jdeferred.DoneCallback

class PurchaseProductCallback<D>(val activity: StoreWebViewActivity, val retryAction: PurchaseRetryAction)
    : DoneCallback<D> {
    override fun onDone(d: D) {
        // The resolved value is cast to a list of ProductDetail. Only the first element is used,
        // so a list of three uses the first and ignores two, and an empty list gives null.
        val product = (d as List<ProductDetail>).firstOrNull()

        if (product != null) {
            val apiClientId = ApiClientId.getApiClientId(activity)
            val buyingManager = createBuyingManager(activity, apiClientId)
            // The activity is registered for flow events before onPurchaseSuccess receives the
            // product.
            buyingManager.onFlowEvent(activity)
            buyingManager.onPurchaseSuccess(product)
        } else {
            // プロダクトが見つからない場合はエラーダイアログ表示
            val message = activity.getString(R.string.error_coin_product_not_found_message)
            activity.showErrorDialog(message)
            retryAction.activity.resetPurchase()
        }
    }
}

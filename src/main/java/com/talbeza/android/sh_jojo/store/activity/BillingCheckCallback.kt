/*
 * Continues store setup after the billing check: a passing check fetches the coin product prices,
 * and a failing one shows the Play Services error.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.sh_jojo.common.fetchAllCoinProducts
import org.jdeferred.DoneCallback

// 課金チェックの後、コイン商品一覧を取得する
internal class BillingCheckCallback(
        val activity: StoreWebViewActivity,
        val productListMapper: ProductListMapper,
        val serverErrorAction: ServerErrorAction,
        private val playServicesErrorAction: PlayServicesErrorAction
) : DoneCallback<Boolean> {
    override fun onDone(check: Boolean) {
        // Every path ends by calling onBillingCheckDone, including both outcomes of the fetch.
        if (check as Boolean) {
            fetchAllCoinProducts(activity)
                    .done(DetailsSuccessCallback(this))
                    .fail(DetailsFailureCallback(this))
        } else {
            playServicesErrorAction.invoke()
            StoreWebViewActivity.onBillingCheckDone(activity)
        }
    }
}

package com.talbeza.android.sh_jojo.store.activity

import org.jdeferred.FailCallback

internal class DetailsFailureCallback(private val check: BillingCheckCallback) : FailCallback<Any?> {
    override fun onFail(error: Any?) {
        // 商品情報の取得に失敗
        check.serverErrorAction.invoke()
        // Done is reported on failure too, so the check finishes on either outcome.
        StoreWebViewActivity.onBillingCheckDone(check.activity)
    }
}

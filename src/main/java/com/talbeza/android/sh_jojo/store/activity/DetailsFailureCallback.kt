/*
 * When the coin product fetch fails, shows the server connection error and then marks the billing
 * check done on the activity.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.ebook.common.BaseException
import org.jdeferred.FailCallback

internal class DetailsFailureCallback(private val check: BillingCheckCallback) : FailCallback<BaseException> {
    override fun onFail(error: BaseException) {
        // 商品情報の取得に失敗
        check.serverErrorAction.invoke()
        StoreWebViewActivity.onBillingCheckDone(check.activity)
    }
}

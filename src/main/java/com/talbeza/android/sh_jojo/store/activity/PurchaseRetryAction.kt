/*
 * Function object that resets the activity's purchase state when invoked.
 */
package com.talbeza.android.sh_jojo.store.activity

class PurchaseRetryAction(val activity: StoreWebViewActivity) : () -> Unit {
    override fun invoke() {
        activity.resetPurchase()
    }
}

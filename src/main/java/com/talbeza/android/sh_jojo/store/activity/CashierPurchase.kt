/*
 * Starts the cashier purchase flow by creating a purchase manager for the activity, giving it the
 * activity as its view, and starting it. Invoking the object does the same.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.ebook.cashier.createPurchaseManager

class CashierPurchase(val activity: StoreWebViewActivity) : () -> Unit {
    override fun invoke() {
        startCashierPurchase()
    }

    fun startCashierPurchase() {
        val purchaseManager = createPurchaseManager(activity)
        purchaseManager.setView(activity)
        purchaseManager.start()
    }
}

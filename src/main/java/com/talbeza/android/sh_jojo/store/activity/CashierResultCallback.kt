package com.talbeza.android.sh_jojo.store.activity

import org.a.e

class CashierResultCallback<D>(val cashierPurchase: CashierPurchase,
                               val playServicesErrorNotifier: PlayServicesErrorNotifier)
    : e<D> {
    override fun a(d: D) {
        // Result is read as a Boolean: true starts purchase, false reports Play Services
        // unavailable.
        val success = d as Boolean

        if (success) {
            cashierPurchase.startCashierPurchase()
        } else {
            playServicesErrorNotifier.showPlayServicesError()
        }
    }
}

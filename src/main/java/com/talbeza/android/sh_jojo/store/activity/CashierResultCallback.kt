/*
 * Done-callback that starts the cashier purchase when the promise resolves to true, and shows the
 * Play Services error dialog when it resolves to false.
 */
package com.talbeza.android.sh_jojo.store.activity

import org.jdeferred.DoneCallback

class CashierResultCallback<D>(val cashierPurchase: CashierPurchase,
                               val playServicesErrorNotifier: PlayServicesErrorNotifier)
    : DoneCallback<D> {
    override fun onDone(d: D) {
        // The resolved value is cast to Boolean, so any other type throws here.
        val success = d as Boolean

        if (success) {
            cashierPurchase.startCashierPurchase()
        } else {
            playServicesErrorNotifier.showPlayServicesError()
        }
    }
}

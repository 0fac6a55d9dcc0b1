/*
 * Failure half of the purchase connection: when the billing service cannot be bound, the purchase
 * deferred is rejected.
 */
package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.cashier.CashierException
import com.talbeza.android.ebook.cashier.iab.IabServiceConnection
import com.talbeza.android.ebook.cashier.iab.model.SignedPurchase
import com.talbeza.android.ebook.cashier.iab.billing.BillingBase
import org.jdeferred.FailCallback
import org.jdeferred.impl.DeferredObject

internal class ServiceFailureAction(
        private val buyProductService: BuyProductService,
        private val deferred: DeferredObject<SignedPurchase, CashierException, Unit>
) : FailCallback<IabServiceConnection.ServiceUnavailableException> {
    override fun onFail(exception: IabServiceConnection.ServiceUnavailableException) {
        // Wrapped, not passed through as-is, because this deferred only accepts CashierException;
        // the connection error stays available as the cause.
        deferred.reject(CashierException(BillingBase.RESULT_LOCAL_ERROR, exception))
    }
}

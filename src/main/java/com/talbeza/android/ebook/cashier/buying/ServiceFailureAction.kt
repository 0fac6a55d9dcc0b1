package com.talbeza.android.ebook.cashier.buying

import com.talbeza.android.ebook.cashier.CashierException
import com.talbeza.android.ebook.cashier.iab.IabServiceConnection
import com.talbeza.android.ebook.cashier.iab.model.SignedPurchase
import com.talbeza.android.ebook.cashier.iab.billing.BillingBase
import org.a.deferred.d
import org.a.g

internal class ServiceFailureAction(
        private val buyProductService: BuyProductService,
        private val deferred: d<SignedPurchase, CashierException, Unit>
) : g<IabServiceConnection.ServiceUnavailableException> {
    override fun a(exception: IabServiceConnection.ServiceUnavailableException) {
        // The connection error is wrapped as RESULT_LOCAL_ERROR and kept as the cause.
        deferred.b(CashierException(BillingBase.RESULT_LOCAL_ERROR, exception))
    }
}

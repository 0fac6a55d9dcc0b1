/*
 * Consumes one purchase on the billing service and reports the outcome through a JDeferred
 * promise. Each call opens a new service connection and runs ConsumeApi inside the connection's
 * done callback. The returned deferred is settled either from the consume result or from the
 * connection failure.
 */
package com.talbeza.android.ebook.cashier.buying

import android.content.Context
import com.talbeza.android.ebook.cashier.CashierException
import com.talbeza.android.ebook.cashier.iab.IabServiceConnection
import com.talbeza.android.ebook.cashier.iab.billing.BillingBase
import com.talbeza.android.ebook.cashier.iab.billing.ConsumeApi
import com.talbeza.android.ebook.cashier.iab.model.Purchase
import com.talbeza.android.ebook.common.Result
import com.android.vending.billing.IInAppBillingService

class IabConsumer(private val context: Context) {
    private val tag = this::class.java.simpleName

    fun consume(purchase: Purchase): org.jdeferred.Promise<Purchase, CashierException, Unit> {
        val d = org.jdeferred.impl.DeferredObject<Purchase, CashierException, Unit>()

        IabServiceConnection.connect(context)
                .done(object : org.jdeferred.DoneCallback<IInAppBillingService> {
                    override fun onDone(service: IInAppBillingService) {
                        // The consume runs synchronously in the callback. On success the deferred
                        // resolves with the same purchase that was passed in.
                        val consumeApiResult = ConsumeApi(service, context).consume(purchase)
                        when (consumeApiResult) {
                            is Result.Success ->
                                d.resolve(purchase)
                            is Result.Failure ->
                                d.reject(CashierException(consumeApiResult.error))
                        }
                    }
                })
                .fail(object : org.jdeferred.FailCallback<IabServiceConnection.ServiceUnavailableException> {
                    override fun onFail(reason: IabServiceConnection.ServiceUnavailableException) {
                        // A connection failure maps to RESULT_LOCAL_ERROR and keeps the original
                        // exception as cause.
                        val cashierException = CashierException(BillingBase.RESULT_LOCAL_ERROR, reason)
                        d.reject(cashierException)
                    }

                })

        // Returned before it is settled; handlers that callers attach later still run if settling
        // has already happened.
        return d
    }

}

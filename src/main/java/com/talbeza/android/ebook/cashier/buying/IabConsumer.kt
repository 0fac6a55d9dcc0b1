package com.talbeza.android.ebook.cashier.buying

import android.content.Context
import com.talbeza.android.ebook.cashier.CashierException
import com.talbeza.android.ebook.cashier.iab.IabServiceConnection
import com.talbeza.android.ebook.cashier.iab.billing.BillingBase
import com.talbeza.android.ebook.cashier.iab.billing.ConsumeApi
import com.talbeza.android.ebook.cashier.iab.model.Purchase
import com.talbeza.android.ebook.common.Result
import com.android.vending.billing.IInAppBillingService

/**
 * Consumes a purchase on the billing service and reports the result through the returned value
 * instead of throwing.
 */
class IabConsumer(private val context: Context) {
    private val tag = this::class.java.simpleName

    /**
     * A connection failure becomes RESULT_LOCAL_ERROR, with the connection exception as the cause.
     * A consume failure carries the code returned by ConsumeApi.
     */
    fun consume(purchase: Purchase): org.a.k<Purchase, CashierException, Unit> {
        val d = org.a.b.d<Purchase, CashierException, Unit>()

        IabServiceConnection.getInstance(context)
                .a(object : org.a.e<IInAppBillingService> {
                    override fun a(service: IInAppBillingService) {
                        // Runs once the service is connected. Exactly one of success or failure is
                        // reported for each consume call.
                        val consumeApiResult = ConsumeApi(service, context).consume(purchase)
                        when (consumeApiResult) {
                            is Result.Success ->
                                d.a(purchase)
                            is Result.Failure ->
                                d.b(CashierException(consumeApiResult.value))
                        }
                    }
                })
                .a(object : org.a.g<IabServiceConnection.ConnectionException> {
                    override fun a(reason: IabServiceConnection.ConnectionException) {
                        val cashierException = CashierException(BillingBase.RESULT_LOCAL_ERROR, reason)
                        d.b(cashierException)
                    }

                })

        return d
    }

}

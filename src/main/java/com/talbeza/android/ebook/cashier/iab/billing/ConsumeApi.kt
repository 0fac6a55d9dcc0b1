/*
 * Consumes an owned purchase through the billing service, using its purchase token.
 * consumePurchase returns the response code directly as an Int, so it is compared with RESULT_OK
 * without getResponseCode. An OK result carries that same 0 as its value, and a RemoteException
 * becomes RESULT_REMOTE_ERROR.
 */
package com.talbeza.android.ebook.cashier.iab.billing

import android.content.Context
import android.os.RemoteException
import com.talbeza.android.ebook.cashier.iab.model.Purchase
import com.talbeza.android.ebook.common.Result
import com.android.vending.billing.IInAppBillingService

class ConsumeApi(
    private val billingService: IInAppBillingService,
    private val context: Context
) : BillingBase() {
    fun consume(purchase: Purchase): Result<Int, Int> {
        return try {
            val consumeResponse = billingService.consumePurchase(
                API_VERSION, context.packageName, purchase.purchaseToken)
            if (consumeResponse == RESULT_OK) {
                Result.Success(consumeResponse)
            } else {
                Result.Failure(consumeResponse)
            }
        } catch (e: RemoteException) {
            getSimpleClassName()
            Result.Failure(
                RESULT_REMOTE_ERROR
            )
        }
    }
}

/*
 * Asks the billing service for a buy intent for one product. It returns either the PendingIntent
 * that starts the purchase screen or an error code. A non-OK response code from the bundle is
 * returned as the failure, and a RemoteException becomes RESULT_REMOTE_ERROR (-1001).
 */
package com.talbeza.android.ebook.cashier.iab.billing

import android.app.PendingIntent
import android.content.Context
import android.os.RemoteException
import com.talbeza.android.ebook.common.Result
import com.android.vending.billing.IInAppBillingService

class BuyIntentApi(
    private val billingService: IInAppBillingService,
    private val context: Context
) : BillingBase() {
    fun requestBuyIntent(
        productId: String,
        itemType: String,
        oneTimePayload: String?
    ): Result<Int, PendingIntent> {
        return try {
            // The app's own package name goes with the product ID and item type; oneTimePayload
            // may be null.
            val bundle = billingService.getBuyIntent(
                API_VERSION,
                context.packageName,
                productId,
                itemType,
                oneTimePayload
            )

            val responseCode = super.getResponseCode(bundle)
            if (responseCode == RESULT_OK) {
                // The PendingIntent is read only after the code has come back OK.
                val pendingIntent: PendingIntent = bundle.getParcelable(RESPONSE_BUY_INTENT)
                Result.Success(pendingIntent)
            } else {
                Result.Failure(
                    responseCode
                )
            }
        } catch (e: RemoteException) {
            getSimpleClassName()
            Result.Failure(
                RESULT_REMOTE_ERROR
            )
        }
    }

    companion object {
        /** 取引のバンドルキー */
        const val RESPONSE_BUY_INTENT = "BUY_INTENT"
    }
}

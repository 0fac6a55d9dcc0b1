/*
 * Holds the context and the client and device ids that ServiceReadyAction hashes into a developer
 * payload, plus the listener that completes a purchase. PurchaseResultListener is stored in
 * BillingConnectionManager under serviceName. When the purchase flow reports a result or is
 * dismissed, the listener settles the deferred and then removes itself under that key.
 */
package com.talbeza.android.ebook.cashier.buying

import android.content.Context
import android.content.Intent
import com.talbeza.android.ebook.cashier.CashierException
import com.talbeza.android.ebook.cashier.iab.model.SignedPurchase
import com.talbeza.android.ebook.cashier.iab.billing.BillingBase
import com.talbeza.android.ebook.cashier.iab.billing.BillingConnectionManager
import com.talbeza.android.ebook.cashier.iab.billing.PurchaseResultParser
import com.talbeza.android.ebook.common.Result
import org.jdeferred.Deferred

class BuyProductService(
        val context: Context,
        val clientId: ByteArray,
        val deviceId: ByteArray
) {
    private val tag = javaClass.simpleName
    val serviceName = "BuyProductService"

    /**
     * 購入リザルト待ち処理を行うリスナー
     *
     * @property callback 購入後のコールバック。引数には署名済みのオブジェクトが渡される
     */
    internal class PurchaseResultListener(
            private val key: String,
            private val connection: BillingConnectionManager,
            private val developerPayload: String,
            private val callback: Deferred<SignedPurchase, CashierException, Unit>
    ) : BillingConnectionManager.BillingListener {
        private val tag = javaClass.simpleName

        override fun onPurchaseResult(resultCode: Int, data: Intent?) {
            val result = PurchaseResultParser().parsePurchaseResult(resultCode, data)
            when (result) {
                is Result.Success -> {
                    val signedPurchase = result.value
                    val purchase = signedPurchase.purchase
                    val payload = purchase.developerPayload
                    // Compares against the payload hashed when the buy intent was requested. A
                    // mismatch rejects with RESULT_FAILURE even though billing parsed the result
                    // as a success.
                    if (payload == developerPayload) {
                        callback.resolve(signedPurchase)
                    }
                    else {
                        callback.reject(CashierException(BillingBase.RESULT_FAILURE))
                    }
                }
                is Result.Failure -> {
                    callback.reject(CashierException(result.error))
                }
            }
            // Runs after every branch, so the listener is unregistered once the deferred has been
            // resolved or rejected.
            connection.removeListener(key)
        }

        /**
         * The flow closed without a result, so the deferred is rejected with RESULT_SEND_FAILED
         * and the listener is unregistered as well.
         */
        override fun onDismissed() {
            callback.reject(CashierException(BillingBase.RESULT_SEND_FAILED))
            connection.removeListener(key)
        }
    }
}

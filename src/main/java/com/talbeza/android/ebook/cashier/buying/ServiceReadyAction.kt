/*
 * Starts a purchase once the billing service is bound. It derives a developer payload, registers a
 * PurchaseResultListener keyed by serviceName, asks BuyIntentApi for a buy intent, and launches
 * PurchaseFlowActivity with it. The listener settles the deferred later. If the buy intent request
 * fails, the deferred is rejected at once with that error.
 */
package com.talbeza.android.ebook.cashier.buying

import android.content.Intent
import com.talbeza.android.ebook.cashier.CashierException
import com.talbeza.android.ebook.cashier.iab.activity.PurchaseFlowActivity
import com.talbeza.android.ebook.cashier.iab.model.SignedPurchase
import com.talbeza.android.ebook.cashier.iab.billing.BillingBase
import com.talbeza.android.ebook.cashier.iab.billing.BillingConnectionManager
import com.talbeza.android.ebook.cashier.iab.billing.BuyIntentApi
import com.talbeza.android.ebook.cashier.iab.billing.BuyIntentHolder
import com.talbeza.android.ebook.common.Result
import com.talbeza.android.ebook.common.util.DigestHex
import com.android.vending.billing.IInAppBillingService
import org.jdeferred.DoneCallback
import org.jdeferred.impl.DeferredObject
import java.security.MessageDigest

internal class ServiceReadyAction(
        private val buyProductService: BuyProductService,
        private val productId: String,
        private val deferred: DeferredObject<SignedPurchase, CashierException, Unit>
) : DoneCallback<IInAppBillingService> {
    override fun onDone(service: IInAppBillingService) {
        val connectionManager = BillingConnectionManager.getInstance(buyProductService.context)
        val md5 = MessageDigest.getInstance("MD5")
        // The payload is the hex MD5 of clientId, then the product id's UTF-8 bytes, then
        // deviceId, joined in that order. PurchaseResultListener compares the returned purchase's
        // payload with this same string, so the inputs and their order must match on both sides.
        val developerPayload = DigestHex.toHexString(md5,
                buyProductService.clientId + productId.toByteArray() + buyProductService.deviceId)
        val purchaseResultListener = BuyProductService.PurchaseResultListener(buyProductService.serviceName, connectionManager, developerPayload, deferred)
        // Registered before the buy intent is requested and the activity is started, so the
        // listener is already in place when the flow reports back.
        connectionManager.listeners.put(buyProductService.serviceName, purchaseResultListener)
        val buyIntentRequester = BuyIntentApi(service, buyProductService.context)
        val result = buyIntentRequester.requestBuyIntent(productId, BillingBase.INAPP_TYPE, developerPayload)
        when (result) {
            is Result.Success -> {
                val pendingIntent = result.value
                val buyIntentHolder = BuyIntentHolder(buyProductService.context)
                val intent = Intent(buyIntentHolder.context, PurchaseFlowActivity::class.java)
                intent.putExtra(BuyIntentHolder.buyIntent, pendingIntent)
                intent.putExtra(BuyIntentHolder.buyIntentKey, buyProductService.serviceName)
                // The context is a plain Context, not necessarily an Activity, and starting an
                // activity from outside an Activity requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                buyIntentHolder.context.startActivity(intent)
            }
            is Result.Failure -> {
                deferred.reject(CashierException(result.error))
            }
        }
    }
}

/*
 * Restores in-app purchases that are still outstanding. After setView, start connects to the
 * billing service and queries INAPP purchases. fetchSignedPurchases then looks up their product
 * details, and verifyReceipts checks each receipt with the server API, consuming the purchase once
 * it passes. The chain runs through jdeferred promises. Each path ends in onComplete(true), or in
 * onError followed by onComplete(false).
 */
package com.talbeza.android.ebook.cashier.buying

import android.content.Context
import com.talbeza.android.ebook.cashier.CashierException
import com.talbeza.android.ebook.cashier.entity.ProductDetail
import com.talbeza.android.ebook.cashier.entity.Receipt
import com.talbeza.android.ebook.cashier.iab.IabServiceConnection
import com.talbeza.android.ebook.cashier.iab.model.Purchase
import com.talbeza.android.ebook.cashier.iab.model.SignedPurchase
import com.talbeza.android.ebook.cashier.iab.billing.BillingBase
import com.talbeza.android.ebook.cashier.iab.billing.PurchasesApi
import com.talbeza.android.ebook.cashier.product.ProductRepository
import com.talbeza.android.ebook.common.EbookException
import com.talbeza.android.ebook.common.Result
import org.jdeferred.impl.DefaultDeferredManager
import org.jdeferred.impl.DeferredObject

internal
class PurchaseRestorer(private val context: Context,
                       private val productRepository: ProductRepository,
                       private val consumer: PurchaseConsumer): BuyingController {

    private val tag = this::class.java.simpleName

    /**
     * Set only by setView. Reading it earlier throws UninitializedPropertyAccessException, so
     * setView must come before start.
     */
    private lateinit var listener: BuyingView

    override
    fun setView(view: BuyingView) {
        listener = view
    }

    override
    fun start() {
        // fails fast when no view has been set
        listener

        // Wraps the callback-based connect and query in one promise, so connection and query
        // errors take the same failure path below.
        val deferred = DeferredObject<List<SignedPurchase>, CashierException, Void>()

        IabServiceConnection.connect(context)
            .done { iabService ->
                val purchasesApi = PurchasesApi(iabService, context)
                // A Success carries the signed purchases. A Failure carries a billing error code,
                // which is wrapped in a CashierException.
                when (val result = purchasesApi.queryPurchases(BillingBase.INAPP_TYPE)) {
                    is Result.Success -> {
                        deferred.resolve(result.value)
                    }
                    is Result.Failure -> {
                        val code = result.error
                        deferred.reject(CashierException(code))
                    }
                }
            }
            .fail { e ->
                deferred.reject(CashierException(BillingBase.SERVICE_CONNECTION_FAILED, e))
            }
        // Settled by the connect callbacks above.
        deferred.promise()
            .done { signedPurchases ->
                if (signedPurchases.isNotEmpty()) {
                    // onFinished fires before product lookup, verification and consumption run.
                    // onComplete still follows once they end.
                    listener.onFinished()
                    fetchSignedPurchases(signedPurchases)
                } else {
                    // 未消費のアイテムなし
                    notifyFinished(true)
                }
            }
            .fail { e ->
                notifyError(CodedException(BuyingErrorCode.fromCode(e.code), e))
                // The error is reported first, so the view sees onError and then
                // onComplete(false).
                notifyFinished(false)
            }
    }

    private
    fun notifyError(c: CodedException) {
        listener.onError(c)
    }

    private
    fun notifyFinished(successful: Boolean) {
        listener.onComplete(successful)
    }

    private
    fun fetchSignedPurchases(signedPurchases: List<SignedPurchase>) {
        // One id per purchase, duplicates included.
        val productIds = signedPurchases.map { it.purchase.productId }
        productRepository.fetchProductDetails(productIds)
            .done { productDetails ->
                val productDetailSet = mutableMapOf<String?, ProductDetail>().apply {
                    // Indexed by productId so each purchase can find its detail. If two details
                    // share an id, the last one wins.
                    productDetails.forEach {
                        this[it.productId] = it
                    }
                }

                // Every purchase is kept even when no detail came back, and its Receipt then gets
                // a null detail. For example, purchases for a and b with only a's detail give
                // Receipt(a, detailA) and Receipt(b, null).
                val backlogPurchases = signedPurchases.map { sp ->
                    productDetailSet[sp.purchase.productId]?.let { pd ->
                        sp.purchase to Receipt(sp, pd)
                    } ?: run {
                        sp.purchase to Receipt(sp, null)
                    }
                }

                // There is one entry per signed purchase, so this is empty only if signedPurchases
                // was.
                if (backlogPurchases.isNotEmpty()) {
                    verifyReceipts(backlogPurchases)
                } else {
                    notifyFinished(true)
                }
            }
            .fail { e ->
                notifyError(CodedException(BuyingErrorCode.SERVICE_UNAVAILABLE, e))
                notifyFinished(false)
            }
    }

    private
    fun verifyReceipts(backlogPurchases: List<Pair<Purchase, Receipt>>) {
        // Each purchase gets its own deferred. It resolves with the consumed purchase only when
        // the server accepts the receipt and consumption succeeds; otherwise it rejects.
        val promises = backlogPurchases.map { (purchase, receipt) ->
            DeferredObject<Purchase, EbookException, Void>().also { deferred ->
                consumer
                    .api
                    .verifyReceipt(receipt)
                    .done { result ->
                        if (result.status.error) {
                            // A response flagged as an error rejects without consuming, so this
                            // purchase is not consumed.
                            deferred.reject(EbookException(result.message))
                        } else {
                            // receipt verification is completed.
                            consumer
                                .iabConsumer
                                .consume(purchase)
                                .done { consumed ->
                                    deferred.resolve(consumed)
                                }
                                .fail { ce ->
                                    deferred.reject(ce)
                                }
                        }
                    }
                    .fail { e ->
                        deferred.reject(e)
                    }
            }.promise()
        }

        // done fires only after every promise resolves, while fail fires on the first rejection.
        DefaultDeferredManager()
            .`when`(*promises.toTypedArray())
            .done {
                notifyFinished(true)
            }
            .fail { f ->
                val c = BuyingException(BuyingErrorCode.UNKNOWN, f.reject as EbookException)
                notifyError(c)
                notifyFinished(false)
            }
    }
}

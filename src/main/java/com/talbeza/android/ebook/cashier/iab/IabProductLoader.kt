/*
 * Fetches product details by binding the billing service through IabServiceConnection, querying
 * SKU details for the given ids and mapping each returned SKU to a ProductDetail. The connection
 * promise is piped into a second promise, which is resolved with the mapped list or rejected with
 * a BaseException.
 */
package com.talbeza.android.ebook.cashier.iab

import android.content.Context
import com.talbeza.android.ebook.cashier.entity.ProductDetail
import com.talbeza.android.ebook.cashier.iab.billing.BillingBase
import com.talbeza.android.ebook.cashier.iab.billing.SkuDetailsApi
import com.talbeza.android.ebook.cashier.iab.model.SkuDetails
import com.talbeza.android.ebook.cashier.product.ProductRepository
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.Result
import com.android.vending.billing.IInAppBillingService
import org.jdeferred.Deferred
import org.jdeferred.DonePipe
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * Loads product details from the in-app billing service.
 */
class IabProductLoader(private val context: Context) : ProductRepository {
    private val logTag: String = this@IabProductLoader.javaClass.simpleName

    override fun fetchProductDetails(
        productIds: List<String?>
    ): Promise<List<ProductDetail>, BaseException, Unit> {
        // An empty id list resolves at once with an empty list and never binds the billing
        // service.
        if (productIds.isEmpty()) {
            return DeferredObject<List<ProductDetail>, BaseException, Unit>()
                .also { it.resolve(emptyList()) }
        }
        // If the service is missing, connect rejects with ServiceUnavailableException, a
        // BaseException subclass. The pipe is then skipped, so that rejection reaches the caller.
        return IabServiceConnection.connect(context).then(
            object : DonePipe<IInAppBillingService, List<ProductDetail>, BaseException, Unit> {
                // The SKU query runs synchronously once the service is bound. A Failure becomes a
                // rejection whose message carries the response code.
                override fun pipeDone(result: IInAppBillingService): Promise<List<ProductDetail>, BaseException, Unit> =
                    result.let { it as IInAppBillingService }.let process@{ service ->
                        when (
                            val r = SkuDetailsApi(service, context)
                                .querySkuDetails(BillingBase.DEFAULT_BILLING_TYPE, productIds)
                        ) {
                            is Result.Success -> r.value
                                .let { it as List<SkuDetails> }
                                .map { ProductDetail(it) }
                                .let { newDeferred().resolve(it) }
                            is Result.Failure -> "response code: ${r.error}"
                                .let { BaseException(it) }
                                .let { newDeferred().reject(it) }
                        }
                    }
            }
        )
    }

    companion object {
        /**
         * Each call returns a fresh, unresolved deferred, so every pipe outcome gets its own
         * promise.
         */
        fun newDeferred(): Deferred<List<ProductDetail>, BaseException, Unit> =
            DeferredObject<List<ProductDetail>, BaseException, Unit>()
    }
}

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
import org.a.deferred.d
import org.a.b_2
import org.a.f
import org.a.k

/**
 * Loads product details from the in-app billing service.
 */
class IabProductLoader(private val context: Context) : ProductRepository {
    private val logTag: String = this@IabProductLoader.javaClass.simpleName

    override fun loadProductDetails(
        productIds: List<String>
    ): k<List<ProductDetail>, BaseException, Unit> {
        // An empty id list completes at once with an empty list, without binding to the billing
        // service.
        if (productIds.isEmpty()) {
            return d<List<ProductDetail>, BaseException, Unit>()
                .also { it.a(emptyList()) }
        }
        return IabServiceConnection.connect(context).a(
            object : f {
                // Runs with the service delivered by connect; a Success maps each SkuDetails to a
                // ProductDetail, and a Failure becomes a BaseException whose message is "response
                // code: " followed by the code.
                override fun a(result: Any?): k<List<ProductDetail>, BaseException, Unit> =
                    result.let { it as IInAppBillingService }.let process@{ service ->
                        when (
                            val r = SkuDetailsApi(service, context)
                                .querySkuDetails(BillingBase.DEFAULT_BILLING_TYPE, productIds)
                        ) {
                            is Result.Success -> r.value
                                .let { it as List<SkuDetails> }
                                .map { ProductDetail(it) }
                                .let { newDeferred().a(it) }
                            is Result.Failure -> "response code: ${r.code}"
                                .let { BaseException(it) }
                                .let { newDeferred().b(it) }
                        }
                    }
            }
        )
    }

    companion object {
        /**
         * Returns a new instance on every call, so no object is shared between queries.
         */
        fun newDeferred(): b_2<List<ProductDetail>, BaseException, Unit> =
            d<List<ProductDetail>, BaseException, Unit>()
    }
}

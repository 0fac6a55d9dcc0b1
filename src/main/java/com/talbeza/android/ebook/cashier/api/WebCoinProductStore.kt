/*
 * Loads the coin product list from the web API and turns the Retrofit callbacks into a promise. On
 * success it records the server time and resolves with the products and the response count. HTTP
 * errors become exception types chosen by status code. Replacing the products is not supported and
 * always rejects.
 */
package com.talbeza.android.ebook.cashier.api

import com.talbeza.android.ebook.cashier.entity.ProductId
import com.talbeza.android.ebook.cashier.product.PurchaseDataSource
import com.talbeza.android.ebook.common.EbookException
import com.talbeza.android.ebook.common.RateLimitException
import com.talbeza.android.ebook.common.ServiceUnavailableException
import com.talbeza.android.ebook.common.api.CountedApiResponse
import com.talbeza.android.ebook.common.api.ErrorMessages
import com.talbeza.android.ebook.common.api.ServiceProvider
import com.talbeza.android.ebook.common.entities.CountedEntities
import com.talbeza.android.ebook.common.sync.ApiConfig
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WebCoinProductStore(
    private val apiConfig: ServiceProvider<CashierApiService>,
    private val serverClock: ApiConfig
): PurchaseDataSource {

    override fun getCoinProducts(): Promise<CountedEntities<ProductId>, EbookException, Unit> {
        val deferred = DeferredObject<CountedEntities<ProductId>, EbookException, Unit>()
        try {
            apiConfig.service.getProducts().enqueue(object : Callback<CountedApiResponse<CoinProductResponse>> {
                override fun onResponse(call: Call<CountedApiResponse<CoinProductResponse>>, response: Response<CountedApiResponse<CoinProductResponse>>) {
                    if (response.isSuccessful) {
                        try {
                            // The server time is stored first; if that fails the promise rejects,
                            // and the return skips resolving, since a finished deferred cannot
                            // settle again.
                            serverClock.setLastServerTime(response.body()!!.serverTime)
                        } catch (e: EbookException) {
                            deferred.reject(e)
                            return
                        }
                        val countedResponse = response.body()!!
                        // The product list is copied, and the count comes from the response rather
                        // than from the list size.
                        deferred.resolve(CountedEntities(countedResponse.response!!.coinProducts.toList(), countedResponse.count))
                    } else {
                        // Builds the error from the response body with the shared error adapter,
                        // then picks the exception type: the upgrade-required code gives
                        // RateLimitException, 503 gives ServiceUnavailableException, and any other
                        // code gives a plain EbookException.
                        val e = ErrorMessages.parseErrorMessage(response, apiConfig.errorJsonAdapter)
                        val code = response.code()
                        deferred.reject(
                                when (code) {
                                    ErrorMessages.upgradeRequiredCode -> RateLimitException(e)
                                    503 -> ServiceUnavailableException(e)
                                    else -> EbookException(e)
                                }
                        )
                    }
                }

                override fun onFailure(call: Call<CountedApiResponse<CoinProductResponse>>, t: Throwable) {
                    deferred.reject(EbookException(t))
                }
            })
        } catch (e: Exception) {
            // Only failures raised while creating or enqueuing the call land here; one wrapping an
            // EbookException rejects the promise with that cause, while any other is rethrown to
            // the caller.
            if (e.cause is EbookException) {
                deferred.reject(e.cause as EbookException)
            } else {
                throw e
            }
        }
        return deferred
    }

    override fun replaceCoinProducts(products: List<ProductId>): Promise<Unit, EbookException, Unit> {
        // サーバーはすでに提供されている API が商品一覧取得のみなのでコイン商品一覧の入れ替えは未実装
        val deferred = DeferredObject<Unit, EbookException, Unit>()
        deferred.reject(EbookException(UnsupportedOperationException("Web API cannot replace coin products.")))
        return deferred
    }
}

/*
 * Declares the cashier HTTP endpoints that Retrofit turns into calls: one lists coin products, the
 * other submits a purchase receipt.
 */
package com.talbeza.android.ebook.cashier.api

import com.talbeza.android.ebook.common.api.CountedApiResponse
import com.talbeza.android.ebook.common.api.ServerTimeApiResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import java.math.BigDecimal

/**
 * このアプリの課金系 API を表す Retrofit のサービスインターフェス
 */
interface CashierApiService {

    @GET("api/v1/coin/products")
    fun getProducts(): Call<CountedApiResponse<CoinProductResponse>>

    /**
     * Sent as form fields; Retrofit leaves out any field whose value is null.
     */
    @FormUrlEncoded
    @POST("api/v1/me/coin/android/buy")
    fun postBuyCoin(
            @Field("receipt") receipt: String?,
            @Field("signature") signature: String?,
            @Field("price") price: BigDecimal?,
            @Field("currency") currency: String?
    ): Call<ServerTimeApiResponse>
}

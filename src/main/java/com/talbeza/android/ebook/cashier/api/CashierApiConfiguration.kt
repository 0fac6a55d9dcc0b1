/*
 * Supplies the cashier Retrofit service, its Moshi instance and an error adapter, each built
 * lazily on first access. service needs retrofit, which needs moshi, so the first read of service
 * builds all three.
 */
package com.talbeza.android.ebook.cashier.api

import com.talbeza.android.ebook.common.api.ApiClient
import com.talbeza.android.ebook.common.api.ErrorResponse
import com.talbeza.android.ebook.common.api.ServiceProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Rfc3339DateJsonAdapter
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.Date

open class CashierApiConfiguration(private val configuration: ApiClient) : ServiceProvider<CashierApiService> {

    /**
     * instance starts null and holds the shared object that the apiConfiguration getter creates.
     */
    companion object {
        @JvmField
        var instance: CashierApiConfiguration? = null

        protected fun addDateAdapter(builder: Moshi.Builder): Moshi.Builder {
            // Dates in API JSON are read and written as RFC 3339 strings.
            return builder.add(Date::class.java, Rfc3339DateJsonAdapter())
        }
    }

    override val moshi: Moshi by lazy {
        addDateAdapter(Moshi.Builder()).build()
    }

    private val retrofit: Retrofit by lazy {
        // The base URL and the HTTP client come from the injected ApiClient.
        Retrofit.Builder()
                .baseUrl(configuration.baseUrl)
                .client(configuration.okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
    }

    override val service: CashierApiService by lazy {
        retrofit.create(CashierApiService::class.java)
    }

    override val errorJsonAdapter: JsonAdapter<ErrorResponse> by lazy {
        moshi.adapter(ErrorResponse::class.java)
    }
}

/*
 * Builds the Retrofit service for the bookshelf endpoints from a shared ApiClient's base URL and
 * OkHttp client, with Moshi set up to read dates, reading progress status and content format.
 * Every member is lazy: asking for service builds retrofit, which builds moshi first, and
 * errorJsonAdapter also forces moshi. getInstance creates one shared configuration on its first
 * call and returns it afterwards.
 */
package com.talbeza.android.ebook.bookshelf.api

import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.api.ApiClient
import com.talbeza.android.ebook.common.api.ErrorResponse
import com.talbeza.android.ebook.common.api.ServiceProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Rfc3339DateJsonAdapter
import java.util.Date
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

open class BookshelfApiConfiguration(
    private val config: ApiClient
) : ServiceProvider<BookshelfApiService> {
    final override val service: BookshelfApiService by lazy { retrofit.create(BookshelfApiService::class.java) }
    final override val errorJsonAdapter: JsonAdapter<ErrorResponse> by lazy { moshi.adapter(ErrorResponse::class.java) }
    final override val moshi: Moshi by lazy { configureMoshi(Moshi.Builder()).build() }
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(config.baseUrl)
            .client(config.okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
    }

    companion object {
        @JvmField
        var instance: BookshelfApiConfiguration? = null

        @JvmStatic
        fun getInstance(): BookshelfApiConfiguration {
            if (instance == null) {
                instance = BookshelfApiConfiguration(ApiClient.getInstance())
            }
            return instance as BookshelfApiConfiguration
        }

        @JvmStatic
        protected fun configureMoshi(builder: Moshi.Builder): Moshi.Builder {
            return builder
                .add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe())
                .add(ReadingProgressStatus::class.java, ReadingProgressStatusAdapter().nullSafe())
                .add(ContentFormat::class.java, ContentFormatAdapter())
        }
    }
}

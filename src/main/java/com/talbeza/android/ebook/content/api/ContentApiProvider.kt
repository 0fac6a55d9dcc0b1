/*
 * Builds, on first use, the Retrofit service for the content API and the Moshi instance that the
 * service and error parsing share. Reading service creates retrofit, which in turn reads moshi, so
 * the first access runs the whole builder chain once. Kotlin's default lazy keeps that to a single
 * thread. The base URL and HTTP client come from the ApiClient passed in.
 */
package com.talbeza.android.ebook.content.api

import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.api.ApiClient
import com.talbeza.android.ebook.common.api.ErrorResponse
import com.talbeza.android.ebook.common.api.ServiceProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Rfc3339DateJsonAdapter
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.Date

open class ContentApiProvider(private val settings: ApiClient) : ServiceProvider<ContentApiService> {

    companion object {
        @JvmField var instance: ContentApiProvider? = null
        /**
         * Registers RFC 3339 dates and the two enum adapters; nullSafe lets a JSON null become
         * null without reaching those adapters.
         */
        protected fun Moshi.Builder.configureMoshi(): Moshi.Builder {
            add(Date::class.java, Rfc3339DateJsonAdapter())
            add(ContentType::class.java, ContentTypeAdapter().nullSafe())
            add(ContentFileFormat::class.java, ContentFileFormatAdapter().nullSafe())
            return this
        }
    }

    final override val moshi: Moshi by lazy {
        Moshi.Builder().configureMoshi().build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
                .baseUrl(settings.baseUrl)
                .client(settings.okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
    }

    final override val service: ContentApiService by lazy { retrofit.create(ContentApiService::class.java) }

    final override val errorJsonAdapter: JsonAdapter<ErrorResponse> by lazy {
        moshi.adapter<ErrorResponse>(ErrorResponse::class.java)
    }
}

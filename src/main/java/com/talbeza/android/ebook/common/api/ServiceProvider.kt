package com.talbeza.android.ebook.common.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * A Retrofit service with the Moshi it reads replies with and the adapter for error bodies.
 */
interface ServiceProvider<out T> {
    val service: T
    val moshi: Moshi
    val errorJsonAdapter: JsonAdapter<ErrorResponse>
}

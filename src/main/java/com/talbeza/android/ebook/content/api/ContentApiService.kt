/*
 * A Retrofit call that fetches one content's licence by id, sending type and repeating formats[]
 * once per format.
 */
package com.talbeza.android.ebook.content.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * コンテンツのライセンスを取得する API
 */
interface ContentApiService {
    @GET("api/v1/me/licenses/{content_id}")
    fun getContentLicense(@Path("content_id") contentId: Long,
                          @Query("type") type: String,
                          @Query("formats[]") formats: List<String>): Call<LicenseResponse>
}

/*
 * Retrofit interface for the signed-in user's bookshelf: paged content listing, lookup by ids,
 * series recommendations and a reading-state update. Each method only returns a Call, and the
 * repositories enqueue it and parse the counted or paginated wrapper that comes back.
 */
package com.talbeza.android.ebook.bookshelf.api

import com.talbeza.android.ebook.common.api.CountedApiResponse
import com.talbeza.android.ebook.common.api.PaginatedApiResponse
import com.talbeza.android.ebook.common.api.ServerTimeApiResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Query

interface BookshelfApiService {
    @GET("api/v1/me/contents")
    fun getContents(@Query("head_id") headId: Long,
                    @Query("per_time") perTime: Int): Call<PaginatedApiResponse<ContentsResponse>>

    /**
     * Retrofit repeats the content_id[] query parameter once for each element of the list.
     */
    @GET("api/v1/me/contents/target")
    fun getContentsById(@Query("content_id[]") contentIds: List<Long>): Call<CountedApiResponse<ContentsResponse>>

    @GET("api/v1/me/series/{id}/recommended")
    fun getRecommended(@Path("id") seriesId: Long): Call<CountedApiResponse<RecommendedResponse>>

    /**
     * Sent as a form-encoded PATCH with the id both in the path and as a field. The two encoded
     * fields are not percent-encoded by Retrofit, so callers must pass values already safe for a
     * form body.
     */
    @FormUrlEncoded
    @PATCH("api/v1/me/content/{id}/reading_state")
    fun patchContent(
        @Path("id") contentId: Long,
        @Field("id") contentIdQuery: Long,
        @Field("reading_progress_status") readingProgressStatus: Int,
        @Field(value = "last_opened_position", encoded = true) lastOpenedPosition: String,
        @Field(value = "last_read_at", encoded = true) lastReadAt: String
    ): Call<ServerTimeApiResponse>
}

/*
 * Models a paged API response: the items, their count, the server time and an optional pagination
 * block carrying next_head_id, each read from the JSON name on its field.
 */
package com.talbeza.android.ebook.common.api

import com.squareup.moshi.Json
import java.util.Date

/**
 * ページング付きAPIレスポンス用モデルクラス
 */
data class PaginatedApiResponse<out T>(
        /** APIレスポンス本体 */
        @field:Json(name = "response")
        val response: T? = null,
        /** APIレスポンス数 */
        @field:Json(name = "count")
        val count: Int = 0,

        @field:Json(name = "pagination")
        val pagination: Pagination? = null,

        @field:Json(name = "server_time")
        val serverTime: Date? = null
) {

    data class Pagination(
            @field:Json(name = "next_head_id")
            val nextHeadId: Long? = null
    )
}

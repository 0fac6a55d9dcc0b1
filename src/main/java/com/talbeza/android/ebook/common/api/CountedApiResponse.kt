package com.talbeza.android.ebook.common.api

import com.squareup.moshi.Json
import java.util.Date

/**
 * 件数付きAPIレスポンス用モデルクラス
 */
data class CountedApiResponse<out T>(
        /** APIレスポンス本体 */
        @field:Json(name = "response")
        val response: T? = null,
        /** APIレスポンス数 */
        @field:Json(name = "count")
        val count: Int = 0,
        @field:Json(name = "server_time")
        val serverTime: Date? = null
) {
}

package com.talbeza.android.ebook.common.api

import com.squareup.moshi.Json

/**
 * APIエラーレスポンス用モデルクラス
 */
data class ErrorResponse(
        @field:Json(name = "error")
        val errorCode: String? = null,

        @field:Json(name = "error_description")
        val errorDescription: String? = null,

        /** APIエラーレスポンス本文（エラーの詳細メッセージ）*/
        @field:Json(name = "messages")
        val messages: List<String>? = null
) {
}

package com.talbeza.android.ebook.content.api

import com.squareup.moshi.Json
import java.util.Date

/**
 * ライセンス API の応答。payload は暗号化された [License] の JSON を Base64 にしたもの
 */
class LicenseResponse {
    @field:Json(name = "payload") lateinit var payload: String
    @field:Json(name = "server_time") var cacheEntry: Date? = null
}

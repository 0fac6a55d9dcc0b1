/*
 * Models a response carrying only the server_time field.
 */
package com.talbeza.android.ebook.common.api

import com.squareup.moshi.Json
import java.util.Date

data class ServerTimeApiResponse(
        @field:Json(name = "server_time")
        val serverTime: Date? = null
) {
}

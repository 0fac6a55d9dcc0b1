/*
 * Models the latest_version field that ApiClient checks in responses.
 */
package com.talbeza.android.ebook.common.api

import com.squareup.moshi.Json

data class VersionResponse(
        @field:Json(name = "latest_version")
        val latestVersionCode: Int? = null
) {
}

/*
 * Body of the content listing and lookup responses, whose contents array holds content-series
 * pairs.
 */
package com.talbeza.android.ebook.bookshelf.api

import com.squareup.moshi.Json

data class ContentsResponse(
    @field:Json(name = "contents") internal val contents: List<ContentSeriesPair>
)

/*
 * Body of the series recommendation response, which holds a list of RecommendedContent read by
 * RecommendedContentRepository.
 */
package com.talbeza.android.ebook.bookshelf.api

import com.talbeza.android.ebook.bookshelf.model.RecommendedContent
import com.squareup.moshi.Json

data class RecommendedResponse(
    @field:Json(name = "contents") val contents: List<RecommendedContent>
)

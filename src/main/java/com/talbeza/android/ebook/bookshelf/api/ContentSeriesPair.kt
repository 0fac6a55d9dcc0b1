/*
 * Holds one element of the contents array, where the content and its series arrive as separate
 * JSON objects. toContent merges them into a copy of the content with its series set.
 */
package com.talbeza.android.ebook.bookshelf.api

import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.model.Series
import com.squareup.moshi.Json

data class ContentSeriesPair(
    @field:Json(name = "series") private val series: Series,
    @field:Json(name = "content") private val content: Content
) {
    fun toContent(): Content {
        return content.copy(series = series)
    }
}

/*
 * Holds one advertisement placement read from JSON: its identifier, the page it follows and its ad
 * ID.
 */
package com.talbeza.android.ebook.bookshelf.model

import com.squareup.moshi.Json

data class Advertisement(
    // 広告を識別するID
    @field:Json(name = "ID")
    var id: String?,
    // 何ページ目の後に広告を表示するか
    @field:Json(name = "afterPage")
    private var afterPage: Int,
    // 広告ID
    @field:Json(name = "X1-AdID")
    var adID: String?
)

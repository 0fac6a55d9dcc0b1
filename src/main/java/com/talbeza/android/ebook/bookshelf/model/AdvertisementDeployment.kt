/*
 * Groups the advertisements of one deployment with a version number; Content parses this type out
 * of an embedded JSON string.
 */
package com.talbeza.android.ebook.bookshelf.model

import com.squareup.moshi.Json

data class AdvertisementDeployment(
    // 広告配信のバージョン番号
    @field:Json(name = "version")
    private var version: Int,
    // 広告配信の対象
    @field:Json(name = "advertisements")
    var advertisements: List<Advertisement>?
){
    companion object
}

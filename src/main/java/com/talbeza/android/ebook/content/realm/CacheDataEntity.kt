/*
 * Realm row pairing a content id with a cached string value.
 */
package com.talbeza.android.ebook.content.realm

import io.realm.RealmObject

open class CacheDataEntity (
        var contentId: Long = 0,
        var cacheData: String? = null
): RealmObject()

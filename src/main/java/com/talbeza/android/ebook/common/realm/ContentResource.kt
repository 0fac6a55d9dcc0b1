/*
 * Realm record for a resource. Every field has a default, which gives Realm the no-argument
 * constructor it needs, and each new record gets a random uuid.
 */
package com.talbeza.android.ebook.common.realm

import io.realm.RealmObject
import java.util.UUID

internal open class ContentResource(
        var uuid: String = UUID.randomUUID().toString(),
        var id: Long = 0,
        var type: String = ""
) : RealmObject()

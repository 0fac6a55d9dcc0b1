/*
 * Realm entity for one content file, with uuid as primary key and a random uuid by default. It can
 * be built from a File2. Equality and hashing use uuid alone, so sets and set differences treat
 * entries with the same uuid as one file, whatever their path, size or other fields.
 */
package com.talbeza.android.ebook.content.realm

import com.talbeza.android.ebook.content.body.File2
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

/**
 * Realm を使ってファイルを保存するクラス
 */
open class ContentFileEntity(
        @PrimaryKey
        var uuid: String = UUID.randomUUID().toString(),
        var path: String = "",
        var size: Int = 0,
        var downloaded: Boolean = false,

        /**
         *  ファイル順序指定
         */
        var order: Int = 1
): RealmObject() {
    constructor(file: File2): this(file.uuid, file.path, file.size, file.downloaded, file.order)

    override fun equals(other: Any?): Boolean {
        return if (other is ContentFileEntity) {
            this.uuid == other.uuid
        } else {
            super.equals(other)
        }
    }

    override fun hashCode(): Int {
        return this.uuid.hashCode()
    }
}

/*
 * Empty migration for the bookshelf schema, with value equality.
 */
package com.talbeza.android.ebook.bookshelf.realm

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * BookshelfRealmのスキーマ変更マイグレーション。
 */
class BookshelfRealmMigration : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        // 現在のスキーマでは移行処理はない
    }

    /**
     * Any two instances compare equal, with a matching class-based hashCode, so configurations
     * built with separate migration objects still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is BookshelfRealmMigration
    }

    override fun hashCode(): Int {
        return BookshelfRealmMigration::class.java.hashCode()
    }
}

/*
 * Supplies the Realm migration for the content database; migrate makes no schema changes.
 */
package com.talbeza.android.ebook.content.realm

import io.realm.DynamicRealm
import io.realm.RealmMigration

class ContentRealmMigration : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    }

    /**
     * Every instance equals every other and they share one hash code, so configurations built
     * separately with this migration compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is ContentRealmMigration
    }

    override fun hashCode(): Int {
        return ContentRealmMigration::class.java.hashCode()
    }
}

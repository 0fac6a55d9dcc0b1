/*
 * Realm migration that changes no data between schema versions, so raising the schema version
 * keeps existing records as they are.
 */
package com.talbeza.android.ebook.common.realm

import io.realm.DynamicRealm
import io.realm.RealmMigration

internal class CommonRealmMigration : RealmMigration {

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    }

    /**
     * Equality by class makes any two instances match, so two configurations built separately
     * still compare equal.
     */
    override fun equals(other: Any?): Boolean = other is CommonRealmMigration

    override fun hashCode(): Int {
        return CommonRealmMigration::class.java.hashCode()
    }
}

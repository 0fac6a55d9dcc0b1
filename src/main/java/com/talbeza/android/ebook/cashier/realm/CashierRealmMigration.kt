package com.talbeza.android.ebook.cashier.realm

import io.realm.DynamicRealm
import io.realm.RealmMigration

// 同じクラスのインスタンスはすべて等価として扱う
class CashierRealmMigration : RealmMigration {
    // Schema version 1 is the only one, so there is nothing to migrate.
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    }

    /**
     * Any two instances are equal and share one hash code, which keeps equals and hashCode
     * consistent.
     */
    override fun equals(other: Any?) = other is CashierRealmMigration
    override fun hashCode(): Int = CashierRealmMigration::class.java.hashCode()
}

package com.talbeza.android.ebook.cashier.realm

import io.realm.y

// 同じクラスのインスタンスはすべて等価として扱う
class CashierRealmMigration : y {
    /**
     * Any two instances are equal and share one hash code, which keeps equals and hashCode
     * consistent.
     */
    override fun equals(other: Any?) = other is CashierRealmMigration
    override fun hashCode(): Int = CashierRealmMigration::class.java.hashCode()
}

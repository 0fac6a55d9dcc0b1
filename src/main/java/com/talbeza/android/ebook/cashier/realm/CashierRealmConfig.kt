/*
 * Builds the Realm configuration for the encrypted cashier database file, with a key made by
 * hashing the caller's key.
 */
package com.talbeza.android.ebook.cashier.realm

import android.content.Context
import io.realm.RealmConfiguration
import java.security.MessageDigest

object CashierRealmConfig {

    const val fileName = "cashier.realm"
    const val schemaVersion = 1L

    fun buildConfig(key: ByteArray, context: Context): RealmConfiguration.Builder {
        // SHA-512 always gives 64 bytes, which is the key length Realm requires, whatever the
        // length of the input key.
        val hashKey: ByteArray = MessageDigest.getInstance("SHA-512").digest(key)
        // Returns the builder, not a built configuration, so the caller can add options before
        // calling build().
        return RealmConfiguration.Builder(context)
            .name(fileName)
            .encryptionKey(hashKey)
            .schemaVersion(schemaVersion)
            .modules(CashierRealmModule())
            .migration(CashierRealmMigration())
    }

}

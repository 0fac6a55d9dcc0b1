/*
 * Builds the Realm configuration for the encrypted content database, with a fixed file name,
 * schema version, module and migration.
 */
package com.talbeza.android.ebook.content.realm

import android.content.Context
import io.realm.RealmConfiguration
import java.security.MessageDigest

object ContentRealm {
    val DATABASE_NAME = "content.realm"

    val SCHEMA_VERSION = 1L

    /**
     * Returns the builder rather than a built configuration, so callers can add more options. The
     * key is hashed with SHA-512, giving the 64-byte key Realm requires whatever the input length.
     */
    fun buildConfiguration(key: ByteArray, context: Context): RealmConfiguration.Builder {
        return RealmConfiguration.Builder(context)
                .name(DATABASE_NAME)
                .encryptionKey(MessageDigest.getInstance("SHA-512").digest(key))
                .schemaVersion(SCHEMA_VERSION)
                .modules(ContentRealmModule())
                .migration(ContentRealmMigration())
    }
}

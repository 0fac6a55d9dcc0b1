/*
 * Builds the encrypted Realm configuration shared by the common storage classes, fixing the file
 * name, schema, module and migration in one place.
 */
package com.talbeza.android.ebook.common.realm

import android.content.Context
import io.realm.RealmConfiguration
import java.security.MessageDigest

internal object RealmConfigFactory {

    const val REALM_FILE_NAME = "common.realm"
    /**
     * Must be raised with each schema change, together with a matching step in
     * CommonRealmMigration.
     */
    const val SCHEMA_VERSION = 1L

    @JvmStatic
    fun createConfiguration(key: ByteArray, context: Context): RealmConfiguration.Builder {
        // SHA-512 turns any key into the 64 bytes Realm expects as encryption key
        val sanitizedKey = MessageDigest.getInstance("SHA-512").digest(key)
        // Returns the builder, not a built configuration, so callers must call build() and can
        // still add options first.
        return RealmConfiguration.Builder(context)
                .name(REALM_FILE_NAME)
                .encryptionKey(sanitizedKey)
                .schemaVersion(SCHEMA_VERSION)
                .modules(CommonRealmModule())
                .migration(CommonRealmMigration())
    }
}

package com.talbeza.android.ebook.bookshelf.realm

import android.content.Context
import io.realm.RealmConfiguration
import java.security.MessageDigest

/**
 * BookshelfRealm のデータベース設定。
 */
object BookshelfRealmConfig {

    /** スキーマバージョン。 */
    @JvmField
    val SCHEMA_VERSION: Long = 1

    /** Realmファイル名。 */
    @JvmField
    val REALM_FILE_NAME = "bookshelf.realm"

    /**
     * BookshelfRealm用のRealmConfiguration.Builderを生成する。
     *
     * @param encryptionKey 暗号化キーの元になるバイト列。SHA-512でハッシュして64バイトにする
     * @param context Androidコンテキスト
     * @return 設定済みのRealmConfiguration.Builder
     */
    @JvmStatic
    fun buildRealmConfiguration(encryptionKey: ByteArray, context: Context): RealmConfiguration.Builder =
        RealmConfiguration.Builder(context)
            .name(REALM_FILE_NAME)
            .encryptionKey(MessageDigest.getInstance("SHA-512").digest(encryptionKey))
            .schemaVersion(SCHEMA_VERSION)
            .modules(BookshelfRealmModule())
            .migration(BookshelfRealmMigration())
}

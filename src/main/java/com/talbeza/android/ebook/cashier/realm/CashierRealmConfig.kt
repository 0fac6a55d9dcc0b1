package com.talbeza.android.ebook.cashier.realm

import android.content.Context
import io.realm.m
import java.security.MessageDigest

object CashierRealmConfig {

    const val fileName = "cashier.realm"
    const val schemaVersion = 1L

    fun buildConfig(key: ByteArray, context: Context): m.a_2 {
        // SHA-512 always yields 64 bytes, whatever the length of the input key.
        val hashKey: ByteArray = MessageDigest.getInstance("SHA-512").digest(key)
        return m.a_2(context)
            .a(fileName)
            .a(hashKey)
            .a(schemaVersion)
            .a(CashierRealmModule())
            .a(CashierRealmMigration())
    }

}

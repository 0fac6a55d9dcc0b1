/*
 * A source of key bytes; LicenseFetcherKey simply holds them.
 */
package com.talbeza.android.ebook.content.api

/**
 * ライセンスの payload を復号する鍵
 */
interface KeySource {
    val key: ByteArray
}

class LicenseFetcherKey(override val key: ByteArray) : KeySource

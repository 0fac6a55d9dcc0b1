package com.talbeza.android.ebook.bookshelf

/**
 * 本棚の Realm の暗号化キーの元を作る。content.realm と同じく端末 ID と共通キーを連結する。
 */
object RealmKeyGenerator {
    fun createKey(deviceId: ByteArray, commonKey: ByteArray): ByteArray = deviceId + commonKey
}

/*
 * Adapts ContentDecryptor to the Decryptor interface, building one instance from the content key
 * at construction and reusing it for every call.
 */
package com.talbeza.android.ebook.content.cache

import com.talbeza.android.ebook.content.ContentDecryptor
import java.security.GeneralSecurityException

class KeyDecryptor(contentKey: ByteArray) : Decryptor {

    private val cipher = ContentDecryptor(contentKey)

    @Throws(GeneralSecurityException::class)
    override fun decrypt(contents: ByteArray): ByteArray {
        return cipher.decrypt(contents)
    }
}

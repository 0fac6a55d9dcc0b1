/*
 * Turns an encrypted byte array into its decrypted bytes.
 */
package com.talbeza.android.ebook.content.cache

import java.security.GeneralSecurityException

interface Decryptor {

    @Throws(GeneralSecurityException::class)
    fun decrypt(contents: ByteArray): ByteArray
}

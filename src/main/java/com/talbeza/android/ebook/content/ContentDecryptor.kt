/*
 * Decrypts a salted AES-CBC payload, using a key and IV derived with MD5 from the constructor key
 * and the payload's salt.
 */
package com.talbeza.android.ebook.content

import java.security.MessageDigest
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class ContentDecryptor(private val key: ByteArray) {

    /**
     * Input shorter than 16 bytes makes the second copyOfRange throw, and nothing here reads bytes
     * 0..8.
     */
    fun decrypt(bs: ByteArray): ByteArray {
        // Bytes 8..16 hold the salt, the ciphertext follows.
        val salt = Arrays.copyOfRange(bs, 8, 16)
        val encrypted = Arrays.copyOfRange(bs, 16, bs.size)
        val md5 = MessageDigest.getInstance("MD5")
        // AES key = MD5(key + salt), IV = MD5(AES key + key + salt)
        val keyBytes = key + salt
        val secretKey = SecretKeySpec(md5.digest(keyBytes), "AES")
        // digest() resets the MessageDigest, so one md5 instance can be reused; the inner digest
        // recomputes the same 16 bytes used as the AES key.
        val iv = IvParameterSpec(md5.digest(md5.digest(keyBytes) + keyBytes))
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.DECRYPT_MODE, secretKey, iv)
        }
        // doFinal removes the PKCS5 padding and throws if the final block's padding does not check
        // out.
        return cipher.doFinal(encrypted)
    }
}

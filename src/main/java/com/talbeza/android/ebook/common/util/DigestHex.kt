package com.talbeza.android.ebook.common.util

import java.security.MessageDigest

object DigestHex {
    /** Digests the bytes and writes the digest as lower-case hex. */
    @JvmStatic
    fun toHexString(digest: MessageDigest, bytes: ByteArray): String =
            digest.digest(bytes).joinToString("") { String.format("%02x", it) }
}

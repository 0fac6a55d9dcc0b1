/*
 * Maps a nullable code to ContentType: 1 gives FULL, and any other value, including null, gives
 * SAMPLE.
 */
package com.talbeza.android.sh_jojo.bookshelf

import com.talbeza.android.ebook.common.ContentType

fun Int?.toContentType(): ContentType {
    return when (this) {
        1 -> ContentType.FULL
        else -> ContentType.SAMPLE
    }
}

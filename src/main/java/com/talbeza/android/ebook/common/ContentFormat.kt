package com.talbeza.android.ebook.common

/**
 * Layout of a book as the bookshelf API reports it (`format`).
 */
enum class ContentFormat(val rawValue: Int) {
    FIXED_LAYOUT(1),
    REFLOWABLE(2),
    OMF(3);

    companion object {
        @JvmStatic
        val defaultFormat = FIXED_LAYOUT
    }
}

package com.talbeza.android.ebook.common

/**
 * A bought book or its free sample; rawValue is the number the server and the records use.
 */
enum class ContentType(val rawValue: Int, val licenseTypeString: String) {
    FULL(1, "full"),
    SAMPLE(2, "sample")
}

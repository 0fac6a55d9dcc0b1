/*
 * The five outcomes an availability check can report, one of them AVAILABLE.
 */
package com.talbeza.android.ebook.bookshelf.availability

/**
 * [ContentAvailabilityValidator.validate] の判定結果
 */
enum class ContentAvailabilityResult {
    AVAILABLE,
    CONTENT_IS_EXPIRED,
    INVALID_DEVICE_TIME_GAP,
    INVALID_OFFLINE_TIME,
    INVALID_CURRENT_TIME_AND_LAST_CLOSED_TIME
}

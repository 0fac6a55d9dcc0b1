/*
 * Classifies a book availability result. Any value other than AVAILABLE counts as unavailable, and
 * each unavailable case maps to its own alert string resource.
 */
package com.talbeza.android.sh_jojo.common

import com.talbeza.android.ebook.bookshelf.availability.ContentAvailabilityResult
import com.talbeza.android.sh_jojo.R

/**
 * 書籍が利用可能かどうかを調べる
 */
fun ContentAvailabilityResult.isUnavailable(): Boolean = this != ContentAvailabilityResult.AVAILABLE

/**
 * 書籍が利用可能かどうかの結果に応じてダイアログに表示するメッセージを取得する（利用可能な場合は0）
 */
fun ContentAvailabilityResult.getAvailabilityMessageRes(): Int {
    // This when has no else branch, so adding a ContentAvailabilityResult value fails to compile
    // until it gets a message here. AVAILABLE returns 0, which callers can test for.
    return when (this) {
        ContentAvailabilityResult.AVAILABLE -> 0
        ContentAvailabilityResult.CONTENT_IS_EXPIRED -> R.string.epub_viewer_alert_message_expired
        ContentAvailabilityResult.INVALID_DEVICE_TIME_GAP -> R.string.epub_viewer_alert_invalid_device_time_gap
        ContentAvailabilityResult.INVALID_OFFLINE_TIME -> R.string.epub_viewer_alert_invalid_device_offline_time
        ContentAvailabilityResult.INVALID_CURRENT_TIME_AND_LAST_CLOSED_TIME ->
            R.string.epub_viewer_alert_invalid_device_time_and_last_closed_time
    }
}

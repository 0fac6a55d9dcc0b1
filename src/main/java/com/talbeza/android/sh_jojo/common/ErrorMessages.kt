/*
 * Turns a BaseException into the text to show the user, or into null when no text should be shown.
 */
package com.talbeza.android.sh_jojo.common

import android.content.res.Resources
import com.talbeza.android.ebook.cashier.buying.CodedException
import com.talbeza.android.ebook.common.AuthException
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.ContentException
import com.talbeza.android.ebook.common.ForbiddenException
import com.talbeza.android.ebook.common.FontNotFoundException
import com.talbeza.android.ebook.common.NetworkException
import com.talbeza.android.ebook.common.NotFoundException
import com.talbeza.android.ebook.common.RateLimitException
import com.talbeza.android.ebook.common.ServiceUnavailableException
import com.talbeza.android.ebook.common.StorageException
import com.talbeza.android.ebook.common.StorageLimitException
import com.talbeza.android.ebook.common.UnknownException
import com.talbeza.android.sh_jojo.R

/**
 * 例外に基づいて表示する文言を取得する。
 *
 * @receiver 例外
 * @param resources アプリのリソース
 * @return 表示する文言
 */
fun BaseException.getErrorMessage(resources: Resources): String? {
    // Branches are tried from top to bottom, so an exception that matches several is-checks takes
    // the first one. A coded failure formats its code into the message. A service-unavailable
    // error uses its own maintenance message and falls back to a default string.
    return when (this) {
        is CodedException -> resources.getString(R.string.error_coin_product_buying_failure_message, this.code.code())
        is ServiceUnavailableException -> this.maintenanceMessage ?: resources.getString(R.string.alert_maintenance_message_default)
        else -> when (this) {
            is NetworkException -> R.string.epub_viewer_alert_message_expired
            is UnknownException -> R.string.error_alert_message_contentbody_download_failure
            is ForbiddenException, is NotFoundException -> R.string.epub_viewer_alert_message_forbidden_or_not_found
            is StorageLimitException -> R.string.epub_viewer_alert_message_storage_limit
            is AuthException -> R.string.error_alert_message_force_logout
            is ContentException -> R.string.error_invalid_viewer_content
            is StorageException, is RateLimitException -> null
            is FontNotFoundException -> R.string.error_font_not_found
            else -> null
        }?.let {
            // Reached only with a non-null resource ID. StorageException, RateLimitException and
            // unlisted types give null and skip this step, so the function returns null.
            resources.getString(it)
        }
    }
}

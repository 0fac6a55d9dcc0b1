package com.talbeza.android.sh_jojo.common

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ActivityUtil {
    /**
     * The date as a cookie writes it, e.g. "Wed, 16 Dec 2026 18:00:00 GMT".
     */
    @JvmStatic
    fun formatCookieDate(date: Date): String {
        val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.format(date)
    }
}

/*
 * Holds the target URI, device details, optional expiry and the Secure and HttpOnly flags for
 * device-info cookies, plus a shared formatter for the expiry date.
 */
package com.talbeza.android.ebook.common

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * クッキー情報を扱う
 */
data class EbookCommonCookie(
  val effectiveURI: URI?,
  val deviceInfo: EbookDeviceInfo,
  val expires: Date?,
  val secure: Boolean,
  val httpOnly: Boolean = true // setCookie時にhttpOnly属性を付加する
) {
  companion object {
    internal val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).apply {
      // Expiry dates are always written in GMT, whatever the device time zone is.
      timeZone = TimeZone.getTimeZone("GMT")
    }
  }
}

/*
 * Carries the client and device details that each become one cookie value; all of them may be
 * null, and clientVersion defaults to 6.
 */
package com.talbeza.android.ebook.common

data class EbookDeviceInfo(
  val clientId: String?,
  val clientOS: String?,
  val clientVersion: Int = 6,
  val clientLang: String?,
  val deviceID: String?,
  val osVersion: String?,
  val deviceInfo: String?
)

package com.talbeza.android.ebook.common

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.CookieSyncManager
import java.net.CookieManager
import java.net.CookieStore
import java.net.URI

/**
 * Cookieマネージャ
 */
class EbookCookieManager : CookieManager(null, null) {

  companion object {
    private var isInitialized = false
    private var instance: EbookCookieManager? = null

    private const val setCookieHeader = "Set-Cookie"
    private const val setCookie2Header = "Set-Cookie2"
    private const val cookieHeader = "Cookie"

    fun initialize() {
      isInitialized = true
    }

    @JvmStatic
    fun getInstance(): EbookCookieManager {
      synchronized(this) {
        check(isInitialized) { "initialize(context) before getInstance()" }
        if (instance == null) {
          instance = EbookCookieManager()
        }
        return instance!!
      }
    }
  }

  private val webCookieManager = android.webkit.CookieManager.getInstance()
  var commonCookie: EbookCommonCookie? = null

  /**
   * @param uri             the URI indicating the cookieHandler to affiliate the cookieList with
   * @param responseHeaders The stored cookies should be put in the value list of the
   * "Set-Cookie" or "Set-Cookie2" key in this Map.
   * @throws IllegalArgumentException if uri or responseHeaders is null
   */
  override fun put(uri: URI?, responseHeaders: Map<String, List<String>>?) {
    if (uri == null || responseHeaders == null) {
      throw IllegalArgumentException()
    }
    responseHeaders
      .filter { (key) ->
        key.equals(setCookieHeader, ignoreCase = true) || key.equals(setCookie2Header,
          ignoreCase = true)
      }.values
      .flatten()
      .filterNotNull()
      .forEach { cookie ->
        webCookieManager.setCookie(uri.toString(), cookie)
        Handler(Looper.getMainLooper()).post {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webCookieManager.flush()
          } else {
            CookieSyncManager.getInstance().sync()
          }
        }
      }
  }

  /**
   * @param uri            the URI to retrieve cookies for
   * @param requestHeaders potentially relevant cookies should be put in the value list of the
   * "Cookie" key in the returned Map.
   * @return a Map with the "Cookie" key mapped to the URI's cookie string, or an empty Map
   * if there are no cookies for the URI.
   * @throws IllegalArgumentException if either argument is null
   */
  override fun get(uri: URI?, requestHeaders: Map<String, List<String>>?): Map<String, List<String>> {
    if (uri == null || requestHeaders == null) {
      throw IllegalArgumentException()
    }
    val cookie = getCookieString(uri)
    return if (cookie != null) {
      mapOf(cookieHeader to listOf(cookie))
    } else {
      mutableMapOf()
    }
  }

  override fun getCookieStore(): CookieStore {
    throw UnsupportedOperationException("EbookCookieManager does not support getCookieStore()")
  }

  fun getCookieMap(uri: URI): Map<String, String> {
    return getCookieString(uri)?.split(';')?.mapNotNull { cookie ->
      val c = cookie.trim().split('=', limit = 2)
      if (c.getOrNull(0) != null && c.getOrNull(1) != null) {
        Pair(c[0], c[1])
      } else null
    }?.toMap() ?: mapOf()
  }

  private fun getCookieString(uri: URI): String? {
    return webCookieManager.getCookie(uri.toString())
  }

  /**
   * commonCookie の端末情報を1項目ずつクッキーとして設定する
   */
  internal fun applyCommonCookie() {
    val cookie = commonCookie ?: return
    val expiresString = cookie.expires?.let { EbookCommonCookie.dateFormat.format(it) }
    val deviceInfo = cookie.deviceInfo
    val cookies = mapOf(
      "client_id" to deviceInfo.clientId,
      "client_os" to deviceInfo.clientOS,
      "client_version" to deviceInfo.clientVersion.toString(),
      "client_lang" to deviceInfo.clientLang,
      "device_id" to deviceInfo.deviceID,
      "client_os_version" to deviceInfo.osVersion,
      "device_name" to deviceInfo.deviceInfo
    ).map { (key, value) ->
      val attributes = mutableListOf("$key=$value")
      if (expiresString != null) {
        attributes.add("expires=$expiresString")
      }
      if (cookie.secure) {
        attributes.add("Secure")
      }
      if (cookie.httpOnly) {
        attributes.add("HttpOnly")
      }
      attributes.joinToString("; ")
    }
    put(cookie.effectiveURI, mapOf(setCookieHeader to cookies))
  }
}

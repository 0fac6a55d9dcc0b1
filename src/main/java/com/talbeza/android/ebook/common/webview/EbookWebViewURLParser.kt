package com.talbeza.android.ebook.common.webview

import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder

/**
 * Tells which store page or app action a URL loaded in the store WebView stands for.
 */
class EbookWebViewURLParser(val baseUrl: URL) {

    /** Paths of the store's pages and of the links that the app handles itself. */
    enum class PathRegexp(val regex: Regex) {
        BOOK_SHELVES(Regex("/bookshelf/?")),
        READ_CONTENT(Regex("/read/?")),
        BUY_COIN(Regex("/coins/buy/?")),
        CONTENT_COMPLETE(Regex("/contents/complete/?")),
        LOG_IN(Regex("/login/?")),
        LOG_OUT(Regex("/logout/?")),
        STORE(Regex("/accounts/coins/?"))
    }

    /** The parameters of a READ_CONTENT link. */
    data class ContentViewerParameter(val id: Long, val title: String?, val type: ContentType?, val format: ContentFormat?)

    fun hostMatches(url: String): Boolean = parse(url)?.host.equals(baseUrl.host, ignoreCase = true)

    fun matchesPath(url: String, path: PathRegexp): Boolean = parse(url)?.path?.let { path.regex.matches(it) } ?: false

    /** The account resignation page: a logout that starts there reopens it afterwards. */
    fun matchesResignUrl(url: String): Boolean = hostMatches(url) && parse(url)?.path?.let { RESIGN_PATH.matches(it) } ?: false

    companion object {
        private val RESIGN_PATH = Regex("/resign/?")

        private fun parse(url: String): URL? = try {
            URL(url)
        } catch (e: MalformedURLException) {
            null
        }

        /** `content_id` is required; `title`, `content_type` and `format` are optional. */
        @JvmStatic
        fun parseContentViewerParameter(url: String): ContentViewerParameter? {
            val params = parseQueryParams(url)
            val id = params["content_id"]?.toLongOrNull() ?: return null
            val type = params["content_type"]?.toIntOrNull()?.let { raw -> ContentType.values().find { it.rawValue == raw } }
            val format = params["format"]?.toIntOrNull()?.let { raw -> ContentFormat.values().find { it.rawValue == raw } }
            return ContentViewerParameter(id, params["title"], type, format)
        }

        @JvmStatic
        fun parseQueryParams(url: String): Map<String, String> {
            val query = parse(url)?.query ?: return emptyMap()
            return query.split('&').filter { it.isNotEmpty() }.associate {
                val pair = it.split('=', limit = 2)
                URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
            }
        }
    }
}

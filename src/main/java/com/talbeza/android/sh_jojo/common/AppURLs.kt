/*
 * Builds the app's server URLs from string resources and sorts arbitrary URLs into app URLs and
 * account-page URLs. API and WebView each join a protocol, a domain and a path taken from
 * resources. isAppUrl matches host, port and path against several configured locations.
 * isAccountPageUrl looks for substrings from a list built partly from WebView URLs. FONT turns a
 * typed array resource into pairs of a string and a URL.
 */
package com.talbeza.android.sh_jojo.common

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.talbeza.android.sh_jojo.R
import java.net.MalformedURLException
import java.net.URL

class AppURLs {
    companion object {
        /**
         * The checks stop at the first match. An empty url, or one containing mailto: anywhere, is
         * rejected before any location is consulted.
         */
        fun isAppUrl(context: Context, url: String): Boolean {
            if(TextUtils.isEmpty(url)) {
                return false
            }
            if(url.contains("mailto:")) {
                return false
            }
            val prefDomain = context.getString(R.string.domain)
            if(isUrlAtLocation(url, prefDomain)) {
                return true
            }

            val newsDomain = context.getString(R.string.domain_menu)
            if(isUrlAtLocation(url, newsDomain)) {
                return true
            }

            val rewardSitesPathPart = context.getString(R.string.host_news)
            if(isUrlAtLocation(url, rewardSitesPathPart)) {
                return true
            }

            val storyPrefix = context.getString(R.string.startwith)
            // Reached only when every earlier check fails. A string without a protocol known to
            // java.net.URL (tel:, intent:) is not an app URL.
            return url.startsWith(storyPrefix) || try { URL(url).isRewardSiteDomain(context) } catch (e: MalformedURLException) { false }
        }

        /**
         * Compares host, optional :port and encoded path against location as a case-insensitive
         * prefix, ignoring scheme, user info, query and fragment. The match must then end on a
         * boundary so a longer host or path segment is not accepted. For location h/books, target
         * h/books/1 passes because the next char is '/' and h/booksale fails on 's'. For location
         * h, target h:8080/x passes on ':'.
         */
        private fun isUrlAtLocation(url: String, location: String): Boolean {
            // An empty location would otherwise prefix-match every URL.
            if (location.isEmpty()) {
                return false
            }
            val uri = Uri.parse(url)
            val host = uri.host ?: return false
            val port = if (uri.port != -1) ":" + uri.port else ""
            val target = host + port + (uri.encodedPath ?: "")
            if (!target.startsWith(location, ignoreCase = true)) {
                return false
            }
            // A location ending in / already marks its own boundary, so any continuation is
            // accepted.
            if (target.length == location.length || location.endsWith("/")) {
                return true
            }
            val next = target[location.length]
            return next == '/' || next == ':'
        }

        /**
         * Substring test against a list that mixes full WebView URLs with raw path resources, so a
         * path appearing anywhere in url counts; this mailto check has no colon, unlike the one in
         * isAppUrl.
         */
        fun isAccountPageUrl(context: Context, url: String) : Boolean {
            if(TextUtils.isEmpty(url)) {
                return false
            }
            if(url.contains("mailto")) {
                return false
            }
            val urls = listOf(
                    WebView.MY_PAGE_CHANGE_EMAIL.getURL(context).toString(),
                    context.getString(R.string.web_view_my_page_update_password),
                    WebView.MY_PAGE_UPDATE_EMAIL.getURL(context).toString(),
                    WebView.RESET_PASSWORD_SEND.getURL(context).toString(),
                    WebView.RESET_PASSWORD_ERROR.getURL(context).toString(),
                    WebView.MY_PAGE_EDIT.getURL(context).toString(),
                    WebView.LOGOUT.getURL(context).toString(),
                    context.getString(R.string.pref_path_contact_confirm),
                    context.getString(R.string.pref_path_contact_success),
                    WebView.MY_PAGE_UPDATE_PERSONAL.getURL(context).toString(),
                    WebView.MY_PAGE_SUBMIT_RESIGNATION.getURL(context).toString()
            )
            return urls.any { url.contains(it) }

        }
    }

    enum class API {
        ROOT;

        fun getURL(context: Context) : URL {
            val apiProtocol = context.getString(R.string.protocol)
            val domain = context.getString(R.string.domain)
            val apiRootPath = context.getString(R.string.api_root_path)
            // The domain may name a port (host:port); without one the protocol's default port is used.
            return URL("$apiProtocol://$domain$apiRootPath")
        }
    }
    // 画面ごとのURLを返却するためのEnum
    enum class WebView(val resourceId: Int?) {
        /**
         * ROOT and STORE both have no resourceId, so both resolve to the web view root path alone.
         */
        ROOT(null),
        STORE(null),
        LOGIN(R.string.web_view_login_path),
        LOGOUT(R.string.web_view_logout_path),
        MY_PAGE(R.string.web_view_my_page_path),
        CART(R.string.web_view_cart_path),
        MY_PAGE_COIN(R.string.web_view_my_page_coin_path),
        MY_PAGE_HISTORY(R.string.web_view_my_page_history_path),
        WORDS(R.string.web_view_words_path),
        WHAT_IS_COIN(R.string.web_view_what_is_coin),
        SIGN_UP(R.string.web_view_signup),
        SIGN_UP_CONFIRM(R.string.web_view_signup_confirm),
        RESET_PASSWORD(R.string.web_view_reset_password),
        RESET_PASSWORD_SEND(R.string.web_view_reset_password_sent),
        MY_PAGE_EDIT(R.string.web_view_my_page_edit),
        MY_PAGE_CHANGE_PAYMENT(R.string.web_view_my_page_change_payment),
        RESET_PASSWORD_ERROR(R.string.web_view_reset_password_error),
        SIGN_UP_ERROR(R.string.web_view_signup_error),
        AUTO_LOGIN(R.string.web_view_auto_login_path),
        MY_PAGE_CHANGE_EMAIL(R.string.web_view_my_page_confirm_email),
        MY_PAGE_UPDATE_EMAIL(R.string.web_view_my_page_update_email),
        MY_PAGE_CONFIRM_RESIGN(R.string.web_view_my_page_confirm_resignation),
        MY_PAGE_COMPLETE_RESIGN(R.string.web_view_my_page_complete_resignation),
        MY_PAGE_UPDATE_PERSONAL(R.string.web_view_my_page_update_personal),
        MY_PAGE_SUBMIT_RESIGNATION(R.string.web_view_my_page_submit_resignation),
        GIFTS(R.string.web_view_gifts),
        SERIES(R.string.web_view_series),
        CONTACT_SUCCESS(R.string.web_view_contact_success),
        MY_PAGE_INPUT_EDIT(R.string.web_view_my_page_input_edit);

        fun getURL(context: Context) : URL {
            val webViewProtocol = context.getString(R.string.protocol)
            val domain = context.getString(R.string.domain)
            val path = resourceId?.let {
                context.getString(R.string.web_view_root_path) + context.getString(it)
            } ?: context.getString(R.string.web_view_root_path)
            return URL("$webViewProtocol://$domain$path")
        }
    }

    enum class FONT {
        FONT;

        companion object {
            /**
             * Each item of R.array.fonts must reference a string array. Its first element becomes
             * the pair's first value and its second is parsed as a URL. A malformed second element
             * throws MalformedURLException, and the typed array is recycled in finally even then.
             */
            fun getFonts(context: Context): List<Pair<String, URL>> {
                val resources = context.resources
                val typedArray = resources.obtainTypedArray(R.array.fonts)
                try {
                    return (0 until typedArray.length()).map {
                        resources.getStringArray(typedArray.getResourceId(it, 0)).let {
                            Pair(it[0], URL(it[1]))
                        }
                    }
                }
                finally {
                    typedArray.recycle()
                }
            }
        }
    }
}

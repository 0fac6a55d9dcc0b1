package com.talbeza.android.sh_jojo.setting

import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.talbeza.android.ebook.common.webview.EbookWebViewURLParser
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.AppURLs
import com.talbeza.android.sh_jojo.common.util.ConnectivityChecker
import com.talbeza.android.sh_jojo.common.webview.WebViewUtils
import java.net.MalformedURLException
import java.net.URL

/**
 * WebViewClient of the setting web view screens.
 */
private inner class WebViewUrlClient : WebViewClient() {
    /**
     * Lazy so the activity context is available; the store URL is parsed once, on first use.
     */
    private val urlJudge: EbookWebViewURLParser by lazy {
        EbookWebViewURLParser(URL(AppURLs.WebView.STORE.getURL(this@SettingWebViewActivity).toString()))
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        loadFailed = false
        titleView.text = resolveTitle(url!!)

        // Non-onload URLs are only remembered in pendingTargetUrl; the loading indicators stay
        // hidden and super is not called for them.
        if (!isOnloadUrl(url)) {
            pendingTargetUrl = url
        } else {
            progressView.visibility = View.VISIBLE
            viewLoading.visibility = View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        WebViewUtils.logCookies("ON_PAGE_FINISHED", url)
        titleView.text = resolveTitle(url!!)
        if (url == AppURLs.WebView.CONTACT_SUCCESS.getURL(this@SettingWebViewActivity).toString()) {
            exitOnBack = true
        }
        // navigatingBack is set only when offline and the finished page is an account page.
        if (!ConnectivityChecker.isOnline(this@SettingWebViewActivity)) {
            if (AppURLs.isAccountPageUrl(this@SettingWebViewActivity, url)) {
                navigatingBack = true
            }
        }
        progressView.visibility = View.GONE
        viewLoading.visibility = View.GONE
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return if (url != null && url.contains("mailto:")) {
            true
        } else handleUrl(
            url,
            { super@WebViewUrlClient.shouldOverrideUrlLoading(view, url) })
    }

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request yields a null url, which handleUrl receives as is.
        val url = request?.url?.toString()
        return handleUrl(
            url,
            { super@WebViewUrlClient.shouldOverrideUrlLoading(view, request) })
    }

    /**
     * Handles mail links, external browser links, the store URL and URLs outside the app's domains here.
     * Matching in-app URLs fall back to [callback], anything else is not overridden.
     */
    private fun handleUrl(url: String?, callback: () -> Boolean): Boolean {
        // mailto: URLs are consumed without further processing.
        return when {
            url?.contains("mailto:") ?: false -> true

            url != null && url.startsWith(getString(R.string.host_browser)) -> {
                // Open the URL given in the "url" query parameter in an external browser
                val schemeUri = Uri.parse(url)
                // Without a "url" parameter nothing is opened, but the link is still consumed.
                schemeUri.getQueryParameter("url")?.let {
                    val uri = Uri.parse(it)
                    Intent(Intent.ACTION_VIEW, uri).let(::startActivity)
                }
                true
            }
            // Ordering matters: mail and browser-scheme links are caught before the store check,
            // and out-of-domain URLs are sent out before the parser match, so [callback] only ever
            // sees in-domain URLs.
            url!! == AppURLs.WebView.STORE.getURL(this@SettingWebViewActivity).toString() -> {
                openStoreUrl(AppURLs.WebView.STORE.getURL(this@SettingWebViewActivity).toString())
                true
            }
            // URLs outside the app's domains are opened externally.
            !(url.contains(getString(R.string.domain))
                    || url.contains(getString(R.string.domain_menu))) ->
            {
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).let(::startActivity)
                true
            }
            UrlParserCheck.matches(urlJudge, url) -> callback()
            // Announcement URLs are loaded only when they carry a page parameter.
            fixedScreen === SettingWebViewActivity.Companion.SettingScreen.ANNOUNCEMENTS
                    && urlJudge.hostMatches(url)
                    && AnnouncementUrlCheck.matches(urlJudge, url)
                    && hasPageParameter(url) -> callback()
            else -> false
        }
    }

    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        // The whole web view is hidden; loadFailed stays true until the next onPageStarted resets
        // it.
        loadFailed = true
        view?.visibility = View.GONE
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Same handling as the older overload, so both API paths behave alike.
        loadFailed = true
        view?.visibility = View.GONE
    }

    private fun hasPageParameter(url: String): Boolean {
        // shouldOverrideUrlLoading can pass strings that are not valid URLs
        return try {
            // Built only to validate: the URL constructor throws MalformedURLException for
            // malformed strings, which maps to false.
            EbookWebViewURLParser(URL(url))
            val queryParams = EbookWebViewURLParser.parseQueryParams(url)
            queryParams.containsKey("page")
        } catch (e: MalformedURLException) {
            false
        }
    }
}

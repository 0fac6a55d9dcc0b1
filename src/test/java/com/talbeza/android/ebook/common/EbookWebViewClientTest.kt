/*
 * Drives the store WebView client directly, without loading pages, and records each listener call
 * as a short string so tests can assert the order of events. setUp configures the API for a
 * loopback base URL, and the client takes its URL parser from that configuration. Only links on
 * that host are treated as app links. Login state comes from cookies placed in the app's cookie
 * manager before the page callbacks are fired.
 */
package com.talbeza.android.ebook.common

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.talbeza.android.ebook.common.webview.EbookWebViewClient
import com.talbeza.android.ebook.common.webview.EbookWebViewListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.net.URL

/** The store WebView client: links the app handles itself, login and logout, coin prices on the store page. */
@RunWith(RobolectricTestRunner::class)
class EbookWebViewClientTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val base = "http://127.0.0.1:8080"
    /**
     * Listener calls in the order they happened; onError is logged as "prices" and updateBookIds
     * is not logged.
     */
    private val events = mutableListOf<String>()
    private lateinit var client: EbookWebViewClient
    private lateinit var view: WebView

    @Before
    fun setUp() {
        CommonConfig.setCommonKey("common-key".toByteArray())
        CommonConfig.setupApiConfiguration(app, URL("$base/"), "client-1", "ja", emptyList())
        view = WebView(app)
        client = EbookWebViewClient(CommonConfig.urlParser)
        client.listener = object : EbookWebViewListener {
            override fun onLoginCompleted() { events.add("login") }
            override fun openBookShelves() { events.add("bookshelves") }
            override fun openPendingUrl() { events.add("pending") }
            override fun openTopPage() { events.add("top") }
            override fun openContent(id: Long, title: String?, type: ContentType?, format: ContentFormat?) { events.add("open $id $title $type $format") }
            override fun buyCoin(productId: String) { events.add("buy $productId") }
            override fun onContentComplete() { events.add("complete") }
            override fun updateBookIds(bookIds: List<Long>) {}
            override fun onError(callback: EbookWebViewListener.CoinPricesCallback) { events.add("prices") }
        }
    }

    @Test
    fun linksOfTheStoreOpenAppScreens() {
        // content_type 1 and format 2 come out as FULL and REFLOWABLE, and the title is
        // URL-decoded to "Vol 1".
        assertTrue(client.shouldOverrideUrlLoading(view, "$base/read?content_id=5&title=Vol%201&content_type=1&format=2"))
        assertTrue(client.shouldOverrideUrlLoading(view, "$base/coins/buy?coin_product_id=coin_100"))
        assertTrue(client.shouldOverrideUrlLoading(view, "$base/bookshelf"))
        // A foreign host, or a path with no app action, returns false so the WebView loads it, and
        // logs nothing.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://example.org/bookshelf"))
        assertFalse(client.shouldOverrideUrlLoading(view, "$base/series/3"))

        assertEquals(listOf("open 5 Vol 1 FULL REFLOWABLE", "buy coin_100", "bookshelves"), events)
    }

    @Test
    fun loginAndLogoutFollowTheLoginCookie() {
        // as the server's Set-Cookie reaches the WebView's cookies
        val cookies = EbookCookieManager.getInstance()
        cookies.put(URI(base), mapOf("Set-Cookie" to listOf("login=true")))
        client.onPageStarted(view, "$base/login", null)
        client.onPageFinished(view, "$base/accounts/coins")

        cookies.put(URI(base), mapOf("Set-Cookie" to listOf("login=false")))
        client.onPageStarted(view, "$base/logout", null)
        client.onPageFinished(view, "$base/")
        // Lets anything the client posted to the main looper run before the events are checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("prices", "login", "top"), events)
    }

    @Test
    fun cookiesKeepTheirWholeValueAndACommonCookieWithoutExpiryIsSet() {
        val cookies = EbookCookieManager.getInstance()
        // A value ending in "=" characters must come back whole, not cut at the first "=".
        cookies.put(URI(base), mapOf("Set-Cookie" to listOf("tracking_id=YWJjZA==")))
        assertEquals("YWJjZA==", cookies.getCookieMap(URI(base))["tracking_id"])

        // Moves the common cookie to another host with no expiry, and expects applyCommonCookie to
        // set client_id for that host.
        cookies.commonCookie = cookies.commonCookie!!.copy(effectiveURI = URI("http://localhost:8080"), expires = null)
        cookies.applyCommonCookie()
        assertEquals("client-1", cookies.getCookieMap(URI("http://localhost:8080"))["client_id"])
    }
}

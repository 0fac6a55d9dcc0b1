/*
 * Checks the shared API setup against a local HTTP server that records each request's headers and
 * answers with the status and body the current test put in reply. setUp points the API client at
 * that server. Each test then drives the client with a raw OkHttp call or through a
 * recommendations repository, and asserts on the recorded headers, the stored server clock, the
 * version listener or the rejected promise. Repository calls answer on the main looper, so settle,
 * await and failure pump it until the promise settles. The clearData test seeds each local store
 * through the same factories the app uses before clearing them.
 */
package com.talbeza.android.ebook.common

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.bookshelf.api.RecommendedContentRepository
import com.talbeza.android.ebook.bookshelf.realm.ThumbnailCacheRecord
import com.talbeza.android.ebook.common.api.ApiClient
import com.talbeza.android.ebook.common.util.DeviceIdPrefs
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.version.VersionGate
import io.realm.Realm
import okhttp3.Request
import org.jdeferred.Promise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.Date

/** The API setup, clearing local data, the server clock, the version gate and error replies. */
@RunWith(RobolectricTestRunner::class)
class CommonConfigTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    /**
     * Status code and body the server sends next; volatile because the server's handler thread
     * reads it while the test thread changes it between calls.
     */
    @Volatile private var reply = 200 to "{}"
    /**
     * Headers of the last request, written on the server thread and read by the test after the
     * call has returned.
     */
    @Volatile private var requestHeaders: Map<String, List<String>> = emptyMap()

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, read back through server.address.port, so no
        // fixed port is needed.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                requestHeaders = exchange.requestHeaders.toMap()
                val bytes = reply.second.toByteArray()
                exchange.sendResponseHeaders(reply.first, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        CommonConfig.setCommonKey("common-key".toByteArray())
        // The client id and language given here are the values the header and cookie assertions
        // expect.
        CommonConfig.setupApiConfiguration(app, URL("http://127.0.0.1:${server.address.port}/"), "client-1", "ja", emptyList())
    }

    @After
    fun tearDown() {
        server.stop(0)
    }

    @Test
    fun apiSetupSendsClientHeadersAndCommonCookies() {
        get("api/v1/anything")

        assertEquals(listOf("client-1"), requestHeaders["X-client-id"])
        assertEquals(listOf("android"), requestHeaders["X-client-os"])
        assertEquals(listOf("6"), requestHeaders["X-client-version"])
        assertEquals(listOf("ja"), requestHeaders["X-client-lang"])
        // Cookies may arrive split over more than one Cookie header, so they are joined before
        // each name=value pair is searched for.
        val cookie = requestHeaders["Cookie"]!!.joinToString("; ")
        assertTrue(cookie, cookie.contains("client_id=client-1"))
        // The expected device id is whatever DeviceIdPrefs holds for this app, not a fixed value.
        assertTrue(cookie, cookie.contains("device_id=" + DeviceIdPrefs.getDeviceId(app)))
    }

    @Test
    fun clearDataEmptiesTheStoresAndRemovesTheContentFolders() {
        val contentRoot = File(app.filesDir, "books")
        File(contentRoot, "contents/9/1").mkdirs()
        File(contentRoot, "contents/9/1/book.enc").writeText("x")
        // Seeds one entry in each store checked after clearing: a content file on disk, a storage
        // resource, the purchase clock, a thumbnail record and a content record.
        await(CommonConfig.getStorageRepository(app).addResource("uuid-1", 9))
        CommonConfig.getPurchaseRepository(app).setLastServerTime(Date(1000))
        Realm.getInstance(BookshelfRepository.createRealm(app)).use {
            it.executeTransaction { realm -> realm.copyToRealmOrUpdate(ThumbnailCacheRecord("http://x/t.jpg", Date(5))) }
        }
        val contents = ContentManager.createRepository(app)
        contents.save(ContentBody(9, "key", 1, "http://x/", ContentDownloadStatus.FINISHED, ContentType.FULL,
                emptyList(), ContentFileFormat.EPUB, "", Date()), true)
        // Proves the save took effect, so the zero count after clearing shows a real deletion.
        assertEquals(1, contents.count())

        // waitSafely blocks this thread until the clearing promise settles.
        CommonConfig.clearData(app, contentRoot).waitSafely()

        assertTrue(CommonConfig.getStorageRepository(app).getUpdateRequests().isEmpty())
        assertNull(CommonConfig.getPurchaseRepository(app).getLastServerTime())
        Realm.getInstance(BookshelfRepository.createRealm(app)).use {
            assertEquals(0L, it.where(ThumbnailCacheRecord::class.java).count())
        }
        assertEquals(0, contents.count())
        assertFalse(File(contentRoot, "contents").exists())
    }

    @Test
    fun serverTimeOfAReplyIsKept() {
        // Z marks the timestamp as UTC, and the asserted Date is that instant in epoch
        // milliseconds.
        reply = 200 to """{"response":{"contents":[]},"count":0,"server_time":"2021-03-04T05:06:07Z"}"""

        await(recommendations().fetchRecommendations(3))

        val clock = CommonConfig.getPurchaseRepository(app)
        assertEquals(Date(1614834367000L), clock.getLastServerTime())
        assertNotNull(clock.getLastConnectedDeviceTime())
    }

    @Test
    fun latestVersionOfAReplyReachesTheVersionGate() {
        // The gate compares server versions with the app's version code, so that code is read in
        // first.
        VersionGate.initVersionCode(app)
        val current = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        val seen = mutableListOf<String>()
        VersionGate.listener = object : VersionGate.VersionListener {
            override fun onVersionIncreased(versionCode: Int) { seen.add("increased $versionCode") }
            override fun onVersionDecreased(versionCode: Int) { seen.add("decreased $versionCode") }
        }
        // The test expects the 200 reply's latest_version to reach onVersionDecreased and the 426
        // reply's to reach onVersionIncreased, each with the number it carried.
        try {
            reply = 200 to """{"latest_version":${current + 1}}"""
            get("api/v1/anything")
            reply = 426 to """{"latest_version":${current + 2}}"""
            get("api/v1/anything")
        } finally {
            // The listener is held on VersionGate itself, outside this test, so it is cleared even
            // when a call throws.
            VersionGate.listener = null
        }

        assertEquals(listOf("decreased ${current + 1}", "increased ${current + 2}"), seen)
    }

    @Test
    fun errorRepliesAreReported() {
        reply = 401 to """{"error":"unauthorized"}"""
        assertTrue(failure(recommendations().fetchRecommendations(3)) is AuthException)

        reply = 503 to "<html><body><section><p>Down for maintenance<br>\n  Back soon</p><p>Sorry &amp; thanks</p></section></body></html>"
        val maintenance = failure(recommendations().fetchRecommendations(3)) as ServiceUnavailableException
        // Traces the HTML page into text: the br tag and the line break with its indentation
        // become one newline, the paragraphs are joined by the platform line separator, and the
        // entity becomes a plain ampersand.
        assertEquals("Down for maintenance\nBack soon" + System.getProperty("line.separator") + "Sorry & thanks", maintenance.maintenanceMessage)

        reply = 400 to """{"error":"invalid_request","error_description":"The series is unknown."}"""
        // For a JSON error body the rejection's message is error_description, not the error code.
        assertEquals("The series is unknown.", failure(recommendations().fetchRecommendations(3)).message)
    }

    private fun recommendations() =
            RecommendedContentRepository(BookshelfApiConfiguration(ApiClient.getInstance()), CommonConfig.getPurchaseRepository(app))

    private fun get(path: String) {
        // A plain GET through the configured OkHttp client, so its interceptors add headers and
        // read the reply without any repository; the response is closed unread.
        ApiClient.getInstance().okHttpClient.newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/$path").build())
                .execute().close()
    }

    /** Runs the main looper, where Retrofit answers, until the promise is settled. */
    private fun settle(promise: Promise<*, *, *>) {
        // Gives up after 20 seconds, when check throws IllegalStateException with "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (promise.isPending) {
            // Runs callbacks posted to the main looper, then sleeps briefly so the network threads
            // can move on.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun <D> await(promise: Promise<D, *, *>): D {
        var value: D? = null
        // Callbacks are attached before settling, and a rejection turns into an AssertionError
        // naming the error.
        promise.done { value = it }.fail { throw AssertionError("failed: $it") }
        settle(promise)
        @Suppress("UNCHECKED_CAST")
        return value as D
    }

    private fun failure(promise: Promise<*, BaseException, *>): BaseException {
        var error: BaseException? = null
        promise.fail { error = it }
        settle(promise)
        // A promise that resolves leaves error null, and the test fails with "resolved".
        return error ?: throw AssertionError("resolved")
    }
}

package com.talbeza.android.sh_jojo.common

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import com.android.vending.billing.BillingStandIn
import com.sun.net.httpserver.HttpServer
import com.talbeza.android.ebook.bookshelf.StoreTestSupport
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.waitUntil
import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.cashier.api.CashierApiConfiguration
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import com.talbeza.android.sh_jojo.store.activity.StoreWebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import storeserver.StoreServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

/** What the store's start does with the API's answers: the version-up alerts and the forced logout. */
@RunWith(RobolectricTestRunner::class)
class ApiRepliesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Set only by the two server helpers; tearDown calls it, so a test that installs no server
     * fails at teardown because the lateinit property was never initialized.
     */
    private lateinit var stopApi: () -> Unit

    @Before
    fun setUp() {
        BillingStandIn.register(app)
        StoreTestSupport.setUp(app)
    }

    @After
    fun tearDown() = stopApi()

    private fun pointApiAt(url: String) {
        CommonConfig.setupApiConfiguration(app, URL(url), "client", "ja", emptyList())
        // Cleared after the base URL changes, so the cashier and bookshelf sides hold no instance
        // built before it.
        CashierApiConfiguration.instance = null
        BookshelfApiConfiguration.instance = null
    }

    /** The store stand-in answers as ever, but the coin product list with this status and JSON body. */
    private fun coinProductsAnswering(status: Int, body: String) {
        // Port 0 lets the system pick a free port, which baseUrl then carries.
        val store = StoreServer.start(0)
        store.handle("/api/v1/coin/products") { StoreServer.send(it, status, body.toByteArray()) }
        stopApi = store::stop
        pointApiAt(store.baseUrl)
    }

    /** The API answers every call 401 Unauthorized. */
    private fun everyCallUnauthorized() {
        // Bound to loopback on a free port; the backlog of 0 leaves the queue length to the system
        // default.
        val api = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        api.createContext("/") { StoreServer.send(it, 401, """{"error": "unauthorized"}""".toByteArray()) }
        api.start()
        stopApi = { api.stop(0) }
        // The URL is built from the port the server actually got, with a trailing slash so API
        // paths append under the root.
        pointApiAt("http://127.0.0.1:${api.address.port}/")
    }

    private fun startStore() = Robolectric.buildActivity(StoreWebViewActivity::class.java).setup().get()

    /** Starts the store and returns the version-up alert its API calls open. */
    private fun alertFromStoreStart(): VersionUpAlertActivity {
        startStore()
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it
        // with nextStartedActivity.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == VersionUpAlertActivity::class.java.name }
        val alert = Robolectric.buildActivity(VersionUpAlertActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Other intents the start queued are dropped, so later nextStartedActivity checks see only
        // what the alert itself starts.
        shadowOf(app).clearNextStartedActivities()
        return alert
    }

    private fun press(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // Runs the tasks the click posted to the main looper before the test checks their effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun upgradeRequiredReplyOpensTheForcedAlert() {
        // 426 Upgrade Required with a version above this one (versionCode 1)
        coinProductsAnswering(426, """{"latest_version": 2}""")
        val alert = alertFromStoreStart()
        // The forced alert can't be dismissed, so the only way out is the update button.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://play.google.com/store/apps/details?id=" + app.packageName, shadowOf(app).nextStartedActivity.dataString)
        assertTrue(alert.isFinishing)
        // while this version is below the forced one, the store closes as it starts
        assertTrue(Robolectric.buildActivity(StoreWebViewActivity::class.java).create().get().isFinishing)
    }

    @Test
    fun newerVersionInAReplyOpensTheRecommendedAlertWhenDue() {
        coinProductsAnswering(200, """{"response": {"product_coins": []}, "count": 0, "latest_version": 2}""")
        val alert = alertFromStoreStart()
        // "Later" only closes the alert
        press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(alert.isFinishing)
        // Null here shows that pressing the negative button started no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        // shown once per interval: right after, it closes without asking
        val again = Robolectric.buildActivity(VersionUpAlertActivity::class.java,
                VersionUpAlertIntents.createVersionUpAlertIntent(app, 2)).setup().get()
        assertTrue(again.isFinishing)
    }

    @Test
    fun unauthorizedReplyClearsLocalDataAndShowsTheLogoutDialog() {
        everyCallUnauthorized()
        // The file sits in the contents directory of the app's save directory, where a bought
        // book's files are kept.
        val book = File(ContentManager.getContentsDirectory(app.getSaveDirectory()), "7/book.epub")
        book.parentFile.mkdirs()
        book.writeText("bought earlier")
        val store = startStore()
        waitUntil { store.supportFragmentManager.findFragmentByTag(GenericPublusApplicationActivity.FragmentTag.FORCE_LOGOUT.name) != null }
        // Polled because local data is cleared off the main thread after the dialog appears; the
        // placed book's deletion proves the clearing ran.
        waitUntil { !book.exists() }
    }
}

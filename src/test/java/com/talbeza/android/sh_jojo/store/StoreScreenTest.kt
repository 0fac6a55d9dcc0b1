/*
 * Covers the ways the store screen starts and what it does next. These are: from the launcher,
 * from its own URL scheme and from tapping a push notification. After the start the test checks
 * its toolbar, its link routing, coin prices, purchases and how the splash behaves. setUp
 * registers BillingStandIn, prepares the store backend through StoreTestSupport, clears
 * CashierApiConfiguration's instance and marks the top tutorial as passed. follow() imitates a tap
 * in the page by calling the WebView client's shouldOverrideUrlLoading. push() and tapPush() send
 * a message through PublusMessagingService and then run PusherNotificationIntentService with the
 * intent saved in a notification's PendingIntent, returning the store intent that this starts.
 */
package com.talbeza.android.sh_jojo.store

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager
import com.android.vending.billing.BillingStandIn
import com.android.vending.billing.IInAppBillingService
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.messaging.RemoteMessage
import com.solvania.pusher.PusherNotificationIntentService
import com.talbeza.android.ebook.bookshelf.StoreTestSupport
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.await
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.waitUntil
import com.talbeza.android.ebook.cashier.api.CashierApiConfiguration
import com.talbeza.android.ebook.cashier.createRealmConfiguration
import com.talbeza.android.ebook.cashier.iab.activity.PurchaseFlowActivity
import com.talbeza.android.ebook.cashier.realm.CashierRealmRepository
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.AppURLs
import com.talbeza.android.sh_jojo.common.PublusMessagingService
import com.talbeza.android.sh_jojo.common.activity.LauncherActivity
import com.talbeza.android.sh_jojo.store.activity.StoreWebViewActivity
import com.talbeza.android.sh_jojo.store.flags.TutorialTopFlagStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The store screen from its starts: the launcher, its own scheme, a push notification's tap. */
@RunWith(RobolectricTestRunner::class)
class StoreScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var billing: IInAppBillingService

    @Before
    fun setUp() {
        billing = BillingStandIn.register(app)
        StoreTestSupport.setUp(app)
        // Cleared so the cashier configuration is built again for this test's application.
        CashierApiConfiguration.instance = null
        // the user has been through the tutorial, which holds every link back until then
        TutorialTopFlagStore(app).setPassed()
    }

    private fun store(intent: Intent): StoreWebViewActivity =
            Robolectric.buildActivity(StoreWebViewActivity::class.java, intent).setup().get()

    /**
     * The full URL of one of the store's fixed pages for this app.
     */
    private fun page(page: AppURLs.WebView) = page.getURL(app).toString()

    /** The page asks the app to load a link, as a tap on it in the store's WebView does. */
    private fun follow(activity: StoreWebViewActivity, url: String) =
            shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, url)

    @Test
    fun toolbarButtonsLoadTheirPages() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The launcher's first started activity is the store, built from that exact intent.
        val activity = store(shadowOf(launcher).nextStartedActivity)
        val webView = activity.webView
        // Clicks a button, runs what it posted, and returns the URL the WebView now shows.
        fun tap(id: Int): String? {
            activity.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return webView.url
        }
        assertEquals(page(AppURLs.WebView.STORE), webView.url)
        // the WebView keeps the pages loaded in its history, as a real one does
        fun visit(id: Int) = tap(id).also { shadowOf(webView).pushEntryToHistory(it) }
        // The shadow WebView keeps no history of its own, so each visited URL is pushed by hand;
        // otherwise the back and forward buttons would have nowhere to go.
        shadowOf(webView).pushEntryToHistory(webView.url)
        assertEquals(page(AppURLs.WebView.MY_PAGE), visit(R.id.store_my_page_button))
        assertEquals(page(AppURLs.WebView.LOGIN), visit(R.id.store_log_in_button))
        assertEquals(page(AppURLs.WebView.CART), visit(R.id.store_cart_button))
        // With history store, my page, login, cart, back gives login and forward gives cart again.
        assertEquals(page(AppURLs.WebView.LOGIN), tap(R.id.store_footer_back_button))
        assertEquals(page(AppURLs.WebView.CART), tap(R.id.store_footer_forward_button))
        tap(R.id.store_footer_reload_button)
        // The reload button reloads in place instead of loading a URL, hence the count of reload
        // calls.
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(page(AppURLs.WebView.STORE), tap(R.id.logo_image_view))
        tap(R.id.store_my_page_button)
        // the toolbar's back-to-main button
        assertEquals(page(AppURLs.WebView.STORE), tap(R.id.store_back_button))
    }

    /**
     * A phone-sized screen, so the test sees whether the buttons fit in the toolbar's width.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun toolbarShowsItsButtonsWholeOnAPhoneScreen() {
        val activity = store(Intent(app, StoreWebViewActivity::class.java))
        val webView = activity.webView
        val toolbar = activity.findViewById<View>(R.id.store_toolbar)
        val buttons = listOf(R.id.store_category_button, R.id.store_back_button, R.id.store_bookshelf_button,
                R.id.store_my_page_button, R.id.store_log_in_button, R.id.store_cart_button)
        /** The buttons shown after the page [url] finished: each whole on the screen, a hidden one's frame empty. */
        fun shown(url: String?): List<Int> {
            // null skips onPageFinished, showing the toolbar as it is before any page has loaded.
            if (url != null) shadowOf(webView).webViewClient.onPageFinished(webView, url)
            shadowOf(Looper.getMainLooper()).idle()
            return buttons.filter { id ->
                val button = activity.findViewById<View>(id)
                val frame = button.parent as View
                if (button.isShown) {
                    val at = IntArray(2).also { button.getLocationInWindow(it) }
                    // A shown button must lie wholly within the toolbar, from x 0 to the toolbar's
                    // width.
                    assertTrue(at[0] >= 0 && at[0] + button.width <= toolbar.width)
                } else {
                    // nothing of a hidden button is drawn: not its word either
                    assertFalse(frame.isShown && frame.width > 0)
                }
                button.isShown
            }
        }
        // as the start shows it, before the store top has loaded
        assertEquals(5, shown(null).size)
        // On the store top the back and login buttons are hidden; on the sign-up confirm page my
        // page and bookshelf are hidden.
        assertEquals(listOf(R.id.store_category_button, R.id.store_bookshelf_button, R.id.store_my_page_button,
                R.id.store_cart_button), shown(page(AppURLs.WebView.STORE)))
        assertEquals(listOf(R.id.store_category_button, R.id.store_back_button, R.id.store_log_in_button,
                R.id.store_cart_button), shown(page(AppURLs.WebView.SIGN_UP_CONFIRM)))
        // Even with four buttons the title keeps some width.
        assertTrue(activity.findViewById<View>(R.id.tv_title).width > 0)
    }

    @Test
    fun linksLeaveToTheBrowserLogInByTheSchemeAndShare() {
        // another app's link in the store's own scheme reaches the store screen through the manifest
        val login = Intent(Intent.ACTION_VIEW, Uri.parse("shjojo://store/login?email=reader@example.com&authorization_param=a1b2"))
        // The manifest's intent filter sends the scheme to StoreWebViewActivity.
        assertEquals(StoreWebViewActivity::class.java.name, app.packageManager.resolveActivity(login, 0)!!.activityInfo.name)
        val activity = store(login)
        // The scheme's login maps to the auto-login page with the query passed on, "@" encoded as
        // %40.
        assertEquals(page(AppURLs.WebView.AUTO_LOGIN) + "?email=reader%40example.com&authorization_param=a1b2", activity.webView.url)

        assertTrue(follow(activity, "https://example.org/news"))
        // Any outside link goes to an ACTION_VIEW intent with the same URL.
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.org/news", browser.dataString)

        // a reward site's link from a store page gets the advertising id, and keeps its path and query
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, page(AppURLs.WebView.STORE))
        // The advertising info is stored after a store page has finished, so a later reward link
        // can carry the id.
        StoreWebViewActivity.storeAdvertisingInfo(activity, AdvertisingIdClient.Info("ad-1", false))
        assertTrue(follow(activity, "http://localhost/offers?campaign=spring"))
        // The reward link loads in the WebView with dpid added and campaign kept, so both are read
        // from the loaded URL.
        val reward = Uri.parse(activity.webView.url)
        assertEquals("/offers", reward.path)
        assertEquals(listOf("ad-1", "spring"), listOf(reward.getQueryParameter("dpid"), reward.getQueryParameter("campaign")))

        // The jojo share link opens a dialog instead of loading anything.
        assertTrue(follow(activity, "jojo://share?text=Volume%203&url=https://example.org/v3"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.ll_twitter).performClick()
        // The share entry starts a URL that carries the text still encoded.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith("https://twitter.com/intent/tweet?text=Volume%203"))
    }

    @Test
    fun coinPricesReachTheStorePageAndAPurchaseEndsUnpaid() {
        val activity = store(Intent(app, StoreWebViewActivity::class.java))
        // the store's start stores the coin products of the store server
        waitUntil { await(CashierRealmRepository(createRealmConfiguration(app)).getCoinProducts()).entities.isNotEmpty() }
        val webView = activity.webView
        shadowOf(webView).webViewClient.onPageFinished(webView, "http://127.0.0.1:18080/accounts/coins")
        // Once the coins page has finished, the app calls update_coin_prices in the page with a
        // price for each product, coin_100 among them.
        waitUntil { shadowOf(webView).lastEvaluatedJavascript?.contains("update_coin_prices") == true }
        assertTrue(shadowOf(webView).lastEvaluatedJavascript, shadowOf(webView).lastEvaluatedJavascript.contains("'coin_100': "))

        // A buy link starts PurchaseFlowActivity for that product; peek leaves the intent in the
        // queue.
        assertTrue(follow(activity, "http://127.0.0.1:18080/coins/buy?coin_product_id=coin_100"))
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == PurchaseFlowActivity::class.java.name }
        // The billing answer arrives without payment, so there is no purchase to list and no
        // reload of the page.
        BillingStandIn.answerPurchase(app)
        shadowOf(Looper.getMainLooper()).idle()
        // unpaid: nothing bought, the page not reloaded as after a purchase
        assertTrue(billing.getPurchases(3, app.packageName, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST")!!.isEmpty())
        assertEquals(0, shadowOf(webView).reloadInvocations)
    }

    private fun notifications(): List<Notification> =
            shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** A push arrives: the app's messaging service shows its notification. */
    private fun push(extras: Bundle) =
            Robolectric.setupService(PublusMessagingService::class.java).onMessageReceived(RemoteMessage(extras))

    /** A push arrives and a notification is tapped, the newest unless [pick] names another: the store screen the tap starts. */
    private fun tapPush(extras: Bundle, pick: (List<Notification>) -> Notification = { all -> all.maxBy { it.`when` } }): Intent {
        // The notification's content intent is a PendingIntent, and its saved intent is what the
        // tap would deliver to the intent service.
        push(extras)
        val tap = shadowOf(pick(notifications()).contentIntent).savedIntent
        // The service hands the tap on by starting the store, which arrives off the main thread,
        // hence the wait.
        Robolectric.buildService(PusherNotificationIntentService::class.java, tap).create().startCommand(0, 1)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity.also {
            assertEquals(StoreWebViewActivity::class.java.name, it.component!!.className)
        }
    }

    @Test
    fun pushNotificationOpensTheStoreWithItsIdLogged() {
        val message = Bundle().apply { putString("push_id", "42"); putString("title", "New volume"); putString("body", "Volume 3") }
        store(tapPush(message))
        val events = MobileAnalyticsManager.getOrCreateInstance(app, app.getString(R.string.ama_app_id),
                app.getString(R.string.ama_cognito_identity_pool_id)).eventClient
        // The store's start logs an event that carries the tapped push's id, written
        // asynchronously.
        waitUntil { events.recordedEvents.any { it.allAttributes["push_notification_id"] == "42" } }
        assertNotNull(events.recordedEvents.single { it.allAttributes["push_notification_id"] == "42" })

        // a push that names a page of the store: the store starts anew at that page
        message.putString("push_id", "43")
        message.putString(StoreWebViewActivity.ExtraKey.OPEN_TARGET_URL.keyName, page(AppURLs.WebView.MY_PAGE_COIN))
        assertEquals(page(AppURLs.WebView.MY_PAGE_COIN), store(tapPush(message)).webView.url)
    }

    @Test
    fun theOlderOfTwoPushNotificationsOpensItsOwnPage() {
        push(Bundle().apply { putString("push_id", "50"); putString("title", "Coins"); putString("body", "A bonus")
            putString(StoreWebViewActivity.ExtraKey.OPEN_TARGET_URL.keyName, page(AppURLs.WebView.MY_PAGE_COIN)) })
        // the second push a tick later, as pushes come: a notification of its own
        val first = notifications().single().`when`
        waitUntil { System.currentTimeMillis() > first }
        val newer = Bundle().apply { putString("push_id", "51"); putString("title", "Cart"); putString("body", "Still there")
            putString(StoreWebViewActivity.ExtraKey.OPEN_TARGET_URL.keyName, page(AppURLs.WebView.CART)) }
        // minBy picks the older push, 50, although the newer one was sent last; the tap must open
        // 50's page and carry 50's id.
        val tap = tapPush(newer) { all -> all.minBy { it.`when` } }
        assertEquals("50", tap.getStringExtra(StoreWebViewActivity.ExtraKey.PUSH_NOTIFICATION_ID.keyName))
        assertEquals(page(AppURLs.WebView.MY_PAGE_COIN), store(tap).webView.url)
    }

    @Test
    fun theSplashEndsQuietlyAfterTheAppWentToTheBackground() {
        val screen = Robolectric.buildActivity(StoreWebViewActivity::class.java, Intent(app, StoreWebViewActivity::class.java)).setup()
        // the user leaves before the splash's time is up
        screen.pause().saveInstanceState(Bundle()).stop()
        // its time up, it goes without a crash
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.resources.getInteger(R.integer.splash_time_millisec).toLong()))
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("splash"))
    }
}

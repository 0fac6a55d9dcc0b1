/*
 * Drives the settings screens under Robolectric. The settings list's entries start the web page
 * screen or the save location screen, and the web page screen loads its URL, routes links, shows
 * an offline page with a retry, and hides its footer. The save location screen moves storage to a
 * removable card and falls back when the card is gone. open() builds SettingActivity, clicks one
 * preference and returns the intent it started. page() builds a SettingWebViewActivity controller
 * for the help URL without running its lifecycle, so each test can stop at create or go on to
 * setup. waitUntil runs the main looper until a condition holds, because the save location work
 * finishes off the main thread.
 */
package com.talbeza.android.sh_jojo.setting

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ListView
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.body.File
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.AppURLs
import com.talbeza.android.sh_jojo.common.SaveLocationType
import com.talbeza.android.sh_jojo.common.util.getSaveLocationType
import com.talbeza.android.sh_jojo.common.util.setSaveLocationType
import com.talbeza.android.sh_jojo.setting.SettingWebViewActivity.Companion.ExtraKey
import com.talbeza.android.sh_jojo.store.activity.StoreWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SettingScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The help page's address as the entry builds it: protocol, then "://", then domain and path.
     * A page that is shown later gets the query "?frombookshelf=1" appended to this.
     */
    private val helpUrl = context.getString(R.string.protocol) + "://" + context.getString(R.string.domain) +
            context.getString(R.string.pref_path_help)

    /** The screens log to analytics, which the application starts. */
    @Before
    fun startAnalytics() {
        ReaderAnalytics.initialize(context)
    }

    /** Clicks an entry of the settings list and returns the screen it starts. */
    private fun open(key: Int): Intent {
        // A fresh settings activity for each call, so nextStartedActivity holds only the intent
        // started by this click.
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val list = settings.supportFragmentManager.findFragmentById(R.id.content_frame) as SettingFragment
        list.findPreference(context.getString(key)).performClick()
        return shadowOf(settings).nextStartedActivity
    }

    /**
     * Returns the controller rather than the activity, because one test stops after create and
     * another changes connectivity between create and start.
     */
    private fun page(screen: String): ActivityController<SettingWebViewActivity> =
            Robolectric.buildActivity(SettingWebViewActivity::class.java, Intent(context, SettingWebViewActivity::class.java)
                    .putExtra(ExtraKey.URL.name, helpUrl)
                    .putExtra(ExtraKey.FIXED_SCREEN.name, screen))

    @Test
    fun linksOpenTheirPagesAndTheSaveLocationEntryItsScreen() {
        val help = open(R.string.key_pref_open_help)
        assertEquals(SettingWebViewActivity::class.java.name, help.component!!.className)
        assertEquals(helpUrl, help.getStringExtra(ExtraKey.URL.name))
        // The entry picks its screen by name: help gives "HELP" and the beginner guide gives
        // "BEGINNER_GUIDE".
        assertEquals("HELP", help.getStringExtra(ExtraKey.FIXED_SCREEN.name))

        assertEquals("BEGINNER_GUIDE", open(R.string.key_pref_open_beginner_guide).getStringExtra(ExtraKey.FIXED_SCREEN.name))

        assertEquals(SettingSaveLocationActivity::class.java.name,
                open(R.string.key_pref_open_save_location).component!!.className)
    }

    @Test
    fun pageLoadsWithItsQueryAndHandsStoreAndOutsideLinksOn() {
        val activity = page("HELP").setup().get()
        // The shown URL is the given one with "?frombookshelf=1" appended.
        assertEquals("$helpUrl?frombookshelf=1", shadowOf(activity.webView).lastLoadedUrl)

        val client = shadowOf(activity.webView).webViewClient
        val store = AppURLs.WebView.STORE.getURL(activity).toString()
        // A store URL is taken away from this WebView: true is returned and StoreWebViewActivity
        // starts with that URL as OPEN_TARGET_URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, store))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(StoreWebViewActivity::class.java.name, opened.component!!.className)
        assertEquals(store, opened.getStringExtra(StoreWebViewActivity.ExtraKey.OPEN_TARGET_URL.keyName))

        // A foreign host is also intercepted and handed to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://example.org/page"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // a page of the app's own site loads in place
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "$helpUrl/faq"))
    }

    @Test
    fun pageStaysShownWhenOneOfItsImagesFailsToLoad() {
        val activity = page("HELP").setup().get()
        val client = shadowOf(activity.webView).webViewClient
        // A request that is not for the main frame stands for a sub-resource such as an image on
        // the page.
        val image = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("$helpUrl/banner.png")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        // Started, failed, then finished, in the order a WebView reports them. An error on a
        // sub-request must not switch the page away once it has finished.
        client.onPageStarted(activity.webView, "$helpUrl?frombookshelf=1", null)
        client.onReceivedError(activity.webView, image, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
        })
        client.onPageFinished(activity.webView, "$helpUrl?frombookshelf=1")
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }

    @Test
    fun footerHidesAfterThePageIsScrolledBackAndLetGo() {
        // The screen is built from the intent the help entry starts, so the footer logic runs with
        // the extras the list really sends.
        val activity = Robolectric.buildActivity(SettingWebViewActivity::class.java, open(R.string.key_pref_open_help)).setup().get()
        val footer = activity.findViewById<View>(R.id.web_view_footer)
        // A scroll from 100 back to 40 moves the page back. While the finger is down (MOVE) the
        // footer stays, and only the lift (UP) hides it.
        activity.webView.scrollTo(100, 0)
        activity.webView.scrollTo(40, 0)
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10f, 10f, 0))
        assertEquals(View.VISIBLE, footer.visibility)
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertEquals(View.GONE, footer.visibility)
    }

    @Test
    fun unknownScreenCloses() {
        // An unknown FIXED_SCREEN name finishes the activity already during create.
        assertTrue(page("NO_SUCH_SCREEN").create().get().isFinishing)
    }

    @Test
    fun offlinePageShowsUntilTheRetryLoadsThePage() {
        val controller = page("HELP").create()
        val activity = controller.get()
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // No active network is set after create but before start, so the check made later in the
        // lifecycle sees the device offline.
        connectivity.setActiveNetworkInfo(null)
        controller.start().postCreate(null).resume().visible()

        val offline = activity.findViewById<WebView>(R.id.web_network)
        assertEquals(View.VISIBLE, offline.visibility)
        // While offline the main WebView has loaded nothing; the separate web_network view shows
        // instead.
        assertNull(shadowOf(activity.webView).lastLoadedUrl)
        // The title bar already names the help page even though nothing has loaded.
        assertEquals(context.getString(R.string.pref_open_help), activity.titleView.text.toString())

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The offline page's retry link: once a network is back, it hides the offline view and
        // loads the page with its query.
        assertTrue(shadowOf(offline).webViewClient.shouldOverrideUrlLoading(offline, "jojo://retry"))
        assertEquals(View.GONE, offline.visibility)
        assertEquals("$helpUrl?frombookshelf=1", shadowOf(activity.webView).lastLoadedUrl)
    }

    /**
     * Drains the main looper every 5 ms so callbacks posted from worker threads run, and fails
     * after 20 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun choosingTheSdCardMovesTheSaveLocationThere() {
        // A common key is set before any content or storage code runs.
        CommonConfig.setCommonKey("common-key".toByteArray())
        // Marking the first external files dir as removable makes it count as a card, so the list
        // offers two locations.
        ShadowEnvironment.setExternalStorageRemovable(context.getExternalFilesDirs(null)[0], true)
        val activity = Robolectric.buildActivity(SettingSaveLocationActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.list_view)
        // The list fills asynchronously. Item 0, internal storage, starts checked because nothing
        // has been moved.
        waitUntil { list.adapter?.count == 2 }
        assertTrue(list.isItemChecked(0))

        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        // The click posts the confirm dialog, which only exists after the looper is idled; its
        // positive button starts the move.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // The stored type changes and the old check clears only once the move has finished, hence
        // the wait on both before checking item 1.
        waitUntil { activity.getSaveLocationType() == SaveLocationType.EXTERNAL_STORAGE && !list.isItemChecked(0) }
        assertTrue(list.isItemChecked(1))
    }

    @Test
    fun aRemovedSdCardBringsTheSaveLocationBackWithItsBooksToDownloadAgain() {
        CommonConfig.setCommonKey("common-key".toByteArray())
        // The stored location says card, but no card is marked removable here, so the screen has
        // no card to find.
        context.setSaveLocationType(SaveLocationType.EXTERNAL_STORAGE)
        // Content 401 has one file marked downloaded, which the fallback must mark for downloading
        // again.
        ContentManager.createRepository(context).save(ContentBody(401L, "content-key", 1, "", ContentType.FULL,
            listOf(File(path = "a.enc", size = 24, downloaded = true)), ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT, null, Date()), true)

        Robolectric.buildActivity(SettingSaveLocationActivity::class.java).setup()
        // Opening the screen alone is enough: it switches back to internal storage by itself.
        waitUntil { context.getSaveLocationType() == SaveLocationType.INTERNAL_STORAGE }
        // The file's downloaded flag is cleared, so the book must be fetched again into the new
        // location.
        assertFalse(ContentManager.getContent(context, 401L)!!.files[0].downloaded)
    }
}

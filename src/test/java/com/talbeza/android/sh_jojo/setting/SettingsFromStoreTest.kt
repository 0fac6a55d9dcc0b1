/*
 * Reaches the settings list the way a user does, through the store screen's toolbar. It then
 * checks what each setting changes elsewhere: push notifications, the bookshelf's list, a linked
 * page and the save location with its file move. setUp prepares the store's test backend through
 * StoreTestSupport, registers BillingStandIn and marks the store tutorial as passed. openSettings
 * clicks the toolbar button, asserts that SettingActivity was started and builds it from that
 * intent. click() is an extension on SettingFragment that presses one preference by resource key
 * and returns the intent its activity started, if any.
 */
package com.talbeza.android.sh_jojo.setting

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.support.v7.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.android.vending.billing.BillingStandIn
import com.google.firebase.messaging.RemoteMessage
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.StoreTestSupport
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.waitUntil
import com.talbeza.android.ebook.bookshelf.model.ContentSummary
import com.talbeza.android.ebook.bookshelf.repository.BookshelfQuery
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDirectory
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.sh_jojo.bookshelf.fragment.AllContentsBookshelfFragment
import com.talbeza.android.sh_jojo.bookshelf.fragment.BookshelvesFragment
import com.talbeza.android.sh_jojo.bookshelf.sync.ContentSyncScheduler
import com.talbeza.android.sh_jojo.common.BarProgressDialogFragment
import com.talbeza.android.sh_jojo.common.PublusMessagingService
import com.talbeza.android.sh_jojo.common.SaveLocationType
import com.talbeza.android.sh_jojo.common.util.getSaveLocationType
import com.talbeza.android.sh_jojo.common.util.setSaveLocationType
import com.talbeza.android.sh_jojo.store.activity.StoreWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.util.Date
import com.talbeza.android.ebook.content.body.File as ContentFile

/** The settings and the save location as a user reaches them: from the store screen's toolbar. */
@RunWith(RobolectricTestRunner::class)
class SettingsFromStoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StoreTestSupport.setUp(app)
        BillingStandIn.register(app)
        // a user who has passed the store's tutorial
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putBoolean("HAS_TUTORIAL_TOP_PASSED", true).commit()
    }

    /**
     * Built with setup(), so the activity is created, started and resumed.
     */
    private fun openStore(): StoreWebViewActivity = Robolectric.buildActivity(StoreWebViewActivity::class.java).setup().get()

    /** The toolbar's settings button opens the settings list. */
    private fun openSettings(store: StoreWebViewActivity = openStore()): SettingFragment {
        // The store_category_button is the one that starts SettingActivity, as the assertion below
        // checks.
        store.findViewById<View>(R.id.store_category_button).performClick()
        val intent = shadowOf(store).nextStartedActivity
        assertEquals(SettingActivity::class.java.name, intent.component!!.className)
        // Built from the intent the store started, so the settings screen gets the same extras as
        // on a device.
        val settings = Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get()
        return settings.supportFragmentManager.findFragmentById(R.id.content_frame) as SettingFragment
    }

    private fun SettingFragment.click(key: Int): Intent? {
        findPreference(getString(key)).performClick()
        // null if the preference starts no activity, as a toggle does.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun pushOffIsStoredAndAPushMessageThenShowsNoNotification() {
        val list = openSettings()
        // A RecyclerView binds nothing until it is measured and laid out. After a 1080 by 1920
        // layout the adapter lists one row per preference on the screen.
        list.listView.measure(0, 0)
        list.listView.layout(0, 0, 1080, 1920)
        assertEquals(list.preferenceScreen.preferenceCount, list.listView.adapter!!.itemCount)

        // The sync preference defaults to true, so one click stores false.
        list.click(R.string.key_pref_sync)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_pref_sync), true))

        val message = Bundle().apply { putString("push_id", "7"); putString("title", "New volume"); putString("body", "Out now") }
        // The message passes through the real messaging service, and with push off nothing may be
        // posted once the looper is drained.
        Robolectric.setupService(PublusMessagingService::class.java).onMessageReceived(RemoteMessage(message))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isEmpty())
    }

    @Test
    fun showUndownloadedOffHidesUndownloadedContentsInTheBookshelf() {
        // Sync runs on its own thread, as it does in the app, while the test polls the local shelf
        // until the server's four contents are in.
        Thread { ContentSyncScheduler.runSync(app) }.start()
        val shelf = BookshelfRepository.createLocalStore(app)
        waitUntil { shelf.findContents(BookshelfQuery(ContentSortKey.BY_LAST_READ_AT)).totalCount == 4 }
        // 102 is downloaded; the other three are on the shelf only
        ContentManager.createRepository(app).save(ContentBody(102, "key", 1, "http://x/", ContentDownloadStatus.FINISHED,
                ContentType.FULL, emptyList(), ContentFileFormat.EPUB, "", Date()), true)

        val store = openStore()
        // The same store activity is used to reach settings and then the bookshelf, as a user
        // would move between them.
        openSettings(store).click(R.string.key_pref_show_undownloaded)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.key_pref_show_undownloaded), true))

        store.findViewById<View>(R.id.store_bookshelf_button).performClick()
        val bookshelf = Robolectric.buildActivity(BookshelvesActivity::class.java, shadowOf(store).nextStartedActivity).setup().get()
        // The bookshelf nests its fragments: the activity holds one BookshelvesFragment and its
        // child manager holds the all-contents shelf.
        val shelves = bookshelf.supportFragmentManager.fragments.filterIsInstance<BookshelvesFragment>().single()
        val all = shelves.childFragmentManager.fragments.filterIsInstance<AllContentsBookshelfFragment>().single()
        @Suppress("UNCHECKED_CAST")
        fun listed() = (all.recyclerViewAdapter.items as List<Pair<ContentSummary, ContentBody?>?>).filterNotNull().map { it.first.id }
        waitUntil { listed().isNotEmpty() }
        // Once the list has loaded, only 102 is left with show-undownloaded off.
        assertEquals(listOf(102L), listed())
    }

    @Test
    fun aLinkEntryOpensItsPageWithItsTitleAndBackLeavesIt() {
        val intent = openSettings().click(R.string.key_pref_open_terms_of_service)!!
        val termsUrl = app.getString(R.string.protocol) + "://" + app.getString(R.string.domain) + app.getString(R.string.pref_path_terms_of_service)
        // The page URL is protocol "://" domain plus the terms path, the same pattern as the other
        // link entries.
        assertEquals(termsUrl, intent.getStringExtra(SettingWebViewActivity.Companion.ExtraKey.URL.name))
        val page = Robolectric.buildActivity(SettingWebViewActivity::class.java, intent).setup().get()
        val web = page.findViewById<WebView>(R.id.web_view)
        assertEquals("$termsUrl?frombookshelf=1", shadowOf(web).lastLoadedUrl)
        // the page finishes loading, as a device's WebView would report
        shadowOf(web).webViewClient.onPageFinished(web, "$termsUrl?frombookshelf=1")
        assertEquals(app.getString(R.string.pref_open_terms_of_service), page.findViewById<TextView>(R.id.title).text.toString())
        // the contact form's success page, under the contact path, has its own title
        assertEquals(app.getString(R.string.title_success_contact), page.resolveTitle(termsUrl.replace(app.getString(R.string.pref_path_terms_of_service), app.getString(R.string.pref_path_contact_success))))

        // Back with no page history finishes the screen.
        page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun choosingTheSdCardCopiesTheContentsWithAProgressBarAndDeletesTheOldCopy() {
        val sdCard = app.getExternalFilesDirs(null)[0]
        // The first external files dir counts as a removable card, so the screen offers two
        // locations.
        ShadowEnvironment.setExternalStorageRemovable(sdCard, true)
        val body = ContentBody(102, "key", 1, "http://x/", ContentDownloadStatus.FINISHED, ContentType.FULL,
                listOf(ContentFile(path = "item/page1", size = 5, downloaded = true)), ContentFileFormat.EPUB, "", Date())
        // One downloaded file of 5 bytes at item/page1, written into the internal-storage layout
        // so there is something to copy.
        ContentManager.createRepository(app).save(body, true)
        val old = ContentDirectory(app.filesDir, body).getFile("item/page1")
        old.parentFile.mkdirs()
        old.writeText("page1")

        val intent = openSettings().click(R.string.key_pref_open_save_location)!!
        val screen = Robolectric.buildActivity(SettingSaveLocationActivity::class.java, intent).setup().get()
        val list = screen.findViewById<ListView>(R.id.list_view)
        waitUntil { list.adapter?.count == 2 }
        assertEquals(listOf(R.string.setting_save_location_internal_storage, R.string.setting_save_location_external_storage).map { app.getString(it) },
                (0..1).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.title).text.toString() })
        // The header sums the downloaded contents' sizes: one 5-byte file shows as "5 B".
        assertEquals(app.getString(R.string.setting_save_location_contents_size, "5 B"), screen.findViewById<TextView>(R.id.header_caption).text.toString())

        var progressShown = false
        // The progress dialog may open and close before the test looks, so a lifecycle callback
        // notes whether one ever started.
        screen.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentStarted(fm: FragmentManager, f: Fragment) {
                progressShown = progressShown || f is BarProgressDialogFragment
            }
        }, false)
        // Picking item 1, the card, opens a confirm dialog; the positive button starts the copy.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Done means three things: the stored type is the card, the old internal copy is gone and
        // the progress dialog has closed.
        waitUntil { screen.getSaveLocationType() == SaveLocationType.EXTERNAL_STORAGE && !old.exists() &&
                screen.supportFragmentManager.fragments.none { it is BarProgressDialogFragment } }
        assertTrue(progressShown)
        // The copy on the card keeps the same relative path and content.
        assertEquals("page1", ContentDirectory(sdCard, body).getFile("item/page1").readText())
    }

    @Test
    fun unmountingTheSdCardMovesTheSaveLocationBackToInternalStorage() {
        val sdCard = app.getExternalFilesDirs(null)[0]
        ShadowEnvironment.setExternalStorageRemovable(sdCard, true)
        app.setSaveLocationType(SaveLocationType.EXTERNAL_STORAGE)
        // The store screen is opened so the app is running when the unmount broadcast arrives.
        openStore()

        // An unmount for the card's path sends the save location back to internal storage, which
        // arrives asynchronously, hence the wait.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(sdCard)))
        waitUntil { app.getSaveLocationType() == SaveLocationType.INTERNAL_STORAGE }
    }
}

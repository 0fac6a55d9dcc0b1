/*
 * Helpers and one Robolectric test class that drive the bookshelf screens as a user would. The
 * helpers find the shelves fragment, lay a RecyclerView out at a fixed size so its rows exist,
 * pick rows by their title text, and wait for dialog fragments by tag before clicking their list
 * items. Each test starts a StoreServer on a free port, opens the store screen so that its start
 * runs the first sync into the local store, then presses its bookshelf button and starts the
 * activity that button asked for. Every screen started is torn down in reverse order, and the sync
 * scheduler is stopped both before and after each test.
 */
package com.talbeza.android.sh_jojo.bookshelf

import android.app.Activity
import android.app.Application
import android.preference.PreferenceManager
import android.content.DialogInterface
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.StoreTestSupport
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.waitUntil
import com.talbeza.android.ebook.bookshelf.repository.BookshelfQuery
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDirectory
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.sh_jojo.bookshelf.fragment.BookshelvesFragment
import com.talbeza.android.sh_jojo.bookshelf.fragment.GenericBookshelfListFragment
import com.talbeza.android.sh_jojo.bookshelf.sync.ContentSyncScheduler
import com.talbeza.android.sh_jojo.common.AppURLs
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import com.talbeza.android.sh_jojo.epub.EpubViewerActivity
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
import org.robolectric.android.controller.ActivityController
import storeserver.StoreServer
import java.io.File
import java.net.URL
import java.util.Date

// The bookshelf screen as a test works it; the reader's test opens its books through it too.

internal fun shelves(activity: BookshelvesActivity) =
    activity.supportFragmentManager.fragments.filterIsInstance<BookshelvesFragment>().single()

/** The titles the rows of a list show, laid out as on the screen. */
internal fun rows(list: RecyclerView): List<Pair<String, View>> {
    // A RecyclerView creates its row views only when it is laid out, so it is measured and laid
    // out at exactly 720 by 4000 pixels, tall enough for the shelves these tests list.
    list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 720, 4000)
    // Only the attached children are read, so a row that does not fit is missed. Rows with no
    // title view or an empty title are dropped, and each remaining title is paired with its row.
    return (0 until list.childCount).map { list.getChildAt(it) }
        .mapNotNull { row -> row.findViewById<TextView>(R.id.booklist_list_title)?.text?.toString()?.takeIf { it.isNotEmpty() }?.let { it to row } }
}

/**
 * single fails the test if no row, or more than one row, shows the title.
 */
internal fun tapRow(list: RecyclerView, title: String) = rows(list).single { it.first == title }.second.performClick()

/**
 * The recycler inside the shelves fragment's view; !! fails if the fragment has no view yet.
 */
internal fun allContents(activity: BookshelvesActivity): RecyclerView = shelves(activity).view!!.findViewById(R.id.bookshelf_recyclerview)

/**
 * Waits until a fragment with the tag's name has been added, then returns it; a fragment under
 * that tag that is not a DialogFragment fails the cast.
 */
internal fun dialog(activity: BookshelvesActivity, tag: BookshelvesActivity.FragmentTag): DialogFragment {
    waitUntil { activity.supportFragmentManager.findFragmentByTag(tag.name) != null }
    return activity.supportFragmentManager.findFragmentByTag(tag.name) as DialogFragment
}

internal fun choose(activity: BookshelvesActivity, choice: Int) {
    // Clicks the item at position choice in the content-operations dialog's list, passing no view
    // and the position as its id; 0 is the first choice.
    val list = (dialog(activity, BookshelvesActivity.FragmentTag.CONTENT_OPERATIONS).dialog as AlertDialog).listView
    list.performItemClick(null, choice, choice.toLong())
}

/** The bookshelf's jobs as a user walks them: from the store's button, on rows, dialogs and the toolbar. */
@RunWith(RobolectricTestRunner::class)
class BookshelfJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every controller started through start, kept so tearDown can pause, stop and destroy them
     * newest first.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    /** A stand-in server of this test's own: the viewer uploads reading states, which a server keeps. */
    private val server = StoreServer.start(0)

    @Before
    fun setUp() {
        StoreTestSupport.setUp(app)
        ReaderAnalytics.initialize(app)
        // the scheduler is one per process: its first run comes from this test's first screen
        ContentSyncScheduler.stop()
        // with the app's own font setting, which the viewer needs
        CommonConfig.setupApiConfiguration(app, URL(server.baseUrl), "client", "ja", AppURLs.FONT.getFonts(app))
    }

    @After
    fun tearDown() {
        // Newest first, so a screen opened from another is destroyed before the one that opened
        // it; the scheduler these screens started is stopped, then the server is shut down.
        screens.reversed().forEach { it.pause().stop().destroy() }
        ContentSyncScheduler.stop()
        server.stop()
    }

    /**
     * The controller is recorded before setup, so tearDown cleans it up even if setup throws;
     * setup drives the activity to resumed, and the activity is returned.
     */
    private fun <T : Activity> start(controller: ActivityController<T>): T = controller.also { screens += it }.setup().get()

    /**
     * Ids of the contents in the local store, in last-read order; the tests here use only how many
     * there are.
     */
    private fun storedIds(): List<Long> =
        BookshelfRepository.createLocalStore(app).findContents(BookshelfQuery(ContentSortKey.BY_LAST_READ_AT)).entities.map { it.id }

    /** The store screen, whose start runs the first sync; then its bookshelf button. */
    private fun openBookshelfFromTheStore(afterSync: () -> Unit = {}): BookshelvesActivity {
        val store = start(Robolectric.buildActivity(StoreWebViewActivity::class.java))
        // Four stored contents means the store screen's sync has finished. afterSync runs then,
        // before the bookshelf opens, so whatever it changes in the store is what the shelf loads.
        waitUntil { storedIds().size == 4 }
        afterSync()
        store.findViewById<View>(R.id.store_bookshelf_button).performClick()
        // Robolectric records the activity the button started rather than starting it, so the test
        // checks its target and request code and then starts it itself with the same intent.
        val started = shadowOf(store).nextStartedActivityForResult
        assertEquals(BookshelvesActivity::class.java.name, started.intent.component!!.className)
        assertEquals(StoreWebViewActivity.RequestCode.BOOKSHELF.rawValue, started.requestCode)
        return start(Robolectric.buildActivity(BookshelvesActivity::class.java, started.intent))
    }

    private fun titles(list: RecyclerView) = rows(list).map { it.first }

    /**
     * Text of the alert dialog's standard message view; !! fails if the dialog has no message.
     */
    private fun message(dialog: DialogFragment): String =
        (dialog.dialog as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun theStoresBookshelfButtonOpensTheSyncedShelfInEachOrderAndItsSeriesTab() {
        val activity = openBookshelfFromTheStore()
        val all = allContents(activity)
        waitUntil { titles(all).size == 4 }

        // last read first, then by the purchase, newest first
        assertEquals(listOf("星の物語 1", "Sea Songs 1", "星の物語 2", "Sea Songs 2"), titles(all))
        // The new order arrives asynchronously after the radio button's click, hence a wait rather
        // than an assertion.
        shelves(activity).view!!.findViewById<View>(R.id.sort_radio_by_bought_at).performClick()
        waitUntil { titles(all) == listOf("Sea Songs 2", "星の物語 2", "Sea Songs 1", "星の物語 1") }

        // the series tab lists the two series of the shelf
        shelves(activity).tabLayout.getTabAt(1)!!.select()
        val series = shelves(activity).view!!.findViewById<RecyclerView>(R.id.series_recyclerview)
        waitUntil { titles(series).size == 2 }
        // Compared as a set: only which series appear is checked, not their order.
        assertEquals(setOf("星の物語", "Sea Songs"), titles(series).toSet())
    }

    @Test
    fun twoContentsSelectedInEditModeAreDeletedWithTheirFolders() {
        // the setting that lists downloaded contents alone
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_pref_show_undownloaded), false).commit()
        // Saves finished downloads for 101, 103 and 102 and gives each a folder <id>/1 holding a
        // page. The folders are kept in that order, so the first two belong to the contents
        // deleted below and the third to the one that stays.
        val folders = listOf(101L, 103L, 102L).map { id ->
            ContentManager.createRepository(app).save(ContentBody(id, "key", 1, "http://127.0.0.1/", ContentDownloadStatus.FINISHED,
                ContentType.FULL, emptyList(), ContentFileFormat.EPUB, "", Date()), true)
            File(ContentDirectory.getFullDirectory(app.getSaveDirectory()), "$id/1").apply { mkdirs(); resolve("page.xhtml").writeText("<p/>") }
        }
        val activity = openBookshelfFromTheStore()
        val all = allContents(activity)
        // Three rows, not four: with only downloaded contents listed, the synced content with no
        // saved download is left out.
        waitUntil { titles(all).size == 3 }

        activity.editButton.performClick()
        // The list is waited for again after entering edit mode, before any row is tapped.
        waitUntil { titles(all).size == 3 }
        // In edit mode the two taps select rows; the delete button then acts on that selection.
        tapRow(all, "星の物語 1")
        tapRow(all, "Sea Songs 1")
        shelves(activity).editorView.findViewById<View>(R.id.editor_delete_selection).performClick()
        // The deletion dialog is a child of the list fragment that holds the all-contents
        // recycler, so that fragment is looked up among the shelves' children first.
        val list = shelves(activity).childFragmentManager.fragments.filterIsInstance<GenericBookshelfListFragment>().first { it.view?.findViewById<View>(R.id.bookshelf_recyclerview) != null }
        waitUntil { list.childFragmentManager.findFragmentByTag(GenericBookshelfListFragment.BookshelfDialogFragmentTag.DELETION.name) != null }
        val confirm = list.childFragmentManager.findFragmentByTag(GenericBookshelfListFragment.BookshelfDialogFragmentTag.DELETION.name) as DialogFragment
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitUntil { titles(all) == listOf("星の物語 2") }
        // Each of the first two folders is <id>/1, so its parent, the content's own folder, must
        // be gone; the third folder must still exist.
        folders.take(2).forEach { assertFalse(it.parentFile!!.exists()) }
        assertTrue(folders[2].exists())
        assertEquals(BookshelvesActivity.ActionBarMode.VIEW, activity.actionBarMode)
    }

    @Test
    fun readingAContentNotDownloadedAsksTheLicenceServerWhichRefuses() {
        val activity = openBookshelfFromTheStore()
        val all = allContents(activity)
        waitUntil { titles(all).size == 4 }

        tapRow(all, "星の物語 2")
        choose(activity, 0) // read
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EpubViewerActivity::class.java.name, started.intent.component!!.className)
        val viewer = start(Robolectric.buildActivity(EpubViewerActivity::class.java, started.intent))

        // This test saves no download for 星の物語 2, so opening it needs the server, which refuses;
        // the viewer then shows its open-failed dialog.
        waitUntil { viewer.supportFragmentManager.findFragmentByTag(EpubViewerActivity.FragmentTag.OPEN_BOOK_FAILED.name) != null }
        val refused = viewer.supportFragmentManager.findFragmentByTag(EpubViewerActivity.FragmentTag.OPEN_BOOK_FAILED.name) as DialogFragment
        assertEquals(viewer.getString(R.string.error_invalid_viewer_content), message(refused))
        // The refusal leaves neither a content record nor a folder for 102.
        assertNull(ContentManager.getContent(app, 102L))
        assertFalse(File(ContentDirectory.getFullDirectory(app.getSaveDirectory()), "102").exists())
    }

    @Test
    fun aRentalPastItsEndIsRefusedFromItsBadgeWithTheExpiryMessage() {
        // the rental's end has passed since the store's last word on it
        val activity = openBookshelfFromTheStore {
            val shelf = BookshelfRepository.createLocalStore(app)
            // Runs after the sync and before the shelf opens, so the shelf loads 101 already a
            // minute past its end.
            shelf.save(listOf(shelf.findEntry(101L)!!.copy(expirationDate = Date(System.currentTimeMillis() - 60_000))))
        }
        val all = allContents(activity)
        waitUntil { titles(all).size == 4 }

        // The tap goes to the row's reading-status badge rather than the row itself.
        rows(all).single { it.first == "星の物語 1" }.second.findViewById<View>(R.id.booklist_list_reading_status_badge).performClick()

        val refused = dialog(activity, BookshelvesActivity.FragmentTag.OPEN_BOOK_FAILED)
        assertEquals(activity.getString(R.string.epub_viewer_alert_message_expired), message(refused))
        // Null here means no activity was started at all.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun theSampleOfAContentToBuyOpensFromTheChoiceDialogOfItsSeries() {
        val activity = openBookshelfFromTheStore()
        shelves(activity).tabLayout.getTabAt(1)!!.select()
        val series = shelves(activity).view!!.findViewById<RecyclerView>(R.id.series_recyclerview)
        waitUntil { titles(series).size == 2 }

        tapRow(series, "星の物語")
        // The bar switches to series mode at once, but the series' contents appear in
        // content_frame only later, hence the waits.
        assertEquals(BookshelvesActivity.ActionBarMode.SERIES, activity.actionBarMode)
        waitUntil { activity.findViewById<View>(R.id.content_frame)?.findViewById<RecyclerView>(R.id.bookshelf_recyclerview) != null }
        val contents = activity.findViewById<View>(R.id.content_frame).findViewById<RecyclerView>(R.id.bookshelf_recyclerview)
        // contains is used because the owned volumes of the series are listed alongside 星の物語 3.
        waitUntil { titles(contents).contains("星の物語 3") }
        tapRow(contents, "星の物語 3")
        choose(activity, 1) // its sample, after "buy"

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EpubViewerActivity::class.java.name, started.intent.component!!.className)
        // The viewer is asked for content 106 as a sample, not as the full content, and with the
        // bookshelf's viewer request code.
        assertEquals(106L, started.intent.getLongExtra(EpubViewerActivity.Companion.ExtraKey.CONTENT_ID.name, -1))
        assertEquals(ContentType.SAMPLE.rawValue, started.intent.getIntExtra(EpubViewerActivity.Companion.ExtraKey.CONTENT_TYPE.name, -1))
        assertEquals(BookshelvesActivity.RequestCode.EPUB_VIEWER.rawValue, started.requestCode)
    }
}

/*
 * Robolectric tests of the bookshelf screens, each opening a BookshelvesActivity directly rather
 * than through the store screen. syncOnce runs one periodic sync on a background thread and
 * returns what its broadcast reported, so most tests start from a filled shelf of four contents.
 * listedIds reads ids straight from a list fragment's adapter, which needs no layout. The tests
 * then drive the toolbar's search and edit modes, the sort and layout controls, the deletion
 * dialog, the rental checks in onDialogResult and the series screen, waiting wherever lists reload
 * asynchronously; the last test builds a cover image view from attributes alone.
 */
package com.talbeza.android.sh_jojo.bookshelf

import android.app.Application
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.StoreTestSupport
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.waitUntil
import com.talbeza.android.ebook.bookshelf.model.ContentSummary
import com.talbeza.android.ebook.bookshelf.repository.BookshelfQuery
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.sh_jojo.bookshelf.fragment.AllContentsBookshelfFragment
import com.talbeza.android.sh_jojo.bookshelf.adapter.GenericBookshelfRecyclerAdapter
import com.talbeza.android.sh_jojo.bookshelf.fragment.BookshelvesFragment
import com.talbeza.android.sh_jojo.bookshelf.fragment.GenericBookshelfListFragment
import com.talbeza.android.sh_jojo.bookshelf.repository.SharedPreferencesViewModeRepository
import com.talbeza.android.sh_jojo.bookshelf.fragment.SeriesBookshelfFragment
import com.talbeza.android.sh_jojo.bookshelf.fragment.SeriesFragment
import com.talbeza.android.sh_jojo.bookshelf.service.AllContentSyncBroadcastReceiver
import com.talbeza.android.sh_jojo.bookshelf.sync.ContentSyncScheduler
import com.talbeza.android.sh_jojo.common.ChoiceDialogFragment
import com.talbeza.android.sh_jojo.common.view.CoverableImageView
import com.talbeza.android.sh_jojo.epub.EpubViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Date

/** The bookshelf screens on the store stand-in: the periodic sync and its relay, the lists, the choice dialog, one series. */
@RunWith(RobolectricTestRunner::class)
class BookshelfScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * The one bookshelf screen a test opens; tearDown winds it down only if it was set.
     */
    private var screen: ActivityController<BookshelvesActivity>? = null

    @Before
    fun setUp() {
        StoreTestSupport.setUp(app)
        ReaderAnalytics.initialize(app)
    }

    @After
    fun tearDown() {
        screen?.pause()?.stop()?.destroy()
    }

    /**
     * Creates, starts and resumes the screen, keeping its controller for tearDown.
     */
    private fun openBookshelf(): BookshelvesActivity =
        Robolectric.buildActivity(BookshelvesActivity::class.java).also { screen = it }.setup().get()

    /** Runs one periodic sync as the scheduler's worker does (off the main thread) and waits for its broadcast. */
    private fun syncOnce(): Pair<Boolean, Throwable?> {
        // Written by the receiver's callback and read by the polling below; the receiver is
        // registered before the sync thread starts, so the result cannot be broadcast before it
        // listens.
        var result: Pair<Boolean, Throwable?>? = null
        val receiver = AllContentSyncBroadcastReceiver.create(app, object : AllContentSyncBroadcastReceiver.SyncResultCallback {
            override fun onSyncResult(isSuccess: Boolean, ex: Throwable?) {
                result = isSuccess to ex
            }
        })
        Thread { ContentSyncScheduler.runSync(app) }.start()
        waitUntil { result != null }
        // Unregistered once the result is in, so repeated calls do not leave receivers behind.
        receiver.unregister()
        return result!!
    }

    /**
     * The adapter's items are cast unchecked to a list of nullable pairs; null entries are dropped
     * and the summaries' ids kept in list order.
     */
    private fun listedIds(fragment: AllContentsBookshelfFragment): List<Long> {
        @Suppress("UNCHECKED_CAST")
        val items = (fragment.recyclerViewAdapter.items as List<Pair<ContentSummary, ContentBody?>?>)
        return items.filterNotNull().map { it.first.id }
    }

    @Test
    fun periodicSyncFillsTheEmptyShelfAndReportsSuccess() {
        val (success, error) = syncOnce()

        assertTrue(success)
        assertNull(error)
        val ids = BookshelfRepository.createLocalStore(app).findContents(BookshelfQuery(ContentSortKey.BY_LAST_READ_AT)).entities.map { it.id }
        // Compared as a set, since only which contents arrived is checked, not their order.
        assertEquals(setOf(101L, 102L, 103L, 104L), ids.toSet())
    }

    @Test
    fun bookshelfShowsTwoTabsListsTheShelfAndOffersTheChoicesOfABook() {
        // The sync's result is not checked here; the first test covers it.
        syncOnce()
        val activity = openBookshelf()
        val shelves = activity.supportFragmentManager.fragments.filterIsInstance<BookshelvesFragment>().single()
        val all = shelves.childFragmentManager.fragments.filterIsInstance<AllContentsBookshelfFragment>().single()
        waitUntil { listedIds(all).size == 4 }

        assertEquals(listOf("All", "Series"), (0 until shelves.tabLayout.tabCount).map { shelves.tabLayout.getTabAt(it)!!.text.toString() })
        assertEquals(activity.getString(R.string.title_bookshelf_store), (activity.findViewById(R.id.title) as TextView).text.toString())
        // The list must match the local store in last-read order, the default sort.
        val expected = BookshelfRepository.createLocalStore(app).findContents(BookshelfQuery(ContentSortKey.BY_LAST_READ_AT)).entities.map { it.id }
        assertEquals(expected, listedIds(all))

        // a tap on a book's row asks what to do with it: read it or show its series
        val position = listedIds(all).indexOf(102L)
        // measure(0, 0) passes unspecified specs; the layout at 1080 by 1920 creates the view
        // holders, without which findViewHolderForAdapterPosition returns null and !! fails.
        all.recyclerView.measure(0, 0)
        all.recyclerView.layout(0, 0, 1080, 1920)
        all.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(BookshelvesActivity.FragmentTag.CONTENT_OPERATIONS.name) != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag(BookshelvesActivity.FragmentTag.CONTENT_OPERATIONS.name) as DialogFragment
        assertTrue(dialog is ChoiceDialogFragment)
        // The choices are read from the dialog's arguments, in order: read this content first,
        // then show its series.
        assertEquals(listOf(activity.getString(R.string.bookshelves_dialog_read_this_content), activity.getString(R.string.bookshelves_dialog_show_series_of_this_content)),
            dialog.arguments!!.getStringArrayList(ChoiceDialogFragment.Args.CHOICES.name))
    }

    @Test
    fun searchFromTheToolbarNarrowsTheShelf() {
        syncOnce()
        val activity = openBookshelf()
        val shelves = activity.supportFragmentManager.fragments.filterIsInstance<BookshelvesFragment>().single()
        val all = shelves.childFragmentManager.fragments.filterIsInstance<AllContentsBookshelfFragment>().single()
        waitUntil { listedIds(all).size == 4 }

        activity.findViewById<View>(R.id.bookshelves_search_button).performClick()
        assertEquals(BookshelvesActivity.ActionBarMode.SEARCH, activity.actionBarMode)
        // Entering search mode must show the search bar at once, before the lists reload.
        assertEquals(View.VISIBLE, shelves.searchView.visibility)
        // the toolbar's close button, the way out of the search
        assertEquals(View.VISIBLE, activity.backButton.visibility)
        waitUntil { listedIds(all).size == 4 } // entering the mode reloads the lists
        shelves.searchView.editText.setText("Ann")
        shelves.searchView.button.performClick()
        // Of the four contents only 103 and 104 match the query, listed in that order.
        waitUntil { listedIds(all) == listOf(103L, 104L) }

        // back to the plain shelf: the search bar goes
        activity.backButton.performClick()
        assertEquals(BookshelvesActivity.ActionBarMode.VIEW, activity.actionBarMode)
        assertEquals(View.GONE, shelves.searchView.visibility)
    }

    @Test
    fun sortAndLayoutChoicesReorderTheListAndAreKeptForThatScreen() {
        syncOnce()
        val activity = openBookshelf()
        val shelves = activity.supportFragmentManager.fragments.filterIsInstance<BookshelvesFragment>().single()
        val all = shelves.childFragmentManager.fragments.filterIsInstance<AllContentsBookshelfFragment>().single()
        waitUntil { listedIds(all).size == 4 }

        all.view!!.findViewById<View>(R.id.sort_radio_by_title).performClick()
        // By title the four contents come in the order 103, 104, 101, 102.
        waitUntil { listedIds(all) == listOf(103L, 104L, 101L, 102L) }
        // The toggle flips between grid and list; which one results depends on the button's
        // checked state, read below.
        all.viewTypeToggleButton.performClick()

        val saved = SharedPreferencesViewModeRepository(app)
        // The sort is saved per screen: the all-contents screen now has by-title while the series
        // list keeps the default last-read order.
        assertEquals(ContentSortKey.BY_TITLE, saved.getSortKey(ViewModeRepository.ScreenName.ALL_CONTENTS))
        assertEquals(ContentSortKey.BY_LAST_READ_AT, saved.getSortKey(ViewModeRepository.ScreenName.SERIES_LIST))
        // Checked means list, unchecked grid; both the saved layout and the adapter's must agree
        // with it.
        val toggled = if (all.viewTypeToggleButton.isChecked) GenericBookshelfRecyclerAdapter.Layout.LIST else GenericBookshelfRecyclerAdapter.Layout.GRID
        assertEquals(toggled, saved.getLayout(ViewModeRepository.ScreenName.ALL_CONTENTS))
        assertEquals(toggled, all.recyclerViewAdapter.layout)
    }

    @Test
    fun deletingTheSelectedBooksRemovesTheirDownloadsAndEndsEditing() {
        syncOnce()
        // Gives 101 a finished download record, so the deletion has a record to remove.
        ContentManager.createRepository(app).save(ContentBody(101L, "key", 1, "http://127.0.0.1/", ContentDownloadStatus.FINISHED,
            ContentType.FULL, emptyList(), ContentFileFormat.EPUB, "", Date()), true)
        val activity = openBookshelf()
        val shelves = activity.supportFragmentManager.fragments.filterIsInstance<BookshelvesFragment>().single()
        val all = shelves.childFragmentManager.fragments.filterIsInstance<AllContentsBookshelfFragment>().single()
        waitUntil { listedIds(all).size == 4 }

        activity.editButton.performClick()
        assertEquals(BookshelvesActivity.ActionBarMode.EDIT, activity.actionBarMode)
        waitUntil { listedIds(all).size == 4 } // leaving the plain mode reloads the lists
        shelves.editorView.findViewById<View>(R.id.editor_select_all).performClick()
        // Select all must select every one of the four listed contents.
        assertEquals(4, all.multiSelector.selectedPositions.size)
        shelves.editorView.findViewById<View>(R.id.editor_delete_selection).performClick()
        // Here the deletion dialog is a child of the all-contents fragment itself.
        waitUntil { all.childFragmentManager.findFragmentByTag(GenericBookshelfListFragment.BookshelfDialogFragmentTag.DELETION.name) != null }
        val confirm = all.childFragmentManager.findFragmentByTag(GenericBookshelfListFragment.BookshelfDialogFragmentTag.DELETION.name) as DialogFragment
        (confirm.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Deletion ends edit mode once it is done; only then is 101's record checked to be gone.
        waitUntil { activity.actionBarMode == BookshelvesActivity.ActionBarMode.VIEW }
        assertNull(ContentManager.getContent(app, 101L))
    }

    @Test
    fun aRentalIsCheckedAgainWhenReadIsChosen() {
        syncOnce()
        val activity = openBookshelf()
        // The extras the choice dialog passes back for content 101: a full, fixed-layout rental
        // whose end was a minute ago.
        val choice = Bundle().apply {
            putLong(BookshelvesActivity.ContentSelectionDialogExtraKey.CONTENT_ID.name, 101L)
            putInt(BookshelvesActivity.ContentSelectionDialogExtraKey.CONTENT_TYPE_INT.name, ContentType.FULL.rawValue)
            putInt(BookshelvesActivity.ContentSelectionDialogExtraKey.CONTENT_FORMAT.name, ContentFormat.FIXED_LAYOUT.rawValue)
            putBoolean(BookshelvesActivity.ContentSelectionDialogExtraKey.IS_RENTAL_CONTENT.name, true)
            putLong(BookshelvesActivity.ContentSelectionDialogExtraKey.RENTAL_CONTENT_EXPIRATION_DATE.name, System.currentTimeMillis() - 60_000)
        }

        // its end date has passed: an error, and no viewer
        activity.onDialogResult(BookshelvesActivity.FragmentTag.CONTENT_OPERATIONS.name, choice, 0)
        // With the end date passed, choice 0 brings up the open-failed dialog and starts no
        // activity.
        waitUntil { activity.supportFragmentManager.findFragmentByTag(BookshelvesActivity.FragmentTag.OPEN_BOOK_FAILED.name) != null }
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // flagged expired by the store, whatever its date: the same
        activity.supportFragmentManager.beginTransaction()
            .remove(activity.supportFragmentManager.findFragmentByTag(BookshelvesActivity.FragmentTag.OPEN_BOOK_FAILED.name)!!).commitNow()
        // The earlier error dialog was removed above, so the next wait can only pass on a new one;
        // Long.MAX_VALUE puts the end beyond any clock, leaving the expired flag as the only cause
        // of the refusal.
        choice.putLong(BookshelvesActivity.ContentSelectionDialogExtraKey.RENTAL_CONTENT_EXPIRATION_DATE.name, Long.MAX_VALUE)
        choice.putBoolean(BookshelvesActivity.ContentSelectionDialogExtraKey.RENTAL_CONTENT_HAS_EXPIRED.name, true)
        activity.onDialogResult(BookshelvesActivity.FragmentTag.CONTENT_OPERATIONS.name, choice, 0)
        waitUntil { activity.supportFragmentManager.findFragmentByTag(BookshelvesActivity.FragmentTag.OPEN_BOOK_FAILED.name) != null }
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // within its term, just after the store's answer: the viewer opens for it
        choice.putBoolean(BookshelvesActivity.ContentSelectionDialogExtraKey.RENTAL_CONTENT_HAS_EXPIRED.name, false)
        // Flag cleared and end far ahead: the viewer is started during the call, so no wait is
        // needed before reading it.
        activity.onDialogResult(BookshelvesActivity.FragmentTag.CONTENT_OPERATIONS.name, choice, 0)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(EpubViewerActivity::class.java.name, started.intent.component!!.className)
        assertEquals(101L, started.intent.getLongExtra(EpubViewerActivity.Companion.ExtraKey.CONTENT_ID.name, -1))
        assertEquals(BookshelvesActivity.RequestCode.EPUB_VIEWER.rawValue, started.requestCode)
    }

    @Test
    fun seriesScreenListsTheOwnedVolumesAndTheOnesToBuy() {
        syncOnce()
        val activity = openBookshelf()
        // The series of 101 as the local store holds it after the sync.
        val series = BookshelfRepository.createLocalStore(app).findEntry(101L)!!.series

        activity.onBookClick(series)
        // The series fragment and its list fragment are added asynchronously, so each is waited
        // for before being read.
        waitUntil { activity.supportFragmentManager.fragments.any { it is SeriesFragment } }
        val seriesFragment = activity.supportFragmentManager.fragments.filterIsInstance<SeriesFragment>().single()
        waitUntil { seriesFragment.childFragmentManager.fragments.any { it is SeriesBookshelfFragment } }
        val contents = seriesFragment.childFragmentManager.fragments.filterIsInstance<SeriesBookshelfFragment>().single()
        // Waiting for 106 in particular, since it is not among the four synced contents and
        // arrives after the owned volumes.
        waitUntil { listedIds(contents).contains(106L) }

        assertEquals(BookshelvesActivity.ActionBarMode.SERIES, activity.actionBarMode)
        assertEquals(setOf(101L, 102L, 106L), listedIds(contents).toSet())
        @Suppress("UNCHECKED_CAST")
        val toBuy = (contents.recyclerViewAdapter.items as List<Pair<ContentSummary, ContentBody?>?>).filterNotNull().single { it.first.id == 106L }
        // 106 is listed yet not available: it is the volume still to be bought.
        assertTrue(!toBuy.first.isAvailable)

        // a tap on the volume to buy offers to buy it or read its sample
        contents.recyclerView.measure(0, 0)
        contents.recyclerView.layout(0, 0, 1080, 1920)
        contents.recyclerView.findViewHolderForAdapterPosition(listedIds(contents).indexOf(106L))!!.itemView.performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(BookshelvesActivity.FragmentTag.CONTENT_OPERATIONS.name) != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag(BookshelvesActivity.FragmentTag.CONTENT_OPERATIONS.name) as DialogFragment
        // For a volume to buy the choices are buy first, then read its sample.
        assertEquals(listOf(activity.getString(R.string.bookshelves_dialog_buy_this_content), activity.getString(R.string.bookshelves_dialog_sample_this_content)),
            dialog.arguments!!.getStringArrayList(ChoiceDialogFragment.Args.CHOICES.name))
    }

    @Test
    fun aCoverImageSetUpInItsLayoutShowsItsCoverColor() {
        // The attributes give the view a source drawable, turn its cover on and set the cover
        // color to #80000000.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.src, "@drawable/store_word_top")
            .addAttribute(R.attr.withCover, "true")
            .addAttribute(R.attr.coverColor, "#80000000")
            .build()
        val view = CoverableImageView(app, attrs)
        // 0x80000000 is a Long in Kotlin since it exceeds Int.MAX_VALUE, so toInt() gives the same
        // 32-bit pattern; the drawable's filter must be that color with SRC_OVER.
        assertEquals(PorterDuffColorFilter(0x80000000.toInt(), PorterDuff.Mode.SRC_OVER), view.drawable.colorFilter)
    }
}

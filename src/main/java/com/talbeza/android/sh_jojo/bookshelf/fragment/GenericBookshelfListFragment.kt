/*
 * Base fragment for one bookshelf screen that shows books in a RecyclerView as a grid or a list,
 * with sort controls and an edit mode for selecting and deleting items. onCreate reads the "show
 * undownloaded" preference and may size the grid from the display. onCreateView builds the two
 * divider decorations and loads the saved sort key and layout for screenName; a subclass supplies
 * the view, assigns recyclerView and recyclerViewAdapter, and then may call
 * bindSortAndViewControls and applyLayout. Edit callbacks drive the shared MultiSelector, and
 * deletion passes through a confirm dialog to deleteItems. Screen start/stop analytics are sent
 * from onResume and onPause.
 */
package com.talbeza.android.sh_jojo.bookshelf.fragment

import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.preference.PreferenceManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ToggleButton
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.BookshelfListener
import com.talbeza.android.sh_jojo.bookshelf.ContentEventListener
import com.talbeza.android.sh_jojo.bookshelf.ScreenView
import com.talbeza.android.sh_jojo.bookshelf.ViewModeRepository
import com.talbeza.android.sh_jojo.bookshelf.activity.FixedGridLayoutManager
import com.talbeza.android.sh_jojo.bookshelf.adapter.GenericBookshelfRecyclerAdapter
import com.talbeza.android.sh_jojo.bookshelf.repository.SharedPreferencesViewModeRepository
import com.talbeza.android.sh_jojo.common.BaseDialogFragment
import com.talbeza.android.sh_jojo.common.ConfirmDialogFragment
import com.talbeza.android.sh_jojo.common.Labeled
import com.talbeza.android.sh_jojo.common.view.DividerItemDecoration
import com.bignerdranch.android.multiselector.MultiSelector
import info.hoang8f.android.segmented.SegmentedGroup
import rx.subscriptions.CompositeSubscription
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 本棚看板を表す Fragment のベースクラス。
 */
abstract class GenericBookshelfListFragment : Fragment(),
                                              BookshelfListener, ContentEventListener,
                                              BaseDialogFragment.DialogResultListener, Labeled {
    /**
     * DELETION.name is the tag used to show the delete confirmation and the tag matched in
     * onDialogResult.
     */
    enum class BookshelfDialogFragmentTag {DELETION;}
    enum class Args { READER_ANALYTICS_SCREEN_NAME; }


    ///////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Constants">
    ///////////////////////////////////////////////////////////////////////////////

    abstract val screenName: ViewModeRepository.ScreenName

    abstract val readerAnalyticsScreenName: String

    // </editor-fold>
    ///////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="States">
    ///////////////////////////////////////////////////////////////////////////////

    /** 一つの Fragment が担当する、一画面内に収めることのできる表示要素の数。 */
    val itemsPerPage: Int get() = columnCount * rowCount

    /** グリッドの横幅に収めることのできる cover の数。 */
    var columnCount: Int = 3
        private set
    /** グリッドの縦幅に収めることのできる cover の数。 */
    private var rowCount: Int = 3
        private set

    /** 本棚のソート順 */
    var sortKey: ContentSortKey = ContentSortKey.BY_LAST_READ_AT
    /**
     * Both this and sortKey keep their defaults only until onCreateView loads the saved values
     * from viewModeRepository.
     */
    var layout: GenericBookshelfRecyclerAdapter.Layout = GenericBookshelfRecyclerAdapter.Layout.GRID

    // </editor-fold>
    ///////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Editing">
    ///////////////////////////////////////////////////////////////////////////////

    lateinit var viewModeRepository: ViewModeRepository

    lateinit var sortSegmentedGroup: SegmentedGroup

    /**
     * 並び方の表示系を担います
     */
    lateinit var viewTypeToggleButton: ToggleButton

    /**
     * 本棚の本がない場合に表示するViewです。
     */
    lateinit var emptyView: RelativeLayout
    lateinit var recyclerView: RecyclerView
    lateinit var recyclerViewAdapter: GenericBookshelfRecyclerAdapter<*>
    /**
     * Stays null until onCreateView runs, so applySortKey and viewTypeToggleListener use it to
     * tell whether the view is set up yet.
     */
    var editorDecoration: DividerItemDecoration? = null

    /**
     * Cleared in onPause and unsubscribed for good in onDestroy.
     */
    internal val subscriptions = CompositeSubscription()
    internal val multiSelector = MultiSelector()

    /* Analytics Stuff */

    private var screenLogActive = AtomicBoolean(false)

    // </editor-fold>
    ///////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Setups">
    ///////////////////////////////////////////////////////////////////////////////

    var showUndownloadedItems: Boolean = false
    /**
     * Decoration for the grid layout; onConfigurationChanged keeps its skipLastCount equal to
     * columnCount.
     */
    private var bookcoverDecoration: DividerItemDecoration? = null
    private lateinit var preferencesKeyForShowingUndownloadedItems: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key is kept so onResume can read the same preference again and detect a change made
        // elsewhere.
        preferencesKeyForShowingUndownloadedItems = getString(R.string.key_pref_show_undownloaded)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing preference counts as true, and onResume uses the same default, so an unset key
        // never triggers a reload.
        showUndownloadedItems = preferences.getBoolean(preferencesKeyForShowingUndownloadedItems, true)

        // When the resource flag is false, the 3×3 defaults are kept and the display is never
        // measured.
        if (isOrientationUnspecific()) {
            calculateSpanCounts()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isOrientationUnspecific()) {
            calculateSpanCounts()

            // configuation changedで各書影のdividerを設定
            bookcoverDecoration?.let {
                it.skipLastCount = columnCount
            }
            applyLayout(layout)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // These decorations must exist before applyLayout runs, because it dereferences both with
        // !!.
        editorDecoration = DividerItemDecoration(activity!!).apply {
            bottomOffset = 0
        }

        bookcoverDecoration = DividerItemDecoration(activity!!).apply {
            fixedHeight = this@GenericBookshelfListFragment.activity!!.resources.getDimensionPixelSize(R.dimen.bookshelf_grid_bookcover_margin_vertical)
            divider = ColorDrawable(ContextCompat.getColor(this@GenericBookshelfListFragment.context!!, R.color.white))
            skipLastCount = columnCount
            bottomOffset = this@GenericBookshelfListFragment.resources.getDimensionPixelSize(R.dimen.bookshelf_editor_height)
        }

        viewModeRepository = SharedPreferencesViewModeRepository(activity!!)
        sortKey = viewModeRepository.getSortKey(screenName)
        layout = viewModeRepository.getLayout(screenName)

        // Returns null, so the subclass builds the view; it has to call this first so that the
        // decorations and the saved sort key and layout are ready.
        return null
    }

    // </editor-fold>
    ///////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Transformers and Helpers">
    ///////////////////////////////////////////////////////////////////////////////

    private fun isOrientationUnspecific() = resources.getBoolean(R.bool.bookshelf_orientation_unspecific)

    /**
     * Integer division truncates: a display 1080 px wide with cells 300 px wide gives columnCount
     * 3, because 3.6 is cut to 3. A display narrower than one cell gives 0 columns, and
     * itemsPerPage becomes 0.
     */
    private fun calculateSpanCounts() {
        val cellWidth = resources.getDimension(R.dimen.design_180px).toInt()
        val cellHeight = resources.getDimension(R.dimen.design_220px).toInt()
        val point = Point()
        activity!!.windowManager.defaultDisplay.getSize(point)
        val displayWidth = point.x
        val displayHeight = point.y

        columnCount = displayWidth / cellWidth
        rowCount = displayHeight / cellHeight
    }

    // </editor-fold>
    ///////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="UI Bindings">
    ///////////////////////////////////////////////////////////////////////////////

    fun bindSortAndViewControls(view: View) {
        sortSegmentedGroup = view.findViewById(R.id.sort_segmented_group) as SegmentedGroup
        // BY_ORDER_IN_SERIES has no button of its own and checks the title button. The check
        // happens before the listener is attached, so this initial state sends no analytics event
        // and does not save anything.
        sortSegmentedGroup?.check(when (sortKey) {
            ContentSortKey.BY_LAST_READ_AT -> R.id.sort_radio_by_last_read_at
            ContentSortKey.BY_BOUGHT_AT -> R.id.sort_radio_by_bought_at
            ContentSortKey.BY_TITLE -> R.id.sort_radio_by_title
            ContentSortKey.BY_ORDER_IN_SERIES -> R.id.sort_radio_by_title
        })
        sortSegmentedGroup.setOnCheckedChangeListener(sortRadioListener)

        viewTypeToggleButton = view.findViewById(R.id.view_type_toggle_button) as ToggleButton
        viewTypeToggleButton.apply {
            // Checked means LIST. Setting it before the listener is attached keeps the listener
            // from firing for the restored value.
            isChecked = this@GenericBookshelfListFragment.layout != GenericBookshelfRecyclerAdapter.Layout.GRID
            setOnCheckedChangeListener(viewTypeToggleListener)
        }
    }

    // </editor-fold>
    ///////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Privates">
    ///////////////////////////////////////////////////////////////////////////////

    fun applyLayout(layout: GenericBookshelfRecyclerAdapter.Layout) {
        // The scroll position survives only when the old manager is a LinearLayoutManager (or a
        // subclass of it). With no manager yet, or any other kind, the list starts again at
        // position 0.
        val oldlayoutManager = recyclerView.layoutManager
        var firstVisiblePosition = 0
        if (oldlayoutManager is LinearLayoutManager) {
            firstVisiblePosition = oldlayoutManager.findFirstVisibleItemPosition()
        }

        var newlayoutManager: RecyclerView.LayoutManager
        when (layout) {
            GenericBookshelfRecyclerAdapter.Layout.LIST -> {
                // Both decorations are removed before one is added, so calling this again, for
                // example on every configuration change, never stacks duplicate dividers.
                recyclerView.removeItemDecoration(editorDecoration!!)
                recyclerView.removeItemDecoration(bookcoverDecoration!!)
                recyclerView.addItemDecoration(editorDecoration!!)
                newlayoutManager = LinearLayoutManager(activity)
            }
            GenericBookshelfRecyclerAdapter.Layout.GRID -> {
                recyclerView.removeItemDecoration(editorDecoration!!)
                recyclerView.removeItemDecoration(bookcoverDecoration!!)
                recyclerView.addItemDecoration(bookcoverDecoration!!)
                newlayoutManager = FixedGridLayoutManager(activity!!, columnCount)
            }
        }
        recyclerView.setLayoutManager(newlayoutManager)
        recyclerView.scrollToPosition(firstVisiblePosition)
    }

    /**
     * A start is sent when the fragment is resumed and its user-visible hint is true, and a stop
     * is sent once either condition fails. In onPause, which runs after super.onPause, the
     * fragment is no longer resumed, so an earlier start gets its stop.
     */
    private fun sendScreenLogIfNeeded() {
        // The flag changes only when a log is sent, so it always matches the last start or stop sent.
        if (isResumed && userVisibleHint && screenLogActive.compareAndSet(false, true)) {
            ReaderAnalytics.send(ScreenLog.start(label))
        } else if ((isResumed.not() || userVisibleHint.not()) && screenLogActive.compareAndSet(true, false)) {
            ReaderAnalytics.send(ScreenLog.stop(label))
        }
    }

    /**
     * ソート順を適用する。ビューの準備前は何もせず false を返す。
     *
     * @param key            適用するソート順。null の場合は読んだ順
     */
    fun applySortKey(key: ContentSortKey?): Boolean {
        // The sortKey field is not changed here. For example, applySortKey(null) after
        // onCreateView calls updateSortOrder(BY_LAST_READ_AT) and returns true, while before
        // onCreateView it does nothing and returns false.
        return when {
            editorDecoration == null -> false
            else -> {
                updateSortOrder(key ?: ContentSortKey.BY_LAST_READ_AT)
                true
            }
        }
    }

    /**
     * 親 Fragment がラベルを提供する場合はそのラベルを返し、空なら [fallback] を返す。
     * 提供しない場合は null を返す。
     */
    fun parentScreenLabel(fallback: String?): String? {
        var result: String? = null
        // A label is returned only when the parent is a ScreenView in edit (search) mode, whose
        // label is its title. A blank or null label is replaced by fallback, which may itself be null.
        if ((parentFragment as? ScreenView)?.isEditMode() ?: false) {
            // When the parent is not a ScreenView, or is not in edit mode, the result stays null
            // even if a fallback is given.
            result = (parentFragment as? ScreenView)?.getTitle()
            if (result.isNullOrBlank()) {
                result = fallback
            }
        }
        return result
    }

    abstract fun updateSortOrder(sortKey:ContentSortKey)
    abstract fun deleteItems(identifiers: List<Int>)

    // </editor-fold>
    ///////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="BookshelfListener">
    ///////////////////////////////////////////////////////////////////////////////

    final override fun onReloadRequested() {
        // The current in-memory sortKey is re-applied; the repository is not read again.
        updateSortOrder(sortKey)
    }

    final override fun onDeleteRequested() {
        // Both bottom offsets are zeroed; onRefreshRequested and onEditStarted put them back
        // separately.
        editorDecoration?.bottomOffset = 0
        bookcoverDecoration?.bottomOffset = 0

    }

    final override fun onRefreshRequested() {
        // Only bookcoverDecoration gets its offset back here. editorDecoration's offset is
        // restored in onEditStarted.
        bookcoverDecoration?.bottomOffset = resources.getDimensionPixelSize(R.dimen.bookshelf_editor_height)
    }

    final override fun onEditStarted() {
        editorDecoration?.bottomOffset = resources.getDimensionPixelSize(R.dimen.bookshelf_editor_height)
        // notifyDataSetChanged rebinds every visible item so it reflects the new selectable state.
        multiSelector.isSelectable = true
        recyclerViewAdapter.notifyDataSetChanged()

    }

    final override fun onEditEnded() {
        editorDecoration?.bottomOffset = 0
        // Selections are cleared before selection is turned off, so the next edit session starts
        // with nothing selected.
        multiSelector.clearSelections()
        multiSelector.isSelectable = false
        recyclerViewAdapter.notifyDataSetChanged()
    }

    final override fun onDeselectAll() {
        multiSelector.clearSelections()
        recyclerViewAdapter.notifyDataSetChanged()
    }

    final override fun onDeleteSelection() {
        // The confirmation is shown only when some position is selected. Its result comes back
        // through onDialogResult under the DELETION tag name.
        if (multiSelector.selectedPositions.size > 0) {
            ConfirmDialogFragment.newInstance(
                            context!!,
                            Bundle().apply {
                                putBoolean(BaseDialogFragment.ARGUMENT_FLAG, true)
                            },
                            getString(R.string.bookshelf_editor_alert_title),
                            getString(R.string.bookshelf_editor_alert_message),
                            getString(R.string.bookshelf_editor_alert_positive)
                    ).show(childFragmentManager, BookshelfDialogFragmentTag.DELETION.name)
        }
    }

    // </editor-fold>
    ///////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="DialogResultListener">
    ///////////////////////////////////////////////////////////////////////////////

    final override fun onDialogResult(tag: String?, extras: Bundle?, buttonId: Int) {
        when (tag) {
            // This matches the same tag string passed to showDialog in onDeleteSelection.
            BookshelfDialogFragmentTag.DELETION.name -> if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                // The selected positions are passed to deleteItems as they are. Selections are not
                // cleared here, and a negative or cancelled answer leaves them untouched.
                val bookshelf = multiSelector.selectedPositions
                deleteItems(bookshelf)
            }
        }
    }

    final override fun onDialogClosed(tag: String?, extras: Bundle?) {

    }

    // </editor-fold>
    ///////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Listeners">
    ///////////////////////////////////////////////////////////////////////////////

    override fun onResume() {
        super.onResume()

        sendScreenLogIfNeeded()
        // リフレッシュをかけるか否かを再セット
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Only a change in the preference since the last check triggers a reload, using the
        // current sortKey; an unchanged value causes no work.
        val shouldUpdate = preferences.getBoolean(preferencesKeyForShowingUndownloadedItems, true)
        if (showUndownloadedItems != shouldUpdate) {
            showUndownloadedItems = shouldUpdate
            updateSortOrder(sortKey)
        }
    }

    override fun onPause() {
        super.onPause()
        sendScreenLogIfNeeded()
        // clear() drops the current subscriptions but leaves the composite usable, so
        // subscriptions added after a later resume still work.
        subscriptions.clear()
    }

    final override fun onDestroy() {
        super.onDestroy()
        // Once unsubscribed, the composite unsubscribes anything added to it afterwards right
        // away.
        subscriptions.unsubscribe()
    }

    private val sortRadioListener = RadioGroup.OnCheckedChangeListener { radio, checkedId ->
        val key = when(checkedId) {
            R.id.sort_radio_by_last_read_at -> ContentSortKey.BY_LAST_READ_AT
            R.id.sort_radio_by_bought_at -> ContentSortKey.BY_BOUGHT_AT
            R.id.sort_radio_by_title -> ContentSortKey.BY_TITLE
            else -> null
        }
        // An unknown button id or a re-check of the current key is ignored, so no duplicate event
        // is logged and nothing is saved. The key is saved before it is applied, so the choice
        // persists even if applySortKey returns false.
        if (key != null && key != sortKey) {
            ReaderAnalytics.send(EventLog.Builder().setScreenName(label)
                    .setCategory("本棚")
                    .setAction("本棚での並び替え")
                    .setLabel(when (key) {
                        ContentSortKey.BY_LAST_READ_AT -> "読んだ順"
                        ContentSortKey.BY_BOUGHT_AT -> "購入順"
                        ContentSortKey.BY_TITLE -> "作品順"
                        // The mapping above never produces BY_ORDER_IN_SERIES; this branch only
                        // keeps the when exhaustive.
                        ContentSortKey.BY_ORDER_IN_SERIES -> "作品順"
                    })
                    .build())
            viewModeRepository.setSortKey(screenName, key)
            sortKey = key
            applySortKey(sortKey)
        }
    }

    private val viewTypeToggleListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        layout = if (isChecked) GenericBookshelfRecyclerAdapter.Layout.LIST else GenericBookshelfRecyclerAdapter.Layout.GRID
        ReaderAnalytics.send(EventLog.Builder().setScreenName(label)
                .setCategory("本棚")
                .setAction("表示切り替え")
                .setLabel(if (isChecked) "リスト" else "グリッド")
                .build())
        // The layout is saved even before the view exists, but the adapter and RecyclerView are
        // updated only once editorDecoration shows that onCreateView has run.
        viewModeRepository.setLayout(screenName, layout)

        editorDecoration?.let {
            recyclerViewAdapter.layout = layout
            applyLayout(layout)
        }
    }

    // </editor-fold>
}

/*
 * Shows two bookshelf pages, all contents and series list, in a lockable ViewPager with tabs, plus
 * a search bar and floating editor buttons used in edit mode. The child fragments are reused from
 * childFragmentManager when present. Otherwise they are created with an analytics screen name
 * argument. Search submissions and edit-mode changes go to every child that implements
 * ContentEventListener, while editor buttons and book callbacks go only to the page currently
 * shown, found through BookshelfTabUtils.findCurrentFragment. The lateinit views are set in
 * onCreateView, so the edit, enable and query methods must not run before it.
 */
package com.talbeza.android.sh_jojo.bookshelf.fragment

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.BookshelfListener
import com.talbeza.android.sh_jojo.bookshelf.ContentEventListener
import com.talbeza.android.sh_jojo.bookshelf.ScreenView
import com.talbeza.android.sh_jojo.bookshelf.widget.LockableViewPager
import com.talbeza.android.sh_jojo.bookshelf.widget.PublusSearchView
import com.talbeza.android.sh_jojo.common.Labeled
import com.talbeza.android.sh_jojo.common.util.hideKeyboard
import com.talbeza.android.sh_jojo.bookshelf.SearchableBookshelf
import android.support.v7.app.AppCompatActivity

/**
 * ライブラリにおける「本棚群」
 */
class BookshelvesFragment : AbstractEditableBookshelfFragment(), ScreenView, SearchableBookshelf {
    /**
     * Fragments and titles are paired by index, so titles needs at least as many entries as
     * fragments because getPageTitle indexes it directly.
     */
    class BookshelvesPagerAdapter(fragmentManager: FragmentManager, private val fragments: List<Fragment>,
                                  private val titles: List<String>)
        : FragmentPagerAdapter(fragmentManager) {
        /**
         * Last primary page seen by setPrimaryItem; it stays null until the first call, which is
         * how the first page is told apart from a real switch.
         */
        private var currentFragment: Fragment? = null

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        /**
         * 表示中のページの切り替えに合わせて、メニュー表示とスクリーンログを更新する。
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            val fragment = `object` as? Fragment
            // ViewPager calls setPrimaryItem repeatedly, so work happens only when the primary
            // page changes. For example, swiping from page 0 to page 1 hides page 0 and logs its
            // screen stop, then shows page 1 and logs its start.
            if (fragment != currentFragment) {
                currentFragment?.apply {
                    setMenuVisibility(false)
                    setUserVisibleHint(false)
                    // A stop log is sent only if the outgoing page is still attached and carries a
                    // Labeled label.
                    if(isAdded) {
                        (this as? Labeled)?.label?.let {
                            ReaderAnalytics.send(ScreenLog.stop(it))
                        }
                    }
                }
                fragment?.let {
                    // 切り替え前のページが無い場合は開始ログを送らない。
                    if (it.isAdded && currentFragment != null) {
                        (it as? Labeled)?.label?.let {
                            ReaderAnalytics.send(ScreenLog.start(it))
                        }
                    }
                    it.setMenuVisibility(true)
                    it.setUserVisibleHint(true)
                }
                currentFragment = fragment
            }
        }
    }

    lateinit var searchView: PublusSearchView
    lateinit var tabLayout: TabLayout
    lateinit var pager: LockableViewPager
    // 以下はタブを覆うSearchViewのIN/OUTアニメーション
    lateinit var fromOutsideToTop: Animation
    lateinit var fromTopToOutside: Animation
    /**
     * Last value given to setEditMode; clearSelection reads it to decide whether children reload.
     */
    private var editMode: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout is not attached here because the fragment framework attaches the returned
        // view.
        val root = inflater.inflate(R.layout.fragment_bookshelves, container, /* attachToRoot= */false)
        // 既存の子Fragmentがあればそれを使う。
        val fragments = (childFragmentManager.fragments.takeIf { it.isNotEmpty() } ?: listOf(
                AllContentsBookshelfFragment().apply {
                    // The screen name is stored under the enum constant's name as key, so the list
                    // fragment can read it back from its arguments.
                    arguments = Bundle().apply {
                        putString(GenericBookshelfListFragment.Args.READER_ANALYTICS_SCREEN_NAME.name,
                                this@BookshelvesFragment.resources.getString(R.string.screen_name_all_contents))
                    }
                },
                SeriesListFragment().apply {
                    arguments = Bundle().apply {
                        putString(GenericBookshelfListFragment.Args.READER_ANALYTICS_SCREEN_NAME.name,
                                this@BookshelvesFragment.resources.getString(R.string.screen_name_series_list))
                    }
                }))
        // Title order must match the fragment order above: index 0 is all contents and index 1 is
        // the series list.
        val titles = listOf(getString(R.string.bookshelf_tab_title_all_contents), getString(R.string.bookshelf_tab_title_series_list))
        pager = root.findViewById(R.id.bookshelves_viewpager) as LockableViewPager
        pager.adapter = BookshelvesPagerAdapter(childFragmentManager, fragments, titles)
        tabLayout = root.findViewById(R.id.bookshelves_tablayout) as TabLayout
        // Creates one tab per adapter page, labelled by getPageTitle, and keeps the tab selection
        // and the pager in step.
        tabLayout.setupWithViewPager(pager)
        // タブレイアウトのセパレート
        (tabLayout.getChildAt(0) as LinearLayout).let {
            it.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            val drawable = GradientDrawable()
            drawable.setColor(ContextCompat.getColor(inflater.context, R.color.colorAccent))
            // A 2 by 1 pixel drawable with zero padding gives a thin accent-coloured divider
            // between neighbouring tabs.
            drawable.setSize(2, 1)
            it.dividerPadding = 0
            it.dividerDrawable = drawable
        }
        // 本棚検索
        searchView = root.findViewById(R.id.bookshelves_searchbar) as PublusSearchView
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Blank or null queries return false, leaving the submit to the SearchView's
                // default handling.
                if (query.isNullOrBlank()) { return false }
                // Every child fragment, not only the visible page, receives the query, so both
                // tabs filter by it.
                childFragmentManager.fragments?.forEach {
                    (it as? ContentEventListener)?.onQueryChanged(query)
                }
                (activity as? AppCompatActivity)?.hideKeyboard()
                // Without a current title, the search still counts as handled but no analytics
                // event is sent.
                val screenName = findCurrentTitle() ?: return true
                ReaderAnalytics.send(EventLog.Builder()
                        .setScreenName(screenName).setCategory("本棚")
                        .setAction("本棚での検索")
                        .setLabel(query)
                        .build()
                )
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Typing alone does nothing; filtering happens only on submit.
                return false
            }
        })
        // 本棚編集フローティングボタン操作
        editorView = root.findViewById(R.id.bookshelves_editor_container) as ViewGroup
        editorView.findViewById<View>(R.id.editor_select_all)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The current page is looked up at click time, so each button acts on the page
                // shown then; pages that are not a BookshelfListener ignore the click.
                val fragment = BookshelfTabUtils.findCurrentFragment(childFragmentManager, pager)
                if (fragment is BookshelfListener) {
                    fragment.onSelectAll()
                }
            }
        })
        editorView.findViewById<View>(R.id.editor_delete_selection)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = BookshelfTabUtils.findCurrentFragment(childFragmentManager, pager)
                if (fragment is BookshelfListener) {
                    fragment.onDeleteSelection()
                }
            }
        })
        editorView.findViewById<View>(R.id.editor_deselect_all)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val fragment = BookshelfTabUtils.findCurrentFragment(childFragmentManager, pager)
                if (fragment is BookshelfListener) {
                    fragment.onDeselectAll()
                }
            }
        })
        // アニメーション
        fromOutsideToTop = AnimationUtils.loadAnimation(context, R.anim.view_top_in)
        fromTopToOutside = AnimationUtils.loadAnimation(context, R.anim.view_top_out)
        return root
    }

    override fun onResume() {
        // The keyboard is hidden on resume and on pause, so it does not stay open across screen
        // changes.
        super.onResume()
        (activity as? AppCompatActivity)?.hideKeyboard()
    }

    override fun onPause() {
        super.onPause()
        (activity as? AppCompatActivity)?.hideKeyboard()
    }

    override fun clearSelection() {
        // The query is always cleared, but children reload only in edit mode.
        searchView.setQuery(null)
        if (editMode) {
            childFragmentManager.fragments?.forEach {
                (it as? ContentEventListener)?.onReloadRequested()
            }
        }
    }

    override fun isEditMode(): Boolean {
        return editMode
    }

    override fun setEditMode(editMode: Boolean) {
        // The previous mode is compared before overwriting, so animation and keyboard run only on
        // a real change, while children are notified on every call.
        val isSameEditMode = (this.editMode == editMode)
        this.editMode = editMode
        childFragmentManager.fragments?.forEach {
            // Entering edit mode sends onDeleteRequested to each ContentEventListener child, and
            // leaving it sends onRefreshRequested.
            if (editMode) {
                (it as? ContentEventListener)?.onDeleteRequested()
            } else {
                (it as? ContentEventListener)?.onRefreshRequested()
            }
        }
        // The safe call skips this step when the fragment has no view yet.
        view?.findViewById<View>(R.id.bookshelves_tablayout)?.visibility = if (editMode) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }
        // False to true slides the search bar in and makes it visible; true to false starts the
        // slide-out and then sets GONE.
        if (isSameEditMode.not()) {
            if (editMode) {
                searchView.startAnimation(fromOutsideToTop)
            } else {
                searchView.startAnimation(fromTopToOutside)
            }
        }
        searchView.visibility = if (editMode) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Only on entering edit mode does the search field take focus and force the soft keyboard
        // open.
        if (isSameEditMode.not() && editMode) {
            val editText = searchView.editText
            editText.requestFocus()
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.toggleSoftInputFromWindow(editText.windowToken, InputMethodManager.SHOW_FORCED, 0)
        }
        // While editing, tabs are disabled and swiping is locked, so the page cannot change.
        BookshelfTabUtils.setTabsEnabled(tabLayout, editMode.not())
        pager.swipeLocked = editMode
    }

    override fun getTitle(): String {
        // The current search text serves as the title.
        return searchView.getQuery().toString()
    }

    override fun currentQuery(): String? = searchView.getQuery()

    override fun isEnabled(): Boolean {
        return super.isEnabled()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // When enabled is true, the indicator turns light gray, tabs are disabled and swiping is
        // locked. When it is false, the indicator uses the accent colour, tabs are enabled and
        // swiping is unlocked. The context must be non-null, or this throws.
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context!!, if (enabled) R.color.light_gray else R.color.colorAccent))
        BookshelfTabUtils.setTabsEnabled(tabLayout, enabled.not())
        pager.swipeLocked = enabled
    }

    override fun onBookIdSelected(bookId: Long) {
        // Book callbacks reach only the current page and only when it is the all-contents shelf;
        // on the series tab they are dropped.
        val fragment = BookshelfTabUtils.findCurrentFragment(childFragmentManager, pager)
        if (fragment is AllContentsBookshelfFragment) {
            fragment.updateItemById(bookId)
        }
    }

    override fun onBookChanged(bookId: Long, bookType: ContentType) {
        // A change is forwarded as cancelDownload for that book id and type.
        val fragment = BookshelfTabUtils.findCurrentFragment(childFragmentManager, pager)
        if (fragment is AllContentsBookshelfFragment) {
            fragment.cancelDownload(bookId, bookType)
        }
    }

    override fun onBookRemoved(bookId: Long, bookType: ContentType) {
        // A removal is forwarded as markDownloadFinished for that book id and type.
        val fragment = BookshelfTabUtils.findCurrentFragment(childFragmentManager, pager)
        if (fragment is AllContentsBookshelfFragment) {
            fragment.markDownloadFinished(bookId, bookType)
        }
    }
}

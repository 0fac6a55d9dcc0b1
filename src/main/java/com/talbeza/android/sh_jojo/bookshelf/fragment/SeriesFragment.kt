/*
 * Builds the screen for one series: it titles the view from the fragment arguments, wires the
 * editor buttons, and hosts a SeriesBookshelfFragment child in the content frame. The select,
 * deselect and delete buttons use listeners that call each BookshelfListener child of this
 * fragment. If no series ID is given, the fragment pops itself off the back stack instead of
 * adding a child. Book selection, change and removal callbacks are forwarded to each child that
 * implements BookshelfContentListener.
 */
package com.talbeza.android.sh_jojo.bookshelf.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.activity.BookshelvesActivity

class SeriesFragment : AbstractEditableBookshelfFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The superclass result is not used; the inflated layout below is what this method
        // returns.
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.fragment_series, container, false)

        // The `!!` throws if the fragment was created without arguments; a missing name falls back
        // to the localized in-series title.
        val seriesShortName = arguments!!.getString(Args.SHORT_NAME.name, null)
        val seriesName = arguments!!.getString(Args.NAME.name, getString(R.string.title_bookshelf_contents_in_series))
        (root.findViewById(R.id.series_title) as TextView?)?.text = "$seriesShortName $seriesName"

        // The cast throws if the layout lacks the editor container, but each button below is
        // optional and is simply left unwired if absent.
        editorView = root.findViewById(R.id.bookshelves_editor_container) as ViewGroup
        editorView
            .findViewById<View?>(R.id.editor_select_all)
            ?.setOnClickListener(com.talbeza.android.sh_jojo.bookshelf.fragment.SelectAllListener(this))

        editorView
            .findViewById<View?>(R.id.editor_delete_selection)
            ?.setOnClickListener(com.talbeza.android.sh_jojo.bookshelf.fragment.DeleteSelectionListener(this))

        editorView
            .findViewById<View?>(R.id.editor_deselect_all)
            ?.setOnClickListener(com.talbeza.android.sh_jojo.bookshelf.fragment.DeselectAllListener(this))

        // The default of -1 makes a missing ID take the same path as a negative one.
        val seriesId = arguments!!.getLong(Args.ID.name, -1)
        if (seriesId < 0) {
            // No valid series: leave this screen again
            val pf = parentFragment
            // Pops from the parent's child manager when nested, otherwise from this fragment's own
            // manager.
            val fragmentManager = pf?.childFragmentManager ?: fragmentManager
            fragmentManager!!.popBackStack()
            val activity = getActivity()
            if (activity is BookshelvesActivity) {
                // Steps the activity's action bar mode as if Back were pressed, then redraws its
                // views.
                activity.actionBarMode = activity.actionBarMode.backButtonClicked()
                activity.actionBarMode!!.applyToViews((activity as BookshelvesActivity?)!!)
            }
        } else {
            val childFragmentManager = getChildFragmentManager()
            val fragmentTransaction = childFragmentManager.beginTransaction()
            val resources = getResources()
            val bundle = Bundle()
            // The child reads the series ID under this key, plus a screen name for reader
            // analytics.
            bundle.putLong(SeriesBookshelfFragment.showingSeriesKey, seriesId)
            bundle.putString(
                GenericBookshelfListFragment.Args.READER_ANALYTICS_SCREEN_NAME.name,
                resources.getString(R.string.screen_name_contents_in_series)
            )
            val seriesBookshelfFragment = SeriesBookshelfFragment()
            seriesBookshelfFragment.setArguments(bundle)
            // Replacing rather than adding keeps a single series list in the frame each time the
            // view is created.
            fragmentTransaction.replace(
                R.id.content_frame,
                seriesBookshelfFragment
            )
                .commit()
        }

        return root
    }

    /**
     * Children that do not implement BookshelfContentListener are skipped.
     */
    override fun onBookIdSelected(bookId: Long) {
        for (fragment in getChildFragmentManager().getFragments()) {
            if (fragment is BookshelfContentListener) {
                (fragment as BookshelfContentListener).onBookIdSelected(bookId)
            }
        }
    }

    override fun onBookChanged(bookId: Long, contentType: ContentType) {
        for (fragment in getChildFragmentManager().getFragments()) {
            if (fragment is BookshelfContentListener) {
                (fragment as BookshelfContentListener).onBookChanged(bookId, contentType)
            }
        }
    }

    override fun onBookRemoved(bookId: Long, contentType: ContentType) {
        for (fragment in getChildFragmentManager().getFragments()) {
            if (fragment is BookshelfContentListener) {
                (fragment as BookshelfContentListener).onBookRemoved(bookId, contentType)
            }
        }
    }

    /**
     * Each constant's `name` is used as a Bundle key for the fragment's arguments.
     */
    enum class Args {
        NAME,
        ID,
        SHORT_NAME
    }

    companion object
}

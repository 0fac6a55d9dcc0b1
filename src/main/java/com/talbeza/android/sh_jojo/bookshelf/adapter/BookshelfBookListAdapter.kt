/*
 * Binds a list of Series entries to RecyclerView cells in one of two layouts: a list row with
 * short name and title, or a grid cell with only a cover. onCreateViewHolder picks the holder
 * class from the view type, and bindItemView fills it in. Selection state is read from the shared
 * MultiSelector by position and item id. A null or missing entry gets a holder whose clicks are
 * disabled and whose views are invisible. Both holder classes keep a flag that, once set, stops
 * applySelection from changing the check mark.
 */
package com.talbeza.android.sh_jojo.bookshelf.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bignerdranch.android.multiselector.MultiSelector
import com.talbeza.android.ebook.bookshelf.model.Series
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.view.CoverableImageView

internal class BookshelfBookListAdapter(
        context: Context,
        items: MutableList<Series?>,
        layout: GenericBookshelfRecyclerAdapter.Layout,
        columnsCount: Int,
        private val recyclerAdapterListener: GenericBookshelfRecyclerAdapter.RecyclerAdapterListener,
        private val selectionChecker: MultiSelector
) : GenericBookshelfRecyclerAdapter<Series?>(context, items, layout, columnsCount) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type must equal the rawValue of some Layout, otherwise first throws
        // NoSuchElementException.
        val layout = GenericBookshelfRecyclerAdapter.Layout.values().first { it.rawValue == viewType }
        return when (layout) {
            GenericBookshelfRecyclerAdapter.Layout.LIST -> {
                val view = layoutInflater.inflate(R.layout.item_bookshelf_booklist_list, parent, false)
                ListViewHolder(view, recyclerAdapterListener, selectionChecker)
            }
            GenericBookshelfRecyclerAdapter.Layout.GRID -> {
                val view = layoutInflater.inflate(R.layout.item_bookshelf_booklist_grid, parent, false)
                GridViewHolder(view, recyclerAdapterListener, selectionChecker)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder made by onCreateViewHolder is a BookshelfViewHolder subclass, so the cast
        // holds for cells created by this adapter.
        bindItemView(holder as GenericBookshelfRecyclerAdapter.BookshelfViewHolder, position)
    }

    override fun bindItemView(holder: GenericBookshelfRecyclerAdapter.BookshelfViewHolder, position: Int) {
        super.bindItemView(holder, position)

        // getOrNull gives null both for a position past the end and for a null entry, and both
        // reach the else branch below.
        val item = items.getOrNull(position)

        if (item != null) {
            // This one flag drives both the check mark visibility and the cover overlay on the
            // badge view.
            val isSelectedFlag = selectionChecker.isSelected(position, getItemId(position))

            when (holder) {
            // 本のタイトルを表示
                is ListViewHolder -> {
                    holder.seriesShortName.text = item.shortName
                    holder.title.text = item.name
                    // Here getThumbnailView returns the selection check image, not the cover, so a
                    // selected row shows its check and an unselected row collapses it with GONE.
                    holder.getThumbnailView().visibility = if (isSelectedFlag) View.VISIBLE else View.GONE
                }
                is GridViewHolder -> {
                    holder.getThumbnailView().visibility = if (isSelectedFlag) View.VISIBLE else View.GONE
                }
            }

            val thumbnailURL = item.thumbnailUrl
            val thumbnailUpdatedAt = item.thumbnailUpdatedAt

            // A cover is loaded only when both the URL and its update time are known; otherwise
            // the grid placeholder drawable is used in either layout.
            if (thumbnailURL != null && thumbnailUpdatedAt != null) {
                loadCoverImage(holder.getBadgeView(), thumbnailURL, thumbnailUpdatedAt)
            } else {
                holder.getBadgeView().setImageResource(R.drawable.bookcover_placeholder_grid)
            }

            (holder.getBadgeView() as? CoverableImageView)?.let {
                it.withCover = isSelectedFlag
            }
        } else {
            // setSelectionIndicator(true) makes isClickDisabled return true and blocks
            // applySelection, and updateSelectionState(false) hides the views while keeping their
            // space.
            holder.apply {
                setSelectionIndicator(true)
                updateSelectionState(false)
            }
        }
    }

    override fun getItemId(position: Int): Long {
        val item = items.getOrNull(position)
        // Missing or null entries all share the id -1.
        return item?.id ?: -1
    }

    internal class ListViewHolder(
            view: View,
            recyclerAdapterListener: GenericBookshelfRecyclerAdapter.RecyclerAdapterListener,
            selectionManager: MultiSelector
    ) : GenericBookshelfRecyclerAdapter.BookshelfViewHolder(view, recyclerAdapterListener, selectionManager) {

        /**
         * Set only by setSelectionIndicator; while true the holder reports clicks disabled and
         * ignores applySelection.
         */
        private var selected = false
        private val thumbnail = view.findViewById(R.id.booklist_list_thumbnail) as ImageView
        val seriesShortName = view.findViewById(R.id.booklist_list_series_short_name) as TextView
        val title = view.findViewById(R.id.booklist_list_title) as TextView
        private val selectionCheck = view.findViewById(R.id.booklist_list_selection_check) as ImageView

        override fun getBadgeView(): ImageView = thumbnail
        override fun getThumbnailView(): ImageView = selectionCheck

        override fun setSelectionIndicator(isAddShelfDummy: Boolean) {
            selected = isAddShelfDummy
        }

        override fun isClickDisabled() = selected

        /**
         * INVISIBLE rather than GONE keeps the row's size, so a hidden row still takes up its
         * place. When the views are shown, the activated state follows whether the selector is in
         * selectable mode.
         */
        override fun updateSelectionState(displayCheck: Boolean) {
            super.updateSelectionState(displayCheck)
            if (displayCheck) {
                for (view in listOf<View>(thumbnail, title, selectionCheck)) {
                    view.visibility = View.VISIBLE
                }
                updateActivatedState(selectionManager.isSelectable)
            } else {
                for (view in listOf<View>(thumbnail, title, selectionCheck)) {
                    view.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Returns true after setting the check visibility, and returns false without touching any
         * view when the setSelectionIndicator flag is set.
         */
        override fun applySelection(selectionStatus: Boolean): Boolean {
            var selectionChanged = false
            if (!selected) {
                if (selectionStatus) {
                    getThumbnailView().visibility = View.VISIBLE
                } else {
                    getThumbnailView().visibility = View.GONE
                }
                selectionChanged = true
            }
            return selectionChanged
        }
    }

    internal class GridViewHolder(
            view: View,
            recyclerAdapterListener: GenericBookshelfRecyclerAdapter.RecyclerAdapterListener,
            selectionManager: MultiSelector
    ) : GenericBookshelfRecyclerAdapter.BookshelfViewHolder(view, recyclerAdapterListener, selectionManager) {

        /**
         * This is the same flag as in ListViewHolder: set by setSelectionIndicator, it disables
         * clicks and applySelection.
         */
        private var selected = false
        private val thumbnail = view.findViewById(R.id.booklist_grid_thumbnail) as ImageView
        private val selectionCheck = view.findViewById(R.id.booklist_grid_selection_check) as ImageView

        override fun getBadgeView(): ImageView = thumbnail
        override fun getThumbnailView(): ImageView = selectionCheck

        override fun setSelectionIndicator(isAddShelfDummy: Boolean) {
            selected = isAddShelfDummy
        }

        override fun isClickDisabled() = selected

        /**
         * Same as the list row but without a title view, so only the cover and the check image are
         * shown or hidden.
         */
        override fun updateSelectionState(displayCheck: Boolean) {
            super.updateSelectionState(displayCheck)
            if (displayCheck) {
                for (view in listOf(thumbnail, selectionCheck)) {
                    view.visibility = View.VISIBLE
                }
                updateActivatedState(selectionManager.isSelectable)
            } else {
                for (view in listOf(thumbnail, selectionCheck)) {
                    view.visibility = View.INVISIBLE
                }
            }
        }

        override fun applySelection(selectionStatus: Boolean): Boolean {
            var selectionChanged = false
            if (!selected) {
                if (selectionStatus) {
                    getThumbnailView().visibility = View.VISIBLE
                } else {
                    getThumbnailView().visibility = View.GONE
                }
                selectionChanged = true
            }
            return selectionChanged
        }
    }
}

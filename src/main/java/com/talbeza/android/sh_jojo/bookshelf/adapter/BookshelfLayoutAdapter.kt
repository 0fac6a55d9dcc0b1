/*
 * Binds bookshelf entries into grid or list rows; each entry is a content summary paired with an
 * optional body, and is chosen by the base adapter's view type. onCreateViewHolder maps the view
 * type back to a Layout and inflates the matching holder. onBindViewHolder hands off to
 * bindItemView, which works out a download percent from progressMap and the body's status, then
 * sets the status badge, progress bar, thumbnail alpha, selection check and cover image. Selection
 * is read from the shared MultiSelector by position and getItemId. Null entries are bound as
 * hidden, click-disabled slots.
 */
package com.talbeza.android.sh_jojo.bookshelf.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.LongSparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bignerdranch.android.multiselector.MultiSelector
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.model.ContentSummary
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.view.CoverableImageView

/**
 * contentリストを読み取り、グリッドまたはリスト形式で出力する。
 */
class BookshelfLayoutAdapter(
    context: Context,
    list: List<Pair<ContentSummary, ContentBody?>?>,
    layout: GenericBookshelfRecyclerAdapter.Layout,
    columnsCount: Int,
    private val listener: GenericBookshelfRecyclerAdapter.RecyclerAdapterListener,
    private val selectionState: MultiSelector,
    private val progressMap: LongSparseArray<Float>
) : GenericBookshelfRecyclerAdapter<Pair<ContentSummary, ContentBody?>?>(context, list, layout, columnsCount) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // first throws NoSuchElementException when no Layout has this rawValue, so the view type
        // must always be one of the Layout raw values.
        val layout = GenericBookshelfRecyclerAdapter.Layout.values().first {
            it.rawValue == viewType
        }
        // The when has no else, so it must name every Layout value; adding a layout needs a new
        // holder branch here.
        return when (layout) {
            Layout.GRID -> {
                val view = layoutInflater.inflate(R.layout.item_bookshelf_booklist_grid, parent, false)
                GridViewHolder(view, listener, selectionState)
            }
            Layout.LIST -> {
                val view = layoutInflater.inflate(R.layout.item_bookshelf_booklist_list, parent, false)
                ListViewHolder(view, listener, selectionState)
            }
        }
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates GridViewHolder or
     * ListViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItemView(holder as BookshelfViewHolder, position)
    }

    override fun bindItemView(holder: GenericBookshelfRecyclerAdapter.BookshelfViewHolder, position: Int) {
        // The base binding runs first, so everything set below overrides it.
        super.bindItemView(holder, position)
        // A null entry or an out-of-range position hides the row's views.
        // setSelectionIndicator(true) then makes isClickDisabled true and makes applySelection
        // refuse, and the method returns before any content is read.
        val (content, body) = items.getOrNull(position) ?: run {
            holder.updateSelectionState(false)
            holder.setSelectionIndicator(true)
            return
        }
        // getItemId gives -1 for empty slots, so the selector sees the same key that the holders
        // test.
        val selected = selectionState.isSelected(position, getItemId(position))
        // ダウンロードステータスの取得
        val progress = progressMap.get(content.id, null)
        // Example values: no body or UNDOWNLOADED gives 0, and FINISHED gives 100. While
        // DOWNLOADING, a reflowable body with progress 0.42 gives 42, and with no progress gives
        // -1, which keeps the bar hidden below. A non-reflowable body with no progress and 3 of 4
        // files done gives 75.
        val downloadStatus = if (body == null) {
            0
        } else when (body.contentDownloadStatus) {
            ContentDownloadStatus.UNDOWNLOADED -> {
                0
            }
            ContentDownloadStatus.DOWNLOADING -> {
                if (body.contentFileFormat.isReflowable) {
                    ProgressToPercent.toPercent(progress)
                } else {
                    DownloadProgressPercent(body).calculatePercent(progress)
                }
            }
            ContentDownloadStatus.FINISHED -> {
                100
            }
        }
        if (holder is ListViewHolder) {
            // Only the list row shows the series short name; a summary that is not a Content (a
            // series' volume to buy) has none.
            holder.seriesShortName.text = (content as? Content)?.series?.shortName
            holder.title.text = content.title
            holder.readingStatusBadge.setBackgroundResource(getStatusIcon(content, body))
            // セレクションポインタの表示非表示可能状態の切り替え
            var selectable = content.isAvailable
            holder.selectable = selectable
            // The bar shows only while downloading, for an available content with a known percent.
            // INVISIBLE keeps the row's space in the list, while the grid uses GONE.
            holder.downloadProgress.visibility = if (body?.contentDownloadStatus == ContentDownloadStatus.DOWNLOADING &&
                selectable && downloadStatus >= 0
            ) View.VISIBLE else View.INVISIBLE
            holder.downloadProgress.progress = downloadStatus
            // The cover is fully opaque only when the content is available and completely
            // downloaded; every other case is dimmed to half.
            if (content.isAvailable) {
                when (body?.contentDownloadStatus) {
                    ContentDownloadStatus.FINISHED -> holder.thumbnail.alpha = 1f
                    else -> holder.thumbnail.alpha = 0.5f
                }
            } else {
                holder.thumbnail.alpha = 0.5f
            }

            // getThumbnailView returns the selection check image, so this shows the check only for
            // selected rows.
            holder.getThumbnailView().visibility = if (selected) View.VISIBLE else View.INVISIBLE
        } else if (holder is GridViewHolder) {
            holder.readingStatusBadge.setBackgroundResource(getStatusIcon(content, body))
            // セレクションポインタの表示非表示可能状態の切り替え
            var selectable = content.isAvailable
            holder.selectable = selectable
            holder.downloadProgress.visibility = if (body?.contentDownloadStatus == ContentDownloadStatus.DOWNLOADING &&
                selectable && downloadStatus >= 0
            ) View.VISIBLE else View.GONE
            holder.downloadProgress.progress = downloadStatus
            if (content.isAvailable) {
                when (body?.contentDownloadStatus) {
                    ContentDownloadStatus.FINISHED -> holder.thumbnail.alpha = 1f
                    else -> holder.thumbnail.alpha = 0.5f
                }
            } else {
                holder.thumbnail.alpha = 0.5f
            }
            holder.getThumbnailView().visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }

        // A cover is loaded only when both the URL and its update time exist, and both are passed
        // to loadCoverImage; otherwise the grid placeholder is shown.
        val thumbnailUrl = content.thumbnailUrl
        val thumbnailUpdatedAt = content.thumbnailUpdatedAt
        if (thumbnailUrl != null && thumbnailUpdatedAt != null) {
            val target = holder.getBadgeView()
            loadCoverImage(target, thumbnailUrl, thumbnailUpdatedAt)
        } else {
            // cover imageがnullの場合のグリッド用デフォルトカバー
            holder.getBadgeView().setImageResource(R.drawable.bookcover_placeholder_grid)
        }

        // 選択状態に応じてカバーを重ねる
        val target = holder.getBadgeView()
        (target as? CoverableImageView)?.withCover = selected
    }

    /**
     * Returns the summary's id, or -1 for a null entry or a position outside the list; the
     * holders' itemId >= 0 checks exclude that same value.
     */
    override fun getItemId(position: Int): Long {
        return items.getOrNull(position)?.let {
            // The !! cannot fail, because let only runs when the entry is non-null.
            items[position]!!.first.id
        } ?: -1
    }

    /**
     * The grid cell uses the thumbnail as its cover, a status badge that opens the viewer
     * directly, a check image for selection and a progress bar. When the private selected flag is
     * set, it blocks clicks, selection changes and badge updates.
     */
    class GridViewHolder(
        view: View,
        listener: GenericBookshelfRecyclerAdapter.RecyclerAdapterListener,
        selectionState: MultiSelector
    ) : GenericBookshelfRecyclerAdapter.BookshelfViewHolder(view, listener, selectionState) {

        /**
         * Set only by setSelectionIndicator; in this adapter that happens for empty slots.
         */
        private var selected = false
        val thumbnail: ImageView = view.findViewById(R.id.booklist_grid_thumbnail)
        val readingStatusBadge: ImageButton = view.findViewById(R.id.booklist_grid_reading_status_badge)
        // セレクションポインタの表示非表示可能状態管理
        var selectable = true
        /**
         * Shown and hidden by bindItemView according to the download state.
         */
        val downloadProgress: ProgressBar = view.findViewById(R.id.booklist_download_progressbar)

        init {
            // グリッドのステータスアイコンはタッチ後直接ビューアを開く
            readingStatusBadge.setOnClickListener { v ->
                v.tag = RecyclerAdapterListener.ViewTag.OPEN_DIRECTLY
                // The tag is set before the callback so the listener can tell a badge tap from a
                // row tap. adapterPosition can be RecyclerView.NO_POSITION while a layout is
                // pending.
                listener.onItemClick(v, adapterPosition)
            }
        }

        override fun getBadgeView(): ImageView {
            return thumbnail
        }

        private val selectionCheck: ImageView = view.findViewById(R.id.booklist_grid_selection_check)
        override fun getThumbnailView(): ImageView {
            return selectionCheck
        }

        /**
         * Stores the flag only; no view visibility changes here.
         */
        override fun setSelectionIndicator(selected: Boolean) {
            this.selected = selected
        }

        override fun isClickDisabled(): Boolean {
            return selected
        }

        /**
         * Showing re-applies the activated state, so the badge is hidden again when
         * selectionManager.isSelectable is true. Hiding also covers the progress bar.
         */
        override fun updateSelectionState(visible: Boolean) {
            super.updateSelectionState(visible)
            if (visible) {
                val allAppearViews = listOf(thumbnail, readingStatusBadge, selectionCheck)
                allAppearViews.forEach { view: View -> view.visibility = View.VISIBLE }
                // The check is made visible along with the others, and then the badge is hidden
                // again while selection mode is on.
                updateActivatedState(selectionManager.isSelectable)
            } else {
                val allDisappearViews = listOf(
                    thumbnail,
                    readingStatusBadge,
                    selectionCheck,
                    downloadProgress
                )
                allDisappearViews.forEach { view: View -> view.visibility = View.INVISIBLE }
            }
        }

        override fun updateActivatedState(activated: Boolean) {
            super.updateActivatedState(activated)
            // Empty or flagged rows are skipped, so their badge keeps whatever visibility was set
            // before.
            if (itemId >= 0 && !selected) {
                if (activated) {
                    readingStatusBadge.visibility = View.INVISIBLE
                } else {
                    readingStatusBadge.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Returns true only when the check was updated; unavailable contents (selectable false
         * from bindItemView) and flagged rows return false and stay unchanged.
         */
        override fun applySelection(visible: Boolean): Boolean {
            if (selectable && !selected) {
                selectionCheck.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                return true
            }
            return false
        }
    }

    /**
     * The list row works like the grid cell and also shows the series short name and the title.
     * Its badge tap, selection flag and check handling behave the same way.
     */
    class ListViewHolder(
        view: View,
        listener: GenericBookshelfRecyclerAdapter.RecyclerAdapterListener,
        selectionState: MultiSelector
    ) : GenericBookshelfRecyclerAdapter.BookshelfViewHolder(view, listener, selectionState) {

        private var selected = false
        val thumbnail: ImageView = view.findViewById(R.id.booklist_list_thumbnail)
        val seriesShortName: TextView = view.findViewById(R.id.booklist_list_series_short_name)
        val title: TextView = view.findViewById(R.id.booklist_list_title)
        val readingStatusBadge: ImageButton = view.findViewById(R.id.booklist_list_reading_status_badge)
        // セレクションポインタの表示非表示可能状態管理
        var selectable = true
        /**
         * Uses the same progress bar id as the grid layout.
         */
        val downloadProgress: ProgressBar = view.findViewById(R.id.booklist_download_progressbar)

        init {
            // リストのステータスアイコンはタッチ後直接ビューアを開く
            readingStatusBadge.setOnClickListener { v ->
                v.tag = RecyclerAdapterListener.ViewTag.OPEN_DIRECTLY
                listener.onItemClick(v, adapterPosition)
            }
        }

        override fun getBadgeView(): ImageView {
            return thumbnail
        }

        private val selectionCheck: ImageView = view.findViewById(R.id.booklist_list_selection_check)

        override fun getThumbnailView(): ImageView {
            return selectionCheck
        }

        override fun setSelectionIndicator(selected: Boolean) {
            this.selected = selected
        }

        override fun isClickDisabled(): Boolean {
            return selected
        }

        /**
         * Unlike the grid holder, this does not call the base updateSelectionState.
         * seriesShortName is in neither list, so it keeps its current visibility.
         */
        override fun updateSelectionState(visible: Boolean) {
            if (visible) {
                val allAppearViews = listOf(
                    thumbnail,
                    title,
                    readingStatusBadge,
                    selectionCheck
                )
                allAppearViews.forEach { view: View -> view.visibility = View.VISIBLE }
                updateActivatedState(selectionManager.isSelectable)
            } else {
                val allDisappearViews = listOf(
                    thumbnail,
                    title,
                    readingStatusBadge,
                    selectionCheck,
                    downloadProgress
                )
                allDisappearViews.forEach { view: View -> view.visibility = View.INVISIBLE }
            }
        }

        override fun updateActivatedState(activated: Boolean) {
            super.updateActivatedState(activated)
            // Same guard as the grid holder: empty slots and flagged rows leave the badge alone.
            if (itemId >= 0 && !selected) {
                if (activated) {
                    readingStatusBadge.visibility = View.INVISIBLE
                } else {
                    readingStatusBadge.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Returns false when nothing was changed, so the caller can tell ignored selections apart.
         */
        override fun applySelection(visible: Boolean): Boolean {
            if (selectable && !selected) {
                selectionCheck.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                return true
            }
            return false
        }
    }
}

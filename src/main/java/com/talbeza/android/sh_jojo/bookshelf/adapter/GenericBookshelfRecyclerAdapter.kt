/*
 * Base RecyclerView adapter for a bookshelf that shows its items as a grid or as a list, and takes
 * the view type from the current layout. Its view holders send each click one of two ways: into
 * multi-selection, where they toggle the selector and the badge cover, or to a listener with the
 * view tagged SELECT. In grid mode the item count is padded up to whole rows, and bindItemView
 * passes a flag that is false for positions past the item list. Cover images load through Picasso,
 * after the Realm-backed store decides whether cached thumbnails must be bypassed.
 */
package com.talbeza.android.sh_jojo.bookshelf.adapter

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.realm.RealmBookshelfStore
import com.talbeza.android.ebook.bookshelf.repository.BookshelfStore
import com.talbeza.android.ebook.common.EbookException
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.util.AppLogger
import com.talbeza.android.sh_jojo.common.view.CoverableImageView
import com.belvitro.view.state.StateListDelegate
import com.bignerdranch.android.multiselector.MultiSelector
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import java.util.Date

/**
 * 本棚表示用アダプター。
 */
abstract class GenericBookshelfRecyclerAdapter<T>
constructor(context: Context, itemList: List<T>, var layout: Layout, var columnsCount: Int)
  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  interface RecyclerAdapterListener {
    enum class ViewTag {
      SELECT, OPEN_DIRECTLY
    }

    fun onItemClick(v: View, position: Int)
  }

  enum class Layout(val rawValue: Int) {
    GRID(0), LIST(1)
  }

  /**
   * Holder whose click handling depends on whether the shared MultiSelector is currently in
   * selectable mode.
   */
  abstract class BookshelfViewHolder(view: View,
                                     private val listener: RecyclerAdapterListener,
                                     val selectionManager: MultiSelector) : StateListDelegate(view, selectionManager), View.OnClickListener {
    /**
     * Clears the state-list backgrounds, and on Lollipop and later the state animators, then
     * registers this holder for clicks on the whole item view.
     */
    init {
      setActivatedBackground(null)
      setNormalBackground(null)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        clearActivatedAnimator()
        clearNormalAnimator()
      }
      view.setOnClickListener(this)
    }

    abstract fun getThumbnailView(): ImageView
    abstract fun getBadgeView(): ImageView
    abstract fun setSelectionIndicator(selected: Boolean)
    abstract fun applySelection(isSelected: Boolean): Boolean
    abstract fun isClickDisabled(): Boolean

    /**
     * Receives false for grid padding cells (see bindItemView); then the indicator is set with
     * true and the badge becomes invisible. Thumbnail clicks are turned off in both cases.
     */
    open fun updateSelectionState(selectionIndicatorVisibility: Boolean) {
      this.setSelectionIndicator(!selectionIndicatorVisibility)
      getThumbnailView().isClickable = false
      getBadgeView().visibility = if (!selectionIndicatorVisibility) View.INVISIBLE else View.VISIBLE
    }

    override fun onClick(v: View) {
      if (!isClickDisabled()) {
        if (selectionManager.isSelectable) {
          // Flips the current selection state; the selector and the badge cover change only when
          // the subclass's applySelection returns true, otherwise the click has no effect.
          val isSelect = !selectionManager.isSelected(adapterPosition, itemId)
          val ret = this.applySelection(isSelect)
          if (ret) {
            selectionManager.setSelected(adapterPosition, itemId, isSelect)
            val selected: Boolean = isSelect
            val imageView: ImageView = getBadgeView()
            if (imageView is CoverableImageView) {
              imageView.withCover = selected
            }
          }
        } else {
          // Tags the view with SELECT before forwarding it, so the listener can read which action
          // triggered the call.
          v.tag = RecyclerAdapterListener.ViewTag.SELECT
          listener.onItemClick(v, adapterPosition)
        }
      }
    }
  }

  val items: List<T> = itemList
  internal val bookshelfRepository: BookshelfStore

  val layoutInflater: LayoutInflater
  val resources: Resources
  private val context: Context

  init {
    this.context = context
    // Each adapter instance creates its own Realm-backed store from the given context.
    bookshelfRepository = RealmBookshelfStore(BookshelfRepository.createRealm(context))
    layoutInflater = LayoutInflater.from(context)
    resources = context.resources
  }

  open fun bindItemView(holder: BookshelfViewHolder, position: Int) {
    // Positions at or past items.size exist only as grid padding, so they pass false.
    holder.updateSelectionState(position < items.size)
    holder.itemView.setBackgroundResource(R.color.white)
  }

  /**
   * Every item in one adapter shares a single type: 0 for GRID, 1 for LIST.
   */
  final override fun getItemViewType(position: Int): Int {
    return layout.rawValue
  }

  fun loadCoverImage(iv: ImageView, path: String, updateDate: Date) {
    // A blank path loads nothing and leaves the image view unchanged.
    if (!path.isBlank()) {
      // The store reports whether the thumbnail for this path needs refreshing for updateDate;
      // resize with height 0 makes Picasso keep the aspect ratio at width 400.
      bookshelfRepository.isUpdateRequired(path, updateDate).done(DoneCallback<Boolean> { shouldClear ->
        val request = Picasso.with(iv.context.applicationContext).load(Uri.parse(path))
            .noFade()
            .resize(400, 0)
            .placeholder(R.drawable.bookcover_placeholder_grid)
        if (shouldClear) {
          // キャッシュを使わずに読み込み直す
          request.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
        }
        request.into(iv, null)
        // Records updateDate for this path only after a cache-bypassing load has been started.
        if (shouldClear) {
          bookshelfRepository.saveThumbnailCache(path, updateDate)
        }
      })
      .fail(FailCallback<EbookException> { error ->
        AppLogger.logWarn("something wrong: ${error.cause}")
      })
    }
  }

  final override fun getItemCount(): Int {
    // Grid count is rounded up to full rows: for example, 7 items in 3 columns give mod 1, so 2
    // are added for a total of 9. columnsCount must be nonzero here.
    return if (layout == Layout.GRID) {
      var count = items.size
      val mod = count % columnsCount
      count += if (mod > 0) columnsCount - mod else 0
      count
    } else {
      // List mode counts only the non-null items.
      items.filterNotNull().size
    }
  }
}

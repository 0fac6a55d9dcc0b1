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
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.util.AppLogger
import com.talbeza.android.sh_jojo.common.view.CoverableImageView
import com.squareup.picasso.o
import com.squareup.picasso.p
import com.squareup.picasso.s
import com.squareup.picasso.w
import java.util.Date

/**
 * 本棚表示用アダプター。
 */
abstract class GenericBookshelfRecyclerAdapter<T>
/**
 * columnsCount divides the item count in GRID layout, so it must be non-zero then.
 */
constructor(context: Context, itemList: List<T>, var layout: Layout, var columnsCount: Int)
  : RecyclerView.Adapter<GenericBookshelfRecyclerAdapter.BookshelfViewHolder>() {

  interface RecyclerAdapterListener {
    enum class ViewTag {
      SELECT, OPEN_DIRECTLY
    }

    fun onItemClick(v: View, position: Int)
  }

  /**
   * rawValue, not ordinal, is what getItemViewType returns.
   */
  enum class Layout(val rawValue: Int) {
    GRID(0), LIST(1)
  }

  abstract class BookshelfViewHolder(view: View,
                                     private val listener: RecyclerAdapterListener,
                                     val selectionManager: com.a.a.a.a_2) : com.a.a.a.e(view, selectionManager), View.OnClickListener {
    init {
      a(null)
      b(null)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        y()
        z()
      }
      view.setOnClickListener(this)
    }

    abstract val thumbnailView: ImageView
    abstract val badgeView: ImageView
    abstract fun setSelectionIndicator(selected: Boolean)
    abstract fun applySelection(isSelected: Boolean): Boolean
    abstract val isClickDisabled: Boolean

    /**
     * The indicator receives the negated flag, and the badge is visible only when the flag is
     * true.
     */
    open fun updateSelectionState(selectionIndicatorVisibility: Boolean) {
      this.setSelectionIndicator(!selectionIndicatorVisibility)
      thumbnailView.isClickable = false
      badgeView.visibility = if (!selectionIndicatorVisibility) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Selection changes only when applySelection returns true; the manager and the badge cover
     * stay untouched otherwise.
     */
    override fun onClick(v: View) {
      if (!isClickDisabled) {
        if (selectionManager.a()) {
          val isSelect = !selectionManager.a(d())
          val ret = this.applySelection(isSelect)
          if (ret) {
            if (isSelect) {
              selectionManager.b(d())
            } else {
              selectionManager.a(d(), false)
            }
            val selected: Boolean = isSelect
            val imageView: ImageView = badgeView
            // Only a CoverableImageView badge shows the selection cover.
            if (imageView is CoverableImageView) {
              imageView.setWithCover(selected)
            }
          }
        } else {
          // The tag is set before the callback so the listener can read it from v.
          v.tag = ViewTag.OPEN_DIRECTLY
          listener.onItemClick(v, d())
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
    // Each adapter instance opens its own Realm-backed store.
    bookshelfRepository = RealmBookshelfStore(BookshelfRepository.createRealm(context))
    layoutInflater = LayoutInflater.from(context)
    resources = context.resources
  }

  override fun onBindViewHolder(holder: BookshelfViewHolder, position: Int) {
    // In GRID, positions at or past items.size are padding cells, so their badge stays invisible.
    holder.updateSelectionState(position < items.size)
    holder.itemView.setBackgroundResource(R.color.white)
  }

  final override fun getItemViewType(position: Int): Int {
    return layout.rawValue
  }

  /**
   * A blank path skips loading entirely. Store errors are only logged.
   */
  fun loadCoverImage(iv: ImageView, path: String, updateDate: Date?) {
    if (!path.isBlank()) {
      bookshelfRepository.shouldRefreshCover(path, updateDate).a(org.a.e<Boolean> { shouldClear ->
        val picasso = s.a(iv.context.applicationContext)
        if (path.trim { it <= ' ' }.isEmpty()) {
          throw IllegalArgumentException("Path must not be empty.")
        }
        val creator = w(picasso, Uri.parse(path))
        creator.a = true
        val request = creator.a(400, 0)
        if (!request.c) {
          throw IllegalStateException("Already explicitly declared as no placeholder.")
        }
        if (request.g != null) {
          throw IllegalStateException("Placeholder image already set.")
        }
        request.d_3 = R.drawable.bookcover_placeholder_grid
        if (shouldClear) {
          // キャッシュを使わずに読み込み直す
          val memoryPolicy = o.NO_CACHE ?: throw IllegalArgumentException("Memory policy cannot be null.")
          // The flags are OR'd in, which keeps any policy bits already set on the request.
          request.e_3 = memoryPolicy.c or request.e_3
          val networkPolicy = p.NO_CACHE ?: throw IllegalArgumentException("Network policy cannot be null.")
          request.f = networkPolicy.d or request.f
        }
        request.a(iv, null)
        // The cover is marked refreshed only after the uncached load has been issued.
        if (shouldClear) {
          bookshelfRepository.markCoverRefreshed(path, updateDate)
        }
      })
      .a(org.a.g<BaseException> { error ->
        AppLogger.logWarn("something wrong: ${error.cause}")
      })
    }
  }

  final override fun getItemCount(): Int {
    // Rounds up to a full row, e.g. 10 items with 4 columns gives 12 (mod 2, plus 2).
    return if (layout == Layout.GRID) {
      var count = items.size
      val mod = count % columnsCount
      count += if (mod > 0) columnsCount - mod else 0
      count
    } else {
      // LIST counts only non-null items.
      items.filterNotNull().size
    }
  }
}

/*
 * Base for bookshelf screens that have an edit mode. setEnabled drives everything: it slides
 * editorView in or out, tells child BookshelfListener fragments that editing started or ended, and
 * on exit re-applies the sort key of every GenericBookshelfListFragment inside each
 * AbstractEditableBookshelfFragment held by the parent fragmentManager. The two animations are
 * loaded in onCreateView. Subclasses must also assign editorView before setEnabled is first
 * called, or the lateinit access throws. findCurrentTitle reads the label of the first added,
 * visible child that implements Labeled, and is null otherwise.
 */
package com.talbeza.android.sh_jojo.bookshelf.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.sh_jojo.Enableable
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.BookshelfListener
import com.talbeza.android.sh_jojo.common.Labeled

/**
 * 編集モードを持つ本棚画面に共通のUIを提供します。
 */
abstract class AbstractEditableBookshelfFragment : Fragment(), Enableable {

    /**
     * Edit-mode flag returned by isEnabled. It is changed only through setEnabled.
     */
    private var editing = false
    /**
     * Must be set by the subclass before setEnabled runs, or UninitializedPropertyAccessException
     * is thrown.
     */
    lateinit var editorView: ViewGroup
    lateinit var fromOutsideToBottom: Animation
    lateinit var fromBottomToOutside: Animation

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            super.onCreateView(inflater, container, savedInstanceState).also {
                // Loaded again on every view creation, after the superclass has built the view, so
                // setEnabled needs a view to have been created first.
                fromOutsideToBottom = AnimationUtils.loadAnimation(context, R.anim.view_bottom_in)
                fromBottomToOutside = AnimationUtils.loadAnimation(context, R.anim.view_bottom_out)
            }

    override fun isEnabled() = editing

    override fun setEnabled(enabled: Boolean) {
        // The old value is captured first so the slide plays only on a real change. Calling
        // setEnabled(true) twice animates once but still sets VISIBLE and notifies children both
        // times.
        val wasEnabled = editing
        editing = enabled

        editorView.let {
            if (wasEnabled != enabled) {
                it.startAnimation(if (enabled) fromOutsideToBottom else fromBottomToOutside)
            }
            it.visibility = if (enabled) View.VISIBLE else View.GONE
        }
        // Entering edit mode calls onEditStarted on each BookshelfListener child, and leaving calls
        // onEditEnded. Other children are skipped.
        childFragmentManager.fragments?.forEach {
            val listener = it as? BookshelfListener
            if (enabled) listener?.onEditStarted() else listener?.onEditEnded()
        }
        // The parent's fragment list includes this fragment, so its own list children are
        // re-sorted along with those of sibling bookshelves.
        if (!enabled) {
            // 編集モード終了時、各本棚一覧に現在のソート順を適用し直す
            fragmentManager?.fragments
                    ?.filter { it is AbstractEditableBookshelfFragment }
                    ?.forEach { bookshelfFragment ->
                        bookshelfFragment.childFragmentManager?.fragments
                                ?.filter { it is GenericBookshelfListFragment }
                                ?.forEach { (it as GenericBookshelfListFragment).updateSortOrder(it.sortKey) }
                    }
        }
    }

    /**
     * [childFragmentManager]から現在visibleなPageFragmentを探し、ラベルを取得します。
     * @return　表示中の本棚ラベル
     */
    fun findCurrentTitle(): String? =
            childFragmentManager?.fragments
                    ?.firstOrNull { it.isAdded && it.isVisible }
                    ?.let { it as? Labeled }
                    ?.label


    /**
     * @param updatedContentId 変更した本のID
     */
    abstract fun onBookChanged(updatedContentId: Long, changedBookType: ContentType)

    /**
     * @param deletedContentId 削除した本のID
     */
    abstract fun onBookRemoved(deletedContentId: Long, deletedBookType: ContentType)

    abstract fun onBookIdSelected(contentId: Long)
}

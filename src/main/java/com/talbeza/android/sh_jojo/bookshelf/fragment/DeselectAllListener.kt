package com.talbeza.android.sh_jojo.bookshelf.fragment

import android.support.v4.app.Fragment
import android.view.View
import com.talbeza.android.sh_jojo.bookshelf.BookshelfListener

/**
 * On click, calls onDeselectAll on each BookshelfListener child of the fragment. Does nothing if
 * the list is null.
 */
internal class DeselectAllListener(private val fragment: SeriesFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val fragments: MutableList<Fragment>? = fragment.childFragmentManager.fragments
        if (fragments != null) {
            for (f in fragments) {
                if (f is BookshelfListener) f.onDeselectAll()
            }
        }
    }
}

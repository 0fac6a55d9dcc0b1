/*
 * Stores bookshelf display settings per screen: the adapter layout and the content sort key, each
 * read and written by ScreenName.
 */
package com.talbeza.android.sh_jojo.bookshelf

import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.sh_jojo.bookshelf.adapter.GenericBookshelfRecyclerAdapter

interface ViewModeRepository {
    fun getLayout(type: ScreenName): GenericBookshelfRecyclerAdapter.Layout
    fun setLayout(type: ScreenName, layout: GenericBookshelfRecyclerAdapter.Layout)
    fun getSortKey(type: ScreenName): ContentSortKey
    fun setSortKey(type: ScreenName, sort: ContentSortKey)
    /**
     * Each screen carries a fixed integer rawValue from 0 to 2.
     */
    enum class ScreenName(val rawValue: Int) {
        ALL_CONTENTS(0),
        SERIES_LIST(1),
        IN_SERIES(2)
    }
}

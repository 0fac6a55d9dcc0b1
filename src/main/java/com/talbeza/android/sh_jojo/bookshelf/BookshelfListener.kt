package com.talbeza.android.sh_jojo.bookshelf

/**
 * Callbacks for showing all, selecting all, deselecting all, changing layout, and refreshing.
 */
interface BookshelfListener {
    fun onShowAll()
    fun onSelectAll()
    fun onDeselectAll()
    fun onLayoutChanged()
    fun onRefresh()
}

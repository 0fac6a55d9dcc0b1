package com.talbeza.android.sh_jojo.bookshelf

/**
 * Callbacks for showing all, selecting all, changing sort or layout, and refreshing.
 */
interface BookshelfListener {
    fun onShowAll()
    fun onSelectAll()
    fun onSortChanged()
    fun onLayoutChanged()
    fun onRefresh()
}

package com.talbeza.android.sh_jojo.bookshelf

/**
 * Callbacks for switching view, changing sort or layout, and refreshing.
 */
interface BookshelfListener {
    fun onShowAll()
    fun onShowSeries()
    fun onSortChanged()
    fun onLayoutChanged()
    fun onRefresh()
}

package com.talbeza.android.sh_jojo.bookshelf

/**
 * Callbacks for showing all, selecting all, deselecting all, deleting the selection, and refreshing.
 */
interface BookshelfListener {
    fun onShowAll()
    fun onSelectAll()
    fun onDeselectAll()
    fun onDeleteSelection()
    fun onRefresh()
}

package com.talbeza.android.sh_jojo.bookshelf

/**
 * Bookshelf editor callbacks: editing started, select all, deselect all, delete the selection,
 * and editing ended.
 */
interface BookshelfListener {
    fun onEditStarted()
    fun onSelectAll()
    fun onDeselectAll()
    fun onDeleteSelection()
    fun onEditEnded()
}

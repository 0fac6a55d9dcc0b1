package com.talbeza.android.sh_jojo.bookshelf

/**
 * Receives search query changes and select-all, delete and refresh requests.
 */
interface ContentEventListener {
    fun onQueryChanged(query: String)
    fun onSelectAll()
    fun onDeleteRequested()
    fun onRefreshRequested()
}

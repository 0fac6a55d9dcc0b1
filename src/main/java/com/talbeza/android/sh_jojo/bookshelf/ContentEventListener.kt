package com.talbeza.android.sh_jojo.bookshelf

/**
 * Receives search query changes and reload, delete and refresh requests.
 */
interface ContentEventListener {
    fun onQueryChanged(query: String)
    fun onReloadRequested()
    fun onDeleteRequested()
    fun onRefreshRequested()
}

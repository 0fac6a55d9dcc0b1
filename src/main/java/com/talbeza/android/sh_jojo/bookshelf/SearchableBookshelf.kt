package com.talbeza.android.sh_jojo.bookshelf

/**
 * A bookshelf screen holding a search bar: its lists read the query typed there.
 */
interface SearchableBookshelf {
    fun currentQuery(): String?
}

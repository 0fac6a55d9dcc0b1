package com.talbeza.android.sh_jojo.bookshelf.fragment

import com.talbeza.android.ebook.common.ContentType

/**
 * A list of one series' contents, told about a book the reader screen selected, changed or finished.
 */
interface BookshelfContentListener {
    fun onBookIdSelected(id: Long)
    fun onBookChanged(id: Long, type: ContentType)
    fun onBookRemoved(id: Long, type: ContentType)
}

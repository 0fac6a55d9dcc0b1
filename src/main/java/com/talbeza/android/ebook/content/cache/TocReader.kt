/*
 * Returns an EPUB's table-of-contents items, empty when navigation or the toc list is absent.
 */
package com.talbeza.android.ebook.content.cache

import com.talbeza.util.epub.Book
import com.talbeza.util.epub.EpubContainer

object TocReader {

    fun getToc(epub: EpubContainer): List<Book.NavItem> {
        return epub.navigation?.getNavListByType("toc")?.items.orEmpty().toList()
    }
}

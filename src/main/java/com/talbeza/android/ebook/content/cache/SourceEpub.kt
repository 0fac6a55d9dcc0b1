/*
 * An EPUB container whose read failures can be reported to a listener.
 */
package com.talbeza.android.ebook.content.cache

import com.talbeza.util.epub.EpubContainer

interface SourceEpub: EpubContainer {

    fun setListener(listener: FailureCallback)
}

/*
 * Builds a label from the series short name, three spaces, the order in series, then 話.
 */
package com.talbeza.android.sh_jojo.epub

import com.talbeza.android.ebook.bookshelf.model.Content

fun contentLabel(content: Content): String {
    val series = content.series
    val text = "${series?.shortName}   ${content.orderInSeries}"
    return text + "話"
}

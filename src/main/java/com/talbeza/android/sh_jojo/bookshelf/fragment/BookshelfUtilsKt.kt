/*
 * Small helpers for bookshelf item lists of (summary, body) pairs: lookup by content id,
 * download-state checks on a body, and search-text trimming.
 */
package com.talbeza.android.sh_jojo.bookshelf.fragment

import com.talbeza.android.ebook.bookshelf.model.ContentSummary
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.body.ContentBody
import kotlin.Pair
import kotlin.collections.IndexedValue

/**
 * Null entries and null summaries never match. Example: [null, (id 7, body)] searched for 7 gives
 * IndexedValue(1, that pair). No match gives null.
 */
fun <S : ContentSummary?> List<Pair<S, ContentBody?>?>.indexOfPairById(id: Long): IndexedValue<Pair<S, ContentBody?>>? {
    val pair = firstOrNull { it?.first?.id == id }
    pair ?: return null
    return IndexedValue(indexOf(pair), pair)
}

/**
 * The constant is on the left, so a body whose status is null reads as not undownloaded rather
 * than throwing.
 */
val ContentBody.isUndownloaded get() = ContentDownloadStatus.UNDOWNLOADED == contentDownloadStatus

val ContentBody.isDownloading get() = ContentDownloadStatus.DOWNLOADING == contentDownloadStatus

/**
 * The search text as the bookshelf queries take it: surrounding blanks dropped.
 */
fun normalizeQuery(query: String?): String? = query?.trim()

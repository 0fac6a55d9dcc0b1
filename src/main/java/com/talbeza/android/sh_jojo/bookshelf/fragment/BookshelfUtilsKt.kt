package com.talbeza.android.sh_jojo.bookshelf.fragment

import com.talbeza.android.ebook.bookshelf.model.ContentSummary
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.body.ContentBody
import kotlin.Pair
import kotlin.collections.IndexedValue

/**
 * Returns the first entry whose summary has the given id, with its index, or null if none matches.
 * Null entries never match.
 */
fun List<Pair<ContentSummary?, ContentBody?>?>.indexOfPairById(id: Long): IndexedValue<Pair<ContentSummary?, ContentBody?>>? {
    val pair = firstOrNull { it?.first?.id == id }
    pair ?: return null
    return IndexedValue(indexOf(pair), pair)
}

val ContentBody.isUndownloaded get() = ContentDownloadStatus.UNDOWNLOADED == contentDownloadStatus

val ContentBody.isDownloading get() = ContentDownloadStatus.DOWNLOADING == contentDownloadStatus

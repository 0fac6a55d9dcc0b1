/*
 * Picks the badge drawable for a bookshelf entry from its availability, its body's download state
 * and, for Content summaries, its reading progress. Unavailable entries always get the not-bought
 * icon. A missing body or status is treated like UNDOWNLOADED, and only a fully downloaded body
 * gets a reading-status icon.
 */
package com.talbeza.android.sh_jojo.bookshelf.adapter

import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.model.ContentSummary
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.sh_jojo.R

/**
 * 購入・ダウンロード・読書状態に応じたステータスアイコンを返す
 */
fun getStatusIcon(
    summary: ContentSummary,
    body: ContentBody?
): Int {
    if (!summary.isAvailable) {
        return R.drawable.reading_status_not_bought
    } else if (body?.contentDownloadStatus == null) {
        // Only a Content carries reading progress, so other summaries never get the
        // finished-not-downloaded icon.
        val icon = if (summary is Content && summary.readingProgressStatus == ReadingProgressStatus.FINISHED) {
            R.drawable.reading_status_finished_not_downloaded
        } else {
            R.drawable.reading_status_not_downloaded
        }
        return icon
    } else {
        // Reaching this branch means neither body nor its status is null, so the when covers the
        // three download states directly.
        val icon = when (body.contentDownloadStatus) {
            ContentDownloadStatus.UNDOWNLOADED -> {
                if (summary is Content && summary.readingProgressStatus == ReadingProgressStatus.FINISHED) {
                    R.drawable.reading_status_finished_not_downloaded
                } else {
                    R.drawable.reading_status_not_downloaded
                }
            }
            ContentDownloadStatus.DOWNLOADING -> {
                R.drawable.reading_status_downloading
            }
            ContentDownloadStatus.FINISHED -> {
                // Non-Content summaries count as unread, and any reading status other than the
                // three listed also falls back to the unread icon.
                val readStat = if (summary is Content) summary.readingProgressStatus else ReadingProgressStatus.UNREAD
                when (readStat) {
                    ReadingProgressStatus.UNREAD -> {
                        R.drawable.reading_status_unread
                    }
                    ReadingProgressStatus.READING -> {
                        R.drawable.reading_status_reading
                    }
                    ReadingProgressStatus.FINISHED -> {
                        R.drawable.reading_status_finished
                    }
                    else -> R.drawable.reading_status_unread
                }
            }
        }
        return icon
    }
}

/*
 * Common read-only view of a book entry, implemented by owned Content and by RecommendedContent so
 * either can be shown in the same lists.
 */
package com.talbeza.android.ebook.bookshelf.model

import com.talbeza.android.ebook.common.ContentFormat

import java.util.Date

interface ContentSummary {
    val id: Long
    val isAvailable: Boolean
    val title: String?
    val thumbnailUrl: String?
    val thumbnailUpdatedAt: Date?
    val orderInSeries: Int
    val format: ContentFormat?
}

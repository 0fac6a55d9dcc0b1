/*
 * Sort orders of the bookshelf, one per criterion.
 */
package com.talbeza.android.ebook.bookshelf

/**
 * 本棚の並び順
 */
enum class ContentSortKey {
    BY_LAST_READ_AT,
    BY_BOUGHT_AT,
    BY_TITLE,
    BY_ORDER_IN_SERIES
}

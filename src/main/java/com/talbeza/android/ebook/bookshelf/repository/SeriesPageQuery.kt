/*
 * Holds the sort, keyword and paging parameters for a series lookup, with value equality and
 * hashing over those four fields.
 */
package com.talbeza.android.ebook.bookshelf.repository

import com.talbeza.android.ebook.bookshelf.ContentSortKey

class SeriesPageQuery private constructor(var sortKey: ContentSortKey, var keyword: String) {
  /**
   * This is the only public constructor: keyword starts empty and can be changed later through its
   * var.
   */
  constructor(sortKey: ContentSortKey) : this(sortKey, "")

  /**
   * A no-argument form that defaults the sort key to BY_LAST_READ_AT.
   */
  private constructor() : this(ContentSortKey.BY_LAST_READ_AT, "")

  /**
   * offset and limit start at 0 and are set after construction.
   */
  var offset = 0
  var limit = 0
  override fun equals(o: Any?): Boolean {
    if (this === o) return true
    if (o !is SeriesPageQuery) return false
    return this.sortKey == o.sortKey &&
        this.keyword == o.keyword &&
        this.offset == o.offset &&
        this.limit == o.limit
  }

  override fun hashCode(): Int {
    var result = sortKey.hashCode()
    result = 31 * result + keyword.hashCode()
    result = 31 * result + offset
    result = 31 * result + limit
    return result
  }

  override fun toString(): String {
    return "FindSeriesCondition(sortKey=${sortKey}, keyword=${keyword}, offset=${offset}, limit=${limit})"
  }
}

/*
 * Holds the sort, filter and paging parameters for a contents lookup. It has value equality over
 * all six fields, so equal queries compare and hash alike.
 */
package com.talbeza.android.ebook.bookshelf.repository

import com.talbeza.android.ebook.bookshelf.ContentSortKey

class BookshelfQuery(
  var sortKey: ContentSortKey,
  var seriesId: Long? = null,
  keyword: String? = "",
  var limit: Int = 0
) {
  /**
   * A null keyword passed to the constructor becomes an empty string, so this property is never
   * null.
   */
  var keyword: String = keyword ?: ""

  /**
   * offset and id are not constructor parameters and must be set after construction. Both take
   * part in equals and hashCode.
   */
  var offset = 0
  var id: Long? = null

  override fun equals(o: Any?): Boolean {
    if (this === o) return true
    if (o !is BookshelfQuery) return false
    return this.sortKey == o.sortKey &&
        this.seriesId == o.seriesId &&
        this.keyword == o.keyword &&
        this.offset == o.offset &&
        this.limit == o.limit &&
        this.id == o.id
  }

  /**
   * Combines the same fields as equals with the multiplier 31, so equal queries get equal hashes.
   * Changing any field afterwards changes the hash.
   */
  override fun hashCode(): Int {
    var result = sortKey.hashCode()
    result = 31 * result + (seriesId?.hashCode() ?: 0)
    result = 31 * result + keyword.hashCode()
    result = 31 * result + offset
    result = 31 * result + limit
    result = 31 * result + (id?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "FindContentCondition(sortKey=${sortKey}, seriesId=${seriesId}, keyword=${keyword}, offset=${offset}, limit=${limit}, id=${id})"
  }
}

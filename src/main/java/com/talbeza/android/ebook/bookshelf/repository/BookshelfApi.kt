package com.talbeza.android.ebook.bookshelf.repository

import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.entities.PaginatedEntities
import org.a.k
import java.util.Date

interface BookshelfApi {
  fun upsert(content: Content): k<Content, BaseException, Unit>
  fun fetchByIds(ids: List<Long>): k<List<Content>, BaseException, Unit>
  /**
   * The Date in the pair may be null; ContentsSyncSource adds deleted IDs only when it is present.
   */
  fun fetchPage(headId: Long, size: Int): k<Pair<PaginatedEntities<Content>, Date?>, BaseException, Unit>
}

/*
 * Declares the remote bookshelf calls, each returning a jdeferred Promise that fails with
 * BaseException. fetchPage yields one page of contents plus an optional Date, which
 * ContentsSyncSource checks before merging deleted ids.
 */
package com.talbeza.android.ebook.bookshelf.repository

import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.entities.PaginatedEntities
import org.jdeferred.Promise
import java.util.Date

interface BookshelfApi {
  fun upsert(content: Content): Promise<Content, BaseException, Unit>
  fun fetchByIds(ids: List<Long>): Promise<List<Content>, BaseException, Unit>
  fun fetchPage(headId: Long, size: Int): Promise<Pair<PaginatedEntities<Content>, Date?>, BaseException, Unit>
}

/*
 * Declares local storage access for contents and series, where every method may throw
 * DatabaseException. The sync sources call save and getDeletedIds from background tasks.
 * findContents and findSeries take the query objects and return counted results.
 */
package com.talbeza.android.ebook.bookshelf.repository

import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.model.Series
import com.talbeza.android.ebook.common.DatabaseException
import com.talbeza.android.ebook.common.entities.CountedEntities

interface BookshelfDao {
  @Throws(DatabaseException::class)
  fun save(contents: List<Content>)
  @Throws(DatabaseException::class)
  fun findEntry(id: Long): Content?
  @Throws(DatabaseException::class)
  fun findContents(query: BookshelfQuery): CountedEntities<Content>
  @Throws(DatabaseException::class)
  fun getDeletedIds(): List<Long>
  @Throws(DatabaseException::class)
  fun findSeries(condition: SeriesPageQuery): CountedEntities<Series>
}

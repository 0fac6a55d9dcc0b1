/*
 * Defines persistence for ContentBody records: single and bulk writes and deletes, lookups by id,
 * a total count, and offset-based page reads. pagesOf wraps getPage in an iterable that keeps
 * asking for pages of step size until the reported total count is reached.
 */
package com.talbeza.android.ebook.content.repository

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.entities.CountedEntities
import com.talbeza.android.ebook.content.body.ContentBody

interface ContentStore {
    @Throws(BaseException::class)
    fun insert(body: ContentBody)
    @Throws(BaseException::class)
    fun save(body: ContentBody, replace: Boolean)
    @Throws(BaseException::class)
    fun update(body: ContentBody)
    @Throws(BaseException::class)
    fun deleteById(id: Long)
    @Throws(BaseException::class)
    fun deleteAll(ids: List<Long>)

    @Throws(BaseException::class)
    fun getPage(offset: Int, step: Int): CountedEntities<ContentBody>
    @Throws(BaseException::class)
    fun pagesOf(step: Int): Iterable<CountedEntities<ContentBody>> = PageIterable(this, step)
    @Throws(BaseException::class)
    fun findById(id: Long): ContentBody?
    fun findByIds(ids: List<Long>): List<ContentBody?>
    @Throws(BaseException::class)
    fun count(): Int

    class PageIterable(private val source: ContentStore, private val step: Int) : Iterable<CountedEntities<ContentBody>> {
        override fun iterator(): Iterator<CountedEntities<ContentBody>> = PageIterator(source, step)
    }
    /**
     * Each iteration starts again at offset 0, and a page is only fetched when next is called, so
     * creating the iterable does not touch the store.
     */
    class PageIterator(private val source: ContentStore, private val step: Int) : Iterator<CountedEntities<ContentBody>> {
        private var offset: Int = 0
        private var page: CountedEntities<ContentBody>? = null
        /**
         * Remembers the fetched page so hasNext can compare its totalCount with the advanced
         * offset; with totalCount 25 and step 10, offsets 0, 10 and 20 are read, then 25 > 30
         * fails and iteration stops.
         */
        override fun next(): CountedEntities<ContentBody> = source.getPage(offset, step).also {
            page = it
            offset+=step
        }
        /**
         * Before the first page this is always true, so an empty store still yields one page,
         * whose totalCount of 0 then ends iteration.
         */
        override fun hasNext(): Boolean = page == null || page!!.totalCount > offset
    }
}

/*
 * Wraps another content store and passes every read, save, update and count straight through to
 * it. Before a delete or an insert, it clears the downloaded flag on each of the entry's files,
 * saves that through the wrapped store, and removes the entry's cached folder on disk. A disk
 * failure is rethrown as a storage error before the wrapped store's delete or insert runs.
 */
package com.talbeza.android.ebook.content.cache2

import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.StorageException
import com.talbeza.android.ebook.common.entities.CountedEntities
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.repository.ContentStore

import java.io.File
import java.io.IOException

class CachingRepository(
        private val delegate: ContentStore,
        root: File
) : ContentStore {

    private val directory: CacheDirectory = CacheDirectory(root)

    @Throws(BaseException::class)
    override fun findById(contentId: Long): ContentBody? {
        return delegate.findById(contentId)
    }

    override fun findByIds(contentIds: List<Long>): List<ContentBody?> {
        return delegate.findByIds(contentIds)
    }

    @Throws(BaseException::class)
    override fun getPage(pageNumber: Int, pageSize: Int): CountedEntities<ContentBody> {
        return delegate.getPage(pageNumber, pageSize)
    }

    @Throws(BaseException::class)
    override fun pagesOf(limit: Int): Iterable<CountedEntities<ContentBody>> {
        return delegate.pagesOf(limit)
    }

    @Throws(BaseException::class)
    override fun deleteById(contentId: Long) {
        deleteAll(listOf(contentId))
    }

    /**
     * For each id, the body is looked up, its flags are cleared if it exists, and then its folder
     * is dropped. An IOException stops the loop, so later ids are left untouched and the wrapped
     * store deletes none of them.
     */
    override fun deleteAll(contentIds: List<Long>) {
        try {
            for (id in contentIds) {
                findById(id)?.let { unmarkDownloaded(it) }
                directory.deleteEntry(id)
            }
        } catch (e: IOException) {
            throw StorageException(e)
        }
        delegate.deleteAll(contentIds)
    }


    /**
     * The incoming body's flags are cleared and any leftover folder for its id is wiped before the
     * wrapped insert. A reused id therefore starts with no old files.
     */
    override fun insert(body: ContentBody) {
        try {
            unmarkDownloaded(body)
            directory.deleteEntry(body.contentId)
        } catch (e: IOException) {
            throw StorageException(e)
        }
        delegate.insert(body)
    }

    @Throws(BaseException::class)
    override fun save(body: ContentBody, updateDownloadedFlag: Boolean) {
        delegate.save(body, updateDownloadedFlag)
    }

    @Throws(BaseException::class)
    override fun update(body: ContentBody) {
        delegate.update(body)
    }

    @Throws(BaseException::class)
    private fun unmarkDownloaded(body: ContentBody) {
        for (file in body.files) {
            file.downloaded = false
        }
        save(body, false)
    }

    @Throws(BaseException::class)
    override fun count(): Int {
        return delegate.count()
    }
}

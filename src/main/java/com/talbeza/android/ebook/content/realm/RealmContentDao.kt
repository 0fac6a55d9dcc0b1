/*
 * ContentStore backed by Realm that opens a fresh instance from the given configuration on each
 * call and closes it with use before returning. Reads convert records to ContentBody while the
 * instance is still open, writes run synchronous transactions, and failures surface as
 * StorageException except in findByIds. Insert and update both save with overwrite, and pagesOf
 * hands paging to ContentStore.PageIterable.
 */
package com.talbeza.android.ebook.content.realm

import com.talbeza.android.ebook.common.EbookException
import com.talbeza.android.ebook.common.StorageException
import com.talbeza.android.ebook.common.entities.CountedEntities
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.repository.ContentStore
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.Sort

/**
 * [ContentBody] 用 Realm を使った保存クラス
 */
class RealmContentDao(private val realmConfiguration: RealmConfiguration): ContentStore {
    override fun findById(contentId: Long): ContentBody? {
        try {
            // Conversion happens inside use because Realm objects can't be read once their
            // instance is closed.
            Realm.getInstance(realmConfiguration).use { realm ->
                val query = realm.where(ContentRecord::class.java).equalTo("contentId", contentId)
                return if (query.count() > 0) {
                    query.findFirst().toContentBody()
                } else {
                    null
                }
            }
        } catch (e: Throwable) {
            throw StorageException(e)
        }
    }

    /**
     * Returns one entry per requested id, in the same order. An id gets null when it has no record
     * or its lookup threw, and every entry is null if the instance fails during the loop. Opening
     * the instance sits outside the try, so an error there reaches the caller.
     */
    override fun findByIds(contentIds: List<Long>): List<ContentBody?> {
        val realmInstance = Realm.getInstance(realmConfiguration)
        try {
            realmInstance.use { realm ->
                return contentIds.map {
                    try {
                        val query = realm.where(ContentRecord::class.java).equalTo("contentId", it)
                        if (query.count() > 0) {
                            query.findFirst().toContentBody()
                        } else {
                            null
                        }
                    } catch (e: Throwable) {
                        null
                    }
                }
            }
        } catch (e: Throwable) {
            return contentIds.map { null }
        }
    }

    /**
     * 保存
     */
    override fun save(body: ContentBody, overwrite: Boolean) {
        val record = ContentRecord(body)
        try {
            Realm.getInstance(realmConfiguration).use { realm ->
                realm.executeTransaction(SaveContentTransaction(body, record, overwrite))
            }
        } catch (e: Throwable) {
            throw StorageException(e)
        }
    }

    override fun insert(body: ContentBody) {
        // Same as update: with overwrite true, the record is created when absent.
        return this.save(body, true)
    }

    @Throws(EbookException::class)
    override fun update(body: ContentBody) {
        this.save(body, true)
    }

    /**
     * コンテンツを削除
     * @param contentIds 削除するコンテンツ
     */
    override fun deleteAll(contentIds: List<Long>) {
        try {
            Realm.getInstance(realmConfiguration).use { realm ->
                realm.executeTransaction(DeleteContentsTransaction(contentIds))
            }
        } catch (e: Throwable) {
            throw StorageException(e)
        }
    }

    @Throws(EbookException::class)
    override fun deleteById(id: Long) {
        this.deleteAll(listOf(id))
    }

    /**
     * @param offset         offset
     * @param limit          limit
     * @return ページ内のコンテンツと総数
     */
    override fun getPage(offset: Int, limit: Int): CountedEntities<ContentBody> {
        try {
            Realm.getInstance(realmConfiguration).use { realm ->
                val query = realm.where(ContentRecord::class.java)
                val totalCount = query.count().toInt()
                val sortedQuery = query.findAllSorted("contentId", Sort.ASCENDING)
                // Example: with 10 records, offset 8 and limit 5 give toIndex 10, so the page
                // holds items 8 and 9. Offset 12 also gives toIndex 10, and the check below
                // returns an empty page. totalCount is the full record count on every path, not
                // the page size.
                val toIndex = Math.min(offset+limit, totalCount)
                if (offset < 0 || offset > toIndex) {
                    return CountedEntities(emptyList(), totalCount)
                }
                return CountedEntities(sortedQuery.subList(offset, toIndex).map { it.toContentBody() }, totalCount)
            }
        } catch (e: Throwable) {
            throw StorageException(e)
        }
    }

    @Throws(EbookException::class)
    override fun pagesOf(limit: Int): Iterable<CountedEntities<ContentBody>> {
        return ContentStore.PageIterable(this, limit)
    }

    override fun count(): Int {
        try {
            Realm.getInstance(realmConfiguration).use { realm ->
                return realm.where(ContentRecord::class.java).count().toInt()
            }
        } catch (e: Throwable) {
            throw StorageException(e)
        }
    }
}

/*
 * Reads and writes bookshelf contents and their series in Realm, turning each record into a model
 * and each model back into a record. findContents does the filtering, sorting and paging, and
 * findSeries and findEntry are built on top of it. Each call opens its own Realm instance from the
 * shared configuration and closes it before returning. Any failure is rethrown wrapped in
 * StorageException.
 */
package com.talbeza.android.ebook.bookshelf.realm

import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.model.Series
import com.talbeza.android.ebook.bookshelf.repository.BookshelfDao
import com.talbeza.android.ebook.bookshelf.repository.BookshelfQuery
import com.talbeza.android.ebook.bookshelf.repository.SeriesPageQuery
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.StorageException
import com.talbeza.android.ebook.common.entities.CountedEntities
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmResults
import io.realm.Sort
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import java.util.Date

internal class RealmBookshelfRepository(private val realmConfiguration: RealmConfiguration) : BookshelfDao {

    /**
     * totalCount is the number of matches before paging, so callers can page through results while
     * knowing the full size.
     */
    override fun findContents(query: BookshelfQuery): CountedEntities<Content> {
        val results = mutableListOf<Content>()
        var totalCount = 0
        try {
            Realm.getInstance(realmConfiguration).use {
                var realmQuery = it.where(BookshelfItemRealm::class.java)
                // The id filter and the series filter are each applied only when non-null, and
                // they combine with AND.
                query.id?.also { realmQuery = realmQuery.equalTo("id", it) }
                // This follows the series link, so items without a series never match a series
                // filter.
                query.seriesId?.also { realmQuery = realmQuery.equalTo("series.id", it) }
                // An empty keyword adds no condition, so every item passes.
                if (query.keyword.isNotEmpty()) {
                    val title = query.keyword
                    // タイトル・カナ・著者のいずれかで検索する（カナはひらがなをカタカナに変換して検索）
                    val builder = StringBuilder(title)
                    // The code shifts each hiragana character in U+3041..U+3096 by the fixed
                    // offset to its katakana form. For example, "ほん" becomes "ホン", and any other
                    // characters are kept. Title and creator are matched against the unconverted
                    // keyword.
                    title.toCharArray().forEachIndexed { index, ch ->
                        if (ch in '\u3041'..'\u3096') {
                            builder.setCharAt(index, ch + ('\u30A1' - '\u3041'))
                        }
                    }
                    realmQuery = realmQuery
                        .beginGroup()
                        .contains("title", title)
                        .or()
                        .contains("titleKana", builder.toString())
                        .or()
                        .contains("creator", title)
                        .endGroup()
                }
                // The count is taken before sorting and paging, so it covers every match.
                totalCount = realmQuery.count().toInt()
                val sorted = when (query.sortKey) {
                    ContentSortKey.BY_LAST_READ_AT -> realmQuery.findAllSorted("lastReadAt", Sort.DESCENDING)
                    ContentSortKey.BY_BOUGHT_AT -> realmQuery.findAllSorted("boughtAt", Sort.DESCENDING)
                    // Sorts by series reading, with series id and then order in series breaking
                    // ties.
                    ContentSortKey.BY_TITLE -> realmQuery.findAllSorted(arrayOf("seriesKana", "seriesId", "orderInSeries"),
                            arrayOf(Sort.ASCENDING, Sort.ASCENDING, Sort.ASCENDING))
                    // The single-field overload sorts ascending.
                    ContentSortKey.BY_ORDER_IN_SERIES -> realmQuery.findAllSorted("orderInSeries")
                }
                // A limit of 0 or below returns every match. For example, offset 20, limit 10 and
                // 25 matches give subList(20, 25), which is 5 items. Offset 30 gives toIndex 25,
                // so the result is empty but totalCount is still 25.
                if (query.limit > 0) {
                    val fromIndex = query.offset
                    val toIndex = Math.min(query.limit + query.offset, totalCount)
                    if (fromIndex < 0 || fromIndex > toIndex) {
                        // Guard against subList's IndexOutOfBoundsException
                    } else {
                        sorted.subList(fromIndex, toIndex)
                                .forEach { results.add(it.toBookshelfItem()) }
                    }
                } else {
                    sorted.forEach { results.add(it.toBookshelfItem()) }
                }
            }
        } catch (ex: Throwable) {
            throw StorageException(ex)
        }
        return CountedEntities(results.toList(), totalCount)
    }

    /**
     * Mapping happens before the try block, so errors raised while converting models are not
     * wrapped in StorageException.
     */
    override fun save(entries: List<Content>) {
        val dbItems = mutableListOf<BookshelfItemRealm>()
        entries.forEach { model ->
            val series = model.series
            // A missing series name is stored as "". A null format falls back to the default
            // format's raw value, and a null reading status falls back to 0. Series kana and id
            // are passed as null when the item has no series.
            dbItems.add(BookshelfItemRealm(
                    model.id,
                    series?.let { SeriesRecord(it.id, it.name ?: "", it.shortName, it.kana, it.thumbnailUrl, it.thumbnailUpdatedAt) },
                    model.title,
                    model.titleKana,
                    model.creator,
                    model.version,
                    model.dateOfPublication,
                    model.thumbnailUrl,
                    model.thumbnailUpdatedAt,
                    model.orderInSeries,
                    model.nextContentId,
                    model.format?.rawValue ?: ContentFormat.defaultFormat.rawValue,
                    model.readingProgressStatus?.rawValue ?: 0,
                    model.lastOpenedPosition,
                    model.lastReadAt,
                    model.boughtAt,
                    model.expirationDate,
                    series?.kana,
                    series?.id,
                    model.hasExpired,
                    model.prevContentId,
                    model.advertisement))
        }
        try {
            Realm.getInstance(realmConfiguration).use {
                // copyToRealmOrUpdate updates any object whose primary key matches a stored one.
                // Series records are keyed by id, so a series shared by several items is written
                // once.
                it.executeTransaction(SaveEntriesTransaction(dbItems))
            }
        } catch (ex: Throwable) {
            throw StorageException(ex)
        }
    }

    /**
     * Ids and thumbnail URLs are read before the transaction, which receives these same results.
     */
    override fun getDeletedIds(): List<Long> {
        try {
            return Realm.getInstance(realmConfiguration).use { realm ->
                val expiredItems = realm.where(BookshelfItemRealm::class.java).equalTo("hasExpired", true).findAll()
                val ids = expiredItems.map { it.id }
                val thumbnailUrls = expiredItems.map { it.thumbnailUrl }
                // With no expired items, nothing is deleted and the empty id list is returned.
                if (expiredItems.size > 0) {
                    // 期限切れアイテムを削除し、コンテンツがなくなったシリーズを除去
                    val removedSeriesList =
                            expiredItems.mapNotNull { it.series }.distinct()
                    realm.executeTransaction(SeriesOrphanRemover(expiredItems, removedSeriesList))
                    // 期限切れアイテムのサムネイルを削除したあと、1年以上更新されていないサムネイルキャッシュを削除する
                    val store = RealmBookshelfStore(realmConfiguration)
                    // Errors raised inside the promise callbacks are stored here and rethrown
                    // after the wait, so they reach the outer StorageException wrapper.
                    var callbackError: Throwable? = null
                    val removeUrlPromise = store.removeUrls(thumbnailUrls)
                            .done(DoneCallback<Boolean> {
                                try {
                                    // old = 365 days
                                    val oldDate = Date(Math.max(0, Date().time - 365 * 24 * 60 * 60 * 1000L))
                                    realm.executeTransaction {
                                        it.where(ThumbnailCacheRecord::class.java).lessThan("updatedAt", oldDate).findAll().deleteAllFromRealm()
                                    }
                                } catch (ex: Throwable) {
                                    callbackError = ex
                                }
                            })
                            .fail(FailCallback<StorageException> { localRepositoryException -> callbackError = localRepositoryException })
                    try {
                        // 最大 10 分待つ
                        removeUrlPromise.waitSafely(600000L)
                        callbackError?.let { throw it }
                    } finally {
                        // The store's Realm is closed even when the wait or the rethrow throws.
                        store.realm.close()
                    }
                }
                ids
            }
        } catch (ex: Throwable) {
            throw StorageException(ex)
        }
    }

    override fun findSeries(query: SeriesPageQuery): CountedEntities<Series> {
        val entries = mutableListOf<Series>()
        var totalCount = 0
        try {
            // No limit is passed, so every matching content is loaded, and series come out in the
            // order of the content sort.
            val contents = findContents(BookshelfQuery(query.sortKey, keyword = query.keyword))
            // Items without a series are dropped, and each series is listed once.
            val filteredEntries = contents.entities.mapNotNull { it.series }.distinct()
            totalCount = filteredEntries.size
            if (query.limit > 0) {
                val fromIndex = query.offset
                // Paging follows the same rules as findContents. For example, 3 series with offset
                // 2 and limit 5 give subList(2, 3).
                val toIndex = Math.min(filteredEntries.size, query.offset + query.limit)
                if (fromIndex < 0 || fromIndex > toIndex) {
                    // Guard against subList's IndexOutOfBoundsException
                } else {
                    entries.addAll(filteredEntries.subList(fromIndex, toIndex))
                }
            } else {
                entries.addAll(filteredEntries)
            }
        } catch (ex: Throwable) {
            throw StorageException(ex)
        }
        return CountedEntities(entries.toList(), totalCount)
    }

    override fun findEntry(id: Long): Content? {
        // Returns the first content with this id, or null when none exists.
        return findContents(BookshelfQuery(ContentSortKey.BY_ORDER_IN_SERIES).also { it.id = id }).entities.firstOrNull()
    }

    private class SaveEntriesTransaction(private val entries: List<BookshelfItemRealm>) : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.copyToRealmOrUpdate(entries)
        }
    }

    /**
     * deleteFromRealm() is called on a series only when no item still has that series id. The
     * count runs after results.deleteAllFromRealm() in the same transaction.
     */
    private class SeriesOrphanRemover(private val results: RealmResults<BookshelfItemRealm>, private val seriesRecords: List<SeriesRecord>) : Realm.Transaction {
        override fun execute(realm: Realm) {
            results.deleteAllFromRealm()
            seriesRecords.forEach {
                // The count runs after the deletion, so a series shared by an expired item and a
                // remaining item is kept.
                if (realm.where(BookshelfItemRealm::class.java).equalTo("series.id", it.id).count() == 0L) {
                    it.deleteFromRealm()
                }
            }
        }
    }
}

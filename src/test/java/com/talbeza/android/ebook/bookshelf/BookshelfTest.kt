/*
 * Tests the bookshelf against the StoreServer that StoreTestSupport starts: full and by-id syncs,
 * upload of queued reading states, local queries, thumbnail cache dates and series
 * recommendations. Each test starts from the Realm files that StoreTestSupport.setUp empties. It
 * writes through BookshelfRepository or the store classes, then reads back through a fresh local
 * store from createLocalStore. Every promise is waited on with await, which runs the main looper
 * until the promise settles and fails the test on rejection.
 */
package com.talbeza.android.ebook.bookshelf

import android.app.Application
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.await
import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.bookshelf.api.BookshelfContentRepository
import com.talbeza.android.ebook.bookshelf.api.RecommendedContentRepository
import com.talbeza.android.ebook.bookshelf.loader.ContentsSyncSource
import com.talbeza.android.ebook.bookshelf.realm.RealmBookshelfStore
import com.talbeza.android.ebook.bookshelf.repository.BookshelfQuery
import com.talbeza.android.ebook.bookshelf.repository.SeriesPageQuery
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.CommonConfig
import org.jdeferred.impl.DeferredObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

/** Bookshelf: sync with the store stand-in, the reading-state queue, local queries, thumbnails, recommendations. */
@RunWith(RobolectricTestRunner::class)
class BookshelfTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StoreTestSupport.setUp(app)

    /**
     * Talks to the server directly, both to run a sync source by hand and to read the server's
     * copy of an item.
     */
    private fun remote() = BookshelfContentRepository(BookshelfApiConfiguration.getInstance(), CommonConfig.getPurchaseRepository(app))

    /**
     * Keeps the order the local store returns, so assertions on lists check the sort order and not
     * just membership.
     */
    private fun ids(query: BookshelfQuery) = BookshelfRepository.createLocalStore(app).findContents(query).entities.map { it.id }

    @Test
    fun fullSyncStoresTwoPagesWithTheirSeriesAndDropsExpiredItemAndItsThumbnail() {
        // Stores item 105 locally before the full sync, so the sync has a local item and a cached
        // thumbnail to drop.
        await(BookshelfRepository.syncBooks(listOf(105L), 20, app))
        val thumbnails = RealmBookshelfStore(BookshelfRepository.createRealm(app))
        await(thumbnails.saveThumbnailCache("http://127.0.0.1/thumb/105.jpg", Date(1000)))
        await(BookshelfRepository.syncAll(app))
        val deleted = DeferredObject<List<Long>, BaseException, Unit>()
        // The delete callback resolves the deferred and the error callback rejects it, so await
        // either returns the dropped ids or fails the test.
        ContentsSyncSource(3, remote(), BookshelfRepository.createLocalStore(app))
            .sync(0L, emptySet(), { deleted.resolve(it) }, { deleted.reject(it) })

        assertEquals(listOf(105L), await(deleted))
        assertEquals(setOf(101L, 102L, 103L, 104L), ids(BookshelfQuery(ContentSortKey.BY_LAST_READ_AT)).toSet())
        val series = BookshelfRepository.createLocalStore(app).findSeries(SeriesPageQuery(ContentSortKey.BY_TITLE)).entities
        // Sorted by title, the Latin name comes before the Japanese one.
        assertEquals(listOf("Sea Songs", "星の物語"), series.map { it.name })
        assertNotNull(CommonConfig.getPurchaseRepository(app).getLastServerTime())
        // Once 105 is dropped, its thumbnail entry is gone, so the same URL and date again report
        // that an update is required.
        assertTrue(await(thumbnails.isUpdateRequired("http://127.0.0.1/thumb/105.jpg", Date(1000))))
    }

    @Test
    fun syncBooksStoresTheGivenIdsPageByPage() {
        // A page size of 1 makes the two ids arrive in separate requests, and both still end up
        // stored.
        await(BookshelfRepository.syncBooks(listOf(103L, 104L), 1, app))

        assertEquals(listOf(103L, 104L), ids(BookshelfQuery(ContentSortKey.BY_ORDER_IN_SERIES, 2L)))
    }

    @Test
    fun readingStateQueueIsUploadedAndKeepsWhatTheServerRefused() {
        await(BookshelfRepository.syncBooks(listOf(104L), 20, app))
        val dao = BookshelfRepository.createLocalStore(app)
        // A copy of 104 marked FINISHED with a reading position, plus a second copy with id 999.
        val read = dao.findEntry(104L)!!.copy(readingProgressStatus = ReadingProgressStatus.FINISHED, lastOpenedPosition = "epubcfi(/6/8)")
        dao.save(listOf(read, read.copy(id = 999L)))
        val queue = CommonConfig.getStorageRepository(app)
        await(queue.addResource("request-1", 104L))
        // Both entries are queued, and syncAll below uploads them.
        await(queue.addResource("request-2", 999L))

        await(BookshelfRepository.syncAll(app))

        // Only the 999 entry is left in the queue after the sync.
        assertEquals(listOf(999L), queue.getUpdateRequests().map { it.id })
        // The server's copy of 104 now holds the uploaded status and position, which shows the
        // upload reached it.
        val onServer = await(remote().fetchByIds(listOf(104L))).single()
        assertEquals(ReadingProgressStatus.FINISHED, onServer.readingProgressStatus)
        assertEquals("epubcfi(/6/8)", onServer.lastOpenedPosition)
    }

    @Test
    fun localQueriesBySeriesKeywordSortKeyAndPage() {
        await(BookshelfRepository.syncBooks(listOf(101L, 102L, 103L, 104L), 20, app))

        assertEquals(listOf(101L, 102L), ids(BookshelfQuery(ContentSortKey.BY_ORDER_IN_SERIES, 1L)))
        // A keyword matches the reading "ほしの" as well as text in the title ("物語") or a name
        // ("Ann").
        assertEquals(listOf(101L, 102L), ids(BookshelfQuery(ContentSortKey.BY_ORDER_IN_SERIES, keyword = "ほしの")))
        assertEquals(listOf(101L, 102L), ids(BookshelfQuery(ContentSortKey.BY_ORDER_IN_SERIES, keyword = "物語")))
        assertEquals(listOf(103L, 104L), ids(BookshelfQuery(ContentSortKey.BY_ORDER_IN_SERIES, keyword = "Ann")))
        assertEquals(listOf(101L, 103L, 102L, 104L), ids(BookshelfQuery(ContentSortKey.BY_LAST_READ_AT)))
        assertEquals(listOf(104L, 102L, 103L, 101L), ids(BookshelfQuery(ContentSortKey.BY_BOUGHT_AT)))
        assertEquals(listOf(103L, 104L, 101L, 102L), ids(BookshelfQuery(ContentSortKey.BY_TITLE)))
        // With limit 3 and offset 3 over four items in last-read order, the page holds only the
        // fourth item, 104, while totalCount still counts all 4 matches.
        val page = BookshelfRepository.createLocalStore(app)
            .findContents(BookshelfQuery(ContentSortKey.BY_LAST_READ_AT, limit = 3).apply { offset = 3 })
        assertEquals(listOf(104L), page.entities.map { it.id })
        assertEquals(4, page.totalCount)
    }

    @Test
    fun thumbnailIsUpdatedOnlyWhenItsDateChanges() {
        val store = RealmBookshelfStore(BookshelfRepository.createRealm(app))
        val url = "http://127.0.0.1/thumb/101.jpg"

        // An uncached URL needs an update. After a save with date 1000, the same date needs none,
        // and a different date (2000) needs one again.
        assertTrue(await(store.isUpdateRequired(url, Date(1000))))
        await(store.saveThumbnailCache(url, Date(1000)))
        assertEquals(false, await(store.isUpdateRequired(url, Date(1000))))
        assertTrue(await(store.isUpdateRequired(url, Date(2000))))
    }

    @Test
    fun seriesRecommendationsAreFetched() {
        // Fetches recommendations for series 1. The single result, 106, must have hasSample set.
        val recommended = await(RecommendedContentRepository(BookshelfApiConfiguration.getInstance(),
            CommonConfig.getPurchaseRepository(app)).fetchRecommendations(1L))

        assertEquals(listOf(106L), recommended.map { it.id })
        assertTrue(recommended.single().hasSample)
    }
}

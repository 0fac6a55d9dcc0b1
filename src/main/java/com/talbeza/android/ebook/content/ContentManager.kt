/*
 * Builds the content-layer services from a Context: a fetcher, Realm-backed stores, a book opener
 * and a font downloader. It also runs deletion, sizing and cleanup jobs, with the asynchronous
 * ones on a shared pool of three threads. Every store is opened through createRealm, whose key
 * bytes are the UTF-8 device id followed by the common key. Asynchronous operations return a
 * jdeferred Promise that a worker thread resolves or rejects, so callers attach callbacks instead
 * of blocking.
 */
package com.talbeza.android.ebook.content

import android.content.Context
import android.os.Build
import android.os.Environment
import com.talbeza.android.ebook.bookshelf.ContentSortKey
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.bookshelf.model.Series
import com.talbeza.android.ebook.bookshelf.repository.BookshelfDao
import com.talbeza.android.ebook.bookshelf.repository.BookshelfQuery
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.StorageException
import com.talbeza.android.ebook.common.api.ApiClient
import com.talbeza.android.ebook.common.util.DeviceIdPrefs
import com.talbeza.android.ebook.common.util.EbookLogger
import com.talbeza.android.ebook.content.api.ContentApiProvider
import com.talbeza.android.ebook.content.api.LicenseFetcher
import com.talbeza.android.ebook.content.api.LicenseFetcherKey
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.cache.BookOpener
import com.talbeza.android.ebook.content.cache2.CacheDirectory
import com.talbeza.android.ebook.content.cache2.CachingRepository
import com.talbeza.android.ebook.content.cache2.FontDownloader
import com.talbeza.android.ebook.content.fetch.ContentFetchService
import com.talbeza.android.ebook.content.fetch.ContentFetcher
import com.talbeza.android.ebook.content.fetch.DownloadRegistry
import com.talbeza.android.ebook.content.realm.ContentRealm
import com.talbeza.android.ebook.content.realm.RealmCacheDataStore
import com.talbeza.android.ebook.content.realm.RealmContentDao
import com.talbeza.android.ebook.content.repository.ContentStore
import com.talbeza.android.ebook.content.repository.TaskHandle
import com.talbeza.android.ebook.content.storage.ExternalStorageFinder
import io.realm.Realm
import io.realm.RealmConfiguration
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.Promise
import org.jdeferred.android.AndroidDeferredManager
import org.jdeferred.android.DeferredAsyncTask
import org.jdeferred.impl.DeferredObject
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ContentManager {
    private val threadCount = 3
    /**
     * Shared by the asynchronous delete methods; at most three of their jobs run at once and the
     * rest queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(threadCount)

    fun createFetcher(context: Context): ContentFetcher {
        // Same byte layout as createRealm: the UTF-8 device id followed by the common key.
        val deviceId = DeviceIdPrefs.getDeviceId(context).toByteArray(Charset.forName("UTF-8"))
        val body = LicenseFetcherKey(deviceId + CommonConfig.getCommonKey())
        // Creates the shared provider on first use and reuses it on later calls.
        if (ContentApiProvider.instance == null) {
            ContentApiProvider.instance = ContentApiProvider(ApiClient.getInstance())
        }
        return ContentFetchService(
            LicenseFetcher(
                ContentApiProvider.instance as ContentApiProvider,
                body,
                CommonConfig.getPurchaseRepository(context)
            ), createRepository(context), CommonConfig.dateProvider
        )
    }

    fun createRepository(context: Context): ContentStore {
        return RealmContentDao(createRealm(context))
    }

    /**
     * Wraps dao in a CachingRepository rooted at cacheDirectory, only for the duration of block,
     * and returns whatever block returns.
     */
    fun <T> withRepository(dao: ContentStore, cacheDirectory: File, block: (ContentStore) -> T): T {
        return block(CachingRepository(dao, cacheDirectory))
    }

    /**
     * Any BaseException from opening or querying the store becomes null, which looks the same as
     * an unknown id.
     */
    fun getContent(context: Context, id: Long): ContentBody? {
        return try {
            val dao = createRepository(context)
            dao.findById(id)
        } catch (e: BaseException) {
            null
        }
    }

    fun getContentsWithInfo(context: Context, contents: List<Content>): List<Pair<Content, ContentBody?>> {
        val dao = createRepository(context)
        // Pairs items by position, so result i belongs to contents[i] only if findByIds keeps the
        // input order; zip also truncates to the shorter list.
        return contents.zip(dao.findByIds(contents.map { it.id }))
    }

    /**
     * Deletes only the sample-content folder under the CacheDirectory root, off the calling
     * thread.
     */
    fun deleteContentDirAsync(cacheDir: File): Promise<Unit, BaseException, Unit> {
        val task = object : DeferredAsyncTask<Void, Void, Any?>() {
            override fun doInBackgroundSafe(vararg params: Void): Any? {
                val directory = CacheDirectory(cacheDir)
                val contentDir = ContentDirectory.DirectoryNames.getSampleDirectory(directory.root)
                if (contentDir.exists()) {
                    contentDir.deleteRecursively()
                }
                return Unit
            }
        }

        // Re-exposes the task's outcome as a Promise typed with BaseException; any Throwable from
        // the task is wrapped before the rejection.
        val deferred = DeferredObject<Unit, BaseException, Unit>()
        AndroidDeferredManager(executor).`when`(task)
            .done(DoneCallback<Any?> {
                deferred.resolve(Unit)
            })
            .fail(FailCallback<Throwable> {
                deferred.reject(BaseException(it))
            })
        return deferred
    }

    fun deleteContents(context: Context, cacheDirectory: File, contentIds: List<Long>): Promise<Unit, BaseException, Unit> {
        val deferred = DeferredObject<Unit, BaseException, Unit>()
        executor.submit(Runnable {
            try {
                val dao = createRepository(context)
                withRepository(dao, cacheDirectory) {
                    it.deleteAll(contentIds)
                }
            } catch (e: BaseException) {
                // Rejecting and then returning keeps resolve from running after a failure.
                deferred.reject(e)
                return@Runnable
            }
            deferred.resolve(Unit)
        })
        return deferred
    }

    /**
     * Handles one series at a time; a BaseException on any series stops the loop, so earlier
     * series stay deleted and later ones are left untouched.
     */
    fun deleteContentsOfBookshelves(context: Context, cacheDirectory: File, bookshelfDao: BookshelfDao, bookshelf: List<Series>): Promise<Unit, BaseException, Unit> {
        val deferred = DeferredObject<Unit, BaseException, Unit>()
        executor.submit(Runnable {
            try {
                val descriptor = createRepository(context)
                // Each series is queried with this limit of 60, sorted by last read time, and only
                // the entities that come back are deleted.
                val fetchLimit = 60
                bookshelf.forEach { b ->
                    val entities = bookshelfDao.findContents(
                        BookshelfQuery(
                            ContentSortKey.BY_LAST_READ_AT,
                            b.id,
                            null,
                            fetchLimit                         )
                    ).entities
                    val ids = entities.map { it.id }

                    withRepository(descriptor, cacheDirectory) {
                        it.deleteAll(ids)
                    }
                }
            } catch (e: BaseException) {
                deferred.reject(e)
                return@Runnable
            }
            deferred.resolve(Unit)
        })
        return deferred
    }

    /**
     * Three files with one not downloaded give UNDOWNLOADED; all downloaded, or no files at all,
     * give FINISHED. An unknown id or a failed lookup returns null without writing anything.
     */
    fun updateDownloadStatus(context: Context, id: Long): ContentBody? {
        val store = createRepository(context)
        val content = try {
            store.findById(id) ?: return null
        } catch (e: BaseException) {
            return null
        }
        content.contentDownloadStatus = if (content.files.any { !it.downloaded }) {
            ContentDownloadStatus.UNDOWNLOADED
        } else {
            ContentDownloadStatus.FINISHED
        }
        store.update(content)
        return content
    }

    @Throws(BaseException::class)
    fun deleteContentDirs(cacheDir: File) {
        val directory = CacheDirectory(cacheDir)
        try {
            val sampleDir = ContentDirectory.DirectoryNames.getSampleDirectory(directory.root)
            if (sampleDir.exists()) {
                sampleDir.deleteRecursively()
            }
            val fullDir = ContentDirectory.DirectoryNames.getFullDirectory(directory.root)
            if (fullDir.exists()) {
                fullDir.deleteRecursively()
            }
        } catch (e: IOException) {
            throw BaseException(e)
        }
    }

    /**
     * The transaction deletes every object in the Realm, and use closes the instance even when the
     * transaction throws.
     */
    fun compactRealm(context: Context) {
        Realm.getInstance(createRealm(context)).use {
            it.executeTransaction(RealmCallback)
        }
    }

    /**
     * Resolves the full folder directly under cacheDirectory, not under a CacheDirectory root as
     * the delete methods do.
     */
    fun getContentsDirectory(cacheDirectory: File): File {
        return ContentDirectory.DirectoryNames.getFullDirectory(cacheDirectory)
    }

    fun getSdCardDirectory(context: Context): File? {
        val files: List<File>
        // On API 21 and later, keeps only the app's external dirs that sit on removable storage,
        // dropping null entries; older versions ask ExternalStorageFinder.
        files = if (Build.VERSION.SDK_INT >= 21) {
            context.getExternalFilesDirs(null).filterNotNull().filter { Environment.isExternalStorageRemovable(it) }
        } else {
            ExternalStorageFinder(context).getExternalDirs()
        }
        // Returns the first candidate, or null when there is none.
        return files.firstOrNull()
    }

    @Throws(StorageException::class, BaseException::class)
    fun calculateTotalSize(context: Context): Long {
        val dao = RealmContentDao(createRealm(context))
        return dao.pagesOf(100).fold(0L) { size, entities ->
            size + entities.entities.fold(0L) { s, e ->
                s + e.files.filter { it.downloaded }.fold(0L) { fSize, file ->
                    fSize + file.size
                }
            }
        }
    }

    fun createContentStorage(context: Context): BookOpener {
        return BookOpener(context, RealmCacheDataStore(createRealm(context)))
    }

    private fun createRealm(context: Context): RealmConfiguration {
        val deviceId = DeviceIdPrefs.getDeviceId(context).toByteArray(Charset.forName("UTF-8"))
        return ContentRealm.buildConfiguration(deviceId + CommonConfig.getCommonKey(), context).build()
    }

    /**
     * Cancels each registered download, then swaps in a new empty map in place of the old one.
     */
    fun cancelAllDownloads() {
        DownloadRegistry.INSTANCE.apply {
            EbookLogger.log(this, "cancel all download tasks.")
            for (download in downloads.values) {
                download.cancel()
            }
            downloads = mutableMapOf()
        }
    }

    /**
     * Returns a FontDownloader built on the shared ApiClient.
     */
    fun createDownloadRepository(context: Context): TaskHandle {
        return FontDownloader(
            context,
            ApiClient.getInstance()
        )
    }
}
/**
 * Transaction used by compactRealm; Realm.deleteAll removes every object of every model class.
 */
private object RealmCallback : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.deleteAll()
    }
}

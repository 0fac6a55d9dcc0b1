package com.talbeza.android.ebook.content.realm

import com.talbeza.android.ebook.common.StorageException
import com.talbeza.android.ebook.content.repository.DownloadSource
import io.realm.Realm
import io.realm.RealmConfiguration
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * contentId ごとのキャッシュデータを Realm で保存するクラス
 */
class RealmCacheDataStore(private val realmConfiguration: RealmConfiguration): DownloadSource {
    /**
     * One Realm instance is opened at construction and reused by every call.
     */
    private var realm: Realm = Realm.getInstance(realmConfiguration)

    companion object {
        private val CONTENT_ID = "contentId"
    }

    /**
     * contentId と url を保存
     * @param contentId
     * @param url
     * @return 保存が成功すれば true
     */
    override fun hasFile(contentId: Long, url: String): Promise<Boolean, StorageException, Unit> {
        val deferred = DeferredObject<Boolean, StorageException, Unit>()
        val cacheDataEntity = CacheDataEntity(contentId, url)
        try {
            // The write runs asynchronously, and deferred is returned before it finishes. Its
            // outcome comes through the transaction's onSuccess or CacheDataErrorHandler, and
            // errors thrown while scheduling are caught here.
            val transaction = CacheDataInsertTransaction(cacheDataEntity, deferred)
            realm.executeTransactionAsync(transaction, transaction, CacheDataErrorHandler(deferred))
        } catch (e: Throwable) {
            deferred.reject(StorageException(e))
        }
        return deferred
    }

    /**
     * contentId に紐づく url
     * @param contentId
     * @return contentId を持つならそのデータを、持たないなら null
     */
    override fun getUrl(contentId: Long): Promise<String?, StorageException, Unit> {
        val deferred = DeferredObject<String?, StorageException, Unit>()
        try {
            val query = realm.where(CacheDataEntity::class.java)
            query.equalTo(CONTENT_ID, contentId)
            // A missing row and a row with null cacheData both give null, so callers cannot tell
            // them apart.
            if (query.count() <= 0) {
                deferred.resolve(null)
            } else {
                val result = query.findFirst()
                deferred.resolve(result?.cacheData)
            }
        } catch (e: Throwable) {
            deferred.reject(StorageException(e))
        }
        return deferred
    }
}

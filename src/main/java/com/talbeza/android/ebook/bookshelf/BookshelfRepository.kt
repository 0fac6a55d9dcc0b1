/*
 * Builds the bookshelf Realm configuration and wraps two sync flows in jdeferred promises. Every
 * store here is opened through createRealm, so all of them get the same key. syncBooks hands the
 * given content ids to a BookshelfSyncSource that links a remote repository with a Realm-backed
 * store. syncAll runs a BookshelfSyncTask's SyncCallable on that task's own deferred manager. Both
 * return a DeferredObject that is settled from callbacks, so callers attach done/fail handlers
 * rather than blocking.
 */
package com.talbeza.android.ebook.bookshelf

import android.content.Context
import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.bookshelf.api.BookshelfContentRepository
import com.talbeza.android.ebook.bookshelf.loader.BookshelfSyncSource
import com.talbeza.android.ebook.bookshelf.realm.BookshelfRealmConfig
import com.talbeza.android.ebook.bookshelf.realm.RealmBookshelfRepository
import com.talbeza.android.ebook.bookshelf.repository.BookshelfDao
import com.talbeza.android.ebook.common.BaseException
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.util.DeviceIdPrefs
import io.realm.Realm
import io.realm.RealmConfiguration
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

object BookshelfRepository {
    /**
     * 本棚用の Realm Configuration を作成する
     */
    fun createRealm(context: Context): RealmConfiguration {
        val deviceId = DeviceIdPrefs.getDeviceId(context)
        // The key combines the device id bytes with the common key, so a change to either gives a
        // different key for the configuration.
        val key = RealmKeyGenerator.createKey(deviceId.toByteArray(), CommonConfig.getCommonKey())
        return BookshelfRealmConfig.buildRealmConfiguration(key, context).build()
    }

    /**
     * ローカルの本棚データストアを作成する。
     */
    fun createLocalStore(context: Context): BookshelfDao {
        // Each call builds a new configuration and repository; nothing is cached between calls.
        return RealmBookshelfRepository(createRealm(context))
    }

    /**
     * サーバー側の本棚とローカルの本棚を同期する。
     * @param contentIds 同期するコンテンツのIDリスト
     * @param contractType 同期するコンテンツの契約タイプ
     * @param context Context
     *
     * @return 同期状況を返す Promise
     */
    fun syncBooks(
        contentIds: List<Long>,
        contractType: Int,
        context: Context
    ): Promise<Unit, BaseException, Unit> {
        val repositorySubscriptions = CommonConfig.getPurchaseRepository(context)
        val remoteStore = BookshelfContentRepository(BookshelfApiConfiguration.getInstance(), repositorySubscriptions)

        // 本棚データストアの生成
        val realmConfiguration: RealmConfiguration = createRealm(context)
        val localStore: BookshelfDao = RealmBookshelfRepository(realmConfiguration)

        // 同期ソースの生成
        val syncSource = BookshelfSyncSource(contractType, remoteStore, localStore)

        val deferred = DeferredObject<Unit, BaseException, Unit>()
        // The deferred is returned at once and changes state only when syncSource calls one of
        // these two callbacks.
        syncSource.sync(contentIds, 0, { deferred.resolve(Unit) }, { deferred.reject(it) })
        return deferred
    }

    /**
     * すべての資源と本棚を同期する。
     */
    fun syncAll(context: Context): Promise<Unit, BaseException, Unit> {
        // 同期の実行に必要な Helper の生成
        val resourceUpdater = CommonConfig.getStorageRepository(context)

        val repositorySubscriptions = CommonConfig.getPurchaseRepository(context)
        val remoteStore = BookshelfContentRepository(BookshelfApiConfiguration.getInstance(), repositorySubscriptions)

        // 本棚データストアの生成
        val realmConfiguration = createRealm(context)
        val localStore: BookshelfDao = RealmBookshelfRepository(realmConfiguration)
        // The task reads pending update requests from resourceUpdater and upserts only those whose
        // content is found in localStore.
        val syncTask = BookshelfSyncTask(resourceUpdater, remoteStore, localStore)

        val deferred = DeferredObject<Unit, BaseException, Unit>()
        val onSuccess: () -> Unit = { deferred.resolve(Unit) }
        // Failures that are not a BaseException are wrapped before reaching this, so the promise's
        // fail type always stays BaseException.
        val onError: (BaseException) -> Unit = { deferred.reject(it) }
        // 同期処理を実行し、結果を deferred に渡す
        syncTask.subscriptions.`when`(syncTask.SyncCallable())
            .done(DoneCallback<Unit> { onSuccess() })
            .fail(FailCallback<Throwable> { onError(it as? BaseException ?: BaseException(it)) })
        // Callers get this deferred, not the promise from when(), so they see only the resolved or
        // rejected outcome.
        return deferred
    }

    /**
     * 本棚の Realm の全データを削除するトランザクション
     */
    object BookshelfRealmCallback : Realm.Transaction {
        override fun execute(realm: Realm) {
            // deleteAll removes objects of every type in the Realm this runs against, not only
            // bookshelf entries.
            realm.deleteAll()
        }
    }
}

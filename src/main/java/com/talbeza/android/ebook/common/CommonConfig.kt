/*
 * Holds configuration for the whole process: it sets up the server URL, the common cookie and the
 * API client, keeps the session, login and device state, and builds the encrypted common Realm
 * configuration from the device ID and a common key. setCommonKey has to come before any Realm
 * getter, and setupApiConfiguration has to come before urlParser. clearData first rotates the
 * login-status local ID. Then, on a background thread, it cancels downloads and network calls,
 * clears the bookshelf and common Realms and deletes content folders. Whatever the outcome, it
 * then marks the reset as done.
 */
package com.talbeza.android.ebook.common

import android.content.Context
import android.os.Build
import android.webkit.CookieSyncManager
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.RealmKeyGenerator
import com.talbeza.android.ebook.common.api.ApiClient
import com.talbeza.android.ebook.common.realm.RealmConfigFactory
import com.talbeza.android.ebook.common.realm.RealmResourceUpdater
import com.talbeza.android.ebook.common.realm.RealmSyncTimeStore
import com.talbeza.android.ebook.common.sync.ApiConfig
import com.talbeza.android.ebook.common.sync.ResourceUpdater
import com.talbeza.android.ebook.common.util.DeviceIdPrefs
import com.talbeza.android.ebook.common.webview.EbookWebViewURLParser
import com.talbeza.android.ebook.content.ContentManager
import io.realm.Realm
import io.realm.RealmConfiguration
import org.jdeferred.AlwaysCallback
import org.jdeferred.DoneCallback
import org.jdeferred.FailCallback
import org.jdeferred.Promise
import org.jdeferred.impl.DefaultDeferredManager
import org.jdeferred.impl.DeferredObject
import org.jdeferred.DeferredCallable
import java.io.File
import java.net.URL
import java.util.Calendar

object CommonConfig {

    // 端末IDと組み合わせて共通Realmのパスワードを生成するためのキー
    @Volatile
    private var commonKey: ByteArray? = null

    /**
     * Not volatile, and null until setupApiConfiguration runs, so reading urlParser before that
     * throws.
     */
    private var serverUrl: URL? = null

    @Volatile
    var sessionId: String? = null
        private set

    @Volatile
    var deviceId: String? = null
        private set

    var loggedIn: Boolean = false
        private set

    /**
     * Builds a new parser on each read.
     */
    val urlParser: EbookWebViewURLParser
        get() {
            val url = serverUrl ?: throw IllegalStateException("setupApiConfiguration() before getServerURL()")
            return EbookWebViewURLParser(url)
        }

    /**
     * Defaults to the system clock; getPurchaseRepository hands it to the sync-time store.
     */
    var dateProvider: DateProvider = DateProvider.DateProviderCompanion.SystemDateProvider()
        private set

    fun getPurchaseRepository(context: Context): ApiConfig {
        return RealmSyncTimeStore(buildRealm(context), dateProvider)
    }

    fun getStorageRepository(context: Context): ResourceUpdater {
        return RealmResourceUpdater(buildRealm(context))
    }

    fun getRealm(context: Context): RealmConfiguration {
        return buildRealm(context)
    }

    private fun buildRealm(context: Context): RealmConfiguration {
        val deviceId = DeviceIdPrefs.getDeviceId(context)
        // The configuration key is made of the device ID and the common key, so setCommonKey()
        // must run first or getCommonKey() throws. A new configuration is built on every call.
        val deviceIdKey = RealmKeyGenerator.createKey(deviceId.toByteArray(), getCommonKey())
        return RealmConfigFactory.createConfiguration(deviceIdKey, context).build()
    }

    /**
     *  ダウンロードと通信を中止し、ブックシェルフと共通のRealmデータ、コンテンツを削除する。
     *  ローカルIDは再生成される。
     */
    fun clearData(context: Context, contentFolderPath: File): Promise<Unit, BaseException, Unit> {
        // Marks the reset as unfinished before any work starts; only the always callback sets the
        // flag back to true, so a false flag left behind means a reset never completed.
        DeviceIdPrefs.setResettingDone(context, false)
        // Keeps the current local ID in deviceId before generateLoginStatusLocalId replaces it, so
        // the old value can still be read after the reset.
        CommonConfig.deviceId = DeviceIdPrefs.getLoginStatusLocalId(context)
        DeviceIdPrefs.generateLoginStatusLocalId(context)

        val deferred = DeferredObject<Unit, BaseException, Unit>()
        // DefaultDeferredManager runs the callable on its executor thread, so clearData returns at
        // once with a pending promise.
        DefaultDeferredManager().`when`(object : DeferredCallable<Any?, Unit>() {
            override fun call(): Any? {
                // Downloads and HTTP calls on both clients are cancelled first, so running
                // transfers stop before their data is wiped.
                ContentManager.cancelAllDownloads()

                ApiClient.getInstance().okHttpClient.dispatcher().cancelAll()
                ApiClient.getInstance().fileOkHttpClient.dispatcher().cancelAll()

                Realm.getInstance(BookshelfRepository.createRealm(context)).use {
                    it.executeTransaction(BookshelfRepository.BookshelfRealmCallback)
                }
                ContentManager.compactRealm(context)

                // Goes through getRealm, so a missing common key throws here and the returned
                // promise is rejected.
                Realm.getInstance(getRealm(context)).use {
                    it.executeTransaction(ClearRealmTransaction)
                }

                // Content folders are deleted last, after both Realms have been cleared.
                ContentManager.deleteContentDirs(contentFolderPath)

                return Unit
            }
        }).done(DoneCallback<Any?> { deferred.resolve(Unit) }).fail(FailCallback<Throwable> { e -> deferred.reject(e as? BaseException ?: BaseException(e)) }).always(AlwaysCallback<Any?, Throwable> { _, _, _ -> DeviceIdPrefs.setResettingDone(context, true) })
        // Any failure that is not a BaseException is wrapped in one. The returned promise settles
        // inside the done or fail callback, which runs before the always callback sets
        // resettingDone back to true.
        return deferred
    }

    fun setSessionId(sessionId: String) {
        CommonConfig.sessionId = sessionId
    }

    fun setLoggedIn(isLoggedIn: Boolean) {
        this.loggedIn = isLoggedIn
    }

    /**
     * Must run before urlParser and before any ApiClient.getInstance() use. Each call replaces the
     * cookie and the ApiClient instance.
     */
    fun setupApiConfiguration(
            context: Context,
            url: URL,
            clientId: String,
            lang: String,
            fontUrls: List<Pair<String, URL>>) {

        serverUrl = url

        // For example, a release string of "9" gives "Android 9".
        val versionName = "Android " + Build.VERSION.RELEASE
        val deviceName = Build.MODEL
        val deviceId = DeviceIdPrefs.getDeviceId(context)
        val deviceInfo = EbookDeviceInfo(clientId, "android", clientLang = lang, deviceID = deviceId,
                osVersion = versionName, deviceInfo = deviceName)
        val calendar = Calendar.getInstance()
        // The common cookie expires ten years after the moment of this call.
        calendar.add(Calendar.YEAR, 10)
        val expires = calendar.time
        // The cookie is marked secure only for an https URL; an http URL gets a cookie that is not
        // secure.
        val isSecure = url.protocol == "https"
        val ebookCommonCookie = EbookCommonCookie(url.toURI(), deviceInfo, expires, isSecure)

        // On Android versions before API 21, CookieSyncManager has to be created before cookies
        // can be synced.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(context)
        }
        // Initialized before getInstance so that the common cookie is set on a ready manager.
        EbookCookieManager.initialize()

        val instance = EbookCookieManager.getInstance()
        instance.commonCookie = ebookCommonCookie
        instance.applyCommonCookie()

        ApiClient.setInstance(ApiClient(
                url.toString(),
                clientId,
                lang,
                "6",
                versionName,
                deviceName,
                EbookCookieManager.getInstance(),
                fontUrls)
        )

        // Each setup resets the session ID to the stored login-status local ID.
        sessionId = DeviceIdPrefs.getLoginStatusLocalId(context)
    }

    /**
     * Passing null makes later getCommonKey calls throw.
     */
    fun setCommonKey(commonKey: ByteArray?) {
        this.commonKey = commonKey
    }

    fun getCommonKey(): ByteArray = commonKey ?: throw RuntimeException("You should set commonKey via setCommonKey() method.")

    /**
     * deleteAll removes every object of every class in the given Realm.
     */
    object ClearRealmTransaction : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.deleteAll()
        }
    }
}

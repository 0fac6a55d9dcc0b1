/*
 * Shared setup and promise waiting for the Robolectric store tests. One StoreServer is started
 * lazily and shared across all tests. setUp points the app's API configuration at that server's
 * baseUrl, resets the cached API instances and empties the Realm files. await and awaitFailure
 * wait through settle and waitUntil, which keep running the main looper, since answers are
 * delivered there.
 */
package com.talbeza.android.ebook.bookshelf

import android.app.Application
import android.os.Looper
import com.talbeza.android.ebook.bookshelf.api.BookshelfApiConfiguration
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.api.ContentApiProvider
import io.realm.Realm
import org.jdeferred.Promise
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import storeserver.StoreServer
import java.net.URL

/** The store stand-in, started once, with the app's API setting pointed at it; empty Realm files per test. */
object StoreTestSupport {
    /**
     * Port 0 lets the system choose a free port, and baseUrl gives setUp the resulting address.
     */
    val server: StoreServer by lazy { StoreServer.start(0) }

    fun setUp(app: Application) {
        CommonConfig.setCommonKey("common-key".toByteArray())
        CommonConfig.setupApiConfiguration(app, URL(server.baseUrl), "client", "ja", emptyList())
        BookshelfApiConfiguration.instance = null
        ContentApiProvider.instance = null
        // use closes each Realm instance once its transaction has run.
        Realm.getInstance(BookshelfRepository.createRealm(app)).use { it.executeTransaction(BookshelfRepository.BookshelfRealmCallback) }
        ContentManager.compactRealm(app)
        Realm.getInstance(CommonConfig.getRealm(app)).use { it.executeTransaction { realm -> realm.deleteAll() } }
    }

    /** Runs the main looper (Retrofit, AsyncTask and JDeferred answer there) until the promise settles. */
    fun <D, F> settle(promise: Promise<D, F, *>): Promise<D, F, *> {
        waitUntil { !promise.isPending }
        return promise
    }

    fun <D> await(promise: Promise<D, *, *>): D {
        var value: D? = null
        // Once the promise has settled, the done or fail callback fires, and a rejection fails the
        // test before the value is returned.
        settle(promise).done { value = it }.fail { fail("rejected: $it") }
        @Suppress("UNCHECKED_CAST")
        return value as D
    }

    fun <F> awaitFailure(promise: Promise<*, F, *>): F {
        var error: F? = null
        settle(promise).done { fail("resolved: $it") }.fail { error = it }
        // error is set whenever the promise was rejected, because a resolution fails the test
        // first.
        return error!!
    }

    fun waitUntil(condition: () -> Boolean) {
        // Gives up after 20 seconds. The 5 ms sleep lets other threads make progress between
        // looper runs.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}

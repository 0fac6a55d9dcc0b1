package com.talbeza.android.sh_jojo

import com.squareup.picasso.Picasso
import com.talbeza.android.sh_jojo.bookshelf.sync.ContentSyncScheduler

/**
 * The application under Robolectric, which creates it anew for each test in one process: Picasso's
 * singleton, set once per process on a device, is cleared first so that onCreate runs whole each time,
 * and so are the push client's and the content sync's timer, which would keep an earlier test's application.
 */
class TestPublusApplication : PublusApplication() {
    override fun onCreate() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        for (name in listOf("com.solvania.pusher.PusherClient", "com.solvania.pusher.PreferenceStore")) {
            Class.forName(name).getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        ContentSyncScheduler.stop()
        super.onCreate()
    }
}

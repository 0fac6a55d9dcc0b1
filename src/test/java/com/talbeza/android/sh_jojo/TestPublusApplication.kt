package com.talbeza.android.sh_jojo

import com.squareup.picasso.Picasso

/**
 * The application under Robolectric, which creates it anew for each test in one process: Picasso's
 * singleton, set once per process on a device, is cleared first so that onCreate runs whole each time.
 */
class TestPublusApplication : PublusApplication() {
    override fun onCreate() {
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        super.onCreate()
    }
}

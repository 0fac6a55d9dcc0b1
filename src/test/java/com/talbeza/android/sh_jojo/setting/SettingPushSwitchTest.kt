/*
 * Toggles the push entry of the settings list and waits until the push tracker's HTTP server
 * records the change for this device's user. Setup clears the push client's per-process singletons
 * and starts an HttpServer on the host and port of the push_tracker_base_url resource. It then
 * initialises Pusher and ReaderAnalytics against that server, and teardown stops the server. The
 * test polls the tracker's customer record by the uuid from UserStore, running the main looper
 * between polls.
 */
package com.talbeza.android.sh_jojo.setting

import android.app.Application
import android.net.Uri
import android.os.Looper
import com.solvania.pusher.Pusher
import com.solvania.pusher.data.UserStore
import com.solvania.pushtracker.PushTrackerHandler
import com.sun.net.httpserver.HttpServer
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.sh_jojo.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** The settings list's push switch, against the stand-in push tracker on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class SettingPushSwitchTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Records what the push client sends, so the test can read a customer's attributes by uuid.
     */
    private val tracker = PushTrackerHandler()
    private lateinit var server: HttpServer

    @Before
    fun startTracker() {
        // The push client is one per process; each test has a new application.
        for (name in listOf("com.solvania.pusher.PusherClient", "com.solvania.pusher.PreferenceStore")) {
            // Clears the static instance field of both classes by reflection, so Pusher.initialize
            // builds new ones bound to this test's application instead of one left by an earlier
            // test.
            Class.forName(name).getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        val base = Uri.parse(app.getString(R.string.push_tracker_base_url))
        // The server must listen where the app's resource points the push client, so host and port
        // come from that URL rather than being chosen here.
        server = HttpServer.create(InetSocketAddress(base.host, base.port), 0)
        server.createContext(PushTrackerHandler.CONTEXT, tracker)
        server.start()
        // Called only after the server has started, so the client's first requests have somewhere
        // to go.
        Pusher.initialize(app, app.getString(R.string.push_tracker_service_name), app.getString(R.string.push_tracker_api_connection_key))
        ReaderAnalytics.initialize(app)
    }

    @After
    fun stopTracker() {
        // A delay of 0 closes the port at once, so the next test's setup can bind the same
        // address.
        server.stop(0)
    }

    @Test
    fun turningThePushSwitchOffTellsTheTracker() {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val list = settings.supportFragmentManager.findFragmentById(R.id.content_frame) as SettingFragment
        // The push preference starts on, so one click turns it off, which is the change the
        // tracker must receive.
        list.findPreference(app.getString(R.string.key_pref_sync)).performClick()

        // The device's user id, under which the tracker files this client's attributes.
        val uuid = UserStore(app).uuid
        val end = System.currentTimeMillis() + 10_000
        // The tracker gets the update over HTTP on another thread, and work the client posts to
        // the main looper only runs when idle() drains it. The loop waits for attribute
        // isReceivePush to read "0" and fails after 10 seconds.
        while (tracker.customer(uuid)?.attributes?.get("isReceivePush") != "0") {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}

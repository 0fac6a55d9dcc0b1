/*
 * These Robolectric tests drive the map game screen through the app-callback URLs its web view
 * receives, then check what the page gets back and what the app does. open() starts a plain host
 * Activity and lets MapUtil.openMap start the game from it. It then builds JoJoMapActivity from
 * the intent the host started and waits for the page to load. Markers saved by one opened game
 * must still be readable by a later one opened with the same id.
 */
package jojo.map

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import jojo.GamePage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JoJoMapActivityTest {
    /**
     * Passed to MapUtil.openMap and then awaited by GamePage.awaitLoaded, so both calls name the
     * same page.
     */
    private val url = "https://games.example/map/top.html"
    /**
     * The same map goes to openMap and to hasNewMarker, so the badge query and the game see one
     * progress entry, valued 1.
     */
    private val progress = hashMapOf("SHJJ_M_00001_S00003" to 1)

    /** Opens the game as the store screen does, through MapUtil, and waits for its saved markers to load. */
    private fun open(id: Long): JoJoMapActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MapUtil.openMap(host, url, id, progress, false)
        // The game activity is built from the intent that openMap started, so it gets the extras
        // openMap put in it.
        val intent = shadowOf(host).nextStartedActivity
        GamePage.silentMediaPlayers()
        val activity = Robolectric.buildActivity(JoJoMapActivity::class.java, intent).setup().get()
        GamePage.awaitLoaded(activity.webView, url)
        return activity
    }

    @Test
    fun markersAreSavedListedAndLoadedAgain() {
        val context: Context = RuntimeEnvironment.getApplication()
        // No marker has been saved for id 201 yet, so the query still reports a new marker.
        assertTrue(MapUtil.hasNewMarker(context, 201L, progress)["NewMarker"] as Boolean)

        val game = open(201L)
        // Two marker codes, 00010003 and 00020001, are reported as reached; the next line waits
        // for the page's marked() answer.
        GamePage.send(game.webView, "app-callback://setMark/marked/1/00010003/00020001")
        GamePage.awaitLoaded(game.webView, "javascript:var param={};marked(param);")
        // the markers are mirrored for the badge query: the reached marker is no longer new
        assertFalse(MapUtil.hasNewMarker(context, 201L, progress)["NewMarker"] as Boolean)

        // A second, fresh activity with the same id must list what the first one saved.
        val again = open(201L)
        GamePage.send(again.webView, "app-callback://getMarkList/list")
        val reply = GamePage.lastReply(again.webView)
        assertTrue(reply, reply.startsWith("javascript:var param={") && reply.endsWith("};list(param);"))
        // Each saved marker shows up in the object literal as 'code':1.
        assertTrue(reply, reply.contains("'00010003':1") && reply.contains("'00020001':1"))
    }

    @Test
    fun jumpContentTellsTheStoreScreenAndCloses() {
        val game = open(203L)
        val received = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(game).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent.getStringExtra("KEY_CONTENT_ID"))
            }
        }, IntentFilter("ACTION_SEND_CONTENT_ID"))

        GamePage.send(game.webView, "app-callback://jumpContent/SHJJ_M_00001_S00003")
        // LocalBroadcastManager hands broadcasts to the main looper, so the receiver runs only
        // once that looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("SHJJ_M_00001_S00003"), received)
        assertTrue(game.isFinishing)
    }
}

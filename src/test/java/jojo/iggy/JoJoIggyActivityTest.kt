package jojo.iggy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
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
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class JoJoIggyActivityTest {
    private val url = "https://games.example/iggy/top_iggy.html"
    /**
     * Progress passed in at launch; getReadingProgress echoes it back with quoted values.
     */
    private val progress = hashMapOf("SHJJ_M_00005_S00011" to 1)

    /** Opens the game as the store screen does, through IggyStateHelper, and waits for its saved state to load. */
    private fun open(id: Long): JoJoIggyActivity {
        // A bare Activity stands in as the launching screen only to capture the intent that
        // openIggyActivity starts.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        IggyStateHelper.openIggyActivity(host, url, id, progress, false)
        val intent = shadowOf(host).nextStartedActivity
        GamePage.silentMediaPlayers()
        val activity = Robolectric.buildActivity(JoJoIggyActivity::class.java, intent).setup().get()
        // Returns only once the game URL is the WebView's last load, and fails after about 500
        // rounds otherwise.
        GamePage.awaitLoaded(activity.webView, url)
        return activity
    }

    @Test
    fun savedParamsComeBackInTheNextGameAndFeedTheBadges() {
        val game = open(101L)
        GamePage.send(game.webView, "app-callback://getReadingProgress/progress")
        assertEquals("javascript:var param={'SHJJ_M_00005_S00011':'1'};progress(param);", GamePage.lastReply(game.webView))

        val later = (System.currentTimeMillis() + 3_600_000L).toString()
        // After the callback name saved, the segments alternate key and value, so this saves
        // strollFinishTime as an hour from now and level as 3.
        GamePage.send(game.webView, "app-callback://setParams/saved/strollFinishTime/$later/level/3")
        // The save is answered off the main thread, so the test waits for the empty-param reply
        // rather than reading lastReply at once.
        GamePage.awaitLoaded(game.webView, "javascript:var param={};saved(param);")
        // the stroll time is mirrored for the badge query: Iggy is out until then
        val context: Context = RuntimeEnvironment.getApplication()
        assertEquals(later, context.getSharedPreferences("GameIggy101", Context.MODE_PRIVATE).getString("strollFinishTime", null))
        // With an hour of stroll still to go, Iggy is absent.
        assertFalse(IggyStateHelper.loadIggyState(context, 101L, progress)["IggyExist"] as Boolean)

        val again = open(101L)
        GamePage.send(again.webView, "app-callback://getMyParam/mine")
        val reply = GamePage.lastReply(again.webView)
        assertTrue(reply, reply.startsWith("javascript:var param={") && reply.endsWith("};mine(param);"))
        // getMyParam writes the stored values unquoted, and the test checks only the pieces, not
        // their order.
        assertTrue(reply, reply.contains("level:3") && reply.contains("strollFinishTime:$later"))
    }

    @Test
    fun volumeIsSetAndReadBackAfterARestart() {
        val game = open(102L)
        // The two segments are the bgm volume and then the se volume.
        GamePage.send(game.webView, "app-callback://setIggyVolume/0.5/0.25")
        GamePage.send(game.webView, "app-callback://getIggyVolume/vol")
        // Each volume is written with six decimals.
        assertEquals("javascript:var param={bgm:0.500000,se:0.250000};vol(param);", GamePage.lastReply(game.webView))

        val again = open(102L)
        // A new activity for the same id still reports 0.5 and 0.25, so the volumes were stored,
        // not only held in memory.
        GamePage.send(again.webView, "app-callback://getIggyVolume/vol")
        assertEquals("javascript:var param={bgm:0.500000,se:0.250000};vol(param);", GamePage.lastReply(again.webView))

        // unreadable numbers fall back to the game's defaults
        GamePage.send(again.webView, "app-callback://setIggyVolume/loud/soft")
        GamePage.send(again.webView, "app-callback://getIggyVolume/vol")
        assertEquals("javascript:var param={bgm:0.100000,se:0.300000};vol(param);", GamePage.lastReply(again.webView))

        // the reply is script: its numbers keep a decimal point on a phone whose language writes a decimal comma
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            GamePage.send(again.webView, "app-callback://setIggyVolume/0.5/0.25")
            GamePage.send(again.webView, "app-callback://getIggyVolume/vol")
            assertEquals("javascript:var param={bgm:0.500000,se:0.250000};vol(param);", GamePage.lastReply(again.webView))
        } finally {
            // Restores the previous default locale so later tests are unaffected.
            Locale.setDefault(locale)
        }
    }

    @Test
    fun anUploadedImageIsSharedAsAContentUri() {
        val game = open(103L)
        // The MIME type's slash is percent-encoded, because the callback's segments are separated
        // by '/'.
        GamePage.send(game.webView, "app-callback://imageUpload/uploaded/data:image%2Fjpeg;base64,AAAA")
        // Sharing to twitter starts an intent whose EXTRA_STREAM carries the uploaded image.
        GamePage.send(game.webView, "app-callback://twitter/shared/0")
        val stream = shadowOf(game).nextStartedActivity.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        // Reading the content URI back and re-encoding its bytes gives the base64 text that was
        // sent, so the bytes were stored unchanged.
        assertEquals("AAAA", game.contentResolver.openInputStream(stream)!!.use { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) })
    }
}

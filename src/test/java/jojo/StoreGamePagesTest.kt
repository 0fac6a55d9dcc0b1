package jojo

import android.app.Application
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.android.vending.billing.BillingStandIn
import com.talbeza.android.ebook.bookshelf.StoreTestSupport
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.a.WebGameBridge
import com.talbeza.android.sh_jojo.common.AppURLs
import com.talbeza.android.sh_jojo.epub.EpubViewerActivity
import com.talbeza.android.sh_jojo.epub.ministore.MiniStoreWebViewFragment
import com.talbeza.android.sh_jojo.store.activity.StoreWebViewActivity
import jojo.iggy.JoJoIggyActivity
import jojo.map.JoJoMapActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The game pages as the store screen opens them: its page's jojo:// links and the page's HTMLOUT answers. */
@RunWith(RobolectricTestRunner::class)
class StoreGamePagesTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Account 31 has read one content to state 2; the tests expect current_account_id to become
     * the id extra and reading_state to become the readingProgress map.
     */
    private val readingStates = """{"success":"true","current_account_id":31,"reading_state":[{"content_id":"SHJJ_C_00001_S00003","reading_state":2}]}"""

    @Before
    fun setUp() {
        StoreTestSupport.setUp(app)
        BillingStandIn.register(app)
        // a user who has passed the store's tutorial
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putBoolean("HAS_TUTORIAL_TOP_PASSED", true).commit()
    }

    private fun openStore(): StoreWebViewActivity {
        val store = Robolectric.buildActivity(StoreWebViewActivity::class.java).setup().get()
        // Runs the work posted to the main looper during setup, so the store page has settled
        // before a test sends anything.
        shadowOf(Looper.getMainLooper()).idle()
        return store
    }

    private fun StoreWebViewActivity.page(): WebView = findViewById(R.id.web_view)

    /** The page answers reading_states() through window.HTMLOUT.getData, as the script the app loaded asks it to. */
    private fun StoreWebViewActivity.answerReadingStates(result: String = readingStates) {
        // Fails unless the app's latest load is exactly the reading_states() script, so a reply is
        // only given to a request the app made.
        assertEquals("javascript:( function (){ var result = reading_states(); window.HTMLOUT.getData(result); })()",
                shadowOf(page()).lastLoadedUrl)
        val bridge = shadowOf(page()).getJavascriptInterface("HTMLOUT") as WebGameBridge.JsInterface
        // a page's calls arrive on the WebView's bridge thread, not the main thread; what escapes there ends the app
        var escaped: Throwable? = null
        // Calls the bridge on a thread of its own and joins it, keeping the call off the main
        // thread as on a device; anything thrown there is captured and rethrown as a test failure
        // after the join.
        val call = Thread { try { bridge.getData(result) } catch (e: Throwable) { escaped = e } }
        call.start()
        call.join()
        escaped?.let { throw AssertionError("escaped the page's call", it) }
    }

    @Test
    fun iggyLinkOpensIggyWithTheReadingProgress() {
        val store = openStore()
        assertTrue(shadowOf(store.page()).webViewClient.shouldOverrideUrlLoading(store.page(), "jojo://game/iggy"))
        store.answerReadingStates()
        val iggy = shadowOf(store).nextStartedActivity
        assertEquals(JoJoIggyActivity::class.java.name, iggy.component!!.className)
        // 31 is the current_account_id from the reply.
        assertEquals(31L, iggy.getLongExtra("id", 0L))
        assertEquals(hashMapOf("SHJJ_C_00001_S00003" to 2), iggy.getSerializableExtra("readingProgress"))
    }

    @Test
    fun unreadableReadingStatesOpenNoGame() {
        val store = openStore()
        assertTrue(shadowOf(store.page()).webViewClient.shouldOverrideUrlLoading(store.page(), "jojo://game/iggy"))
        // Trailing text makes the reply unreadable JSON; the test expects no activity, and
        // answerReadingStates fails if anything is thrown on the bridge thread.
        store.answerReadingStates("$readingStates and more")
        assertNull(shadowOf(store).nextStartedActivity)
    }

    @Test
    fun storeTopSetsTheGameBadges() {
        val store = openStore()
        // A finished load of the store URL is what makes the app ask the page for reading states
        // on this path.
        shadowOf(store.page()).webViewClient.onPageFinished(store.page(), AppURLs.WebView.STORE.getURL(store).toString())
        store.answerReadingStates()
        // the badges are set on the page's own (main) thread, not the bridge's
        assertNull(shadowOf(store.page()).lastEvaluatedJavascript)
        shadowOf(Looper.getMainLooper()).idle()
        // no Iggy state saved yet: he is in, with both bonuses; the progress reaches a map marker not yet seen
        assertEquals("set_badge('Map', true)", shadowOf(store.page()).lastEvaluatedJavascript)
    }

    @Test
    fun mapLinkOpensTheMapWhoseJumpOpensTheMiniStore() {
        val store = openStore()
        assertTrue(shadowOf(store.page()).webViewClient.shouldOverrideUrlLoading(store.page(), "jojo://game/map"))
        store.answerReadingStates()
        val intent = shadowOf(store).nextStartedActivity
        assertEquals(JoJoMapActivity::class.java.name, intent.component!!.className)
        assertEquals(hashMapOf("SHJJ_C_00001_S00003" to 2), intent.getSerializableExtra("readingProgress"))

        GamePage.silentMediaPlayers()
        val map = Robolectric.buildActivity(JoJoMapActivity::class.java, intent).setup().get()
        // The map screen's first content child is its game WebView.
        val game = map.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        // The game page asks to jump to a content id; the mini store is then looked up in the
        // store activity's fragment manager, not the map's.
        GamePage.send(game, "app-callback://jumpContent/SHJJ_C_00001_S00003")
        // Runs posted main-looper work, including the fragment transaction, before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val mini = store.supportFragmentManager.findFragmentByTag(EpubViewerActivity.FragmentTag.MINI_STORE_WEB_VIEW.name)
        assertTrue(mini is MiniStoreWebViewFragment)
        // it loads that content's buying page
        val miniPage = (mini as MiniStoreWebViewFragment).dialog!!.findViewById<WebView>(R.id.web_view)
        assertTrue(shadowOf(miniPage).lastLoadedUrl, shadowOf(miniPage).lastLoadedUrl.endsWith("=SHJJ_C_00001_S00003"))
    }
}

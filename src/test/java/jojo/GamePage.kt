package jojo

import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Plays the game page's part (the pages are web content, not ours): the page navigates to app-callback:// URLs,
 * and the app answers by loading javascript: URLs into the same WebView.
 */
object GamePage {
    /**
     * The game screens start their BGM player on resume, before the page has chosen a track. A device ignores that;
     * Robolectric's MediaPlayer can't start a player without media, so each player gets an hour of silence.
     */
    fun silentMediaPlayers() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.doSetDataSource(DataSource.toDataSource("silence")) }
    }

    fun send(webView: WebView, url: String) {
        assertTrue(url, shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url))
    }

    /** Waits for the worker threads of the game screens, running the main looper, until the WebView loads [url]. */
    fun awaitLoaded(webView: WebView, url: String) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(webView).lastLoadedUrl == url) return
            Thread.sleep(10)
        }
        fail("never loaded $url; last: ${shadowOf(webView).lastLoadedUrl}")
    }

    fun lastReply(webView: WebView): String = shadowOf(webView).lastLoadedUrl
}

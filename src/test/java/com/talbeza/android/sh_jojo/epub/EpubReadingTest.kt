package com.talbeza.android.sh_jojo.epub

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.RadioGroup
import android.widget.SeekBar
import android.webkit.WebView
import android.widget.TextView
import com.android.vending.billing.BillingStandIn
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.bookshelf.StoreTestSupport
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.await
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.cashier.api.CashierApiConfiguration
import com.talbeza.android.ebook.cashier.api.WebCoinProductStore
import com.talbeza.android.ebook.cashier.apiConfiguration
import com.talbeza.android.ebook.cashier.createRealmConfiguration
import com.talbeza.android.ebook.cashier.iab.activity.PurchaseFlowActivity
import com.talbeza.android.ebook.cashier.realm.CashierRealmRepository
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDirectory
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.body.File
import com.talbeza.android.nfbookreader.Direction
import com.talbeza.android.nfbookreader.PageViewNovel
import com.talbeza.android.nfbookreader.epub.EpubRenderer
import com.talbeza.android.nflifebrowser.webkit.WebView as BookWebView
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.bookshelf.activity.BookshelvesActivity
import com.talbeza.android.sh_jojo.bookshelf.allContents
import com.talbeza.android.sh_jojo.bookshelf.choose
import com.talbeza.android.sh_jojo.bookshelf.rows
import com.talbeza.android.sh_jojo.bookshelf.tapRow
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import com.talbeza.android.sh_jojo.epub.preference.PreferenceViewerSettingRepository
import com.talbeza.android.sh_jojo.epub.ministore.MiniStoreWebViewFragment
import com.talbeza.android.sh_jojo.epub.advertisement.AdMobAdvertisementView
import com.talbeza.android.sh_jojo.epub.preference.TutorialStatusStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec


/** Reading licensed books (a fixed-layout image book, a reflowable one) in the reader screen, opened by the intent the bookshelf builds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpubReadingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<EpubViewerActivity>? = null
    private var shelfScreen: ActivityController<BookshelvesActivity>? = null
    private val pageColors = listOf(Color.RED, Color.GREEN, Color.BLUE)

    @Before
    fun setUp() {
        StoreTestSupport.setUp(app)
        // a reader who has seen the tutorial
        TutorialStatusStore(app).close()
        // the app's setting names its fonts (the reader's font repository needs them, though only reflowable books fetch them)
        CommonConfig.setupApiConfiguration(app, URL(StoreTestSupport.server.baseUrl), "client", "ja",
                listOf("gothic.ttf" to URL(StoreTestSupport.server.baseUrl + "fonts/gothic.ttf")))
        ReaderAnalytics.initialize(app)
    }

    @After
    fun tearDown() {
        screen?.pause()?.stop()?.destroy()
        shelfScreen?.pause()?.stop()?.destroy()
        // the engine's render thread lives once per process: the work a laid-out-again book leaves queued there (a
        // renderer still to be made) ends before the next test sets up
        Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.name == "EPUB WebView" }
                .mapNotNull { it.looper }.forEach { shadowOf(it).idle() }
    }

    /** The salted AES form a licensed download's files are stored in, under the content's own key. */
    private fun encrypt(key: String, plain: ByteArray): ByteArray {
        val salt = ByteArray(8).also { SecureRandom().nextBytes(it) }
        val md5 = MessageDigest.getInstance("MD5")
        val keyBytes = key.toByteArray() + salt
        val aesKey = md5.digest(keyBytes)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(md5.digest(aesKey + keyBytes)))
        return "Salted__".toByteArray() + salt + cipher.doFinal(plain)
    }

    private fun jpeg(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /** The files of a three-page image book. */
    private fun imageBook(): Map<String, ByteArray> {
        val names = pageColors.indices.map { "i-00${it + 1}.jpg" }
        val page = { name: String -> "\"$name\":{\"FixedLayoutSpec\":{\"PageSide\":0,\"RenditionLayout\":2,\"RenditionSpread\":5}," +
                "\"FileLinkInfo\":{\"PageCount\":1,\"PageLinkInfoList\":[{\"Page\":{\"No\":1," +
                "\"ContentArea\":{\"Width\":60,\"Height\":80},\"Size\":{\"Width\":60,\"Height\":80},\"LinkList\":[]}}]}}" }
        val configuration = "{\"configuration\":{\"page-progression-direction\":\"ltr\",\"contents\":[" +
                names.mapIndexed { i, name -> "{\"file\":\"$name\",\"index\":${i + 1},\"type\":\"jpeg\"}" }.joinToString(",") +
                "],\"nav-lists\":[{\"types\":[\"toc\"],\"items\":[" +
                names.mapIndexed { i, name -> "{\"href\":\"$name\",\"label\":\"Chapter ${i + 1}\"}" }.joinToString(",") +
                "]}]}," + names.joinToString(",") { page(it) } + "}\n"
        return mapOf("configuration_pack.json" to configuration.toByteArray()) +
                names.mapIndexed { i, name -> name to jpeg(pageColors[i]) }
    }

    /** The files of a reflowable book of two chapters. */
    private fun novel(): Map<String, ByteArray> = (mapOf(
            "META-INF/container.xml" to "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">" +
                    "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>",
            "OEBPS/content.opf" to "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">" +
                    "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Novel</dc:title><dc:identifier id=\"id\">novel</dc:identifier></metadata>" +
                    "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>" +
                    "<item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>" +
                    "<spine><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>") +
            (1..2).map { "OEBPS/c$it.xhtml" to "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Chapter $it.</p></body></html>" })
            .mapValues { it.value.toByteArray() }

    /**
     * A book as a finished download leaves it: its encrypted files in the save folder, its body
     * with its key, and its bookshelf record.
     */
    private fun placeBook(id: Long, type: ContentType = ContentType.FULL, advertisement: String? = null, next: Long? = null,
                          plain: Map<String, ByteArray> = imageBook(), format: ContentFileFormat = ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT) {
        val files = plain.keys.mapIndexed { i, path -> File(path = "$path.enc", size = 0, downloaded = true, order = i + 1) }
        val body = ContentBody(id, "content-key-$id", 1, "", ContentDownloadStatus.FINISHED, type, files,
                format, null, java.util.Date(System.currentTimeMillis() + 86_400_000L))
        val folder = ContentDirectory(app.getSaveDirectory(), body)
        plain.forEach { (path, bytes) ->
            folder.getFile("$path.enc").apply { parentFile!!.mkdirs() }.writeBytes(encrypt(body.contentKey, bytes))
        }
        ContentManager.createRepository(app).save(body, true)
        // a sample is not on the bookshelf: the reader builds its own record for it
        if (type == ContentType.FULL) BookshelfRepository.createLocalStore(app).save(listOf(Content(id, null, "Book $id", null, null, 1, null, null, null, 1,
                next, null, if (format.isFixed) ContentFormat.FIXED_LAYOUT else ContentFormat.REFLOWABLE, ReadingProgressStatus.UNREAD, null, null, null, null, false, advertisement)))
    }

    /** The bookshelf lists the placed book: a tap on it and the choice dialog's read entry start the reader. */
    private fun openReader(id: Long): EpubViewerActivity {
        val shelf = Robolectric.buildActivity(BookshelvesActivity::class.java).also { shelfScreen = it }.setup().get()
        val list = allContents(shelf)
        settle { rows(list).any { it.first == "Book $id" } }
        tapRow(list, "Book $id")
        choose(shelf, 0) // read
        val started = shadowOf(shelf).nextStartedActivityForResult
        assertEquals(EpubViewerActivity::class.java.name, started.intent.component!!.className)
        return open(started.intent)
    }

    private fun open(intent: Intent): EpubViewerActivity =
            Robolectric.buildActivity(EpubViewerActivity::class.java, intent).also { screen = it }.setup().get()

    /**
     * Runs the main looper, giving the engine's threads time, until the condition holds. The
     * window system's part: each round draws a frame of the screen, which Robolectric never does.
     */
    private fun settle(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            screen?.get()?.window?.decorView?.let { drawn(it) }
            Thread.sleep(10)
        }
    }

    /** The page colour at the middle of the view, or 0 where it shows none of the pages. */
    private fun shown(view: View): Int {
        if (view.width == 0) return 0
        val pixel = drawn(view).getPixel(view.width / 2, view.height / 2)
        return pageColors.firstOrNull { color ->
            listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(color) - it(pixel)) < 40 }
        } ?: 0
    }

    /** A frame of the view, drawn as the window system would draw it. */
    private fun drawn(view: View): Bitmap =
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** The seek bar dragged to a page, as its listener hears it. */
    private fun seekTo(seekBar: SeekBar, page: Int) {
        val onSeek = shadowOf(seekBar).onSeekBarChangeListener
        onSeek.onStartTrackingTouch(seekBar)
        seekBar.progress = page
        onSeek.onProgressChanged(seekBar, page, true)
        onSeek.onStopTrackingTouch(seekBar)
    }

    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** A swipe from right to left across the middle of the view. */
    private fun swipeLeft(view: View) {
        val time = SystemClock.uptimeMillis()
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width * 0.8f, y, 0))
        for (step in 1..8) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, view.width * (0.8f - step * 0.08f), y, 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, view.width * 0.16f, y, 0))
    }

    /** The WebViews of an open reflowable book's renderers (the engine keeps its pool to itself). */
    private fun webViews(book: Any?): List<BookWebView> {
        val worker = EpubRenderer::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(book)
        val pool = worker.javaClass.getDeclaredField("renderers").apply { isAccessible = true }.get(worker) as List<*>
        return pool.toTypedArray().filterNotNull().map { it.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(it) as BookWebView }
    }

    /** Under Robolectric a WebView loads nothing: the page's part, each WebView's last load finished. */
    private fun loadPages(book: Any?) = webViews(book).map { it.webView }.forEach { web ->
        shadowOf(web).lastLoadedUrl?.let { shadowOf(web).webViewClient.onPageFinished(web, it) }
    }

    /** The store stand-in's copy of a content on the bookshelf. */
    private fun serverCopy(id: Long): String =
            URL(StoreTestSupport.server.baseUrl + "api/v1/me/contents/target?content_id[]=$id").readText()

    @Test
    fun readsALicensedImageBookAndUploadsWhereItWasLeft() {
        placeBook(104L)
        val activity = openReader(104L)
        val viewer = activity.viewer
        val seekBar = activity.pageIndexMenu.seekBar
        // the first page's image, with the page index once the book is laid out
        settle { viewer.currentPageNo == 0 && shadowOf(seekBar).onSeekBarChangeListener != null && shown(viewer) == pageColors[0] }
        assertEquals(2, viewer.pageNoManager.maxPageNo)
        // the screen as the start's PNG shows it
        val png = java.io.File("target/showapp/EpubViewerActivity.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { drawn(activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }

        // a tap on the right third turns to the next page
        tap(viewer, viewer.width * 0.9f, viewer.height / 2f)
        settle { viewer.currentPageNo == 1 && shown(viewer) == pageColors[1] }

        // the seek bar, dragged to the last page
        seekTo(seekBar, 2)
        settle { viewer.currentPageNo == 2 }

        // the table of contents lists the chapters; the second one jumps to its page
        activity.pageIndexMenu.openTableOfContentsButton.performClick()
        val toc = activity.findViewById<RecyclerView>(R.id.table_of_contents_recyclerview)
        toc.measure(0, 0)
        toc.layout(0, 0, 320, 470)
        assertEquals(listOf("Chapter 1", "Chapter 2", "Chapter 3"), (0 until toc.adapter!!.itemCount).map {
            (toc.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.table_of_contents_row_title)).text.toString()
        })
        toc.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle { viewer.currentPageNo == 1 }

        // a larger font size is kept and the book, laid out again, stays at its page (the screen
        // hides the settings button for fixed layouts; its listener opens the same dialog)
        activity.settings.show()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = activity.supportFragmentManager.findFragmentByTag(EpubViewerActivity.FragmentTag.SETTINGS.name) as DialogFragment
        settings.dialog!!.findViewById<RadioGroup>(R.id.epub_viewer_settings_fontsize).check(R.id.fontsize_large)
        settle { viewer.pageNoManager.isFixed && viewer.currentPageNo == 1 && shown(viewer) == pageColors[1] }
        settings.dialog!!.findViewById<View>(R.id.epub_viewer_settings_close).performClick()
        assertEquals(FontSettingsController.FONT_SIZE_LARGE, PreferenceViewerSettingRepository(app).fontSize)

        // closing keeps the place and uploads the reading state with the next sync
        activity.pageIndexMenu.backButton.performClick()
        screen!!.pause().stop().destroy()
        screen = null
        val record = BookshelfRepository.createLocalStore(app).findEntry(104L)!!
        assertEquals(ReadingProgressStatus.READING, record.readingProgressStatus)
        assertEquals("i-002.jpg", record.lastOpenedPosition)
        settle { serverCopy(104L).contains("\"last_opened_position\":\"i-002.jpg\"") }
        assertTrue(serverCopy(104L).contains("\"reading_progress_status\":1"))
    }

    @Test
    fun readingPastASampleOpensTheMiniStoreWhoseCoinPurchaseEndsUnpaid() {
        val billing = BillingStandIn.register(app)
        // the coin products, as the store screen's start keeps them from the store server
        CashierApiConfiguration.instance = null
        await(CashierRealmRepository(createRealmConfiguration(app)).replaceCoinProducts(
                await(WebCoinProductStore(apiConfiguration, CommonConfig.getPurchaseRepository(app)).getCoinProducts()).entities))
        placeBook(201L, ContentType.SAMPLE)
        val intent = EpubViewerActivity.createSampleIntent(app, 201L, "Book 201", ContentFormat.FIXED_LAYOUT)
        val activity = open(intent)
        val viewer = activity.viewer
        settle { viewer.currentPageNo == 0 && viewer.pageNoManager.isFixed }
        for (page in 1..2) {
            tap(viewer, viewer.width * 0.9f, viewer.height / 2f)
            settle { viewer.currentPageNo == page }
        }

        // a swipe past the last page of the sample: the mini store for this content
        swipeLeft(viewer)
        settle { activity.supportFragmentManager.findFragmentByTag(EpubViewerActivity.FragmentTag.MINI_STORE_WEB_VIEW.name) != null }
        val store = activity.supportFragmentManager.findFragmentByTag(EpubViewerActivity.FragmentTag.MINI_STORE_WEB_VIEW.name) as MiniStoreWebViewFragment
        val webView = store.dialog!!.findViewById<WebView>(R.id.web_view)
        settle { shadowOf(webView).lastLoadedUrl != null }
        assertTrue(shadowOf(webView).lastLoadedUrl, shadowOf(webView).lastLoadedUrl.endsWith("?content_id=201"))

        // the page's part: its coin prices, then a coin bought, which the billing service leaves unpaid
        val site = app.getString(R.string.protocol) + "://" + app.getString(R.string.domain) + "/"
        shadowOf(webView).webViewClient.onPageFinished(webView, site + "accounts/coins")
        settle { shadowOf(webView).lastEvaluatedJavascript?.contains("'coin_100': ") == true }
        // an unknown coin product ends in an error, shown from the purchase's worker thread; its
        // dialog closed, another coin can be bought
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, site + "coins/buy?coin_product_id=coin_0"))
        settle { ShadowDialog.getLatestDialog() != store.dialog }
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, site + "coins/buy?coin_product_id=coin_100"))
        settle { shadowOf(app).peekNextStartedActivity()?.component?.className == PurchaseFlowActivity::class.java.name }
        BillingStandIn.answerPurchase(app)
        shadowOf(Looper.getMainLooper()).idle()
        // unpaid: nothing bought; the mini store stays open, with no error, as after a cancel
        assertTrue(billing.getPurchases(3, app.packageName, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST")!!.isEmpty())
        assertTrue(store.isAdded && store.childFragmentManager.fragments.isEmpty())
    }

    @Test
    fun startedWithoutABookTheReaderShowsItsErrorDialog() {
        val activity = open(Intent(app, EpubViewerActivity::class.java))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(EpubViewerActivity.FragmentTag.OPEN_BOOK_FAILED.name))
    }

    @Test
    fun aFirstTimeReaderSkipsTheTutorialAndThenHasThePageIndex() {
        // the tutorial not passed yet
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().remove("HAS_TUTORIAL_PASSED").commit()
        placeBook(104L)
        val activity = openReader(104L)
        settle { activity.showcaseView?.showcaseView?.isShowing == true && activity.viewer.pageNoManager?.isFixed == true }
        activity.findViewById<View>(R.id.showcase_button_skip).performClick()
        settle { shadowOf(activity.pageIndexMenu.seekBar).onSeekBarChangeListener != null }
        assertTrue(TutorialStatusStore(app).isOpen())
    }

    @Test
    fun showsTheAdPageAfterThePageItsSettingNames() {
        placeBook(102L, advertisement = "{\"version\":1,\"advertisements\":[{\"ID\":\"ad-1\",\"afterPage\":1,\"X1-AdID\":\"unit-1\"}]}")
        // opened with the bookshelf's intent as it stands (the bookshelf's sync would bring the store's record)
        val intent = EpubViewerActivity.createIntent(app, 102L, ContentType.FULL, ContentFormat.FIXED_LAYOUT, "Book 102", false)
        val activity = open(intent)
        val viewer = activity.viewer
        val seekBar = activity.pageIndexMenu.seekBar
        settle { viewer.currentPageNo == 0 && shadowOf(seekBar).onSeekBarChangeListener != null }
        // the three pages and the ad page after the first, which the seek bar turns to
        assertEquals(3, viewer.pageNoManager.maxPageNo)
        seekTo(seekBar, 1)
        settle { viewer.currentPageNo == 1 }
        assertEquals(Integer.MIN_VALUE, viewer.toBookPageNo(1))
        // the ads stand-in's view for the record's ad unit, shown over the viewer's page
        val adView = { (0 until viewer.childCount).map { viewer.getChildAt(it) }.filterIsInstance<AdMobAdvertisementView>().firstOrNull() }
        settle { adView()?.visibility == View.VISIBLE }
        assertEquals("unit-1", adView()!!.adView.adUnitId)
    }

    @Test
    fun swipingPastTheLastPageShowsTheEndGuideWhoseNextVolumeRowOpensIt() {
        // books of this test's own (the store stand-in's shelf syncs its own records over 101-105)
        placeBook(106L, next = 107L)
        placeBook(107L)
        val activity = open(EpubViewerActivity.createIntent(app, 106L, ContentType.FULL, ContentFormat.FIXED_LAYOUT, "Book 106"))
        val viewer = activity.viewer
        val seekBar = activity.pageIndexMenu.seekBar
        settle { viewer.currentPageNo == 0 && shadowOf(seekBar).onSeekBarChangeListener != null }
        seekTo(seekBar, 2)
        settle { viewer.currentPageNo == 2 }
        swipeLeft(viewer)
        // the guide for a bought book with a next volume: close, next volume
        val tag = EpubViewerActivity.FragmentTag.END_GUIDE_OPERATIONS.name
        settle { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        val list = ((activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog).listView
        assertEquals(listOf(app.getString(R.string.epub_viewer_back), app.getString(R.string.epub_viewer_next_content)),
                (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        list.performItemClick(null, 1, 1L)
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(EpubViewerActivity::class.java.name, next.component!!.className)
        assertEquals(107L, next.getLongExtra(EpubViewerActivity.Companion.ExtraKey.CONTENT_ID.name, -1))
    }

    @Test
    fun opensALicensedReflowableBookWhoseChapterReachesTheWebViewAndIsLaidOutAgainInTheChosenFace() {
        PreferenceViewerSettingRepository(app).fontSize = FontSettingsController.FONT_SIZE_MAX
        placeBook(108L, plain = novel(), format = ContentFileFormat.EPUB)
        val activity = openReader(108L)
        val viewer = activity.viewer
        // Robolectric sends a SurfaceView no surface events: the novel view gets them as a device's window sends them
        val surfaceReady = {
            settle { (viewer.getChildAt(0)?.width ?: 0) > 0 }
            (viewer.getChildAt(0) as PageViewNovel).run { surfaceCreated(holder); surfaceChanged(holder, PixelFormat.RGBA_8888, width, height) }
        }
        surfaceReady()
        // the page's part in each renderer's WebView, until the book is laid out at its first page
        settle { loadPages(viewer.book); viewer.pageNoManager?.isFixed == true && viewer.currentPageNo == 0 }
        val chapter = webViews(viewer.book).single { shadowOf(it.webView).lastLoadedUrl?.endsWith("/OEBPS/c1.xhtml") == true }
        assertTrue(shadowOf(chapter.webView).lastLoadedUrl.startsWith("content://${app.packageName}.ocfcontentprovider/"))
        assertEquals(140, chapter.settings.textZoom)
        // the default "author" face: the page's standard font is the standard family, not the fixed one
        assertEquals("sans-serif", chapter.settings.standardFontFamily)

        // the reader's settings: a tap on serif lays the book out again behind a progress dialog, which closes once that is done
        activity.pageIndexMenu.openSettingsButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = activity.supportFragmentManager.findFragmentByTag(EpubViewerActivity.FragmentTag.SETTINGS.name) as FontSettingsController.FontSettingsDialogFragment
        val firstPageView = viewer.getChildAt(0)
        settings.dialog!!.findViewById<View>(R.id.fontface_serif).performClick()
        val progress = { settings.childFragmentManager.findFragmentByTag(FontSettingsController.SettingsProgressDialogFragment.TAG) }
        settle { progress() != null && viewer.getChildAt(0) !== firstPageView }
        surfaceReady()
        // the page's part until the book is laid out again, both chapters in serif WebViews, and the renderers (the
        // released page view's too) have asked for no page for ten rounds: then the progress dialog has closed
        var loads = emptyList<String>()
        var quietRounds = 0
        settle {
            loadPages(viewer.book)
            val now = webViews(viewer.book).map { "${shadowOf(it.webView).lastLoadedUrl} ${it.settings.standardFontFamily}" }
            quietRounds = if (now == loads) quietRounds + 1 else 0
            loads = now
            quietRounds >= 10 && listOf("c1", "c2").all { chapter -> now.any { it.endsWith("/OEBPS/$chapter.xhtml serif") } }
        }
        assertNull(progress())
        settings.dialog!!.findViewById<View>(R.id.epub_viewer_settings_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(EpubViewerSettingRepository.FontFace.SERIF, PreferenceViewerSettingRepository(app).fontFace)
    }
}

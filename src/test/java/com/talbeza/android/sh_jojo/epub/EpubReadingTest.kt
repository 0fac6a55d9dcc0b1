package com.talbeza.android.sh_jojo.epub

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.ebook.bookshelf.BookshelfRepository
import com.talbeza.android.ebook.bookshelf.ReadingProgressStatus
import com.talbeza.android.ebook.bookshelf.StoreTestSupport
import com.talbeza.android.ebook.bookshelf.model.Content
import com.talbeza.android.ebook.common.CommonConfig
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.content.ContentDirectory
import com.talbeza.android.ebook.content.ContentDownloadStatus
import com.talbeza.android.ebook.content.ContentManager
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.body.File
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.util.getSaveDirectory
import com.talbeza.android.sh_jojo.epub.advertisement.AdMobAdvertisementView
import com.talbeza.android.sh_jojo.epub.preference.TutorialStatusStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec


/** Reading a licensed fixed-layout image book in the reader screen, opened by the intent the bookshelf builds. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EpubReadingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<EpubViewerActivity>? = null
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

    /**
     * A three-page image book, as a finished download leaves it: its encrypted files in the save
     * folder, its body with its key, and its bookshelf record.
     */
    private fun placeBook(id: Long, advertisement: String? = null) {
        val names = pageColors.indices.map { "i-00${it + 1}.jpg" }
        val page = { name: String -> "\"$name\":{\"FixedLayoutSpec\":{\"PageSide\":0,\"RenditionLayout\":2,\"RenditionSpread\":5}," +
                "\"FileLinkInfo\":{\"PageCount\":1,\"PageLinkInfoList\":[{\"Page\":{\"No\":1," +
                "\"ContentArea\":{\"Width\":60,\"Height\":80},\"Size\":{\"Width\":60,\"Height\":80},\"LinkList\":[]}}]}}" }
        val configuration = "{\"configuration\":{\"page-progression-direction\":\"ltr\",\"contents\":[" +
                names.mapIndexed { i, name -> "{\"file\":\"$name\",\"index\":${i + 1},\"type\":\"jpeg\"}" }.joinToString(",") +
                "],\"nav-lists\":[{\"types\":[\"toc\"],\"items\":[" +
                names.mapIndexed { i, name -> "{\"href\":\"$name\",\"label\":\"Chapter ${i + 1}\"}" }.joinToString(",") +
                "]}]}," + names.joinToString(",") { page(it) } + "}\n"
        val plain = mapOf("configuration_pack.json" to configuration.toByteArray()) +
                names.mapIndexed { i, name -> name to jpeg(pageColors[i]) }
        val files = plain.keys.mapIndexed { i, path -> File(path = "$path.enc", size = 0, downloaded = true, order = i + 1) }
        val body = ContentBody(id, "content-key-$id", 1, "", ContentDownloadStatus.FINISHED, ContentType.FULL, files,
                ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT, null, java.util.Date(System.currentTimeMillis() + 86_400_000L))
        val folder = ContentDirectory(app.getSaveDirectory(), body)
        plain.forEach { (path, bytes) ->
            folder.getFile("$path.enc").apply { parentFile!!.mkdirs() }.writeBytes(encrypt(body.contentKey, bytes))
        }
        ContentManager.createRepository(app).save(body, true)
        BookshelfRepository.createLocalStore(app).save(listOf(Content(id, null, "Book $id", null, null, 1, null, null, null, 1,
                null, null, ContentFormat.FIXED_LAYOUT, ReadingProgressStatus.UNREAD, null, null, null, null, false, advertisement)))
    }

    private fun openReader(id: Long): EpubViewerActivity {
        val intent = EpubViewerActivity.createIntent(app, id, ContentType.FULL, ContentFormat.FIXED_LAYOUT, "Book $id", false)
        return Robolectric.buildActivity(EpubViewerActivity::class.java, intent).also { screen = it }.setup().get()
    }

    /**
     * Runs the main looper, giving the engine's threads time, until the condition holds. The
     * window system's part: each round draws a frame of the screen, which Robolectric never does.
     */
    private fun settle(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            screen?.get()?.window?.decorView?.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
            Thread.sleep(10)
        }
    }

    /** The store stand-in's copy of a content on the bookshelf. */
    private fun serverCopy(id: Long): String =
            URL(StoreTestSupport.server.baseUrl + "api/v1/me/contents/target?content_id[]=$id").readText()

    @Test
    fun readsALicensedImageBookAndUploadsWhereItWasLeft() {
        placeBook(101L)
        val activity = openReader(101L)
        val viewer = activity.viewer
        val seekBar = activity.pageIndexMenu.seekBar
        // the first page, with the page index once the book is laid out
        settle { viewer.currentPageNo == 0 && shadowOf(seekBar).onSeekBarChangeListener != null }
        assertEquals(2, viewer.pageNoManager.maxPageNo)

        // the seek bar, dragged to the last page
        val onSeek = shadowOf(seekBar).onSeekBarChangeListener
        onSeek.onStartTrackingTouch(seekBar)
        seekBar.progress = 2
        onSeek.onProgressChanged(seekBar, 2, true)
        onSeek.onStopTrackingTouch(seekBar)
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

        // closing keeps the place and uploads the reading state with the next sync
        activity.pageIndexMenu.backButton.performClick()
        screen!!.pause().stop().destroy()
        screen = null
        val record = BookshelfRepository.createLocalStore(app).findEntry(101L)!!
        assertEquals(ReadingProgressStatus.READING, record.readingProgressStatus)
        assertEquals("i-002.jpg", record.lastOpenedPosition)
        settle { serverCopy(101L).contains("\"last_opened_position\":\"i-002.jpg\"") }
        assertTrue(serverCopy(101L).contains("\"reading_progress_status\":1"))
    }

    @Test
    fun showsTheAdPageAfterThePageItsSettingNames() {
        placeBook(102L, "{\"version\":1,\"advertisements\":[{\"ID\":\"ad-1\",\"afterPage\":1,\"X1-AdID\":\"unit-1\"}]}")
        val activity = openReader(102L)
        val viewer = activity.viewer
        val seekBar = activity.pageIndexMenu.seekBar
        settle { viewer.currentPageNo == 0 && shadowOf(seekBar).onSeekBarChangeListener != null }
        // the three pages and the ad page after the first, which the seek bar turns to
        assertEquals(3, viewer.pageNoManager.maxPageNo)
        val onSeek = shadowOf(seekBar).onSeekBarChangeListener
        onSeek.onStartTrackingTouch(seekBar)
        onSeek.onProgressChanged(seekBar.apply { progress = 1 }, 1, true)
        onSeek.onStopTrackingTouch(seekBar)
        settle { viewer.currentPageNo == 1 }
        assertEquals(Integer.MIN_VALUE, viewer.toBookPageNo(1))
        // the ads stand-in's view for the record's ad unit, shown over the viewer's page
        val adView = { (0 until viewer.childCount).map { viewer.getChildAt(it) }.filterIsInstance<AdMobAdvertisementView>().firstOrNull() }
        settle { adView()?.visibility == View.VISIBLE }
        assertEquals("unit-1", adView()!!.adView.adUnitId)
    }
}

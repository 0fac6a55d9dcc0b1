package com.talbeza.android.nfbookreader

import android.app.Activity
import android.graphics.PointF
import android.os.Looper
import android.view.ViewGroup
import com.talbeza.android.nfbookreader.epub.EpubPages
import com.talbeza.util.epub.FileEpubContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The reader engine as the reader screen uses it: a BookPageView opening a three-page book that the
 * test writes, then jumping and zooming.
 */
@RunWith(RobolectricTestRunner::class)
class BookPageViewTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** A three-page fixed-layout book, unpacked into a folder. */
    private fun writeBook(): File {
        val root = folder.newFolder("book")
        File(root, "META-INF").mkdirs()
        File(root, "META-INF/container.xml").writeText("""<?xml version="1.0"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
 <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>
</container>""")
        File(root, "OEBPS").mkdirs()
        val items = (1..3).joinToString("\n") { """  <item id="p$it" href="p$it.xhtml" media-type="application/xhtml+xml"/>""" }
        val refs = (1..3).joinToString("\n") { """  <itemref idref="p$it"/>""" }
        File(root, "OEBPS/content.opf").writeText("""<?xml version="1.0"?>
<package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="id">
 <metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
  <dc:identifier id="id">test-book</dc:identifier><dc:title>Test</dc:title><dc:language>ja</dc:language>
  <meta property="rendition:layout">pre-paginated</meta>
 </metadata>
 <manifest>
$items
 </manifest>
 <spine>
$refs
 </spine>
</package>""")
        for (i in 1..3) {
            File(root, "OEBPS/p$i.xhtml").writeText("""<?xml version="1.0"?>
<html xmlns="http://www.w3.org/1999/xhtml"><head><title>p$i</title>
<meta name="viewport" content="width=600, height=800"/></head><body><p>Page $i</p></body></html>""")
        }
        return root
    }

    /** Runs the main looper, giving the worker threads time, until the condition holds. */
    private fun settle(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    private var opened: Pair<BookPageView, EpubPages>? = null

    /**
     * Closed as the reader screen closes it: the engine's render thread lives once per process, and
     * a book left open goes on making renderers while the next test sets up.
     */
    @After
    fun closeBook() {
        opened?.let { (viewer, pages) -> viewer.release(); pages.close() }
    }

    /** Opens the book in a 600x800 viewer, as the reader screen does, and waits for its pages. */
    private fun openBook(): BookPageView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val viewer = BookPageView(activity, null)
        activity.setContentView(viewer, ViewGroup.LayoutParams(600, 800))
        val pages = EpubPages(activity, FileEpubContainer(writeBook().path))
        opened = viewer to pages
        viewer.open(pages, null)
        // The window system's part: the novel view draws on a surface, which Robolectric never
        // creates by itself.
        val novel = viewer.getChildAt(0) as PageViewNovel
        val holder = shadowOf(novel).fakeSurfaceHolder
        for (callback in holder.callbacks.toList()) {
            callback.surfaceCreated(holder)
            callback.surfaceChanged(holder, 0, 600, 800)
        }
        assertTrue("book paginated", settle { viewer.pageNoManager.isFixed && viewer.currentPageNo == 0 })
        return viewer
    }

    @Test
    fun opensTheBookAtItsFirstPage() {
        val viewer = openBook()
        assertEquals(3, viewer.bookPageCount)
        assertEquals(2, viewer.pageNoManager.maxPageNo)
        assertEquals(0, viewer.pageNoManager.pageNoOffset)
        assertEquals(0, viewer.toBookPageNo(viewer.currentPageNo))
        assertNotNull(viewer.book)
    }

    @Test
    fun jumpsToAPageInTheBookOnly() {
        val viewer = openBook()
        assertTrue(viewer.goToPage(2))
        assertEquals(2, viewer.currentPageNo)
        assertFalse("no page 3 in a three-page book", viewer.goToPage(3))
        assertEquals(2, viewer.currentPageNo)
    }

    @Test
    fun zoomsInAtAPointAndBack() {
        val viewer = openBook()
        viewer.setScale(PointF(300f, 400f))
        assertEquals(2f, viewer.scale, 0f)
        viewer.scale = 1f
        assertEquals(1f, viewer.scale, 0f)
    }

    @Test
    fun aZoomedPageRedrawsAsItIsScrolled() {
        val viewer = openBook()
        viewer.setScale(PointF(300f, 400f))
        val novel = viewer.getChildAt(0) as PageViewNovel
        shadowOf(Looper.getMainLooper()).idle()
        novel.handler.removeMessages(3)
        val page = novel.pageTurnController.zoomController.scroller.page
        page.setScrollX(page.scrollX + 50f)
        assertTrue("the scroll starts the unfiltered redraw period", novel.handler.hasMessages(3))
    }
}

/*
 * Exercises content licensing, downloading and moving against the store test server that
 * StoreTestSupport sets up. placeLicensedContent writes a content record straight into the content
 * repository, so a fetch for that id finds it as if a licence had been granted; content 300 has no
 * such record. The download and copy tasks are started with execute and awaited through their
 * promises. Progress listeners are attached first so no update is missed. Files sit under a root
 * folder in the layout ContentDirectory gives for a content body.
 */
package com.talbeza.android.ebook.content

import android.app.Application
import com.talbeza.android.ebook.bookshelf.StoreTestSupport
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.await
import com.talbeza.android.ebook.bookshelf.StoreTestSupport.awaitFailure
import com.talbeza.android.ebook.common.AuthException
import com.talbeza.android.ebook.common.ContentFileFormat
import com.talbeza.android.ebook.common.ContentType
import com.talbeza.android.ebook.common.ServerErrorException
import com.talbeza.android.ebook.common.api.ApiClient
import com.talbeza.android.ebook.content.body.ContentBody
import com.talbeza.android.ebook.content.body.File
import com.talbeza.android.ebook.content.fetch.FileDownloadDeferredAsyncTask
import com.talbeza.android.ebook.content.storage.FileCopyTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.concurrent.CancellationException

/** Content: the licence server's refusal, licence expiry, downloading a licensed content's files, cancelling, moving contents. */
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The one format every fetch here asks for, matching the format of the placed contents.
     */
    private val formats = listOf(ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT)

    @Before
    fun setUp() = StoreTestSupport.setUp(app)

    /** A content already licensed to this device: its record and key, as the licence fetch would have stored them. */
    private fun placeLicensedContent(id: Long, urlPrefix: String, paths: List<String>,
                                     expires: Date = Date(System.currentTimeMillis() + 86_400_000L)): ContentBody {
        // Each file gets a 1-based order and size 24; the default expiry is 86,400,000 ms, one day
        // after now.
        val body = ContentBody(id, "content-key", 1, urlPrefix, ContentType.FULL,
            paths.mapIndexed { i, path -> File(path = path, size = 24, order = i + 1) },
            ContentFileFormat.EPUB_JPEG_FIXED_LAYOUT, null, expires)
        ContentManager.createRepository(app).save(body, true)
        return body
    }

    private val files201 = listOf("META-INF/container.xml.enc", "item/standard.opf.enc", "item/image/i-001.jpg.enc", "item/image/i-002.jpg.enc")

    @Test
    fun licenceRequestIsRefusedAsNotLicensed() {
        // No record exists for content 300, and the server refuses the licence.
        val error = awaitFailure(ContentManager.createFetcher(app).fetch(300L, ContentType.FULL, formats))

        assertTrue(error is ServerErrorException)
        // The refusal is expected as a server error but not as an AuthException, and nothing is
        // stored for the id.
        assertFalse(error is AuthException)
        assertNull(ContentManager.getContent(app, 300L))
    }

    @Test
    fun expiredLicenceIsNotServedFromTheStore() {
        // An expiry one second in the past; the test expects the fetch to fail instead of
        // returning the stored record.
        placeLicensedContent(202L, StoreTestSupport.server.baseUrl + "files/202/", files201, Date(System.currentTimeMillis() - 1000L))

        assertTrue(awaitFailure(ContentManager.createFetcher(app).fetch(202L, ContentType.FULL, formats)) is ServerErrorException)
    }

    @Test
    fun licensedContentFilesAreDownloadedWithProgress() {
        placeLicensedContent(201L, StoreTestSupport.server.baseUrl + "files/201/", files201)
        // The fetched body supplies the task's URL prefix and file list.
        val body = await(ContentManager.createFetcher(app).fetch(201L, ContentType.FULL, formats))
        val outDir = java.io.File(app.filesDir, "download")
        val task = FileDownloadDeferredAsyncTask(ContentManager.createRepository(app), body, ApiClient.getInstance().fileOkHttpClient, outDir)
        val progress = mutableListOf<Progress>()
        task.promise().progress { progress.add(it) }

        task.execute()
        val done = await(task.promise())!!

        assertEquals(ContentDownloadStatus.FINISHED, done.contentDownloadStatus)
        // One progress event per file in list order; the first two, container.xml and the package
        // file, count as metafiles.
        assertEquals(listOf(true, true, false, false), progress.map { it.isMetafile })
        assertEquals("page two of content 201\n", ContentDirectory(outDir, body).getFile("item/image/i-002.jpg.enc").readText())
        val stored = ContentManager.getContent(app, 201L)!!
        assertEquals(ContentDownloadStatus.FINISHED, stored.contentDownloadStatus)
        // The stored record, not only the returned body, is expected to mark every file
        // downloaded.
        assertTrue(stored.files.all { it.downloaded })
    }

    @Test
    fun cancelledDownloadIsCleanedUp() {
        val body = placeLicensedContent(201L, StoreTestSupport.server.baseUrl + "files/201/", files201)
        val outDir = java.io.File(app.filesDir, "cancelled")
        // lateinit because the interceptor, built before the task, refers to it.
        lateinit var task: FileDownloadDeferredAsyncTask
        var responses = 0
        val client = ApiClient.getInstance().fileOkHttpClient.newBuilder()
            .addInterceptor { chain -> chain.proceed(chain.request()).also { if (++responses == 2) task.cancel(false) } }
            .build()
        task = FileDownloadDeferredAsyncTask(ContentManager.createRepository(app), body, client, outDir)

        task.execute()

        assertTrue(awaitFailure(task.promise()) is CancellationException)
        // Cleanup can finish after the rejection, so the test polls until the record is gone.
        StoreTestSupport.waitUntil { ContentManager.getContent(app, 201L) == null }
        assertFalse(java.io.File(outDir, "contents/201").exists())
    }

    @Test
    fun contentsAreCopiedToAnotherFolderWithProgress() {
        val from = java.io.File(app.filesDir, "internal")
        val to = java.io.File(app.filesDir, "sdcard")
        listOf(301L, 302L).forEach { id ->
            val body = placeLicensedContent(id, "", listOf("a.enc", "b.enc"))
            body.files.forEach { ContentDirectory(from, body).getFile(it.path).apply { parentFile!!.mkdirs() }.writeText("$id ${it.path}") }
        }
        val task = FileCopyTask(ContentManager.createRepository(app), 1, from, to)
        val progress = mutableListOf<Double>()
        task.promise().progress { progress.add(it) }

        task.execute()
        await(task.promise())

        // Two contents with two files each make four files, so progress rises by 0.25 per copied
        // file.
        assertEquals(listOf(0.25, 0.5, 0.75, 1.0), progress)
        assertEquals("302 b.enc", java.io.File(to, "contents/302/1/b.enc").readText())
    }
}

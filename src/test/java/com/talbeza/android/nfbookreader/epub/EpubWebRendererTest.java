/*
 * Builds a one-chapter reflowable book in a temporary folder, opens it through EpubPages, and
 * follows the chapter as far as the WebView that the renderer drives. Layout runs on a
 * single-thread executor while the test thread polls with waitFor and reads the first renderer out
 * of the RenderManager's list by reflection. The test then fires the page-finished callbacks
 * itself, in the order the renderer loads: the blank page, the chapter, then the chapter again
 * once the page height is set. It checks the text zoom, font family, script flag and page size on
 * the settings, waits for the layout result, and finally waits for player.js to be the last script
 * evaluated.
 */
package com.talbeza.android.nfbookreader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.talbeza.android.nflifebrowser.webkit.WebSettings;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.android.nfbookreader.MessageFuture;
import com.talbeza.android.nfbookreader.render.ViewerModel;
import com.talbeza.util.epub.FileEpubContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * A reflowable book followed as far as the WebView: under Robolectric the WebView loads nothing, so
 * the test plays the page's part (its load events) and reads what the engine handed the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubWebRendererTest {
    /**
     * A fresh directory for each test, used as the unpacked book's root; JUnit deletes it after
     * the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 at a path relative to the folder's root, creating missing parent
     * directories first so nested paths such as META-INF/container.xml can be written; an existing
     * file is overwritten.
     */
    private void write(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls up to 500 times, 10 ms apart, so about five seconds plus the time the calls take. It
     * returns the first value that is neither null nor Boolean.FALSE, so a Callable<Boolean> waits
     * for true and any other Callable waits for a non-null result. An exception from the condition
     * propagates at once, and if no call succeeds the test fails with an AssertionError.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void chapterSettingsAndScriptsReachTheWebView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The container's full-path must match where content.opf is written below, or the book's
        // package cannot be found.
        write("META-INF/container.xml", "<?xml version=\"1.0\"?>"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>");
        // One manifest item, c1, and a spine holding only that item, so the book has exactly one
        // chapter to lay out.
        write("OEBPS/content.opf", "<?xml version=\"1.0\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Novel</dc:title>"
                + "<dc:creator>Author</dc:creator><dc:identifier id=\"id\">novel-1</dc:identifier></metadata>"
                + "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/></spine></package>");
        write("OEBPS/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Once.</p></body></html>");

        final EpubPages pages = new EpubPages(context, new FileEpubContainer(folder.getRoot().getPath()));
        // These settings are set before loading; the checks after the chapter's second load expect
        // 120 as the text zoom and serif as the standard font family.
        pages.setFontFamily(EpubPages.FontType.SERIF);
        pages.setFontSize(120);
        assertTrue(pages.isLoaded());
        assertTrue(pages.handleTap(300, 400));
        // loadContent waits on a layout that needs the page events this thread fires below, so it
        // runs on its own thread while this one plays the page's part.
        ExecutorService reader = Executors.newSingleThreadExecutor();
        Future<ViewerModel> model = reader.submit(new Callable<ViewerModel>() {
            @Override
            public ViewerModel call() {
                return pages.loadContent(new MessageFuture<Serializable, Object>(null));
            }
        });

        // The renderer the layout asked for.
        final Field pool = RenderManager.class.getDeclaredField("renderers");
        pool.setAccessible(true);
        // Waits until the layout has created its first renderer; the list is read from
        // pages.worker, and an empty list counts as not yet.
        EpubWebRenderer renderer = waitFor(new Callable<EpubWebRenderer>() {
            @Override
            public EpubWebRenderer call() throws Exception {
                List<?> renderers = (List<?>) pool.get(pages.worker);
                return renderers.isEmpty() ? null : (EpubWebRenderer) renderers.get(0);
            }
        });
        WebView webView = renderer.webView;
        final ShadowWebView page = shadowOf(webView.getWebView());
        final String chapter = renderer.spec.url;
        assertTrue(chapter, chapter.startsWith("content://") && chapter.endsWith("/OEBPS/c1.xhtml"));

        // The blank page, then the chapter with its settings; the plain WebView lays it out
        // horizontally, so the chapter is configured again, paged top to bottom, and loaded once more.
        final WebSettings settings = webView.getSettings();
        final int pageHeight = renderer.spec.height;
        // Each event below is fired only after waiting for the matching load, so it answers a load
        // the renderer has actually issued.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "about:blank".equals(page.getLastLoadedUrl());
            }
        });
        page.getWebViewClient().onPageFinished(webView.getWebView(), "about:blank");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chapter.equals(page.getLastLoadedUrl());
            }
        });
        page.getWebViewClient().onPageFinished(webView.getWebView(), chapter);
        // The second load of the chapter has the same URL as the first, so it is recognised by the
        // page height now matching the renderer's spec.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.getPageHeight() == pageHeight;
            }
        });
        // Finishes that second load; the settings checked next must hold after it.
        page.getWebViewClient().onPageFinished(webView.getWebView(), chapter);
        assertEquals(120, settings.getTextZoom());
        assertEquals("serif", settings.getStandardFontFamily());
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(renderer.spec.height, settings.getPageHeight());
        assertEquals(renderer.spec.width, settings.getPageWidth());

        // The layout can only complete after the page events above; get throws TimeoutException if
        // it takes longer than five seconds.
        ViewerModel layout = model.get(5, TimeUnit.SECONDS);
        assertNotNull(layout);
        assertTrue(layout.getPageAt(0) != null);

        // Scripts are handed over once something asks the page: the assets, in order, player.js last.
        renderer.getAnchorRect("epubcfi(/6/2!/4/2)");
        String player;
        try (InputStream in = context.getAssets().open("nfbr/player.js")) {
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // asset as one string.
            player = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        final String last = player;
        // Passes once the most recently evaluated script equals the whole of player.js, the last
        // of the scripts handed over.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return last.equals(page.getLastEvaluatedJavascript());
            }
        });
        reader.shutdown();
        pages.close();
    }
}

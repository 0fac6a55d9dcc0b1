/*
 * Builds small fixed-layout image books on disk and opens them through EpubPages. Each book is
 * laid out for a view size and its pages are drawn into bitmaps to check their colours. FolderPack
 * feeds EpubPages the unpacked files, openImageBook writes two solid-colour JPEG pages plus the
 * pack configuration that orders them and sets their sides, and layOut turns the opened book into
 * a ViewerModel. draw renders a page provider at its own size through a renderer it acquires and
 * releases, and the tests sample pixels from the result.
 */
package com.talbeza.android.nfbookreader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.MessageFuture;
import com.talbeza.android.nfbookreader.render.PageProvider;
import com.talbeza.android.nfbookreader.render.PageViewport;
import com.talbeza.android.nfbookreader.render.TileMode;
import com.talbeza.android.nfbookreader.render.ViewerModel;
import com.talbeza.util.epub.Book;
import com.talbeza.util.epub.PackProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The EPUB engine as the reader screen drives it: a book opened into pages, drawn and turned. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpubEngineTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A pack book unpacked in a folder, served as LocalBookSource serves one (without decryption). */
    static final class FolderPack extends PackProvider {
        /**
         * Folder that entry names are resolved against, as relative paths.
         */
        final File root;

        FolderPack(File root) {
            this.root = root;
        }

        @Override
        public long getEntrySize(String name) {
            // File.length gives 0 for a missing entry rather than throwing.
            return new File(root, name).length();
        }

        @Override
        public InputStream openEntry(String name) throws IOException {
            // A fresh stream per call; the pack itself holds no open stream, so close has nothing
            // to release.
            return new FileInputStream(new File(root, name));
        }

        @Override
        public void close() {
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void write(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void writeJpeg(String path, int color) throws IOException {
        // Same 60x80 size the page entries declare, filled with one colour.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(new File(folder.getRoot(), path))) {
            // JPEG is lossy, so the colour checks use thresholds rather than exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** A pre-paginated 60x80 page of the pack, on the given side (0 default, 1 left, 2 right). */
    private static String page(String file, int side) {
        // Each file declares one page whose content area and size match the 60x80 image, with no
        // links.
        return "\"" + file + "\":{\"FixedLayoutSpec\":{\"PageSide\":" + side + ",\"RenditionLayout\":2,\"RenditionSpread\":5},"
                + "\"FileLinkInfo\":{\"PageCount\":1,\"PageLinkInfoList\":[{\"Page\":{\"No\":1,"
                + "\"ContentArea\":{\"Width\":60,\"Height\":80},\"Size\":{\"Width\":60,\"Height\":80},\"LinkList\":[]}}]}}";
    }

    /** A fixed-layout comic of a red and a blue page, with a table of contents. */
    private EpubPages openImageBook(String direction, int firstSide, int secondSide) throws IOException {
        writeJpeg("p1.jpg", Color.RED);
        writeJpeg("p2.jpg", Color.BLUE);
        // Contents are listed by index, so p1 is the first page, and the toc gives each page a
        // label.
        write("configuration_pack.json", "{\"configuration\":{\"page-progression-direction\":\"" + direction + "\","
                + "\"contents\":[{\"file\":\"p1.jpg\",\"index\":1,\"type\":\"jpeg\"},"
                + "{\"file\":\"p2.jpg\",\"index\":2,\"type\":\"jpeg\"}],"
                + "\"nav-lists\":[{\"types\":[\"toc\"],\"items\":[{\"href\":\"p1.jpg\",\"label\":\"Red\"},"
                + "{\"href\":\"p2.jpg\",\"label\":\"Blue\"}]}]},"
                + page("p1.jpg", firstSide) + "," + page("p2.jpg", secondSide) + "}\n");
        return new EpubPages(context, new FolderPack(folder.getRoot()));
    }

    private static ViewerModel layOut(EpubPages pages, int width, int height) {
        assertTrue(pages.isLoaded());
        // handleTap takes the view size and is expected to return true before the content is
        // loaded.
        assertTrue(pages.handleTap(width, height));
        ViewerModel model = pages.loadContent(new MessageFuture<Serializable, Object>(null));
        assertNotNull(model);
        return model;
    }

    private static Bitmap draw(PageProvider page) {
        IntSize size = page.getPageSize();
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        PageProvider.PageRenderer renderer = page.acquireRenderer();
        // The viewport covers the whole page at scale 1, so the bitmap holds the page at exactly
        // its own size.
        renderer.draw(new Canvas(bitmap), true,
                new PageViewport(null, 1f, new RectF(0, 0, size.width, size.height), TileMode.PLAIN));
        // Each acquired renderer is released once it has drawn.
        renderer.release();
        return bitmap;
    }

    private static boolean isRed(int pixel) {
        // A red JPEG pixel stays near full red with little blue; the 200 and 60 bounds absorb
        // compression drift.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    private static boolean isBlue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
    }

    /** The colour at the middle of the page, drawn at its own size. */
    private static int centerPixel(PageProvider page) {
        Bitmap bitmap = draw(page);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void imageBookIsLaidOutDrawnTurnedAndHasItsTableOfContents() throws Exception {
        EpubPages pages = openImageBook("ltr", 0, 0);
        // A 300x400 portrait view.
        ViewerModel model = layOut(pages, 300, 400);

        PageProvider first = model.getPageAt(0);
        int pixel = centerPixel(first);
        assertTrue(Integer.toHexString(pixel), isRed(pixel));

        // A provider can span several pages, so the next provider is the one at the page after the
        // first's last page.
        PageProvider next = model.getPageAt(first.getLastPage() + 1);
        pixel = centerPixel(next);
        assertTrue(Integer.toHexString(pixel), isBlue(pixel));

        Book.NavItem[] toc = pages.getBook().getNavigation().getNavListByType("toc").getItems();
        assertEquals(2, toc.length);
        assertEquals("Blue", toc[1].getTitle());
        // A CFI names its spine item (/6/4: the second, its own content after "!") and so its page.
        assertEquals(next.getFirstPage(), model.indexOf("epubcfi(/6/4!/2)"));
        pages.close();
    }

    /** In a landscape view a left-to-right book opens its spread with the first page on the left. */
    @Test
    public void spreadStartsOnTheSideOfThePageProgression() throws Exception {
        // In an 800x400 view both pages are drawn by the first provider; sides 1 and 2 put red
        // left and blue right, sampled at a quarter and three quarters of the width.
        Bitmap spread = draw(layOut(openImageBook("ltr", 1, 2), 800, 400).getPageAt(0));
        assertTrue(isRed(spread.getPixel(spread.getWidth() / 4, spread.getHeight() / 2)));
        assertTrue(isBlue(spread.getPixel(spread.getWidth() * 3 / 4, spread.getHeight() / 2)));
    }

    /** A right-to-left book opens with the first page on the right. */
    @Test
    public void rightToLeftSpreadStartsOnTheRight() throws Exception {
        // With right-to-left progression and the sides swapped, red is expected at three quarters
        // of the width and blue at one quarter.
        Bitmap spread = draw(layOut(openImageBook("rtl", 2, 1), 800, 400).getPageAt(0));
        assertTrue(isRed(spread.getPixel(spread.getWidth() * 3 / 4, spread.getHeight() / 2)));
        assertTrue(isBlue(spread.getPixel(spread.getWidth() / 4, spread.getHeight() / 2)));
    }
}

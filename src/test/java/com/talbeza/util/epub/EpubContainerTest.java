/*
 * Every test first calls writeBook, which lays out the same two-chapter unpacked book in a fresh
 * temporary folder and opens it with FileEpubContainer; the assertions then read that one Book.
 * Hrefs inside the package document, the NCX and the nav document are written relative to OEBPS,
 * and the tests expect them back as paths from the folder root, so text/c1.xhtml reads back as
 * OEBPS/text/c1.xhtml.
 */
package com.talbeza.util.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reads a small unpacked EPUB: container, package document, spine, and its table of contents. */
@RunWith(RobolectricTestRunner.class)
public class EpubContainerTest {
    /**
     * The rule gives each test its own empty root folder and removes it afterwards, so a book
     * written by one test never reaches another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private void write(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        // Creates any missing parent folders first, since the paths written here, such as
        // OEBPS/text/c1.xhtml, are nested.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private Book writeBook() throws IOException {
        // The container document points at the package document through full-path; its rootfile id
        // r1 is what findsThePackageDocumentByItsRootfileId looks up.
        write("META-INF/container.xml", "<?xml version=\"1.0\"?>"
                + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile id=\"r1\" full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>");
        // The manifest holds the nav document, the NCX and two chapters, but the spine lists only
        // c1 and c2. The two-item spine the tests expect therefore leaves out manifest items that
        // are not in the spine; page-progression-direction is rtl.
        write("OEBPS/content.opf", "<?xml version=\"1.0\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Small Book</dc:title>"
                + "<dc:creator>Author</dc:creator><dc:identifier id=\"id\">book-1</dc:identifier></metadata>"
                + "<manifest>"
                + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                + "<item id=\"c1\" href=\"text/c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"text/c2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "</manifest>"
                + "<spine toc=\"ncx\" page-progression-direction=\"rtl\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine>"
                + "</package>");
        // The navPoints are written with playOrder 2 before playOrder 1, so the chapter order the
        // test expects can only come from playOrder, not from document order.
        write("OEBPS/toc.ncx", "<?xml version=\"1.0\"?>"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                + "<navPoint id=\"p2\" playOrder=\"2\"><navLabel><text>Chapter Two</text></navLabel><content src=\"text/c2.xhtml\"/></navPoint>"
                + "<navPoint id=\"p1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"text/c1.xhtml\"/></navPoint>"
                + "</navMap></ncx>");
        // The nav document's toc list uses the labels One and Two, unlike the NCX, which tells the
        // two tables of contents apart in the assertions.
        write("OEBPS/nav.xhtml", "<?xml version=\"1.0\"?>"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                + "<nav epub:type=\"toc\"><ol><li><a href=\"text/c1.xhtml\">One</a></li>"
                + "<li><a href=\"text/c2.xhtml\">Two</a></li></ol></nav></body></html>");
        write("OEBPS/text/c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>1</p></body></html>");
        write("OEBPS/text/c2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>2</p></body></html>");
        // Opens the book from the folder root, where META-INF/container.xml lives.
        Book book = new FileEpubContainer(folder.getRoot().getPath()).getNavigation();
        assertNotNull("the container names the package document", book);
        return book;
    }

    @Test
    public void readsPackageDocumentAndSpine() throws IOException {
        Book book = writeBook();
        assertEquals("Small Book", book.getTitle());
        assertEquals("Author", book.getAuthors()[0]);
        // getSize reports the spine's page progression here: rtl in the package document reads
        // back as RIGHT_TO_LEFT.
        assertEquals(PageProgression.RIGHT_TO_LEFT, book.getSize());
        Book.SpineItem[] spine = book.getSpineItems();
        assertEquals(2, spine.length);
        // Each spine item's first resource path is its manifest href resolved against the folder
        // of content.opf.
        assertEquals("OEBPS/text/c1.xhtml", spine[0].getResources()[0].getPath());
        assertEquals("OEBPS/text/c2.xhtml", spine[1].getResources()[0].getPath());
    }

    @Test
    public void findsThePackageDocumentByItsRootfileId() throws IOException {
        writeBook();
        // Opens the package document through the rootfile id r1 from container.xml instead of
        // through getNavigation.
        Book book = new FileEpubContainer(folder.getRoot().getPath()).getEntry("r1");
        assertNotNull("the rootfile's id names its package document", book);
        assertEquals("Small Book", book.getTitle());
    }

    @Test
    public void readsTableOfContentsFromNcxInPlayOrderAndFromNavDocument() throws IOException {
        Book book = writeBook();
        Book.TopNavItem[] ncx = book.getNavItems();
        assertEquals(2, ncx.length);
        // Chapter One comes first even though its navPoint is second in toc.ncx.
        assertEquals("Chapter One", ncx[0].getTitle());
        assertEquals("Chapter Two", ncx[1].getTitle());

        Book.NavItem[] nav = book.getNavListByType("toc").getItems();
        assertEquals(2, nav.length);
        assertEquals("One", nav[0].getTitle());
        // The nav document's relative href text/c2.xhtml comes back resolved from the folder root.
        assertEquals("OEBPS/text/c2.xhtml", nav[1].getHrefText());
    }
}

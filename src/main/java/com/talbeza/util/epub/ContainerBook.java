/*
 * Reads META-INF/container.xml from the container once, keeping each rootfile entry whose media
 * type is the OPF package type, and hands out one lazily built OpfBook per kept entry. Both
 * getNavigation and getEntry call getBookContent first, so the list is filled on first use and
 * then shared. getNavigation uses the first kept entry and getEntry matches entries by id. A
 * failed read or parse leaves the list empty or partly filled, and both lookups then return null.
 */
package com.talbeza.util.epub;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** 1つの「本」を表す {@link Book} 実装をいくつか抱えるコンテナ (EPUB で言うコンテナ)。
 * @see PackProvider JsonBook を返す別の EpubContainer
 */
public  abstract
class ContainerBook implements EpubContainer {
  /**
   * Pairs a rootfile's id and path with the book built from that path, so repeated lookups of one
   * entry return the same OpfBook.
   */
  private final class RootFile {
    /** container.xml 上の container/rootfiles/rootfile/@id または null */
    public final String id;
    /** container.xml 上の container/rootfiles/rootfile/@full-path (OPF ファイルへの相対パス)
     * @see EpubContainer
     */
    public final String path; // TODO: relative path check
    
    public RootFile(String id, String path) {
      this.id = id;
      this.path = path;
    }
    
    /**
     * Stays null until loadBook first succeeds.
     */
    private Book book;
    
    /** このエントリが指す OPF ファイルを読み込んで、その内容を表す {@link Book} を返す。
     * @return <code>loadBook()</code> を初めて呼んだときは新しい {@link OpfBook OpfBook}、以降は常にそのとき返したインスタンスを返す。
     * @throws IOException エントリの取得に失敗した場合
     */
    public final Book loadBook() throws IOException {
      // If the OpfBook constructor throws because the path is not relative, book stays null, so
      // the next call tries again and throws again.
      if( book  == null)
        book = new OpfBook(ContainerBook.this,path);
      return book;
    }
  }
  
  /**
   * Null means container.xml has not been read yet.
   */
  private List<RootFile> roots = null; // 複数のOPFを保持するが、getNavigation では先頭のものを扱う
  
  /** このインスタンスが管理する RootFile のインスタンスを設定する。
   */
  private void getBookContent() {
    if(roots==null) {
      // The list is created before parsing, so even a failed read leaves it non-null and the null
      // check above stops a second attempt.
      roots = new ArrayList<ContainerBook.RootFile>();
      try {
        InputStream container_xml = openEntry("META-INF/container.xml");
        try {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes startElement receive the namespace URI and local name compared
        // below, so any prefix in the file still matches.
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        // TODO バリデーション
        
        parser.parse(container_xml, new DefaultHandler() {
          @Override
          public final void startElement(String ns, String tag, String qname, Attributes attr) throws SAXException {
            super.startElement(ns, tag, qname, attr);
            if (ns.equals("urn:oasis:names:tc:opendocument:xmlns:container") && tag.equals("rootfile")) {
              String path = attr.getValue("full-path");
              String type = attr.getValue("media-type");
              // full-path 属性値、media-type 属性値は両方とも必須
              if( path != null && type != null
                  && type.equals("application/oebps-package+xml") ) {
                // The id may be null. Such an entry can still be returned by getNavigation, but
                // never by getEntry.
                String id = attr.getValue("id");
                roots.add(new RootFile(id, path));
              }
            }
          }

          @Override
          public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            // Any external entity or DTD referenced by container.xml resolves to empty input, so
            // nothing outside the container is read.
            return new InputSource(new StringReader(""));
          }
        });
        } finally {
          container_xml.close();
        }
      } catch (SAXException exc) {
        // 握り潰す
      } catch (ParserConfigurationException exc) {
        throw new Error(exc);
      } catch (IOException exc) {
        exc.printStackTrace();
      }
    }
  }
  
  @Override
  public final Book getNavigation() {
    getBookContent();
    if (roots.isEmpty())
      return null;
    try {
      return roots.get(0).loadBook();
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public final Book getEntry(String id) {
    getBookContent();
    for (RootFile root: roots) {
      // id must not be null, because calling equals on it would throw.
      if (id.equals(root.id)) {
        try {
          return root.loadBook();
        } catch (IOException exc) {
          return null;
        }
      }
    }
    return null;
  }
  
}

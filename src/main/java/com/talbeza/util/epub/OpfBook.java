/*
 * Implements Book over an OPF package file inside a container. The constructor only validates the
 * relative root path, and ensureLoaded parses the package once through PackageDocument and caches
 * the result or the failure. Spine items and resources come from that package, with manifest hrefs
 * resolved against the OPF path. getNavItems reads the NCX named by the package's toc on first
 * success and caches it, while getNavListByType parses the navigation document again on each call.
 * The nested classes are immutable holders for navigation items, lists and resources, plus a
 * resolver that resolves hrefs relative to the navigation file that contains them.
 */
package com.talbeza.util.epub;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * OPFファイルを読み込んで {@link Book} インターフェースのメソッドを提供するクラス。
 */
/*package*/ final
class OpfBook implements Book {
  /** リストの変更不能なコピーを返す。
   * @param list コピー元のリスト
   * @return <var>list</var> が null または空なら空のリスト、それ以外は <var>list</var> の内容を持つ変更不能なリスト
   */
  public static <T> List<T> copyList(List<T> list) {
    // Null and empty inputs both give the shared empty list. Otherwise the result is a snapshot,
    // so later changes to the argument do not show.
    if(list == null || list.isEmpty())
      return Collections.emptyList();
    return Collections.unmodifiableList(new ArrayList<T>(list));
  }
	
  public static class OpfNavItemImpl implements NavItem {
    /**
     * The title must be non-null and the depth non-negative. The inline item list is snapshotted
     * as the item's types.
     */
    public OpfNavItemImpl(String condensedBlank, URI href, int depth, List<String> inlineItems, boolean opens) {
      if(condensedBlank == null)
        throw new NullPointerException();
      if(depth < 0)
        throw new IllegalArgumentException();
      title = condensedBlank;
      this.href = href;
      nest = depth;
      types = copyList(inlineItems);
      hidden = opens;
    }


    private final String title;
    private final URI href;
    private final int nest;
    private final List<String> types;
    private final boolean hidden;

    @Override
    public final String getTitle() {
      return title;
    }

    @Override
    public final URI getHref() {
      return href;
    }

    @Override
    public final String getHrefText() {
      // A null href gives null. Otherwise toASCIIString percent-encodes any non-ASCII characters.
      return href==null ? null : href.toASCIIString();
    }

    @Override
    public final int getNest() {
      return nest;
    }

    @Override
    public final boolean isHidden() {
      return hidden;
    }
  }

  protected final
  class OpfSpineItemImpl implements SpineItem {
    public OpfSpineItemImpl(String id, String hrefText, String type, Rendition rendition, int order, String resourceKey) {
      resId = id;
      resHref = hrefText;
      itemMediaType = type;
      mediaType = rendition;
      this.order = order;
      rScopeID = resourceKey;
    }


    private final String resId;
    private final String resHref;
    private final String itemMediaType;
    private final Rendition mediaType;
    private final int order;
    private final String rScopeID;

    @Override
    public final Rendition getMediaType() {
      return mediaType;
    }

    @Override
    public final int getOrder() {
      return order;
    }

    @Override
    public final Resource[] getResources() {
      return OpfBook.this.getResources(rScopeID);
    }
  }

  public final
  static class OpfNavListImpl implements NavList {
    /**
     * Items and types are snapshotted at construction, so the list cannot change afterwards.
     */
    public OpfNavListImpl(String title, List<? extends NavItem> items, List<String> types) {
      this.title = title;
      this.items = copyList(items);
      this.types = copyList(types);
    }

    private final String title;
    private final List<? extends NavItem> items;
    private final List<String> types;

    @Override
    public final NavItem[] getItems() {
      // A new array is built on each call, so callers can modify it without touching the list.
      NavItem[] result = new NavItem[items.size()];
      return items.toArray(result);
    }

    @Override
    public final String[] getTypes() {
      String[] result = new String[types.size()];
      return types.toArray(result);
    }
  }

  /* 実装用クラス */
  private static final
  class OpfResourceImpl implements Resource {
    /**
     * The second argument is the resolved container path that getPath returns, and the third is
     * the raw manifest href.
     */
    public OpfResourceImpl(String id, String uri, String opfText, String mediaType) {
      resOpfId = id;
      this.mediaType=mediaType;
      this.uri=opfText;
      resUri=uri;
    }

    private final String resOpfId;
    private final String resUri;
    private final String uri;
    private final String mediaType;

    @Override
    public  String getId() {
      return resOpfId;
    }

    @Override
    public String getPath() {
      return resUri;
    }

    @Override
    public  String getMediaType() {
      return mediaType;
    }

    @Override
    public Rect2 getMeta() {
      // OPF resources carry no area information.
      return null;
    }

    @Override
    public Object getExtra() {
      return null;
    }
  }

  /**
   * Resolves hrefs found inside a navigation file against that file's own URI.
   */
  private static final class OpfUriResolver implements UriResolver {
    public OpfUriResolver(URI base) {
      if(base == null)
        throw new NullPointerException();
      this.base = base;
    }

    private final URI base;

    @Override
    public final URI resolve(String endpoint) {
      URI epUri;
      try {
        // An unparsable endpoint gives null instead of an exception.
        epUri = new URI(endpoint);
      } catch (URISyntaxException exc) {
        return null;
      }
      final String path = epUri.getRawPath();
      // An empty reference returns the base itself, because URI.resolve would reduce an empty
      // reference to the base's directory. For example, with base "OEBPS/toc.ncx", the endpoint ""
      // gives "OEBPS/toc.ncx", while "ch1.xhtml" gives "OEBPS/ch1.xhtml".
      return path != null
             && path.length() == 0
             && epUri.getScheme() == null
             && epUri.getRawAuthority() == null
             && epUri.getRawQuery() == null
             && epUri.getRawFragment() == null
             ? base
             : base.resolve(epUri);
    }
  }

  /** OPF ファイルを持つコンテナ */
  protected EpubContainer content;
  /**
   * This relative URI is both the entry name of the OPF and the base for manifest hrefs.
   */
  private final URI rootUri;

  /** 読み込みを試みたかどうか */
  private boolean loadAttempted = false;
  /**
   * Null until a load succeeds.
   */
  protected PackageDocument opf;
  /**
   * Set while getNavItems reads the NCX.
   */
  private URI tocUri;
  /**
   * Null until the NCX has been parsed successfully.
   */
  protected NavPointList nav;

  /** コンテナ内の OPF ファイルを表す {@link Book} 実装のインスタンスを作る。
   * @param c OPF ファイルを持つコンテナ
   * @param rootPath コンテナ内の OPF ファイルへの相対パス
   * @throws FileNotFoundException <var>rootPath</var> が相対パスでない場合
   */
  public OpfBook(EpubContainer c, String rootPath) throws IOException {
    super();
    content = c;

    try {
      final URI tp = new URI(rootPath);
      // Non-relative paths and syntax errors both reach the caller as a FileNotFoundException with
      // the cause attached.
      if(!isRelativeUri( tp ))
        throw new URISyntaxException(rootPath, "Root file path must be a relative path");
      rootUri = tp;
    } catch (URISyntaxException exc) {
      FileNotFoundException fnf = new FileNotFoundException();
      fnf.initCause(exc);
      throw fnf;
    }
  }

  /**
   * Null or non-relative URIs give null, so a chain of failed resolutions ends in null rather than
   * an exception.
   */
  private static String relativePath(final URI uri) {
    return isRelativeUri(uri) ? uri.getPath() : null;
  }

  static private final boolean isRelativeUri(URI uri) {
    // ルート ファイルのパスはコンテナ内の root に対する相対パスでなければならない
    return (uri != null && !uri.isAbsolute() && uri.getRawAuthority() == null
            && uri.getRawPath() != null && !uri.getRawPath().startsWith("/"))
        && uri.getRawQuery() == null
        && uri.getRawFragment() == null;
  }

  private URI resolveHref(PackageDocument.ManifestItem mi) {
    try {
      URI uri = new URI(mi.href);
      return rootUri.resolve(uri);
    } catch(URISyntaxException exc) {
      return null;
    }
  }

  private String hrefPath(PackageDocument.ManifestItem mi) {
    return relativePath(resolveHref(mi));
  }

  private boolean ensureLoaded() {
    // Once an attempt has been made, the cached outcome is returned, so a failed load is never
    // retried.
    if(loadAttempted)
      return opf != null ;

    loadAttempted = true;

    InputStream is = null;
    try {
      is = content.openEntry(rootUri.getPath());
      // A null stream leaves opf null, and the book then behaves as empty.
      if(is != null)
        opf = new PackageDocument(is);
    } catch(IOException exc) {
      exc.printStackTrace();
    }
    return opf != null;
  }

  @Override
  public final SpineItem[] getSpineItems() {
    if(!ensureLoaded())
      return new SpineItem[0];

    final PackageDocument opf = this.opf;

    List<PackageDocument.SpineItem> list = new ArrayList<PackageDocument.SpineItem>();
    // Spine entries whose idref names no manifest item are dropped before numbering.
    for(PackageDocument.SpineItem si: opf.spineItems) {
      PackageDocument.ManifestItem mi = opf.getItem(si);
      if(mi != null) list.add(si);
    }

    SpineItem[] spineItems = new SpineItem[list.size()];
    int i = 0;
    for(PackageDocument.SpineItem si: list) {
      PackageDocument.ManifestItem mi = this.opf.getItem(si);

      // Orders run 2, 4, 6 and so on over the kept entries. For example, the second kept entry
      // gets 4. The idref is the key that getResources starts from.
      spineItems[i] = new OpfSpineItemImpl(si.itemId, hrefPath(mi), mi.mediaType, si.rendition, 2*(i+1), si.idref);
      ++i;
    }
    return spineItems;
  }

  @Override
  public final int getSize() {
    // Returns 0 when the OPF could not be loaded.
    return ensureLoaded() ? opf.pageProgression : 0;
  }

  @Override
  public final String getTitle() {
    return ensureLoaded() ? opf.title : null;
  }

  @Override
  public final String[] getAuthors() {
    return ensureLoaded() ? opf.creators : new String[0];
  }

  @Override
  public final Date getModified() {
    return ensureLoaded() ? opf.date : null;
  }

  @Override
  public final TopNavItem[] getNavItems() {
    // Only a successful parse sets nav, so a missing or failed NCX is looked up again on every
    // call.
    if( nav == null && ensureLoaded() ) {
      PackageDocument.SpineItem toc = opf.toc;
      // A package without a toc, a toc idref with no manifest item, or an unresolvable href each
      // give an empty array without caching anything.
      if( toc == null ) return new TopNavItem[0];

      PackageDocument.ManifestItem mi = opf.itemsById.get(toc.idref);
      if( mi == null ) return new TopNavItem[0];
      tocUri = resolveHref(mi);
      if( tocUri == null ) return new TopNavItem[0];

      InputStream is = null;
      try {
        is = content.openEntry(tocUri.getPath());
        if( is != null ) {
          // The resolver uses the NCX's own URI as its base, so hrefs inside the NCX resolve
          // relative to the NCX rather than the OPF.
          UriResolver rs = new OpfUriResolver(tocUri);
          NcxParser ncx = new NcxParser(rs);
          final InputSource source = new InputSource(is);
          final NcxParser.NcxHandler handler = new NcxParser.NcxHandler(ncx.resolver);
          ncx.parser.parse(source, handler);
          // The parsed points are wrapped unmodifiable before being cached.
          nav = new NavPointList( Collections.unmodifiableList(handler.navPoints) );
        }
      } catch (SAXException exc) {
        /* ナビ要素の取得失敗は握り潰す */
      } catch (IOException exc) {
        /* ナビ要素の取得失敗は握り潰す */
      } finally {
        // Parse and read failures are ignored here. Only the stream is closed.
        if(is != null)
          try { is.close(); } catch(IOException exc) {}
      }
    }
    if( nav == null ) {
      return new TopNavItem[0];
    }

    // The points are sorted by play order into a fresh array, so the cached list keeps its parse
    // order.
    NavPointList.NavPoint[] points = new NavPointList.NavPoint[nav.points.size()];
    NavPointList.NavPoint[] sorted = nav.points.toArray(points);
    Arrays.sort(sorted, NavPointList.playOrderComparator);
    TopNavItem[] xs = new TopNavItem[sorted.length];
    // System.arraycopy checks each element against TopNavItem as it stores it into the target
    // array.
    System.arraycopy(sorted, 0, xs, 0, sorted.length);

    return xs;
  }

  private NavList[] loadNavLists() {
    URI navUri;
    // Without a loaded package or a nav manifest item, navUri is null, so no stream is opened and
    // the method returns null.
    if(!ensureLoaded())
      navUri = null;
    else {
      final PackageDocument doc = opf;
      final PackageDocument.ManifestItem nav = doc.navItem;
      navUri = nav == null ? null : resolveHref(nav);
    }

    InputStream is = null;
    List<? extends NavList> navLists;
    try {
      final String p = relativePath(navUri);
      is = p != null ? content.openEntry(p) : null;
      if( is != null )
      {
        NavDocParser navParser = new NavDocParser();
        // The resolver uses the navigation document's URI as its base, so its hrefs resolve
        // relative to that document.
        UriResolver rs = new OpfUriResolver(navUri);

        final InputSource source = new InputSource(is);
		List<NavList> navListsOne = new ArrayList<NavList>();
        // The handler fills navListsOne as it parses, in document order.
        final NavDocParser.NavHandler handler = new NavDocParser.NavHandler(rs, navListsOne);
        navParser.parser.parse(source, handler);
		navLists = Collections.unmodifiableList(navListsOne);
      } else {
        navLists = null;
      }
    } catch (SAXException exc) {
      // Parse and read failures yield null, which getNavListByType treats as "no list found".
      navLists = null;
    } catch (IOException exc) {
      navLists = null;
    } finally {
      if(is != null)
        try { is.close(); } catch(IOException exc) {}
    }

    if(navLists==null)
      return null;
    NavList[] array = new NavList[navLists.size()];
    navLists.toArray(array);
    return array;

  }

  @Override
  public final NavList getNavListByType(String navType) {
    // The navigation document is reparsed on every call.
    NavList[] navLists = loadNavLists();
    if( navLists != null ) {
      for( NavList n: navLists ) {
        String[] types = n.getTypes();
        for( String s: types ) {
          // Returns the first list, in document order, that has navType among its types.
          if( s.contentEquals(navType) ) {
            return n;
          }
        }
      }
    }
    return null;
  }

  public
  final Resource[] getResources(String resourceScopeID) {
    if(!ensureLoaded()) {
      return new Resource[0];
    }
    PackageDocument doc = opf;

    // PackageDocument's FallbackIterator, started at the given idref, decides which manifest items
    // are returned and in what order.
    Iterator<?> it = doc.new FallbackIterator(resourceScopeID);
    List<OpfResourceImpl> list = new ArrayList<OpfResourceImpl>();
    while( it.hasNext() ) {
      PackageDocument.ManifestItem mi = (PackageDocument.ManifestItem) it.next();
      // The resolved path may be null. The raw href is kept alongside it.
      list.add(new OpfResourceImpl(mi.id, hrefPath(mi), mi.href, mi.mediaType));
    }

    Resource[] array = new Resource[list.size()];
    list.toArray(array);
    return array;
  }

  
  /** {@inheritDoc} OPF のメタデータ上で <var>prop</var> に対応する値の一覧を返す。
   */
  @Override
  public final List<String> getRefs( String prop ) {
    // Returns a new empty list when not loaded. Otherwise it returns whatever metaValues holds for
    // prop.
    if (!ensureLoaded()) return new ArrayList<String>();
    return opf.metaValues.get(prop);
  }
}

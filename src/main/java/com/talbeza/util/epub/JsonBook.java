/*
 * Implements Book over a JSON pack file inside a container. The constructor only checks that the
 * pack path is relative. ensureLoaded then parses the pack once through EpubPageInfo and caches
 * either the result or the failure for every getter that depends on it. Spine items and resources
 * are built from that parsed pack, and manifest paths are resolved against the pack's own
 * location. getNavListByType instead rereads the raw pack and parses its nav-lists array on every
 * call. getNavItems always returns null.
 */
package com.talbeza.util.epub;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** json パックを解析して本を読み込むクラス。
 * OpfBook の JSON 版。
 */
/*package*/ final
class JsonBook implements Book {

	/**
	 * Only the rendition, the order and the resource key are exposed. getResources looks the key
	 * up through the outer book on each call, so it reflects that book's loaded state.
	 */
	protected final class JsonSpineItemImpl implements SpineItem {
		public JsonSpineItemImpl(String id, String hrefText, String type, Rendition rendition, int order, String resourceKey) {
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
			return JsonBook.this.getResources(rScopeID);
		}
	}

	/* 実装用クラス */
	private static final
	class JsonResourceImpl implements Resource {
		/**
		 * The second argument is the value getPath returns, and the third is the manifest path as
		 * written in the pack.
		 */
		public JsonResourceImpl(String id, String uri, String opfText, String mediaType, Rect2 rect, EpubPageInfo.FileLinkInfo extra) {
			resOpfId = id;
			this.mediaType=mediaType;
			this.uri=opfText;
			this.rect = rect;
			resUri=uri;
			this.extra = extra;
		}

		private final String resOpfId;
		private final String resUri;
		private final String uri;
		private final String mediaType;
		private final Rect2 rect;
		private final EpubPageInfo.FileLinkInfo extra;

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
			return rect;
		}

		@Override
		public Object getExtra() {
			return extra;
		}
	}
	

  /**
   * This relative URI is both the entry name used to open the pack and the base for resolving
   * manifest paths.
   */
  private final URI packUri;

  /** 読み込みを試みたかどうか */
  private boolean loadAttempted = false;
  /**
   * Null until a load succeeds; ensureLoaded reports whether it is non-null.
   */
  protected EpubPageInfo json;
  
  protected EpubContainer content; // コンテンツを持つコンテナ

  /** コンテナ内のパック ファイルを表す {@link Book} 実装のインスタンスを作る。
   * @param c パック ファイルを持つコンテナ
   * @param rootPath コンテナ内のパック ファイルへの相対パス
   * @throws FileNotFoundException <var>rootPath</var> が相対パスでない場合
   */
  public JsonBook(EpubContainer c, String rootPath) throws IOException {
    super();
    content = c;

    try {
      final URI tp = new URI(rootPath);
      // For example, "dir/x_pack.json" passes, while "/x_pack.json" or "x_pack.json#a" fail. Every
      // failure, including a syntax error, reaches the caller as a FileNotFoundException with the
      // URI exception as its cause.
      if(!isRelativeUri( tp ))
        throw new URISyntaxException(rootPath, "Root file path must be a relative path");
      packUri = tp;
    } catch (URISyntaxException exc) {
      FileNotFoundException fnf = new FileNotFoundException();
      fnf.initCause(exc);
      throw fnf;
    }
  }

  static private final boolean isRelativeUri(URI uri) {
    // ルート ファイルのパスはコンテナ内の root に対する相対パスでなければならない
    return (uri != null && !uri.isAbsolute() && uri.getRawAuthority() == null
            && uri.getRawPath() != null && !uri.getRawPath().startsWith("/"))
        && uri.getRawQuery() == null
        && uri.getRawFragment() == null;
  }

  private URI resolveHref(EpubPageInfo.ManifestItem mi) {
    try {
      URI uri = new URI(mi.path);
      // For example, with the pack at "dir/book_pack.json", a manifest path of "img/p1.png"
      // resolves to "dir/img/p1.png".
      return packUri.resolve(uri);
    } catch(URISyntaxException exc) {
      return null;
    }
  }

  private String hrefPath(EpubPageInfo.ManifestItem mi) {
    URI uri = resolveHref(mi);
    // Returns null when the manifest path cannot be parsed or resolves to something that is not
    // container-relative, for example an absolute URI.
    return isRelativeUri(uri) ? uri.getPath() : null;
  }

  private String getPackName(){
    // For example, "dir/book_pack.json" becomes "dir/book". That name is the key under which
    // loadNavLists looks for the pack object.
    return packUri.getPath().toString().replace("_pack.json","");
  }

  private InputStream openPackStream() throws IOException{
    return content.openEntry(packUri.getPath());
  }

  private boolean ensureLoaded() {
    // Once an attempt has been made, the cached outcome is returned, so a failed load is never
    // retried.
    if (loadAttempted)
      return json != null;

    loadAttempted = true;

    InputStream is = null;
    try {
      is = openPackStream();
      // A null stream is treated as a missing pack and leaves json null.
      if (is != null) {
        String path = getPackName();
        json = new EpubPageInfo(is, path);
      }
    } catch(IOException exc) {
      // Read errors are printed rather than thrown, so callers only see the false return.
      exc.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch(IOException exc) {
          exc.printStackTrace();
        }
      }
    }
    return json != null;
  }

  @Override
  public final SpineItem[] getSpineItems() {
    if(!ensureLoaded())
      return new SpineItem[0];

    final EpubPageInfo json = this.json;
    List<EpubPageInfo.SpineItem> list = new ArrayList<EpubPageInfo.SpineItem>();
    // The first pass keeps only spine entries that have a content item, so the numbering below
    // counts kept entries only.
    for(EpubPageInfo.SpineItem si: json.spine){
      EpubPageInfo.ManifestItem mi = json.findFirstContentItem(si);
      if(mi != null) list.add(si);
    }

    SpineItem[] spineItems = new SpineItem[list.size()];
    int i = 0;
    for(EpubPageInfo.SpineItem si: list) {
      EpubPageInfo.ManifestItem mi = this.json.findFirstContentItem(si);

      // Orders run 2, 4, 6 and so on over the kept entries. For example, the third kept entry gets
      // 6 even if entries before it were dropped. The spine entry's href serves as the resource
      // key.
      spineItems[i] = new JsonSpineItemImpl(si.id, hrefPath(mi), mi.mediaType, si.rendition, 2*(i+1), si.href);
      ++i;
    }
    return spineItems;
  }

  @Override
  public final int getSize() {
    // Returns 0 when the pack could not be loaded.
    return ensureLoaded() ? json.pageProgression : 0;
  }

  @Override
  public final String getTitle() {
    // The title is the pack's packageId value.
    return ensureLoaded() ? json.packageId : null;
  }

  @Override
  public final String[] getAuthors() {
    // The authors are the pack's manifestIds array, as held by the parsed pack.
    return ensureLoaded() ? json.manifestIds : new String[0];
  }

  @Override
  public final Date getModified() {
    return ensureLoaded() ? json.modifiedDate : null;
  }

  // ナビゲーションは提供しない
  @Override
  public final TopNavItem[] getNavItems() {
    // By the Book contract, null marks a book without navigation.
    return null;
  }

  private NavList[] loadNavLists() {
    List<? extends NavList> navLists;
    try {
      // This opens a fresh stream rather than using the cached EpubPageInfo.
      InputStream is = openPackStream();

      // 一行の JSON にまとめられていることが前提
      String name = getPackName();
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      JSONObject jsonpack;
      try {
        // Only the first line is parsed, so a pack that spans several lines makes JSONObject
        // throw, and the method returns null.
        String line = reader.readLine();
        jsonpack = new JSONObject(line);
      } finally {
        is.close();
        reader.close();
      }

      // The nav-lists array lives under the object named after the pack, for example "book" for
      // "book_pack.json".
      JSONObject jsonpacksub = jsonpack.getJSONObject(name);
      JSONArray jsonnavlists = jsonpacksub.getJSONArray("nav-lists");
      NavListParser parser = new NavListParser();
      navLists = parser.parse(jsonnavlists);
    } catch (IOException exc) {
      // Read and JSON failures are both turned into null, which getNavListByType treats as "no
      // list found".
      navLists = null;
      exc.printStackTrace();
    } catch (JSONException exc) {
      navLists = null;
      exc.printStackTrace();
    }

    if(navLists==null)
      return null;
    NavList[] array = new NavList[navLists.size()];
    navLists.toArray(array);
    return array;

  }

  @Override
  public final NavList getNavListByType(String navType) {
    // The pack is reread and reparsed on every call.
    NavList[] navLists = loadNavLists();
    if( navLists != null ) {
      for( NavList n: navLists ) {
        String[] types = n.getTypes();
        for( String s: types ) {
          // Returns the first list, in file order, that has navType among its types.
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
    EpubPageInfo doc = json;

    // Which manifest items belong to a scope is decided by EpubPageInfo's ItemIterator.
    Iterator<?> it = doc.new ItemIterator(resourceScopeID);
    List<JsonResourceImpl> list = new ArrayList<JsonResourceImpl>();
    while( it.hasNext() ) {
      EpubPageInfo.ManifestItem mi = (EpubPageInfo.ManifestItem) it.next();
      // The path is resolved against the pack, and may be null. The raw path, area and file info
      // are carried over unchanged.
      list.add(new JsonResourceImpl(mi.id, hrefPath(mi), mi.path, mi.mediaType, mi.rect, mi.fileInfo));
    }

    Resource[] array = new Resource[list.size()];
    list.toArray(array);
    return array;
  }


  /** {@inheritDoc} パック上で <var>prop</var> に対応する値の一覧を返す。
   */
  @Override
  public final List<String> getRefs( String prop ) {
    if (!ensureLoaded()) return new ArrayList<>();
    // Returns a new empty list when not loaded. Otherwise it returns whatever referencesByFile
    // holds for prop.
    return json.referencesByFile.get(prop);
  }

}

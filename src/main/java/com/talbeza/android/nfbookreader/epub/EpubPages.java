/*
 * Adapts an EPUB container to the renderer base class. The constructor reads the book's navigation
 * and container kind to choose the external player, fit-width, auto-open and right-to-left
 * settings, then installs an annotation store built from the spine. chapterId picks the book being
 * shown: null means the navigation book, otherwise one entry. onTextChanged switches it and
 * rebuilds the store only when the id really changes. Most other callbacks forward to the worker,
 * either as numbered handler messages or as tasks posted through RenderManager, and
 * saveState/restoreState move styleCache to and from JSON.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.graphics.Rect;

import com.talbeza.android.nfbookreader.PageEventListener;
import com.talbeza.android.nfbookreader.RecordInfo;
import com.talbeza.android.nfbookreader.Request2;
import com.talbeza.android.nfbookreader.epub.download.ResourceProvider;
import com.talbeza.android.nfbookreader.render.PreviewSource;
import com.talbeza.android.nfbookreader.render.StringCallback;
import com.talbeza.android.nfbookreader.util.MainThreadExecutor;
import com.talbeza.guava.base.Predicate;
import com.talbeza.guava.collect.Iterables;
import com.talbeza.util.epub.Book;
import com.talbeza.util.epub.EpubContainer;
import com.talbeza.util.epub.PackProvider;
import com.talbeza.util.epub.Rect2;
import com.talbeza.util.epub.Rendition;
import com.talbeza.util.epub.Resource;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class EpubPages extends EpubRenderer {

  // null のときはナビゲーションを使う。
  private String chapterId;
  protected final EpubContainer book;
  /**
   * Resolves book-relative paths to URIs; each ContentReference and resolveUri depend on it.
   */
  protected final OCFContentProvider.UriResolver contentProvider;
  protected final boolean useExternalPlayer;

  public EpubPages(Context context, EpubContainer book) {
    super(context);
    this.book = book;
    contentProvider = OCFContentProvider.createUriResolver(book);
    // Built from the navigation because chapterId starts as null.
    worker.setAnnotationStore(new AnnotationStore(buildChapters(book.getNavigation())));
    {
      // Only the first "mediaplayer" ref is checked, and only the exact text "external" selects
      // the external player, which also turns on fit-width.
      List<String> players = book.getNavigation().getRefs("mediaplayer");
      if (players == null || players.isEmpty()) {
        useExternalPlayer = false;
      } else if (players.get(0).contentEquals("external")) {
        setFitWidth(true);
        useExternalPlayer = true;
      } else {
        useExternalPlayer = false;
      }
    }

    // Auto-open is on exactly when the container is a PackProvider.
    if (book instanceof PackProvider) {
      setAutoOpen(true);
    } else {
      setAutoOpen(false);
    }

    // TODO: このクラスでタイプを識別するのは避ける
    if (book instanceof ResourceProvider) {
      // Direction depends only on whether the container is a ResourceProvider, not on anything
      // read from the book.
      setRightToLeft(true);
    } else {
      setRightToLeft(false);
    }
  }

  /**
   * Also closes the container registered with the content provider.
   */
  @Override
  public void close() throws IOException {
    super.close();
    // The base renderer is closed first; a null lookup means there is nothing more to close.
    EpubContainer provider = OCFContentProvider.containerOf(contentProvider);
    if (provider != null) {
      provider.close();
    }
  }

  public void setDoublePageMode(boolean on) {
    // Writes the worker's flag directly instead of sending it a message.
    worker.ready = on;
  }
  /**
   * Resolves the path and posts the resolved URI to the worker.
   */
  public void toDataUri(String path) {
    // resolveUri returns null for a null, unparsable or unresolvable path, and then nothing is
    // posted.
    String resolved = resolveUri(path);
    if (resolved != null) {
      worker.handler.obtainMessage(2, resolved).sendToTarget();
    }
  }
  
  @Override
  protected Book getChapter() {
    // getEntry can return null for an unknown id, which makes isLoaded return false.
    return chapterId == null ? book.getNavigation() : book.getEntry(chapterId);
  }

  @Override
  public boolean isLoaded() {
    Book chapter = getChapter();
    if (chapter == null) { return false; }
    Date modified = chapter.getModified();
    // isLoaded fills description, label and subtitle as a side effect. A missing date or title
    // becomes an empty string, and the date is formatted year-month-day.
    description = modified == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(modified);
    String label = chapter.getTitle();
    this.label = label == null ? "" : label;
    String[] authors = chapter.getAuthors();
    // Only the first author is shown.
    subtitle = authors.length == 0 ? "" : authors[0];
    return true;
  }
  
  @Override
  public void onTextChanged(String chapterId) {
    String current = this.chapterId;
    // The new id is stored before the comparison, so a repeated equal id, or null twice, returns
    // without rebuilding the store.
    this.chapterId = chapterId;
    if ((current == null && chapterId == null) ||
        (current != null && chapterId != null && current.contentEquals(chapterId))) {
      return;
    }
    EpubContainer book = this.book;
    if (chapterId == null) {
      worker.setAnnotationStore(new AnnotationStore(buildChapters(book.getNavigation())));
    } else {
      // An unknown id gives a null Book, so the store is built from a null chapter list.
      worker.setAnnotationStore(new AnnotationStore(buildChapters(book.getEntry(chapterId))));
    }
  }
  
  @Override
  protected List<ContentReference> buildChapters(Book container) {
    if (container == null) {
      return null;
    }
    // The result keeps spine order, but a spine item can be left out.
    Book.SpineItem[] items = container.getSpineItems();
    List<ContentReference> results = new ArrayList<ContentReference>(items.length);
    // 複数のスパイン要素が同じリソースを参照することがある。
    // 最初のものだけを使う。
    Set<String> uris = new HashSet<String>();
    for (Book.SpineItem item : items) {
      List<Resource> resources = Arrays.asList(item.getResources());
      // TODO: 複数のフォールバック処理
      Resource resource = Iterables.find(resources, new Predicate<Resource>() {
        @Override
        public boolean apply(Resource res) {
          return isSupportedMime(res.getMediaType());
        }
      }, null);
      ContentReference chapter;
      if (resource == null) {
        chapter = null;
      } else {
        String path = resource.getPath();
        String asset = resource.getId();
        String mime = resource.getMediaType();
        Rect rect = toRect(resource.getMeta());
        Object extra = resource.getExtra();
        Rendition spine = item.getMediaType();
        int order = item.getOrder();
        // 必要なら代替リソースのパスを添える
        String alternatePath = null;
        // Only a non-image primary resource gets an alternate path: the first SVG resource in the
        // same spine item.
        if (!isImageType(mime)) {
          Resource alternate = Iterables.find(resources, new Predicate<Resource>() {
            @Override
            public boolean apply(Resource input) {
              return MediaTypes.SVG.equals(input.getMediaType());
            }
          }, null);
          if (alternate != null) {
            alternatePath = alternate.getPath();
          }
        }
        chapter = new ContentReference(
            path, alternatePath, contentProvider,
            asset, mime,
            spine, order, rect, extra);
      }
      // Deduplicates by resolved URI. Set.add returns false for a repeat, so if items A and B
      // resolve to the same URI, only A's reference is kept.
      if (chapter != null && uris.add(chapter.resolvedUri.toString())) {
        results.add(chapter);
      }
    }
    return Collections.unmodifiableList(results);
  }
  
  public String saveState() {
    RenderCacheJsonCodec io = new RenderCacheJsonCodec(contentProvider);
    // The codec is bound to contentProvider, so the cache is serialized against this book's
    // resolver.
    return io.serialize(styleCache);
  }
  
  public void restoreState(String state) {
    RenderCacheJsonCodec io = new RenderCacheJsonCodec(contentProvider);
    try {
      // A JSONException from parsing or loading is swallowed, so restoreState never reports bad
      // state.
      io.loadCaches(new JSONObject(state), styleCache);
    } catch (JSONException fallthrough) { }
  }

  /**
   * Posts a search request to the worker.
   */
  @Override
  public void onQueryChanged(String query) {
    if (query == null) {
      // A null query is rejected on the caller's thread instead of reaching the worker.
      throw new NullPointerException();
    }
    worker.handler.obtainMessage(6, query).sendToTarget();
  }

  @Override
  public void onSettingsChanged(StringCallback listener) {
    // Results are delivered through the executor returned by MainThreadExecutor.current() at call
    // time.
    RenderManager.post(new SetHighlightListener(worker, new RenderManager.ExecutorJsonListener(listener, MainThreadExecutor.current())));
  }

  @Override
  public void onEntrySelected(PreviewSource input) {
    // Listener and source changes go through RenderManager tasks rather than worker messages.
    RenderManager.post(new SetPageSource(worker, input));
  }

  @Override
  public void onRequestCallback(Request2.RequestCallback callback) {
    RenderManager.post(new SetContentListener(worker, callback));
  }

  @Override
  public void onRequestUpdated(Request2 newRequest) {
    worker.handler.obtainMessage(9, newRequest).sendToTarget();
  }

  public EpubContainer getBook() {
    return book;
  }

  @Override
  public void onBookmarkSelected(RecordInfo input) {
    if (input == null) {
      // A null bookmark is rejected before it is posted.
      throw new NullPointerException();
    }
    worker.handler.obtainMessage(7, input).sendToTarget();
  }

  @Override
  public void onReset() {
    // Reset carries no payload.
    worker.handler.obtainMessage(8).sendToTarget();
  }

  @Override
  public void onEnabledChanged(boolean ready) {
    // The flag is boxed because a message object must be an Object.
    worker.handler.obtainMessage(10, Boolean.valueOf(ready)).sendToTarget();
  }

  @Override
  public void onLayoutChanged(PageEventListener container) {
    RenderManager.post(new SetBookListener(worker, container));
  }
  @Override
  public void onProgressChanged(int progress) {
    worker.handler.obtainMessage(11, Integer.valueOf(progress)).sendToTarget();
  }
  
  public boolean usesExternalPlayer() {
    return useExternalPlayer;
  }
  
  private String resolveUri(String uri) {
    if (uri != null) {
      URI base;
      try {
        // A path that does not parse as a URI falls through to null.
        base = new URI(uri);
      } catch (URISyntaxException e) {
        base = null;
      }
      if (base != null) {
        URI resolved = contentProvider.resolveUri(base);
        if (resolved != null) {
          return resolved.toString();
        }
      }
    }
    return null;
  }

  public static Rect toRect(Rect2 rect) {
    // Copies the four edges into an Android Rect, and null stays null.
    return rect == null ? null : new Rect(rect.left, rect.top, rect.right, rect.bottom);
  }

  public static enum SpreadMode {
    PORTRAIT_SINGLE(true, false),
    PORTRAIT_DOUBLE(true, true),
    LANDSCAPE_SINGLE(false, false),
    LANDSCAPE_DOUBLE(false, true);

    public final boolean portrait;
    public final boolean doublePage;

    private SpreadMode(boolean portrait, boolean doublePage) {
      this.portrait = portrait;
      this.doublePage = doublePage;
    }
  }

  public static enum PageLayout {
    PORTRAIT_SINGLE(true, false),
    PORTRAIT_DOUBLE(true, true),
    LANDSCAPE_SINGLE(false, false),
    LANDSCAPE_DOUBLE(false, true);

    /**
     * Maps the two flags back to a constant; for example (false, true) gives LANDSCAPE_DOUBLE.
     */
    public static PageLayout of(boolean portrait, boolean doublePage) {
      return portrait ?
          (doublePage ? PORTRAIT_DOUBLE : PORTRAIT_SINGLE) :
          (doublePage ? LANDSCAPE_DOUBLE : LANDSCAPE_SINGLE);
    }

    public final boolean portrait;
    public final boolean doublePage;
    /** A spread setting fits its pages to the view's height with double pages, to its width otherwise. */
    public final boolean fitHeight;
    public final boolean fitHeightConfirmed;

    private PageLayout(boolean portrait, boolean doublePage) {
      this.portrait = portrait;
      this.doublePage = doublePage;
      this.fitHeight = doublePage;
      // Both fit flags follow doublePage, so they are true only for the two DOUBLE layouts.
      this.fitHeightConfirmed = doublePage;
    }
  }

  public static enum BookLayoutType {
    PREPAGINATED_ADJOINED,
    PREPAGINATED_SEPARATE,
    REFLOWABLE
  }

  public enum FontType {
    AUTHOR,
    SERIF,
    SANS_SERIF
  }

  public static enum ImageSource {
    DEFAULT("/0.jpeg"),
    NONE(""),
    ;

    final String path;
    private ImageSource(String path) {
      this.path = path;
    }
  }
}

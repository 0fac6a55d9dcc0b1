/*
 * Manages a bounded pool of page renderers that live on one shared handler thread, creating,
 * reusing, culling and leasing them for rendering, text, hit-testing and annotation work. Callers
 * go through addRequest, which attaches a ready listener to a matching renderer or queues a
 * request; a start message then lets the handler create one renderer at a time, and each created
 * renderer's readiness posts the next start message. Renderers that report unavailable resources
 * are recorded for retry and rebuilt when onResolved reports those URIs. Leased renderers, handed
 * out as RenderRequest objects, are exempt from removal until released.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.talbeza.android.nfbookreader.Consumer;
import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.PageEventListener;
import com.talbeza.android.nfbookreader.Request2;
import com.talbeza.android.nfbookreader.RecordInfo;
import com.talbeza.android.nfbookreader.util.MainThreadExecutor;
import com.talbeza.android.nfbookreader.util.ReleasableBase;
import com.talbeza.android.nfbookreader.render.PageListener;
import com.talbeza.android.nfbookreader.render.PreviewSource;
import com.talbeza.android.nfbookreader.render.Quality;
import com.talbeza.android.nfbookreader.render.RenderParams;
import com.talbeza.android.nfbookreader.render.StringCallback;
import com.talbeza.android.nfbookreader.render.TapEvent;
import com.talbeza.android.nfbookreader.render.TouchEvent;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.guava.util.concurrent.SettableFuture;
import com.talbeza.util.epub.Rendition;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a pool of at most six renderers on a dedicated handler thread. Queued requests are
 * served first; when the queue is empty, renderers are created for the current page entries.
 */
final class RenderManager {
  /**
   * Supplies one page's render spec and reading direction; setPageEntries keeps the first six in
   * order, and that order ranks pages when the pool must cull.
   */
  public interface PageEntry {
    RenderSpec getRequest();

    ReadingDirection getOptions();
  }

  public interface OnUriChangedListener extends EventListener {
    void onUriChanged(String href);
  }

  private final String tag = getClass().getSimpleName();
  /**
   * Single thread shared by every RenderManager; it is started in the static initializer, and the
   * handler, the executor and getRenderLooper all use its looper.
   */
  private static final HandlerThread renderThread = new HandlerThread("EPUB WebView");

  static {
    renderThread.start();
  }

  private static final Executor renderExecutor = new MainThreadExecutor(renderThread.getLooper());

  public static Looper getRenderLooper() {
    return renderThread.getLooper();
  }

  public static Executor getRenderExecutor() {
    return renderExecutor;
  }

  /**
   * Runs the runnable on the render thread through the executor and returns it unchanged, so a
   * caller can construct, post and keep a reference in one expression.
   */
  public static <R extends Runnable> R post(R r) {
    renderExecutor.execute(r);
    return r;
  }

  /**
   * Pool of live renderers ordered from least to most recently looked up, because findRenderer
   * moves each match to the end; createRenderer caps it at six.
   */
  private final List<Renderer> renderers = new ArrayList<>(6);
  /**
   * Renderers leased through requestRendering; until their RenderRequest is released they are
   * skipped by removeRenderers, by culling and by further leases.
   */
  private final Set<Renderer> pendingRenderers = new HashSet<>();
  private final List<PageEntry> pageEntries = new ArrayList<>();
  /**
   * FIFO of requests waiting for a renderer; the handler takes one per start message and puts it
   * back at the tail when no slot can be freed.
   */
  private final Queue<PendingRequest> pendingRequests = new LinkedList<>();
  private final RendererCallback requestCallback = new RendererCallback();

  private final DependencyTracker highlightTracker = new DependencyTracker();
  /**
   * Weak keys let registered URI listeners be collected without unregistering; only the key set is
   * ever read.
   */
  final Map<OnUriChangedListener, Void> listeners = new WeakHashMap<>();
  /**
   * Tells a web renderer whether the store holds anything for its href, judged by a non-empty
   * collectByHref result; it reads the highlights field at call time, so a swapped store takes
   * effect.
   */
  private EpubWebRenderer.RenderCondition visibilityFilter = new EpubWebRenderer.RenderCondition() {
    @Override
    public final boolean isApplicable(Renderer renderer) {
      String url = renderer.spec.url;
      return highlights.collectByHref(url).length() != 0;
    }
  };
  AnnotationStore highlights = new AnnotationStore(Collections.emptyList());

  final Context context;
  private final ResourceCache bookStore;

  /**
   * Page index handed to the leased renderer in handleTap.
   */
  int mode;

  PreviewSource pageSource;

  Request2.RequestCallback contentListener;
  PageEventListener bookListener;
  private int displayMode = 0;

  private WebView.FileScrambleListener fileListener = null;

  private PageRegion currentPage;
  AnnotationStore.AnnotationListener highlightListener;

  private boolean userEventEnabled = false;

  public RenderManager(Context context, ResourceCache bookStore) {
    // Both arguments are required; the constructor also registers requestCallback as the
    // dependency tracker's listener.
    if (context == null || bookStore == null) {
      throw new NullPointerException();
    }
    this.context = context;
    this.bookStore = bookStore;
    highlightTracker.listener = requestCallback;
  }

  // Returns null when the renderer is ready to use, otherwise the URIs it still waits for
  // (empty if it has not started yet).
  private Set<String> getUnavailableUris(Renderer renderer) {
    // Example: a started renderer with failed URLs yields that set, a started one with none yields
    // null, and any started renderer yields null while ready is false.
    Set<String> result = null;
    if (!renderer.started) {
      result = Collections.emptySet();
    } else if (ready) {
      Set<String> uris = renderer.getFailedUrls();
      if (uris != null && !uris.isEmpty()) {
        result = uris;
      }
    }
    return result;
  }

  public final com.talbeza.guava.util.concurrent.ListenableFuture<RenderRequest> requestRendering(
      final RenderSpec spec, ReadingDirection doc) {
    final SettableFuture future = SettableFuture.create();
    addRequest(spec, doc, new Renderer.ReadyListener() {
      @Override
      public void onReady(Renderer renderer) {
        // A renderer is leased only if it is live, has nothing unavailable and is not already
        // leased; marking it pending before completing the future keeps it out of culling and
        // removeRenderers until release. Every other case completes the future with null rather
        // than an exception.
        if (!renderer.shutDown && getUnavailableUris(renderer) == null && !isPending(renderer)) {
          pendingRenderers.add(renderer);
          future.set(new RenderRequest(renderer));
        } else {
          future.set(null);
        }
      }
    });
    return future;
  }

  // Delivers the cached render info for the spec if there is one, otherwise queues a rendering
  // request and delivers its result.
  public final void render(
      final RenderSpec spec, ReadingDirection mode,
      final Consumer<? super Renderer.RenderInfo> callback, final EpubPageCache.PageListener listener) {
    if (callback == null) {
      throw new NullPointerException();
    }
    // Cache hits come from entries that RendererCallback.onReady stores once a renderer finishes
    // with nothing unavailable.
    Renderer.RenderInfo cached = bookStore.entries.get(spec);
    if (cached != null) {
      // findRenderer also marks the renderer as recently used; the page listener and extras are
      // updated only when a renderer for the spec still exists, yet the cached info is delivered
      // either way.
      Renderer renderer = findRenderer(spec);
      if (renderer != null && listener != null) {
        currentPage = renderer.overlay;
        cached.extras = currentPage;
        listener.onPageChanged(renderer.overlay);
      }
      callback.accept(cached);
    } else {
      addRequest(spec, mode, new Renderer.ReadyListener() {
        @Override
        public void onReady(Renderer renderer) {
          // Null tells the caller the page could not be used, because resources were unavailable
          // or the renderer never started.
          callback.accept(getUnavailableUris(renderer) != null ? null : renderer.info);
        }
      });
    }
  }

  public final void requestText(
      RenderSpec page, ReadingDirection mode, final Consumer<? super String> consumer) {
    addRequest(page, mode, new Renderer.ReadyListener() {
      @Override
      public void onReady(Renderer renderer) {
        // The consumer gets null when the page is not usable, and an empty string rather than null
        // when the page has no title.
        String text;
        if (getUnavailableUris(renderer) != null) {
          text = null;
        } else {
          text = renderer.getTitle();
          if (text == null) {
            text = "";
          }
        }
        consumer.accept(text);
      }
    });
  }

  final void addRequest(
      RenderSpec request, ReadingDirection doc, Renderer.ReadyListener callback) {
    // An existing renderer for the same spec takes the listener directly; otherwise the request is
    // queued and a start message is posted so the handler thread creates a renderer.
    Renderer renderer = findRenderer(request);
    if (renderer != null) {
      renderer.addReadyListener(callback);
    } else {
      pendingRequests.add(new PendingRequest(request, doc, callback));
      sendRenderRequest();
    }
  }

  /**
   * Linear search by sameAs; a hit moves to the end of the list, so culling, which scans from the
   * front, meets the least recently used renderers first.
   */
  private Renderer findRenderer(RenderSpec source) {
    Renderer renderer;
    for (int i = 0; i < renderers.size(); i++) {
      renderer = renderers.get(i);
      if (renderer.spec.sameAs(source)) {
        renderers.remove(i);
        renderers.add(renderer);
        return renderer;
      }
    }
    return null;
  }

  /**
   * The handler drops duplicate start messages when it handles one, so repeated calls collapse
   * into one pass.
   */
  private void sendRenderRequest() {
    handler.sendEmptyMessage(MSG_START_REQUESTED_RENDERING);
  }

  /**
   * Returns null when the pool is full and nothing can be culled; index is the page-entry position
   * of the new page, and only renderers ranked after index - 1 may be culled.
   */
  private Renderer createRenderer(int index, RenderSpec spec, ReadingDirection option) {
    boolean allowed = false;
    // Any idle renderer for the same URL is disposed first, so a spec replaces its older rendering
    // instead of coexisting with it.
    removeRenderers(spec.url);
    if (renderers.size() < 6) {
      allowed = true;
    } else {
      // Cull renderers for pages distant from the current indices
      int cullIndex = -1;
      // Picks the started, unleased renderer whose page-entry position is largest and above index
      // - 1, ranking renderers absent from the entries as Integer.MAX_VALUE; the strict comparison
      // keeps the first of equals. Example: index 0 and positions 2, absent, 4 move max from -1 to
      // 2 to MAX_VALUE, so the second renderer is culled.
      for (int i = 0, max = index - 1; i < renderers.size(); ++i) {
        Renderer renderer = renderers.get(i);
        if (renderer.started && !isPending(renderer)) {
          int page = Integer.MAX_VALUE;
          for (int j = 0; j < pageEntries.size(); ++j) {
            if (renderer.spec.sameAs(pageEntries.get(j).getRequest())) {
              page = j;
              break;
            }
          }
          if (page > max) {
            max = page;
            cullIndex = i;
          }
        }
      }
      if (cullIndex >= 0) {
        renderers.remove(cullIndex).dispose();
        allowed = true;
      }
    }

    if (!allowed) {
      return null;
    }
    Renderer renderer = null;
    // The renderer class follows the spec type; an unknown type throws
    // IncompatibleClassChangeError.
    switch (spec.type) {
      case WEBVIEW:
        WebView webView = new WebView(context);
        renderer = new EpubWebRenderer(
            webView, spec, option, visibilityFilter, displayMode, fileListener, userEventEnabled);
        break;
      case PDF:
        renderer = new HybridRenderer(spec, context, displayMode, fileListener);
        break;
      case COMIC:
        renderer = new ImageRenderer(spec, context);
        break;
      case ADVERTISEMENT:
        renderer = new AdvertisementPage(spec, context);
        break;
      default:
        throw new IncompatibleClassChangeError(spec.type.toString());
    }

    // Attach common callbacks
    final String href = renderer.spec.url;
    renderer.setJsonData(highlights.collectByHref(href));
    renderer.addReadyListener(requestCallback);
    renderer.highlights = messageListener;
    renderer.setOptions(pageSourceAdapter);
    renderer.setRequestCallback(contentListener);
    renderer.setTouchListener(bookListener);

    // After destroy a renderer is still built, but it is disposed at once and kept out of the
    // pool; the disposed instance is returned.
    if (!destroyed) {
      renderers.add(renderer);
    } else {
      renderer.dispose();
    }

    return renderer;
  }

  private boolean isPending(Renderer renderer) {
    return pendingRenderers.contains(renderer);
  }

  public final void setPageEntries(final List<? extends PageEntry> entries) {
    pageEntries.clear();
    if (entries != null) {
      // At most six entries are kept, matching the pool size; a null list just clears the entries
      // and posts no start message.
      List<? extends PageEntry> shortList =
          entries.size() > 6 ? entries.subList(0, 6) : entries;
      pageEntries.addAll(shortList);
      sendRenderRequest();
    }
  }

  private void removeRenderers(String url) {
    for (Iterator<Renderer> iter = renderers.iterator(); iter.hasNext(); ) {
      Renderer renderer = iter.next();
      // A null url matches every renderer; leased renderers are always kept, since their holders
      // still draw with them.
      if (!isPending(renderer) && (url == null || renderer.spec.url.contentEquals(url))) {
        iter.remove();
        renderer.dispose();
      }
    }
  }

  private static final class PendingRequest {
    public final RenderSpec source;
    public final ReadingDirection options;
    public final Renderer.ReadyListener callback;

    public PendingRequest(RenderSpec source, ReadingDirection options, Renderer.ReadyListener cb) {
      this.source = source;
      this.options = options;
      this.callback = cb;
    }
  }

  private final class RendererCallback
      implements Renderer.ReadyListener, DependencyTracker.ReleaseListener {
    /**
     * Specs, keyed by URL, whose rendering found unavailable resources and should be rebuilt once
     * those resources resolve.
     */
    private final Map<String, PendingRequest> pendingByUri = new HashMap<>();

    @Override
    public void onReady(Renderer renderer) {
      // Each ready renderer posts a start message, which lets the handler resume, since it waits
      // while any pooled renderer has not started.
      sendRenderRequest();

      if (!renderer.shutDown) {
        Collection<String> unavailable = getUnavailableUris(renderer);
        if (unavailable == null) {
          final String uri = renderer.spec.url;
          // A clean render of a URL that was waiting for a retry notifies every live URI listener;
          // a first-time render notifies none.
          if (pendingByUri.remove(uri) != null) {
            for (OnUriChangedListener listener : listeners.keySet()) {
              if (listener != null) {
                listener.onUriChanged(uri);
              }
            }
          }
          Renderer.RenderInfo info = renderer.info;
          bookStore.addEntry(renderer.spec, info);
        } else {
          // Remember which URIs this page still waits for, and retry it once they are available
          RenderSpec spec = renderer.spec;
          DependencyTracker tracker = highlightTracker;
          String url = spec.url;
          // URIs already marked resolved are dropped before merging into the tracker's per-URL
          // waiting set; an empty set, from a renderer that never started, records no dependencies
          // but still records the retry.
          if (!unavailable.isEmpty()) {
            Set<String> waiting = new HashSet<>(unavailable);
            waiting.removeAll(tracker.resolved);
            Set<String> existing = tracker.waiting.get(url);
            if (existing == null) {
              tracker.waiting.put(url, waiting);
            } else {
              existing.addAll(waiting);
            }
          }
          ReadingDirection mode = renderer.getMode();
          // The retry entry carries no ready listener; it only rebuilds the rendering.
          pendingByUri.put(spec.url, new PendingRequest(spec, mode, null));
        }
      }
    }

    @Override
    public void onResolved(String uri) {
      // Disposes idle renderers for the resolved URI, then re-runs its recorded retry through an
      // existing renderer or the queue; the entry stays in pendingByUri until a clean render
      // removes it.
      removeRenderers(uri);
      PendingRequest pending = pendingByUri.get(uri);
      if (pending != null) {
        Renderer reuse;
        if ((reuse = findRenderer(pending.source)) != null) {
          reuse.addReadyListener(pending.callback);
        } else {
          pendingRequests.add(pending);
          sendRenderRequest();
        }
      }
    }
  }

  /**
   * Lease on one renderer handed out by requestRendering; every method except release calls
   * checkNotReleased first.
   */
  public final class RenderRequest extends ReleasableBase {
    final Renderer renderer;

    /**
     * Receives selection events and messages from handleTap's listener; it is read at event time,
     * so it may be set after the tap.
     */
    PageListener callback;

    int index;

    private RenderRequest(Renderer renderer) {
      this.renderer = renderer;
    }

    @Override
    public final void release() {
      // Clears selection and resumes the renderer, ends the lease so it can be culled again, and
      // posts a start message so a queued request that found no slot can proceed. After destroy,
      // removeRenderers skipped this leased renderer, so it is removed and disposed here.
      super.release();
      renderer.clearSelection();
      renderer.onResume();
      pendingRenderers.remove(renderer);
      sendRenderRequest();
      if (destroyed) {
        renderers.remove(renderer);
        renderer.dispose();
      }
    }

    public final RenderParams drawPage(Renderer.TextHit textHit, Canvas canvas,
                                       Rendition.PageSide pageSide, Rendition.LayoutType layoutType,
                                       boolean selectBlankPoint, Quality quality) {
      checkNotReleased();
      Rect bounds;
      float scaleFactor;
      // The saved count lets restoreToCount undo both the inverse scale and any translation before
      // returning.
      int restore = canvas.save();
      bounds = canvas.getClipBounds();
      float[] mValues = new float[9];
      canvas.getMatrix().getValues(mValues);
      // Only the horizontal scale is read and used for both axes, so drawing afterwards happens in
      // unscaled pixels; a scale of 2 is undone with 0.5.
      scaleFactor = mValues[Matrix.MSCALE_X];
      canvas.scale(1 / scaleFactor, 1 / scaleFactor);
      int right;
      int left;

      // Both branches reduce to the bound times scaleFactor, rounded: a right edge of 500 gives
      // 1000 at scale 2 and 250 at scale 0.5.
      if (scaleFactor >= 1) {
        right = Math.round(bounds.right + bounds.right * (scaleFactor - 1));
        left = Math.round(bounds.left + bounds.left * (scaleFactor - 1));
      } else {
        right = Math.round(bounds.right - bounds.right * (1 - scaleFactor));
        left = Math.round(bounds.left - bounds.left * (1 - scaleFactor));
      }

      // Only a prepaginated left-hand page at a scale other than 1 is shifted right, by the gap to
      // the clip bounds measured after the inverse scale; the right edge is checked before the
      // left, and with no gap selectBlankPoint adds a one-pixel shift.
      if (pageSide != null && layoutType != null) {
        if (layoutType == Rendition.LayoutType.PREPAGINATED && scaleFactor != 1) {
          if (pageSide == Rendition.PageSide.LEFT) {
            if (right != canvas.getClipBounds().right) {
              canvas.translate(Math.abs(right - canvas.getClipBounds().right), 0);
            } else if (left != canvas.getClipBounds().left) {
              canvas.translate(Math.abs(left - canvas.getClipBounds().left), 0);
            } else if (selectBlankPoint) {
              canvas.translate(1, 0);
            }
          }
        }
      }
      RenderParams result = renderer.draw(canvas, scaleFactor, textHit, quality);
      canvas.restoreToCount(restore);
      return result;
    }

    public final boolean handleTap(final Rect viewport, PointF tapCoordinates) {
      checkNotReleased();
      // Installs a one-shot selection listener: events pass to callback, and the first message
      // clears renderer.selection before it is forwarded. Then the manager's mode becomes the page
      // index and the result says whether the tap hits interactive content.
      renderer.selection = new PageListener() {
        @Override
        public void onEvent(PageListener.PagePair event) {
          if (callback != null) {
            callback.onEvent(event);
          }
        }

        @Override
        public void onMessage(String message) {
          renderer.selection = null;
          if (callback != null) {
            callback.onMessage(message);
          }
        }
      };
      renderer.setPageIndex(mode);
      return renderer.isInteractive(viewport, tapCoordinates);
    }

    public final void pauseRendering() {
      checkNotReleased();
      renderer.clearSelection();
    }

    public final void resumeRendering() {
      checkNotReleased();
      renderer.onResume();
    }

    public final void setSelection(TouchEvent event) {
      checkNotReleased();
      renderer.setDrawRequest(event);
    }

    public final void setOverlay(TapEvent callback) {
      checkNotReleased();
      renderer.setEventListener(callback);
    }

    public final void addAnnotation(String key, int selectTextSize, String value) {
      checkNotReleased();
      renderer.setScriptResult(key, selectTextSize, value);
    }
  }

  /**
   * Message codes for the handler below, which handles every one on the render thread.
   */
  private static final int MSG_START_REQUESTED_RENDERING = 1;
  private static final int MSG_ADD_AVAILABLE_URI         = 2;
  private static final int MSG_DESTROY                   = 3;
  private static final int MSG_SET_HIGHLIGHT_SET         = 4;
  private static final int MSG_SET_HIGHLIGHT_DATA        = 5;
  private static final int MSG_REMOVE_HIGHLIGHT          = 6;
  private static final int MSG_ADD_EXTRAHIGHLIGHT        = 7;
  private static final int MSG_CLEAR_EXTRAHIGHLIGHTS     = 8;
  private static final int MSG_POST_CONTENT_MESSAGE      = 9;
  private static final int MSG_SET_USEREVENT_ENABLED     = 10;
  private static final int MSG_SET_DISPLAYMODE           = 11;

  final Handler handler = new Handler(renderThread.getLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_START_REQUESTED_RENDERING: {
          new StringBuilder().append(tag).append(":handleMessage(MSG_START_REQUESTED_RENDERING)");
          DebugLog.debugDetail();
          // Drops other queued start messages so bursts collapse into one pass, then returns early
          // while any pooled renderer has not started, so renderers start one at a time.
          removeMessages(MSG_START_REQUESTED_RENDERING);
          for (Renderer renderer : renderers) {
            if (renderer.started == false) {
              return;
            }
          }

          // Serve queued requests first, then create renderers for the page entries
          final PendingRequest pending = pendingRequests.poll();
          if (pending != null) {
            final Renderer renderer = createRenderer(0, pending.source, pending.options);
            if (renderer != null) {
              renderer.addReadyListener(pending.callback);
            } else {
              // Pool full with nothing cullable: the request goes back to the tail and waits for a
              // later start message, such as the one RenderRequest.release posts.
              pendingRequests.add(pending);
            }
          } else if (!destroyed) {
            // Creates a renderer only for the first entry, in order, that has none, passing its
            // position so culling spares nearer entries.
            for (int i = 0; i < pageEntries.size(); ++i) {
              PageEntry entry = pageEntries.get(i);
              final RenderSpec spec = entry.getRequest();
              if (findRenderer(spec) == null) {
                createRenderer(i, spec, entry.getOptions());
                break;
              }
            }
          }
          break;
        }
        case MSG_ADD_AVAILABLE_URI: {
          new StringBuilder().append(tag).append(":handleMessage(MSG_ADD_AVAILABLE_URI)");
          DebugLog.debugDetail();
          String href = (String) msg.obj;
          highlightTracker.markResolved(href);
          break;
        }
        case MSG_DESTROY: {
          new StringBuilder().append(tag).append(":handleMessage(MSG_DESTROY)");
          DebugLog.debugDetail();
          destroy();
          ((CountDownLatch) msg.obj).countDown();
          break;
        }
        case MSG_SET_HIGHLIGHT_SET:
          new StringBuilder().append(tag).append(":handleMessage(MSG_SET_HIGHLIGHT_SET)");
          DebugLog.debugDetail();
          // Idle renderers are disposed before the store swap, so the next ones created take their
          // highlights from the new store.
          removeRenderers(null);
          highlights = (AnnotationStore) msg.obj;
          break;
        case MSG_SET_HIGHLIGHT_DATA: {
          new StringBuilder().append(tag).append(":handleMessage(MSG_SET_HIGHLIGHT_DATA)");
          DebugLog.debugDetail();
          String json = (String) msg.obj;
          try {
            // A parse failure is printed and otherwise ignored.
            highlights.addAll(new JSONArray(json));
          } catch (JSONException e) {
            e.printStackTrace();
          }
          break;
        }
        case MSG_REMOVE_HIGHLIGHT:
          new StringBuilder().append(tag).append(":handleMessage(MSG_REMOVE_HIGHLIGHT)");
          DebugLog.debugDetail();
          removeHighlight((String) msg.obj);
          break;
        case MSG_ADD_EXTRAHIGHLIGHT:
          new StringBuilder().append(tag).append(":handleMessage(MSG_ADD_EXTRAHIGHLIGHT)");
          DebugLog.debugDetail();
          addExtraHighlight((RecordInfo) msg.obj);
          break;
        case MSG_CLEAR_EXTRAHIGHLIGHTS:
          new StringBuilder().append(tag).append(":handleMessage(MSG_CLEAR_EXTRAHIGHLIGHTS)");
          DebugLog.debugDetail();
          clearExtraHighlights();
          break;
        case MSG_POST_CONTENT_MESSAGE:
          new StringBuilder().append(tag).append(":handleMessage(MSG_POST_CONTENT_MESSAGE)");
          DebugLog.debugDetail();
          postContentMessage((Request2) msg.obj);
          break;
        case MSG_SET_USEREVENT_ENABLED: {
          new StringBuilder().append(tag).append(":handleMessage(MSG_SET_USEREVENT_ENABLED)");
          DebugLog.debugDetail();
          final Boolean enabled = (Boolean) msg.obj;
          setUserEventEnabled(enabled);
          break;
        }
        case MSG_SET_DISPLAYMODE: {
          int newDisplayMode = (Integer) msg.obj;
          setDisplayMode(newDisplayMode);
          break;
        }
        default:
          break;
      }
    }
  };

  private final StringCallback messageListener = new StringCallback() {
    @Override
    public void onTextChanged(String annotationJson) {
      try {
        JSONObject annotation = new JSONObject(annotationJson);
        highlights.removeAnnotation(annotation);
        highlights.addAnnotation(annotation);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onTextSelected(String text) { }
  };

  /**
   * getUnavailableUris consults failed URLs only while this is true.
   */
  volatile boolean ready = false;
  /**
   * Set by destroy; createRenderer and RenderRequest.release check it to dispose renderers instead
   * of pooling them.
   */
  private volatile boolean destroyed = false;

  public final void setAnnotationStore(AnnotationStore store) {
    // The stored highlight listener is attached to the new store at once; the store itself
    // replaces the old one only when the render thread handles the message.
    if (highlightListener != null) {
      store.listener = highlightListener;
    }
    handler.obtainMessage(MSG_SET_HIGHLIGHT_SET, store).sendToTarget();
  }

  public final void removeHighlight(String id) {
    for (Renderer renderer : renderers) {
      renderer.setBaseUrl(id);
    }
    highlights.removeById(id);
  }

  public final void addExtraHighlight(RecordInfo recordInfo) {
    // Forwards the record only to renderers whose URL text equals the URI the store resolves for
    // the record's path; an unresolved path does nothing.
    URI uri = highlights.uriFor(recordInfo.path);
    if (uri != null) {
      for (Renderer renderer : renderers) {
        if (renderer.spec.url.contentEquals(uri.toString())) {
          renderer.setKeyListener(recordInfo);
        }
      }
    }
  }

  public final void clearExtraHighlights() {
    for (Renderer renderer : renderers) {
      renderer.release();
    }
    AnnotationStore store = highlights;
    // Annotations count as extra only when their type is exactly "extra"; a missing type defaults
    // to "normal" and is kept.
    for (AnnotationStore.AnnotationEntry group : store.entries) {
      Iterator<JSONObject> iterator = group.annotations.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().optString("type", "normal").contentEquals("extra")) {
          iterator.remove();
        }
      }
    }
    // Orphans that are not JSON objects are never removed.
    Iterator<Object> iterator = store.orphans.iterator();
    while (iterator.hasNext()) {
      Object item = iterator.next();
      if (item instanceof JSONObject
          && ((JSONObject) item).optString("type", "normal").contentEquals("extra")) {
        iterator.remove();
      }
    }
  }

  public final void setUserEventEnabled(boolean enabled) {
    // The flag is stored as well, so web renderers created later start with the same setting.
    userEventEnabled = enabled;
    for (Renderer renderer : renderers) {
      renderer.setEnabled(enabled);
    }
  }

  public final void postContentMessage(final Request2 runnable) {
    for (Renderer renderer : renderers) {
      renderer.setScrollListener(runnable);
    }
  }

  public final void setDisplayMode(int displayMode) {
    for (Renderer renderer : renderers) {
      renderer.setTextZoom(displayMode);
    }
  }

  final void destroy() {
    // Leased renderers survive this and are disposed when their RenderRequest is released.
    removeRenderers(null);
    destroyed = true;
  }

  /**
   * Reads pageSource on every call, so renderers see a source set later; both methods return null
   * while none is set.
   */
  private final PreviewSource pageSourceAdapter = new PreviewSource() {
    @Override
    public Bitmap getBitmap() {
      return pageSource == null ? null : pageSource.getBitmap();
    }

    @Override
    public View getView() {
      return pageSource == null ? null : pageSource.getView();
    }
  };

  /**
   * Serializes each annotation on the calling thread, then delivers the JSON through the executor:
   * additions to onTextChanged and removals to onTextSelected.
   */
  static final class ExecutorJsonListener implements AnnotationStore.AnnotationListener {
    final StringCallback listener;
    private final Executor executor;

    ExecutorJsonListener(StringCallback listener, Executor executor) {
      this.listener = listener;
      this.executor = executor;
    }

    @Override
    public void onAdded(final JSONObject annotation) {
      final String json = annotation.toString();
      executor.execute(new Runnable() {
        @Override
        public void run() {
          listener.onTextChanged(json);
        }
      });
    }

    @Override
    public void onRemoved(final JSONObject obj) {
      final String json = obj.toString();
      executor.execute(new Runnable() {
        @Override
        public void run() {
          listener.onTextSelected(json);
        }
      });
    }
  }
}

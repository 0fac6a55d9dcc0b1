/*
 * Binds a row of screen pages for one book item to a shared RenderManager and answers the pages'
 * content queries. Each EpubPageRenderer built in createPages gets the same RequestHandler. Most
 * of that handler's query methods post a numbered message to the handler's own looper and block on
 * a MessageFuture until the matching case in handleMessage fills it, usually after a
 * render-manager callback completes. Controllers made by getContent share one LoadSession, counted
 * by openCount on the render looper; the first starts a load through startLoad, and the last
 * release frees the render request. AnchorResolver and computeIndices map document positions back
 * to one of the pages.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.Consumer;
import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.MessageFuture;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.TaggedValue;
import com.talbeza.android.nfbookreader.TouchEvent;
import com.talbeza.android.nfbookreader.util.Loopers;
import com.talbeza.android.nfbookreader.util.MainThreadExecutor;
import com.talbeza.android.nfbookreader.util.ReleasableBase;
import com.talbeza.android.nfbookreader.util.RethrowingCallback;
import com.talbeza.android.nfbookreader.render.FullscreenListener;
import com.talbeza.android.nfbookreader.render.MotionEventListener;
import com.talbeza.android.nfbookreader.render.ScreenPageSide;
import com.talbeza.android.nfbookreader.render.Quality;
import com.talbeza.android.nfbookreader.render.RenderParams;
import com.talbeza.android.nfbookreader.render.Stoppable;
import com.talbeza.android.nfbookreader.render.StringConsumer;
import com.talbeza.android.nfbookreader.render.TapEvent;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.guava.util.concurrent.FutureCallback;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.ListenableFuture;
import com.talbeza.guava.util.concurrent.MoreExecutors;
import com.talbeza.guava.util.concurrent.SettableFuture;
import com.talbeza.util.epub.cfi.CfiStrings;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EpubPageCache implements RenderManager.PageEntry, RenderManager.OnUriChangedListener {

    /**
     * Callers fill the public fields, then call build; page i takes highlightRects[i] and
     * sides[i], and other null checks happen later in createPages.
     */
    public static final class Builder {
        public Host host;
        public RenderManager pageProvider;
        public PageState book;
        public Renderer.RenderInfo pageInfo;
        public int firstPageIndex;
        public Rect[] highlightRects;
        public ScreenPageSide[] sides;
        public PageProgressionDirection pageDirection;
        public PageImage.Builder decoration;
        public PageShadows shadows;
        public int backgroundColor;

        /**
         * Rejects a missing host, provider or page state up front; highlightRects and sides must
         * both be non-null here, since their lengths are read.
         */
        public final EpubPageCache build() {
            if (this.host == null) {
                throw new NullPointerException();
            }
            if (this.pageProvider == null) {
                throw new NullPointerException();
            }
            if (this.book == null) {
                throw new NullPointerException();
            }
            // Each page needs exactly one side and one highlight rect, so a length mismatch would
            // leave a page without one of them.
            if (this.highlightRects.length != this.sides.length) {
                throw new IllegalArgumentException();
            }
            return new EpubPageCache(this);
        }
    }

    /**
     * pageFuture is the render future returned by startLoad; pageSource is completed by
     * startLoad's callback with a non-null request, and controllers and release attach to it.
     */
    private static final class LoadSession {
        public final ListenableFuture<RenderManager.RenderRequest> pageFuture;
        public final SettableFuture<RenderManager.RenderRequest> pageSource;

        public LoadSession(ListenableFuture<RenderManager.RenderRequest> pageFuture, SettableFuture<RenderManager.RenderRequest> pageSource) {
            this.pageFuture = pageFuture;
            this.pageSource = pageSource;
        }
    }

    /**
     * Receives the page region reported during a summary render; here it only updates the static
     * currentPage.
     */
    public interface PageListener {
        void onPageChanged(PageRegion p);
    }

    /**
     * Created in the EpubPageCache constructor with Handler's no-argument constructor, so every
     * case of handleMessage runs on the looper of the thread that built the cache, while the
     * blocking query methods wait from the caller's thread.
     */
    final class RequestHandler extends Handler implements EpubPageRenderer.PageContent {
        /**
         * Sends message 2 and waits without interruption; the answer is true only when the render
         * manager delivered a non-null RenderInfo.
         */
        private boolean requestSummaryBlocking() {
            DebugLog.logError("requestSummaryBlocking");
            MessageFuture future = new MessageFuture(null);
            obtainMessage(2, future).sendToTarget();
            try {
                return ((Boolean) future.getUninterruptibly()).booleanValue();
            } catch (ExecutionException e) {
                // The handlers in this class complete the future only through setResult, so an
                // ExecutionException is treated as impossible.
                throw new AssertionError(e);
            }
        }

        private RequestHandler() {
        }

        /**
         * Each call yields a new PageController, but all of them share the single load session
         * held by the cache.
         */
        @Override
        public final EpubPageRenderer.ContentHandler getContent() {
            return createController();
        }

        @Override
        public final void handleMessage(Message message) {
            // Each case takes its request data from the MessageFuture or PageDrawer in message.obj
            // and uses book.pageInfo plus getOptions as the render spec and mode; unknown codes
            // are ignored.
            switch (message.what) {
                // Summary request: asks the provider to render and reports true or false to the
                // waiting requestSummaryBlocking call.
                case 2:  {
                    new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_SUMMARY)");
                    DebugLog.debugDetail();
                    final MessageFuture future = (MessageFuture) message.obj;
                    RenderSpec spec = book.pageInfo;
                    ReadingDirection mode = getOptions();
                    pageProvider.render(spec, mode, new Consumer<Renderer.RenderInfo>() {
                        @Override
                        public final void accept(Renderer.RenderInfo info) {
                            if (info == null) {
                                future.setResult(Boolean.valueOf(false));
                            } else {
                                // pageInfo may already have come from the builder; in that case
                                // the highlight rects set in createPages are kept and computeTiles
                                // is not consulted.
                                if (pageInfo == null) {
                                    pageInfo = info;
                                    Rect[] rects = book.computeTiles(info);
                                    // computeTiles must return one rect per page, with rects[i]
                                    // becoming the highlight of pages.get(i).
                                    assert rects.length == pages.size();
                                    for (int i = 0; i < rects.length; i++) {
                                        pages.get(i).createHighlight(rects[i]);
                                    }
                                }
                                future.setResult(Boolean.valueOf(true));
                            }
                        }
                    }, new PageListener() {
                        @Override
                        public final void onPageChanged(PageRegion p) {
                            // currentPage is static, so the last region reported by any cache
                            // wins.
                            currentPage = p;
                        }
                    });
                    return;
                }
                // Header drawing: converts the absolute page number to one counted from the host's
                // first page, starting at 1.
                case 3:  {
                    new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_DRAW_HEADER)");
                    DebugLog.debugDetail();
                    PageDrawer drawer = (PageDrawer) message.obj;
                    int offset = host.getFirstPageIndex();
                    // Integer.MIN_VALUE from the host means no first page is known, and it is
                    // passed through unchanged instead of being offset.
                    if (offset == Integer.MIN_VALUE) {
                        drawer.pageNumber = Integer.MIN_VALUE;
                    } else {
                        // For example, host first page 10 and drawer page 12 gives (12 - 10) + 1 =
                        // 3.
                        drawer.pageNumber = (drawer.pageNumber - offset) + 1;
                    }
                    drawer.renderer = pageProvider;
                    drawer.settings = book;
                    drawer.mode = getOptions();
                    // drawPage, on the caller's side, waits in awaitDone for this drawing to
                    // finish.
                    drawer.draw();
                    return;
                }
                // Reference lookup: if a rect is given and its center lies outside the first
                // page's highlight, a bookmark at that rect is resolved; otherwise the whole
                // item's text is used as caption with the bare base URI.
                case 4:  {
                    new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_GET_REFERENCE)");
                    DebugLog.debugDetail();
                    final MessageFuture future = (MessageFuture) message.obj;
                    final String baseUri = getUri().toASCIIString();
                    Rect rect = (Rect) future.payload;
                    RenderSpec spec = book.pageInfo;
                    ReadingDirection mode = getOptions();
                    if (rect != null) {
                        EpubPageRenderer first = getFirstPage();
                        // A missing first page counts as a hit, so the text path below is taken.
                        if (first == null ? false : !first.isInHighlight(rect.centerX(), rect.centerY())) {
                            RenderManager renderManager = pageProvider;
                            SettableFuture<WebView.BookmarkData> bookmark = SettableFuture.create();
                            renderManager.addRequest(spec, mode, new BookmarkCallback(renderManager, bookmark, rect));
                            Futures.addCallback(bookmark, new FutureCallback<WebView.BookmarkData>() {
                                @Override
                                public final void onSuccess(WebView.BookmarkData data) {
                                    CaptionedPageReference page;
                                    if (data == null) {
                                        page = new CaptionedPageReference(0, null, null);
                                    } else {
                                        // For example, node 5 and offset 12 give
                                        // baseUri#-acs-position-5-12, the form that
                                        // positionPattern parses back in AnchorResolver.
                                        String positionUri = baseUri + "#-acs-position-" + data.nodeIndex + "-" + data.offset;
                                        page = new CaptionedPageReference(0, positionUri, data.caption);
                                    }
                                    future.setResult(page);
                                }

                                @Override
                                public final void onFailure(Throwable thrown) {
                                    // A failed bookmark lookup still answers, with a reference
                                    // lacking URI and caption, so getPageInfo never stays blocked
                                    // on this path.
                                    future.setResult(new CaptionedPageReference(0, null, null));
                                }
                            }, MainThreadExecutor.current());
                            return;
                        }
                    }
                    pageProvider.requestText(spec, mode, new Consumer<String>() {
                        @Override
                        public final void accept(String text) {
                            future.setResult(new CaptionedPageReference(0, baseUri, text));
                        }
                    });
                    return;
                }
                // Link-target lookup at a point; the raw target is converted by toPageLink, and a
                // failure yields null.
                case 5:  {
                    new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_GET_LINK_TARGET)");
                    DebugLog.debugDetail();
                    final MessageFuture future = (MessageFuture) message.obj;
                    PointF point = (PointF) future.payload;
                    RenderSpec spec = book.pageInfo;
                    ReadingDirection mode = getOptions();
                    RenderManager renderManager = pageProvider;
                    SettableFuture<String> linkTarget = SettableFuture.create();
                    renderManager.addRequest(spec, mode, new LinkUrlCallback(renderManager, linkTarget, point));
                    Futures.addCallback(linkTarget, new RethrowingCallback<String>() {
                        @Override
                        public final void onSuccess(String target) {
                            future.setResult(toPageLink(target));
                        }

                        @Override
                        public final void onFailure(Throwable thrown) {
                            future.setResult(null);
                        }
                    }, MainThreadExecutor.current());
                    return;
                }
                // Link outline lookup at a point; getPath waits for this result for at most 150
                // ms.
                case 6:  {
                    new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_GET_LINK_PATH)");
                    DebugLog.debugDetail();
                    final MessageFuture future = (MessageFuture) message.obj;
                    PointF point = (PointF) future.payload;
                    RenderSpec spec = book.pageInfo;
                    ReadingDirection mode = getOptions();
                    RenderManager renderManager = pageProvider;
                    SettableFuture<Path> linkPath = SettableFuture.create();
                    renderManager.addRequest(spec, mode, new SelectionPathCallback(renderManager, linkPath, point));
                    com.talbeza.guava.base.Preconditions.checkNotNull(future);
                    Futures.addCallback(linkPath, new FutureCallback<Path>() {
                        @Override
                        public final void onSuccess(Path path) {
                            future.setResult(path);
                        }

                        @Override
                        public final void onFailure(Throwable thrown) {
                            future.setResult(null);
                        }
                    });
                    return;
                }
                // Sent by recycle without waiting; it makes this cache the host's current item.
                case 7:  {
                    new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_CURRENT)");
                    DebugLog.debugDetail();
                    host.setCurrentSpine(EpubPageCache.this);
                    return;
                }
                // Text inside a rect; the consumer completes the future directly, so the answer is
                // whatever string PageTextCallback delivers.
                case 8:  {
                    new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_GET_TEXT)");
                    DebugLog.debugDetail();
                    final MessageFuture future = (MessageFuture) message.obj;
                    Rect rect = (Rect) future.payload;
                    RenderSpec spec = book.pageInfo;
                    ReadingDirection mode = getOptions();
                    RenderManager renderManager = pageProvider;
                    Consumer<String> textConsumer = new Consumer<String>() {
                        @Override
                        public final void accept(String text) {
                            future.setResult(text);
                        }
                    };
                    renderManager.addRequest(spec, mode, new PageTextCallback(renderManager, textConsumer, rect));
                    return;
                }
                // Used by getLink: the string found at the point is treated as a URI and mapped
                // through toPageLink, and failure gives null.
                case 9:  {
                    new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_GET_IMAGE_URI)");
                    DebugLog.debugDetail();
                    final MessageFuture future = (MessageFuture) message.obj;
                    PointF point = (PointF) future.payload;
                    RenderSpec spec = book.pageInfo;
                    ReadingDirection mode = getOptions();
                    RenderManager renderManager = pageProvider;
                    SettableFuture<String> imageUri = SettableFuture.create();
                    renderManager.addRequest(spec, mode, new TextAtCallback(renderManager, imageUri, point));
                    Futures.addCallback(imageUri, new FutureCallback<String>() {
                        @Override
                        public final void onSuccess(String uri) {
                            future.setResult(toPageLink(uri));
                        }

                        @Override
                        public final void onFailure(Throwable thrown) {
                            future.setResult(null);
                        }
                    }, MainThreadExecutor.current());
                    return;
                }
                // Used by getTextAt: the string from AnnotationAtCallback is returned unchanged,
                // and failure gives null.
                case 10: {
                    new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_GET_CLASS_ATTR_OF_SPAN)");
                    DebugLog.debugDetail();
                    final MessageFuture future = (MessageFuture) message.obj;
                    PointF point = (PointF) future.payload;
                    RenderSpec spec = book.pageInfo;
                    ReadingDirection mode = getOptions();
                    RenderManager renderManager = pageProvider;
                    SettableFuture<String> classAttr = SettableFuture.create();
                    renderManager.addRequest(spec, mode, new AnnotationAtCallback(renderManager, classAttr, point));
                    Futures.addCallback(classAttr, new FutureCallback<String>() {
                        @Override
                        public final void onSuccess(String attr) {
                            future.setResult(attr);
                        }

                        @Override
                        public final void onFailure(Throwable thrown) {
                            future.setResult(null);
                        }
                    }, MainThreadExecutor.current());
                    return;
                }
                default:
            }
        }

        /**
         * Opens or joins the shared load session on the render looper, waits for the load, then
         * attaches the per-controller chapter and fullscreen listeners to the renderer, also on
         * the render looper.
         */
        private PageController createController() {
            LoadSession loadSession = Loopers.callAndWait(new Callable<LoadSession>() {
                @Override
                public final LoadSession call() throws Exception {
                    // Only the first open starts a load; later opens reuse the session and just
                    // raise openCount, which release lowers again.
                    if (session == null) {
                        SettableFuture<RenderManager.RenderRequest> pageSource = SettableFuture.create();
                        Futures.addCallback(pageSource, new RethrowingCallback<RenderManager.RenderRequest>() {
                            @Override
                            public final void onSuccess(RenderManager.RenderRequest request) {
                                if (request != null) {
                                    // The host becomes a ready listener of the renderer as soon as
                                    // a request arrives.
                                    request.renderer.addReadyListener(host);
                                }
                            }
                        }, RenderManager.getRenderExecutor());
                        ListenableFuture<RenderManager.RenderRequest> load = startLoad(pageSource);
                        session = new LoadSession(load, pageSource);
                    }
                    openCount++;
                    return session;
                }
            }, RenderManager.getRenderLooper());
            // Blocks until the render future finishes; a failed load is rethrown unchecked, so no
            // controller is created.
            Futures.getUnchecked(loadSession.pageFuture);
            final PageController controller = new PageController(loadSession.pageSource);
            final Stoppable stoppable = new Stoppable() {
                @Override
                public final void onEvent() {
                    host.onChapterChanged(EpubPageCache.this);
                }
            };
            // Renderer fields are touched only on the render looper, and releaseHighlight runs
            // first so one controller never registers two listeners.
            Loopers.runOnLooper(new Runnable() {
                @Override
                public final void run() {
                    controller.releaseHighlight();
                    if (stoppable != null) {
                        controller.highlightListener = stoppable;
                        if (controller.pageHolder != null) {
                            Renderer renderer = controller.pageHolder.renderer;
                            // On a shut-down renderer the listener is kept only in the controller
                            // and is not added.
                            if (!renderer.shutDown) {
                                if (renderer.annotations == null) {
                                    renderer.annotations = new ArrayList<>();
                                }
                                renderer.annotations.add(stoppable);
                            }
                        }
                    }
                }
            }, RenderManager.getRenderLooper());
            final FullscreenListener fullscreenListener = new FullscreenListener() {
                @Override
                public final void onShowCustomView(FullscreenListener.ViewHolder view) {
                    host.onBookLoaded(view);
                }

                @Override
                public final void onHideCustomView() {
                    host.notifyUpdate();
                }
            };
            Loopers.runOnLooper(new Runnable() {
                @Override
                public final void run() {
                    controller.releaseSelection();
                    if (fullscreenListener != null) {
                        controller.selectionListener = fullscreenListener;
                        if (controller.pageHolder != null) {
                            RenderManager.RenderRequest renderRequest = controller.pageHolder;
                            // index counts controllers holding a selection listener on this
                            // request; only the first installs its listener as textCursor, and
                            // releaseSelection clears it when the count drops back to 0 (two
                            // controllers: 2, then 1, cursor kept, then 0, cleared).
                            if (renderRequest.index == 0) {
                                Renderer renderer = renderRequest.renderer;
                                if (fullscreenListener != null && !renderer.shutDown) {
                                    renderer.textCursor = fullscreenListener;
                                }
                            }
                            renderRequest.index++;
                        }
                    }
                }
            }, RenderManager.getRenderLooper());
            return controller;
        }

        /**
         * Blocks until the summary render answers.
         */
        @Override
        public final boolean hasContent() {
            return requestSummaryBlocking();
        }

        @Override
        public final void recycle() {
            sendEmptyMessage(7);
        }

        /**
         * Draws nothing unless the book has margins; otherwise hands a filled PageDrawer to
         * message 3 and waits until drawing is done.
         */
        @Override
        public final void drawPage(Canvas canvas, int pageNumber, ScreenPageSide side) {
            if (book.hasMargins) {
                PageDrawer drawer = new PageDrawer();
                drawer.canvas = canvas;
                drawer.pageNumber = pageNumber;
                drawer.position = side;
                drawer.color = this.getPageCount();
                obtainMessage(3, drawer).sendToTarget();
                try {
                    drawer.awaitDone();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }

        /**
         * When no RenderInfo is cached yet, the summary is requested synchronously: a failed
         * summary gives 0, otherwise the pageInfo just cached by message 2 supplies pageNumber.
         */
        @Override
        public final int getPageCount() {
            int result;
            if (Color.alpha(backgroundColor) == 255) {
                result = backgroundColor;
            } else {
                Renderer.RenderInfo info = pageInfo;
                result = info != null ? info.pageNumber : !requestSummaryBlocking() ? 0 : pageInfo.pageNumber;
            }
            return result;
        }

        /**
         * Blocks until message 4 answers; the rect may be null, which selects the whole-item text
         * reference.
         */
        @Override
        public final CaptionedPageReference getPageInfo(Rect rect) {
            MessageFuture future = new MessageFuture(rect);
            obtainMessage(4, future).sendToTarget();
            try {
                return (CaptionedPageReference) future.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Blocks until message 5 supplies the link target at the point, or null.
         */
        @Override
        public final TaggedValue hitTest(PointF point) {
            MessageFuture future = new MessageFuture(point);
            obtainMessage(5, future).sendToTarget();
            try {
                return (TaggedValue) future.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Blocks until message 9 supplies the mapped string at the point, or null.
         */
        @Override
        public final TaggedValue getLink(PointF point) {
            MessageFuture future = new MessageFuture(point);
            obtainMessage(9, future).sendToTarget();
            try {
                return (TaggedValue) future.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Blocks until message 10 supplies the string at the point, or null.
         */
        @Override
        public final String getTextAt(PointF point) {
            MessageFuture future = new MessageFuture(point);
            obtainMessage(10, future).sendToTarget();
            try {
                return (String) future.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Unlike the other queries, waits at most 150 ms; after a timeout it returns null while
         * the handler may still fill the future later.
         */
        @Override
        public final Path getPath(PointF point) {
            MessageFuture future = new MessageFuture(point);
            obtainMessage(6, future).sendToTarget();
            Path path = null;
            try {
                path = (Path) future.get(150L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return path;
        }

        /**
         * Blocks until message 8 supplies the text inside the rect.
         */
        @Override
        public final String getText(Rect rect) {
            MessageFuture future = new MessageFuture(rect);
            obtainMessage(8, future).sendToTarget();
            try {
                return (String) future.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Tries the anchor, then a distinct fallback, through PostMessageCallback, whose answer comes
     * back to accept; when both give no rect, it falls back to a position parse or an anchor rect
     * lookup, and any failure hands the caller the first page. The constructor starts resolution,
     * so creating the object is enough.
     */
    final class AnchorResolver implements Consumer<Rect> {
        final Consumer<EpubPageRenderer> callback;
        private final String anchor;
        private final String fallbackAnchor;
        private boolean resolved = false;

        public AnchorResolver(String anchor, String fallbackAnchor, Consumer<EpubPageRenderer> callback) {
            // A fallback identical to the anchor is dropped, so the same lookup is not repeated.
            if (fallbackAnchor != null && fallbackAnchor.contentEquals(anchor)) {
                fallbackAnchor = null;
            }
            this.anchor = anchor;
            this.fallbackAnchor = fallbackAnchor;
            this.callback = callback;
            resolve();
        }

        /**
         * resolved set means the primary anchor has already failed, so the fallback is sent
         * instead.
         */
        private void resolve() {
            String target;
            if (this.resolved) {
                target = this.fallbackAnchor;
            } else {
                target = this.anchor;
            }
            RenderManager renderManager = pageProvider;
            RenderSpec spec = book.pageInfo;
            ReadingDirection mode = getOptions();
            renderManager.addRequest(spec, mode, new PostMessageCallback(renderManager, this, target));
        }

        /**
         * A rect resolves through its top-left corner; a null rect moves to the next strategy.
         */
        @Override
        public final void accept(Rect rect) {
            if (rect != null) {
                resolveAt(rect.left, rect.top);
                return;
            }
            // resolved is set before the fallback request goes out, so a second null lands in the
            // branches below, which work on the primary anchor.
            if (!this.resolved && this.fallbackAnchor != null) {
                this.resolved = true;
                resolve();
            } else if (this.anchor.startsWith("-acs-position-")) {
                Matcher matcher = EpubPageCache.positionPattern.matcher(this.anchor);
                if (!matcher.matches()) {
                    callback.accept(getFirstPage());
                    return;
                }
                try {
                    int nodeIndex = Integer.parseInt(matcher.group(1));
                    int offset = Integer.parseInt(matcher.group(2));
                    RenderManager renderManager = pageProvider;
                    RenderSpec spec = book.pageInfo;
                    ReadingDirection mode = getOptions();
                    SettableFuture<Point> pointFuture = SettableFuture.create();
                    renderManager.addRequest(spec, mode, new PointForOffsetCallback(renderManager, pointFuture, nodeIndex, offset));
                    Futures.addCallback(pointFuture, new FutureCallback<Point>() {
                        @Override
                        public final void onSuccess(Point point) {
                            if (point == null) {
                                callback.accept(getFirstPage());
                            } else {
                                resolveAt(point.x, point.y);
                            }
                        }

                        @Override
                        public final void onFailure(Throwable cause) {
                            callback.accept(getFirstPage());
                        }
                    }, MainThreadExecutor.current());
                } catch (NumberFormatException e) {
                    callback.accept(getFirstPage());
                }
            } else {
                RenderManager renderManager = pageProvider;
                RenderSpec spec = book.pageInfo;
                ReadingDirection mode = getOptions();
                SettableFuture<Rect> rectFuture = SettableFuture.create();
                renderManager.addRequest(spec, mode, new AnchorRectCallback(renderManager, rectFuture, this.anchor));
                Futures.addCallback(rectFuture, new FutureCallback<Rect>() {
                    @Override
                    public final void onSuccess(Rect rect) {
                        if (rect == null) {
                            callback.accept(getFirstPage());
                        } else {
                            // Anchor rects resolve through their center, unlike the top-left used
                            // in accept.
                            resolveAt(rect.centerX(), rect.centerY());
                        }
                    }

                    @Override
                    public final void onFailure(Throwable cause) {
                        callback.accept(getFirstPage());
                    }
                }, MainThreadExecutor.current());
            }
        }

        /**
         * findPage searches from the last page backwards; a point outside every highlight falls
         * back to the first page.
         */
        final void resolveAt(int x, int y) {
            EpubPageRenderer page = findPage(x, y);
            EpubPageRenderer target = page == null ? getFirstPage() : page;
            this.callback.accept(target);
        }
    }

    /**
     * One per getContent call. pageHolder is filled when the shared pageSource completes; until
     * then the forwarding methods do nothing or return null or false. Most methods first check the
     * controller is not released.
     */
    final class PageController extends ReleasableBase implements EpubPageRenderer.ContentHandler {
        RenderManager.RenderRequest pageHolder;
        com.talbeza.android.nfbookreader.render.PageListener pageListener;
        Stoppable highlightListener;
        FullscreenListener selectionListener;
        MotionEventListener textListener;

        /**
         * The same-thread executor assigns pageHolder on whichever thread completes pageSource.
         */
        public PageController(ListenableFuture<RenderManager.RenderRequest> renderRequest) {
            Futures.addCallback(renderRequest, new RethrowingCallback<RenderManager.RenderRequest>() {
                @Override
                public final void onSuccess(RenderManager.RenderRequest request) {
                    pageHolder = request;
                }
            }, MoreExecutors.sameThreadExecutor());
        }

        /**
         * Draws synchronously on the render looper with the book item's page side and layout type;
         * null means the request has not arrived yet.
         */
        @Override
        public final RenderParams drawContent(final Canvas canvas, final boolean useTiles, final Quality quality) {
            checkNotReleased();
            return Loopers.callAndWait(new Callable<RenderParams>() {
                @Override
                public final RenderParams call() throws Exception {
                    if (pageHolder == null) {
                        return null;
                    }
                    return pageHolder.drawPage(pageInfoSource, canvas, book.item.style.pageSide, book.item.style.layoutType, useTiles, quality);
                }
            }, RenderManager.getRenderLooper());
        }

        /**
         * Must run on the render looper, where the renderer's annotations list is edited.
         */
        final void releaseHighlight() {
            if (this.highlightListener != null) {
                if (pageHolder != null) {
                    Renderer renderer = pageHolder.renderer;
                    if (renderer.annotations != null) {
                        renderer.annotations.remove(this.highlightListener);
                    }
                }
                this.highlightListener = null;
            }
        }

        /**
         * Undoes one registration counted in the request's index; the renderer's textCursor is
         * cleared only when the last one goes.
         */
        final void releaseSelection() {
            if (this.selectionListener != null) {
                if (pageHolder != null) {
                    RenderManager.RenderRequest renderRequest = pageHolder;
                    renderRequest.index--;
                    if (renderRequest.index == 0) {
                        renderRequest.renderer.textCursor = null;
                    }
                }
                this.selectionListener = null;
            }
        }

        @Override
        public final void setSearchListener(com.talbeza.android.nfbookreader.render.PageListener listener) {
            this.pageListener = listener;
        }

        /**
         * Before the tap is handled, a ControllerHandler becomes the request callback, so search
         * events reach pageListener on the thread that called isHit.
         */
        @Override
        public final boolean isHit(final Rect area, final PointF point) {
            checkNotReleased();
            final ControllerHandler handler = new ControllerHandler();
            return Loopers.callAndWait(new Callable<Boolean>() {
                @Override
                public final Boolean call() throws Exception {
                    if (pageHolder == null) {
                        return false;
                    }
                    pageHolder.callback = handler;
                    return pageHolder.handleTap(area, point);
                }
            }, RenderManager.getRenderLooper()).booleanValue();
        }

        /**
         * Pauses rendering of the loaded request on the render looper.
         */
        @Override
        public final void reset() {
            checkNotReleased();
            Loopers.runOnLooper(new Runnable() {
                @Override
                public final void run() {
                    if (pageHolder != null) {
                        pageHolder.pauseRendering();
                    }
                }
            }, RenderManager.getRenderLooper());
        }

        /**
         * Resumes rendering of the loaded request on the render looper.
         */
        @Override
        public final void finish() {
            checkNotReleased();
            Loopers.runOnLooper(new Runnable() {
                @Override
                public final void run() {
                    if (pageHolder != null) {
                        pageHolder.resumeRendering();
                    }
                }
            }, RenderManager.getRenderLooper());
        }

        /**
         * Installs a viewer listener that rewrites link events and then starts the selection from
         * the touch event.
         */
        @Override
        public final void handleDrag(final com.talbeza.android.nfbookreader.render.TouchEvent e) {
            checkNotReleased();
            RenderManager.getRenderExecutor().execute(new Runnable() {
                @Override
                public final void run() {
                    if (pageHolder != null) {
                        RenderManager.RenderRequest renderRequest = pageHolder;
                        MotionEventListener listener = new MotionEventListener() {
                            @Override
                            public final void onEvent(TouchEvent event) {
                                // For link hits the target goes through toPageLink and its text is
                                // preferred over a String data value; other events pass through
                                // unchanged.
                                if (event.hitType == TouchEvent.HitType.LINK) {
                                    String linkTarget = null;
                                    TaggedValue dest = toPageLink(event.target);
                                    if (dest != null) {
                                        if (dest.text != null) {
                                            linkTarget = dest.text;
                                        } else if (dest.data instanceof String) {
                                            linkTarget = (String) dest.data;
                                        }
                                    }
                                    // textListener is read when the event fires, so a later
                                    // setEventListener still takes effect for this viewer
                                    // listener.
                                    textListener.onEvent(new TouchEvent(TouchEvent.HitType.LINK, linkTarget, null));
                                    return;
                                }
                                textListener.onEvent(event);
                            }
                        };
                        renderRequest.renderer.setViewerListener(listener);
                        pageHolder.setSelection(e);
                    }
                }
            });
        }

        @Override
        public final void setGestureListener(final TapEvent listener) {
            checkNotReleased();
            RenderManager.getRenderExecutor().execute(new Runnable() {
                @Override
                public final void run() {
                    if (pageHolder != null) {
                        pageHolder.setOverlay(listener);
                    }
                }
            });
        }

        @Override
        public final void setEventListener(MotionEventListener listener) {
            this.textListener = listener;
        }

        /**
         * Passes the scroll state to the renderer on the render executor.
         */
        @Override
        public final void setScrollState(final PageView.ScrollState state) {
            RenderManager.getRenderExecutor().execute(new Runnable() {
                @Override
                public final void run() {
                    if (pageHolder != null) {
                        RenderManager.RenderRequest renderRequest = pageHolder;
                        renderRequest.renderer.setGestureListener(state);
                    }
                }
            });
        }

        /**
         * Builds a spine step of the form /6/<index> or /6/<index>[<escaped title>], for example
         * index 4 and title ch2 give /6/4[ch2], then hands it with the anchor and target page to
         * the request.
         */
        @Override
        public final void goToAnchor(final String anchor, final int targetPage) {
            checkNotReleased();
            RenderManager.getRenderExecutor().execute(new Runnable() {
                @Override
                public final void run() {
                    if (pageHolder != null) {
                        String spineStep;
                        ContentReference item = book.item;
                        if (item.title == null) {
                            spineStep = String.format(Locale.US, "/6/%d", item.index);
                        } else {
                            spineStep = String.format(Locale.US, "/6/%d[%s]", item.index, CfiStrings.escape(item.title));
                        }
                        pageHolder.addAnnotation(anchor, targetPage, spineStep);
                    }
                }
            });
        }

        /**
         * Relays page events from the render side to the looper of the thread that created it,
         * which delivers them to the controller's pageListener if one is set.
         */
        private final class ControllerHandler extends Handler implements com.talbeza.android.nfbookreader.render.PageListener {
            private ControllerHandler() {
            }

            @Override
            public final void onEvent(com.talbeza.android.nfbookreader.render.PageListener.PagePair pair) {
                obtainMessage(1, pair).sendToTarget();
            }

            /**
             * Clearing the request callback first means events that reach the request afterwards
             * no longer come to this handler.
             */
            @Override
            public final void onMessage(String close) {
                // onMessage arrives only through pageHolder.callback, which isHit sets after
                // checking pageHolder.
                assert pageHolder != null;
                pageHolder.callback = null;
                obtainMessage(2, close).sendToTarget();
            }

            @Override
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_MOVE)");
                        DebugLog.debugDetail();
                        if (pageListener != null) {
                            pageListener.onEvent((com.talbeza.android.nfbookreader.render.PageListener.PagePair) msg.obj);
                            return;
                        }
                        return;
                    }
                    case 2: {
                        new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_END)");
                        DebugLog.debugDetail();
                        if (pageListener != null) {
                            pageListener.onMessage((String) msg.obj);
                            return;
                        }
                        return;
                    }
                    default:
                }
            }
        }

        /**
         * Marks the controller released, then on the render looper detaches its listeners and
         * lowers openCount.
         */
        @Override
        public final void release() {
            super.release();
            Loopers.runOnLooper(new Runnable() {
                @Override
                public final void run() {
                    releaseHighlight();
                }
            }, RenderManager.getRenderLooper());
            Loopers.runOnLooper(new Runnable() {
                @Override
                public final void run() {
                    releaseSelection();
                }
            }, RenderManager.getRenderLooper());
            Loopers.runOnLooper(new Runnable() {
                @Override
                public final void run() {
                    openCount--;
                    // The last release frees the request once pageSource completes and drops the
                    // session, so the next getContent starts a new load.
                    if (openCount == 0) {
                        Futures.addCallback(session.pageSource, new RethrowingCallback<RenderManager.RenderRequest>() {
                            @Override
                            public final void onSuccess(RenderManager.RenderRequest request) {
                                if (request != null) {
                                    request.release();
                                }
                            }
                        }, RenderManager.getRenderExecutor());
                        session = null;
                    }
                }
            }, RenderManager.getRenderLooper());
        }
    }

    public interface Host extends StringConsumer, Renderer.ReadyListener {
        void onBookLoaded(FullscreenListener.ViewHolder view);

        void onChapterChanged(EpubPageCache page);

        int getFirstPageIndex();

        void setCurrentSpine(EpubPageCache page);

        void notifyUpdate();
    }

    /**
     * Matches the position fragments written by the reference lookup, capturing node index and
     * offset.
     */
    private static final Pattern positionPattern = Pattern.compile("^-acs-position-(\\d+)-(\\d+)$");
    /**
     * Static, so it is shared by every cache.
     */
    static PageRegion currentPage;
    Renderer.TextHit pageInfoSource;
    final Host host;
    final RenderManager pageProvider;
    final PageState book;
    private final int backgroundColor;
    /**
     * Written on the handler thread in the summary case and read from caller threads by
     * getPageCount and getOptions.
     */
    volatile Renderer.RenderInfo pageInfo;
    /**
     * Unmodifiable; one page per highlight rect, in builder order.
     */
    final List<EpubPageRenderer> pages;
    /**
     * Number of open controllers sharing the session, read and changed on the render looper in
     * createController and release.
     */
    private int openCount;
    private LoadSession session;
    /**
     * True while a startLoad render future is pending; onUriChanged does not start a second load
     * then.
     */
    private boolean loading;

    /**
     * The RequestHandler is created here, which binds it to the current thread's looper; the cache
     * is then put into the provider's listeners map.
     */
    private EpubPageCache(Builder builder) {
        this.host = builder.host;
        this.pageProvider = builder.pageProvider;
        this.book = builder.book;
        this.backgroundColor = builder.backgroundColor;
        this.pageInfo = builder.pageInfo;
        this.pages = createPages(builder, new RequestHandler());
        this.pageProvider.listeners.put(this, null);
    }

    /**
     * One builder is reused and only pageIndex and side change per page; for example
     * firstPageIndex 7 and three rects give indices 7, 8 and 9.
     */
    private static List<EpubPageRenderer> createPages(Builder builder, EpubPageRenderer.PageContent contentProvider2) {
        int length = builder.highlightRects.length;
        List<EpubPageRenderer> list = new ArrayList<>(length);
        EpubPageRenderer.EpubPageRendererBuilder epubPageRendererBuilder = new EpubPageRenderer.EpubPageRendererBuilder();
        epubPageRendererBuilder.content = contentProvider2;
        epubPageRendererBuilder.pageDirection = builder.pageDirection;
        epubPageRendererBuilder.pageInfo = builder.book;
        epubPageRendererBuilder.decoration = builder.decoration;
        epubPageRendererBuilder.shadows = builder.shadows;
        for (int i = 0; i < length; i++) {
            epubPageRendererBuilder.pageIndex = builder.firstPageIndex + i;
            epubPageRendererBuilder.side = builder.sides[i];
            if (epubPageRendererBuilder.side == null) {
                throw new NullPointerException();
            } else if (epubPageRendererBuilder.pageInfo == null) {
                throw new NullPointerException();
            } else if (epubPageRendererBuilder.shadows == null) {
                throw new NullPointerException();
            } else {
                EpubPageRenderer ePubPageRenderer = new EpubPageRenderer(epubPageRendererBuilder);
                ePubPageRenderer.createHighlight(builder.highlightRects[i]);
                list.add(ePubPageRenderer);
            }
        }
        return Collections.unmodifiableList(list);
    }

    @Override
    public final RenderSpec getRequest() {
        return this.book.pageInfo;
    }

    /**
     * ReadingDirection.NONE until a RenderInfo is known.
     */
    @Override
    public final ReadingDirection getOptions() {
        Renderer.RenderInfo renderInfo = this.pageInfo;
        return renderInfo == null ? ReadingDirection.NONE : renderInfo.mode;
    }

    public final URI getUri() {
        return this.book.item.uri;
    }

    public final EpubPageRenderer getFirstPage() {
        return this.pages.isEmpty() ? null : this.pages.get(0);
    }

    public final EpubPageRenderer getLastPage() {
        return this.pages.isEmpty() ? null : this.pages.get(this.pages.size() - 1);
    }

    /**
     * Searching from the last page means that where highlights overlap, the later page wins.
     */
    private EpubPageRenderer findPage(int x, int y) {
        for (int i = this.pages.size() - 1; i >= 0; i--) {
            EpubPageRenderer page = this.pages.get(i);
            if (page.isInHighlight(x, y)) {
                return page;
            }
        }
        return null;
    }

    /**
     * With one page or none, or with both anchors empty, the first page (null if there are no
     * pages) is delivered at once without any render request.
     */
    public final void navigateToAnchor(String anchor, String fallbackAnchor, Consumer<EpubPageRenderer> callback) {
        if (this.pages.size() <= 1) {
            callback.accept(getFirstPage());
        } else if ((anchor == null || anchor.length() == 0) && (fallbackAnchor == null || fallbackAnchor.length() == 0)) {
            callback.accept(getFirstPage());
        } else {
            new AnchorResolver(anchor, fallbackAnchor, callback);
        }
    }

    /**
     * Only changes to this item's url matter; the host is notified even when no reload is started.
     */
    @Override
    public final void onUriChanged(String href) {
        if (href.contentEquals(this.book.pageInfo.url)) {
            if (this.session != null && !this.loading) {
                startLoad(this.session.pageSource);
            }
            this.host.onChapterChanged(this);
        }
    }

    /**
     * Sets loading, asks the provider to render, and on completion clears loading and forwards a
     * non-null request into the given future; failures are passed to the rethrowing base callback.
     */
    private ListenableFuture<RenderManager.RenderRequest> startLoad(final SettableFuture<RenderManager.RenderRequest> future) {
        this.loading = true;
        ListenableFuture<RenderManager.RenderRequest> render = this.pageProvider.requestRendering(this.book.pageInfo, getOptions());
        Futures.addCallback(render, new RethrowingCallback<RenderManager.RenderRequest>() {
            @Override
            public final void onSuccess(RenderManager.RenderRequest request) {
                if (request != null) {
                    // A null request leaves the future pending, so waiters on pageSource keep
                    // waiting.
                    future.set(request);
                }
                loading = false;
            }

            @Override
            public final void onFailure(Throwable thrown) {
                loading = false;
                super.onFailure(thrown);
            }
        }, MoreExecutors.sameThreadExecutor());
        return render;
    }

    // Absolute URIs are made relative to the publication; relative ones are normalized.
    final TaggedValue toPageLink(String target) {
        // Null maps to null; an unparsable string or an absolute URI the resolver cannot map is
        // wrapped unchanged.
        TaggedValue link;
        if (target == null) {
            link = null;
        } else {
            URI uri;
            try {
                uri = new URI(target);
            } catch (URISyntaxException e) {
                return new TaggedValue(target);
            }
            URI relative;
            if (uri.isAbsolute()) {
                relative = this.book.item.uriResolver.toPath(uri);
            } else {
                try {
                    relative = new URI(".").relativize(uri);
                } catch (URISyntaxException e) {
                    throw new AssertionError(e);
                }
            }
            link = relative == null ? new TaggedValue(target)
                    : new TaggedValue((Serializable) relative.toASCIIString());
        }
        return link;
    }

    /**
     * Gives the index of the page holding each rect's center; a rect outside every page takes the
     * previous rect's index, or Integer.MIN_VALUE when it is first. For example, centers on pages
     * 4, none and 5 give [4, 4, 5], and a null array gives an empty one.
     */
    static int[] computeIndices(EpubPageCache pageCache, Rect[] rects) {
        int[] result;
        if (rects == null) {
            result = new int[0];
        } else {
            int[] indices = new int[rects.length];
            for (int i = 0; i < rects.length; i++) {
                Rect rect = rects[i];
                EpubPageRenderer page = pageCache.findPage(rect.centerX(), rect.centerY());
                int pageIndex = page != null ? page.pageIndex : i > 0 ? indices[i - 1] : Integer.MIN_VALUE;
                indices[i] = pageIndex;
            }
            result = indices;
        }
        return result;
    }
}

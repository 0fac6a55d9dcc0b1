/*
 * Runs on the worker side as a Handler.Callback: handleMessage takes numbered requests and acts on
 * them. The requests set the book and view settings, paginate the book, render whole sheets or
 * zoomed tiles, answer point queries through MessageFuture, and drive search, selection and
 * highlights. Results and events go back as messages on uiHandler. The book, ViewerModel, selector
 * and searcher call back through the implemented listener interfaces, and those calls are also
 * posted to uiHandler. Several pieces of state are shared across messages: pagination, selector,
 * searcher and renderState are built in paginate and torn down by waitIdle when the book, the view
 * size or the pagination changes. Rendering runs from renderSheet to renderRequest, which borrows
 * the single bitmap in bitmapCache and wraps the drawing in a PageInfo.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.ReaderListener;

import java.io.Serializable;
import java.util.Collections;

/**
 * Handles worker messages for book loading, page rendering, selection and search,
 * and posts the results to the UI handler.
 */
class PageRenderer implements
        Handler.Callback,
        com.talbeza.android.nfbookreader.SearchController.SearchResultReceiver,
        PreviewSource,
        StringCallback,
        ViewerModel.ViewerModelListener,
        com.talbeza.android.nfbookreader.Request2.RequestCallback,
        com.talbeza.android.nfbookreader.PageEventListener
{
    /**
     * Default for selectionHighlightColor. Alpha 128 out of 255 makes the highlight about half
     * transparent, so text under it stays visible. Message 35 replaces the value, and paginate
     * passes the current value to the book.
     */
    public static final int DEFAULT_HIGHLIGHT_COLOR =
            Color.argb(128, 7, 129, 170);

    /**
     * Receives every result and event this class produces, each as a Message whose what code and
     * arguments the UI side interprets.
     */
    protected final Handler uiHandler;
    /**
     * Used only for full-sheet renders. renderSheet stores it in PageState.retryCount, and
     * renderRequest passes it to BitmapUtils.reuseOrCreate as the limit when picking or creating
     * the bitmap. Tile renders keep the PageState default.
     */
    protected final int maxTileSize;

    /**
     * Future for one zoomed tile of the current page. A caller creates it and sends it as the
     * object of message 40, and it can cancel it before the worker reaches it. A cancelled task
     * renders nothing and its future is never set.
     */
    public static final class RenderTask extends com.talbeza.guava.util.concurrent.AbstractFuture<PageInfo> {
        private final float scale;
        private final RectF area;

        public RenderTask(float scale, RectF area) {
            this.scale = scale;
            this.area = area;
        }

        /**
         * Renders the requested area of the current page as a tile and stores the result,
         * unless this task has been cancelled.
         */
        private void render(PageRenderer renderer) {
            // Cancellation is checked on the worker just before drawing. Quality 4 puts
            // renderSheet in tile mode, so a null area makes renderSheet return null, and the
            // future is then set to null.
            if (!isCancelled()) {
                set(renderer.renderSheet(renderer.currentPage, 4, scale, area));
            }
        }
    }

    /**
     * Book currently attached. Message 4 swaps it and moves this object's four callback
     * registrations from the old book to the new one.
     */
    private ReaderListener book = null;
    /**
     * Starts at 0x0 and is replaced by message 5. paginate passes it to book.handleTap, and
     * renderSheet sizes placeholder pages with it.
     */
    private com.talbeza.android.nfbookreader.IntSize viewSize = new com.talbeza.android.nfbookreader.IntSize(0, 0);
    /**
     * Copied into PageState.ready on each render, which passes it to PageRenderer.draw.
     */
    protected boolean drawGutter = true;
    /**
     * previewId, loadingImage, loadingBgColor and selectionHighlightColor are only stored when
     * their messages arrive. paginate hands all four to the book before loading, so a change
     * reaches the book at the next pagination.
     */
    private String previewId = null;
    private Drawable loadingImage = null;
    private int loadingBgColor = 0;
    private int selectionHighlightColor = DEFAULT_HIGHLIGHT_COLOR;
    /**
     * After each uncancelled pagination it receives onAnalysisStateChanged. It receives
     * onAnalysisCompleted only when renderState reports that every page is loaded.
     */
    private PageView.AnalysisListener analysisListener = null;
    /**
     * Set by message 11. Message 12 raises its stop flag, waits for it to end, then clears the
     * field, so this thread has finished before pagination begins.
     */
    private com.talbeza.android.nfbookreader.CancelableThread anotherBgThread = null;

    /**
     * Last query started by message 26. Messages 27 and 28 post an error while it is null, and
     * waitIdle clears it.
     */
    private com.talbeza.android.nfbookreader.SearchQuery searchQuery = null;

    /**
     * Result of book analysis.
     * <p/>
     * <code>null</code> until book is loaded.
     */
    protected ViewerModel pagination = null;

    /**
     * Page renderer for drawing selection overlay.
     */
    protected PageProvider.PageRenderer selector = null;

    /**
     * True only between a successful selector.onPress and the next finishSelection or
     * cancelSelection. While it is true, taps go to the selector and relocated gestures do not.
     */
    private boolean selecting = false;
    /**
     * Search controller.
     * <p/>
     * <code>null</code> until book is loaded, or search on book is not supported.
     */
    private com.talbeza.android.nfbookreader.SearchController searcher = null;
    /**
     * Holder of currently rendering/rendered bitmap.
     */
    protected final BitmapHolder bitmapCache = new BitmapHolder();
    /**
     * Current page index.
     */
    protected int currentPage;
    /**
     * Load state of the book, used to check whether the entire book is analyzed.
     */
    protected com.talbeza.android.nfbookreader.PageRange.MutablePageRange renderState;

    /**
     * Both getBitmap and getView delegate to this object. Message 39 sets it.
     */
    private PreviewSource videoSettingListener = null;
    /**
     * Last value from message 49; the same value is forwarded to the book.
     */
    private boolean userEventEnabled = false;
    /**
     * paginate hands scrollDirection, animationType and advertisementManager to the book just
     * before loadContent. advertisementManager is also used to resolve references that start with
     * "advertisement-".
     */
    protected PageView.ScrollDirection scrollDirection = null;
    protected PageView.AnimationType animationType = null;
    protected com.talbeza.android.nfbookreader.AdvertisementManager advertisementManager = null;
    /**
     * With this default, moving to a different spread also calls clearSelectionState on the
     * current selector before it is replaced. Message 50 changes the value.
     */
    private PageView.AudioPlayingType audioPlayingType = PageView.AudioPlayingType.PAUSE_ON_PAGE_CHANGE;

    /**
     * Returns the load state of the book.
     */
    public com.talbeza.android.nfbookreader.PageNoManager getRenderState() {
        // Returns the live mutable object itself, so callers see later copyFrom and reset calls on
        // it.
        return renderState;
    }

    /**
     * Loads nothing. pagination stays null until a set-book message is followed by a paginate
     * message.
     */
    public PageRenderer(Handler uiHandler, int maxTileSize) {
        this.uiHandler = uiHandler;
        this.maxTileSize = maxTileSize;
        // Created here because waitIdle resets it and canWait copies into it, and either can run
        // on the first message.
        renderState = new com.talbeza.android.nfbookreader.PageRange.MutablePageRange();
    }

    /**
     * Always returns false. Under Handler.Callback, this means the owning Handler's own
     * handleMessage still runs for every message after this switch.
     */
    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 1: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_CURRENT_PAGE_CHANGED)");
                DebugLog.debugDetail();
                int nextPage = message.arg1;
                if (pagination != null) {
                    // The previous index is kept to decide whether the move left the previous
                    // spread. With no pagination the new index is dropped and currentPage keeps
                    // its old value.
                    int prevPage = currentPage;
                    currentPage = nextPage;
                    PageProvider page = pagination.getPageAt(nextPage);
                    // Selection and renderer handover happen only when the new page's provider
                    // does not contain the previous page. Turning within the same spread keeps the
                    // current selector. A null provider changes only currentPage.
                    if (page != null && !page.containsPage(prevPage)) {
                        cancelSelection();
                        if (audioPlayingType == PageView.AudioPlayingType.PAUSE_ON_PAGE_CHANGE) {
                            clearSelectionState(); // 選択情報を削除
                        }
                        page.invalidate();
                        // acquire lock first, then release old lock.
                        // order is important to avoid page being removed during handover.
                        PageProvider.PageRenderer old = selector;
                        selector = page.acquireRenderer();
                        if (selector != null) {
                            // Touch events reported by the new selector are forwarded to the UI as
                            // message 22, with the event as the object.
                            selector.onSelect(new MotionEventListener() {
                                @Override
                                public final void onEvent(com.talbeza.android.nfbookreader.TouchEvent event) {
                                    uiHandler.obtainMessage(22, event).sendToTarget();
                                }
                            });
                        }
                        if (old != null) {
                            old.release();
                        }
                    }
                }
                break;
            }

            case 2: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_RENDER_MAIN_SHEET)");
                DebugLog.debugDetail();
                // Full-sheet render at scale 1 with no clip. The quality from arg2 is passed into
                // renderSheet and comes back with the result. Quality 3 or 4 with this null clip
                // makes renderSheet return null.
                int page = message.arg1;
                int quality = message.arg2;
                renderSheet(page, quality, 1.0f, null);
                break;
            }
            case 3: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_RENDER_SCALED_SHEET)");
                DebugLog.debugDetail();
                // The scale comes from the message Bundle under the key "scale", and the clip
                // rectangle from obj. Quality 3 forces tile mode, so a null rectangle renders
                // nothing.
                float scale = message.getData().getFloat("scale");
                RectF bounds = (RectF) message.obj;
                renderSheet(currentPage, 3, scale, bounds);
                break;
            }

            case 4: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_BOOK)");
                DebugLog.debugDetail();
                ReaderListener newBook = (ReaderListener) message.obj;

                // Everything built from the old book is dropped first: pagination, selector,
                // searcher, selection and load state. No renderer of the old book outlives the
                // swap.
                waitIdle();
                if (book != null) {
                    // The casts on null pick the intended overload of each registration method.
                    // They unregister this object from the old book before the new book is
                    // attached. A null newBook leaves nothing registered.
                    book.onSettingsChanged((StringCallback) null);
                    book.onEntrySelected((PreviewSource) null);
                    book.onRequestCallback((com.talbeza.android.nfbookreader.Request2.RequestCallback) null);
                    book.onLayoutChanged((com.talbeza.android.nfbookreader.PageEventListener) null);
                }

                book = newBook;

                if (book != null) {
                    book.onSettingsChanged(this);
                    book.onEntrySelected(this);
                    book.onRequestCallback(this);
                    book.onLayoutChanged(this);
                }
                break;
            }
            case 5: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_VIEW_SIZE)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.IntSize viewHost = (com.talbeza.android.nfbookreader.IntSize) message.obj;
                // The same size does nothing. A different size discards the pagination, because
                // paginate checked the layout against the previous viewSize.
                if (!viewHost.isSameSize(viewSize)) {
                    waitIdle();
                    viewSize = viewHost;
                }
                break;
            }
            case 6: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_DRAW_GUTTER)");
                DebugLog.debugDetail();
                // Unboxes obj. The value is read at the start of each later render.
                drawGutter = (Boolean) message.obj;
                break;
            }
            case 7: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_PREVIEW_ID)");
                DebugLog.debugDetail();
                previewId = (String) message.obj;
                break;
            }
            case 8: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_LOADING_IMAGE)");
                DebugLog.debugDetail();
                loadingImage = (Drawable) message.obj;
                break;
            }
            case 9: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_LOADING_BG_COLOR)");
                DebugLog.debugDetail();
                loadingBgColor = message.arg1;
                break;
            }
            case 10: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_ANALYSIS_LISTENER)");
                DebugLog.debugDetail();
                analysisListener = (PageView.AnalysisListener) message.obj;
                break;
            }

            case 11: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_ANOTHER_BG_THREAD)");
                DebugLog.debugDetail();
                anotherBgThread = (com.talbeza.android.nfbookreader.CancelableThread) message.obj;
                break;
            }
            case 12: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_PAGINATE)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.MessageFuture<Serializable, com.talbeza.android.nfbookreader.PageProgressionDirection> future = (com.talbeza.android.nfbookreader.MessageFuture<Serializable, com.talbeza.android.nfbookreader.PageProgressionDirection>) message.obj;
                // The stop flag is raised before join, and join then waits for the thread to
                // return. An interrupt during the wait is turned into an AssertionError.
                if (anotherBgThread != null) {
                    anotherBgThread.stopRequested = true;
                    try {
                        anotherBgThread.join();
                    } catch (InterruptedException cause) {
                        throw new AssertionError(cause);
                    }
                    anotherBgThread = null;
                }
                // A null future means reset only: waitIdle drops the pagination and nothing is
                // loaded again.
                if (future != null) {
                    paginate(future);
                    // analyzed records whether paginate produced a ViewerModel. The future
                    // receives that model's spread layout, or null when pagination failed.
                    boolean analyzed = pagination != null;
                    future.setResult(analyzed ? pagination.getSpreadLayout() : null);
                    // Listeners are skipped for a cancelled future, although pagination has
                    // already happened.
                    if (!future.isCancelled()) {
                        if (analysisListener != null) {
                            analysisListener.onAnalysisStateChanged(analyzed);
                        }

                        // Also reports completion when the copied load state already shows every
                        // page loaded.
                        notifyAnalysisListener(analyzed);
                    }
                } else {
                    waitIdle();
                }
                break;
            }
            case 13: {
                // Lifecycle messages 13 through 17 only log and change no state.
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_ON_START)");
                DebugLog.debugDetail();
                break;
            }
            case 14: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_ON_STOP)");
                DebugLog.debugDetail();
                break;
            }
            case 15: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_ON_PAUSE)");
                DebugLog.debugDetail();
                break;
            }
            case 16: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_ON_RESUME)");
                DebugLog.debugDetail();
                break;
            }
            case 17: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_ON_DESTROY)");
                DebugLog.debugDetail();
                break;
            }

            case 18: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_REFERENCE)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.MessageFuture<PointF, Object> future = (com.talbeza.android.nfbookreader.MessageFuture<PointF, Object>) message.obj;
                PointF pagePoint = future.payload;
                PageProvider page = getCurrentPage();
                // When no provider is at currentPage, the result is a CaptionedPageReference for
                // currentPage with null in its other two arguments, not null.
                future.setResult(page != null ? page.findLinkAt(pagePoint) : new com.talbeza.android.nfbookreader.CaptionedPageReference(currentPage, null, null));
                break;
            }
            case 19: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_RESOLVE_REFERENCE)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.MessageFuture<Serializable, Integer> future = (com.talbeza.android.nfbookreader.MessageFuture<Serializable, Integer>) message.obj;
                Serializable reference = future.payload;
                int result;
                if (pagination == null) {
                    // Integer.MIN_VALUE marks a reference that cannot be resolved. It is used when
                    // nothing is paginated and when an advertisement reference arrives without a
                    // manager.
                    result = Integer.MIN_VALUE;
                } else if (reference.toString().startsWith("advertisement-")) {
                    if (advertisementManager == null) {
                        result = Integer.MIN_VALUE;
                    } else {
                        // maybe internal link in advertisement
                        String id = reference.toString().substring(14);
                        // substring(14) drops exactly the 14-character prefix "advertisement-":
                        // "advertisement-ad7" gives the id "ad7". A found advertisement resolves
                        // to its sequence. Otherwise the whole reference is looked up as an
                        // ordinary link.
                        com.talbeza.android.nfbookreader.AdvertisementManager.Advertisement adv = advertisementManager.findAdvertisement(id);
                        if (adv != null) {
                            result = adv.sequence;
                        } else {
                            result = pagination.indexOf(reference);
                        }
                    }
                } else {
                    // maybe internal link in original contents
                    result = pagination.indexOf(reference);
                }
                // Refreshes renderState from the book info after the lookup, which can report
                // analysis completion. canWait reads pagination, hence the null check.
                if (pagination != null) {
                    canWait();
                }
                future.setResult(result);
                break;
            }
            // Messages 20, 21, 23, 41 and 44 share one pattern. Each hit-tests the payload point
            // on the provider at currentPage and stores the answer in the future, or null when no
            // provider is there.
            case 20: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_LINK_PATH)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.MessageFuture<PointF, Object> future = (com.talbeza.android.nfbookreader.MessageFuture<PointF, Object>) message.obj;
                PointF pagePoint = future.payload;
                PageProvider page = getCurrentPage();
                future.setResult(page != null ? page.getSelectionPath(pagePoint) : null);
                break;
            }
            case 21: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_LINK_TARGET)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.MessageFuture<PointF, Object> future = (com.talbeza.android.nfbookreader.MessageFuture<PointF, Object>) message.obj;
                PointF pagePoint = future.payload;
                PageProvider page = getCurrentPage();
                future.setResult(page != null ? page.hitTest(pagePoint) : null);
                break;
            }
            case 22: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_TEXT_AROUND_POINT)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.MessageFuture<PointF, String> future = (com.talbeza.android.nfbookreader.MessageFuture<PointF, String>) message.obj;
                PointF pagePoint = future.payload;
                PageProvider page = getCurrentPage();
                // The future always receives null here. findSelectionAt is called only when a
                // provider exists, and its return value is not used.
                if (page != null) {
                    page.findSelectionAt(pagePoint);
                }
                future.setResult(null);
                break;
            }
            case 23: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_AOZORA_POSITION)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.MessageFuture<PointF, Object> future = (com.talbeza.android.nfbookreader.MessageFuture<PointF, Object>) message.obj;
                PointF pagePoint = future.payload;
                PageProvider page = getCurrentPage();
                future.setResult(page != null ? page.getCharIndexesAt(pagePoint) : null);
                break;
            }
            case 24: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_INDEX_LIST)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.MessageFuture<?, Object> future = (com.talbeza.android.nfbookreader.MessageFuture<?, Object>) message.obj;
                // Null when nothing is paginated.
                future.setResult(pagination != null ? pagination.getVisiblePages() : null);
                break;
            }
            case 25: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_TEXT)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.MessageFuture<Integer, Object> future = (com.talbeza.android.nfbookreader.MessageFuture<Integer, Object>) message.obj;
                int index = future.payload;
                PageProvider page = getPage(index);
                // An index with no loaded provider yields an empty string, not null.
                future.setResult(page != null ? page.getPageName(index) : "");
                break;
            }
            case 26: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SEARCH_START)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.SearchQuery query = (com.talbeza.android.nfbookreader.SearchQuery) message.obj;
                // The query is stored before dispatch, so the next and previous messages have a
                // query to check. Without a searcher an ERROR result is posted at once.
                searchQuery = query;
                if (searcher != null) {
                    searcher.search(query.text, query.page, query.options);
                } else {
                    notifySearchError();
                }
                break;
            }
            case 27: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SEARCH_NEXT)");
                DebugLog.debugDetail();
                // Next and previous both need a searcher and a stored query, and post ERROR if
                // either is missing. Otherwise next calls the searcher's cancel and previous calls
                // its reset.
                if (searcher == null || searchQuery == null) {
                    notifySearchError();
                } else {
                    searcher.cancel();
                }
                break;
            }
            case 28: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SEARCH_PREVIOUS)");
                DebugLog.debugDetail();
                if (searcher == null || searchQuery == null) {
                    notifySearchError();
                } else {
                    searcher.reset();
                }
                break;
            }
            case 29: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SEARCH_END)");
                DebugLog.debugDetail();
                // Ending a search with no searcher does nothing.
                if (searcher != null) {
                    searcher.stop();
                }
                break;
            }
            case 30: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_RECLAIM_BITMAP)");
                DebugLog.debugDetail();
                // The UI hands a drawn bitmap back for reuse. A null or recycled bitmap is
                // ignored. Otherwise the held bitmap is recycled first, so the holder never keeps
                // more than one bitmap.
                Bitmap bmp = (Bitmap) message.obj;
                BitmapHolder cache = bitmapCache;
                if (bmp != null && !bmp.isRecycled()) {
                    if (cache.bitmap != null) {
                        cache.bitmap.recycle();
                    }
                    cache.bitmap = bmp;
                }
                break;
            }
            case 31: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_CLEAR_BITMAP_CACHE)");
                DebugLog.debugDetail();
                // Recycles and drops the held bitmap. The next render then passes null to
                // reuseOrCreate as the reusable bitmap.
                BitmapHolder cache = bitmapCache;
                if (cache.bitmap != null) {
                    cache.bitmap.recycle();
                    cache.bitmap = null;
                }
                break;
            }
            case 32: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_START_SELECTION)");
                DebugLog.debugDetail();
                PointF pagePoint = (PointF) message.obj;
                // A start request while a selection is already running is ignored.
                if (!selecting) {
                    // The index is captured, so every callback of this selection reports the page
                    // it began on even if currentPage changes meanwhile.
                    final int pageIndex = currentPage;
                    if (null == selector) {
                        // With no selector the selection finishes at once with null text, so the
                        // UI still receives message 13.
                        finishSelection(pageIndex, null);
                    } else {
                        selector.setListener(new PageListener() {
                            @Override
                            public final void onEvent(PageListener.PagePair page) {
                                // Intermediate selection updates go to the UI as message 14, with
                                // the captured page index in arg1 and the page pair in obj.
                                uiHandler.obtainMessage(14, pageIndex, 0, page).sendToTarget();
                            }

                            @Override
                            public final void onMessage(String message) {
                                finishSelection(pageIndex, message);
                            }
                        });
                        // If onPress returns false, no selection starts at that point and the
                        // selection ends immediately with null text.
                        if (selector.onPress(pagePoint)) {
                            selecting = true;
                        } else {
                            finishSelection(pageIndex, null);
                        }
                    }
                }
                break;
            }
            case 33: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_END_SELECTION)");
                DebugLog.debugDetail();
                cancelSelection();
                break;
            }
            case 34:
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SELECTION_TOUCH)");
                DebugLog.debugDetail();
                TapEvent args = (TapEvent) message.obj;
                // Taps outside a selection are dropped. selector is non-null while selecting is
                // true, because the flag is set only after selector.onPress succeeds, and waitIdle
                // cancels the selection before releasing the selector.
                if (selecting) {
                    selector.onTap(args);
                }
                break;
            case 35: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_SELECTION_HIGHLIGHT_COLOR)");
                DebugLog.debugDetail();
                selectionHighlightColor = message.arg1;
                break;
            }
            case 36: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_RELOCATED_TOUCH)");
                DebugLog.debugDetail();
                TouchEvent touch = (TouchEvent) message.obj;
                // Relocated gestures reach the selector only while no selection is running.
                if (!selecting && null != selector) {
                    selector.onGesture(touch);
                }
                break;
            }
            case 37: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_ADD_HIGHLIGHT)");
                DebugLog.debugDetail();
                String query = (String) message.obj;
                int color = message.arg1;
                // The highlight goes to the current selector only. With no selector the request is
                // dropped.
                if (selector != null) {
                    selector.highlight(query, color);
                }
                break;
            }
            case 38: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REMOVE_HIGHLIGHT)");
                DebugLog.debugDetail();
                String query = (String) message.obj;
                // Highlight removal goes through the book, not through the selector.
                if (book != null) {
                    book.onQueryChanged(query);
                }
                break;
            }
            case 39: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_VIDEO_SETTING_LISTENER)");
                DebugLog.debugDetail();
                videoSettingListener = (PreviewSource) message.obj;
                break;
            }
            case 40: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_RENDER_SCALED_TILE)");
                DebugLog.debugDetail();
                ((RenderTask) message.obj).render(this);
                break;
            }
            case 41: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_IMAGE_URI)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.MessageFuture<PointF, Object> future = (com.talbeza.android.nfbookreader.MessageFuture<PointF, Object>) message.obj;
                PointF pt = future.payload;
                PageProvider page = getCurrentPage();
                future.setResult(page != null ? page.findImageAt(pt) : null);
                break;
            }
            case 42: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_REFERENCE_LIST)");
                DebugLog.debugDetail();
                com.talbeza.guava.util.concurrent.SettableFuture future = (com.talbeza.guava.util.concurrent.SettableFuture) message.obj;
                PageProvider page = getCurrentPage();
                // The future receives an empty list, not null, when no provider is at currentPage.
                future.set(page == null ? Collections.emptyList() : page.getLinks());
                break;
            }
            case 43: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_PAGE_THUMBNAIL)");
                DebugLog.debugDetail();
                int w = message.arg1;
                int h = message.arg2;
                com.talbeza.android.nfbookreader.MessageFuture<Integer, Bitmap> future = (com.talbeza.android.nfbookreader.MessageFuture<Integer, Bitmap>) message.obj;
                int index = future.payload;
                // arg1 and arg2 give the thumbnail size and the payload gives the page index.
                // renderThumbnail returns null when there is no pagination, no provider or no
                // renderer.
                future.setResult(renderThumbnail(index, new com.talbeza.android.nfbookreader.IntSize(w, h)));
                break;
            }
            case 44: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REQUEST_CLASS_ATTR_OF_SPAN)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.MessageFuture<PointF, String> future = (com.talbeza.android.nfbookreader.MessageFuture<PointF, String>) message.obj;
                PointF pagePoint = future.payload;
                PageProvider page = getCurrentPage();
                String classAttrOfSpan = null;
                if (page != null) {
                    classAttrOfSpan = page.getTextAt(pagePoint);
                }
                future.setResult(classAttrOfSpan);
                break;
            }
            case 45: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_ADD_EXTRAHIGHLIGHT)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.RecordInfo bookmark = (com.talbeza.android.nfbookreader.RecordInfo) message.obj;
                if (book != null) {
                    book.onBookmarkSelected(bookmark);
                }
                break;
            }
            case 46: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_CLEAR_EXTRAHIGHLIGHTS)");
                DebugLog.debugDetail();
                if (book != null) {
                    book.onReset();
                }
                break;
            }
            case 47: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_POST_CONTENTMESSAGE)");
                DebugLog.debugDetail();
                com.talbeza.android.nfbookreader.Request2 request = (com.talbeza.android.nfbookreader.Request2) message.obj;
                if (book != null) {
                    book.onRequestUpdated(request);
                }
                break;
            }
            case 48: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_NOTIFY_ONPAGESCROLL)");
                DebugLog.debugDetail();
                PageView.ScrollState arg = (PageView.ScrollState) message.obj;
                if (selector != null) {
                    selector.setPageListener(arg);
                }
                break;
            }
            case 49: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_USER_EVENT_ENABLED)");
                DebugLog.debugDetail();
                userEventEnabled = (Boolean) message.obj;
                if (book != null) {
                    book.onEnabledChanged(userEventEnabled);
                }
                break;
            }
            case 50: {
                // Only stored here. Message 1 reads it when the page moves to a different spread.
                audioPlayingType = (PageView.AudioPlayingType) message.obj;
                break;
            }

            case 51: {
                // obj must be an Integer, which is unboxed and forwarded to the book.
                int pct = (Integer) message.obj;
                if (book != null) {
                    book.onProgressChanged(pct);
                }
                break;
            }

            case 52: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SET_ADVERTISEMENT_MANAGER)");
                DebugLog.debugDetail();
                advertisementManager = (com.talbeza.android.nfbookreader.AdvertisementManager) message.obj;
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Render content of a page and post the result to the UI handler.
     * <p/>
     * Returns <code>null</code> if no book is loaded, if a tile is requested without
     * <code>clip</code>, or if no renderer is available.
     *
     * @param page    Page index.
     * @param quality Render quality; 3 and 4 render the clipped area only.
     * @param scale   Scale factor.
     * @param clip    The area to be rendered, in sheet coordinates.
     * @return render result.
     */
    protected final PageInfo renderSheet(int page, int quality, float scale, RectF clip) {
        // Qualities 3 and 4 render only the clipped area as a tile. Any other quality renders the
        // whole sheet and ignores maxTileSize-free sizing.
        boolean tileMode = quality == 3 || quality == 4;

        PageInfo pageInfo = null;
        if (pagination == null) {
            return pageInfo;
        }
        if ((tileMode) && (clip == null)) {
            return pageInfo;
        }

        // Get page object
        PageProvider pageProvider = pagination.getPageAt(page);
        // Pages the model has not produced yet get a SinglePage placeholder of the view size, so
        // rendering still returns a result.
        if (pageProvider == null) {
            // Page not yet loaded, use place holder
            pageProvider = new SinglePage(page, viewSize);
        }

        // Get renderer
        PageProvider.PageRenderer pageRenderer;
        // If the provider covers currentPage, the selector already holds its renderer, and that
        // renderer is used without acquiring or releasing. If the selector is null in that case,
        // nothing is rendered. Otherwise a renderer is acquired for this render only.
        boolean useOldSelectorEnabled = pageProvider.containsPage(currentPage);
        if (useOldSelectorEnabled) {
            pageRenderer = selector;
        } else {
            pageRenderer = pageProvider.acquireRenderer();
        }

        // Exit if no renderer available
        if (pageRenderer == null) {
            return pageInfo;
        }

        // Create PageState to hold render request.
        PageState state = new PageState(pageProvider, pageRenderer);
        state.zoom = scale;
        state.viewport = clip;
        if (!tileMode) {
            // Only full-sheet renders pass maxTileSize as the size limit to the bitmap step.
            state.retryCount = maxTileSize;
        }
        // The shared holder lets renderRequest take over the last bitmap handed back through
        // message 30.
        state.tileRequest = bitmapCache;
        state.ready = drawGutter;
        // Actual rendering process.
        pageInfo = renderRequest(state);
        // Renderers acquired in this method are released here. The shared selector stays held.
        if (pageRenderer != selector) {
            pageRenderer.release();
        }

        if (pageInfo != null) {
            // Only successful results are posted, as message 3 with quality in arg1 and the
            // PageInfo as the object. A null from renderRequest, such as after running out of
            // memory, posts nothing here.
            uiHandler.obtainMessage(3, quality, 0, pageInfo).sendToTarget();
        }
        return pageInfo;
    }

    /**
     * Draws state.page into a bitmap and builds the PageInfo. The caller supplies page, renderer,
     * zoom, viewport, retryCount, tileRequest and ready. This method fills in tile, bitmap,
     * progress, srcRect, destRect and pageInfo.
     */
    protected final PageInfo renderRequest(PageState state) {
        PageTile pageTile;
        try {
            if (state.viewport == null) {
                // Without a viewport the whole page is drawn at zoom 1, whatever scale was
                // requested.
                state.zoom = 1.0f;
            }
            RectF area = state.viewport != null ? state.viewport : state.page.getBounds();
            // The tile size truncates to whole pixels: an area of 300.7 by 200.2 gives a 300x200
            // tile.
            state.tile = new com.talbeza.android.nfbookreader.IntSize((int) area.width(), (int) area.height());
            // Take over the cached bitmap so that it can be reused.
            BitmapHolder cache = state.tileRequest;
            com.talbeza.android.nfbookreader.IntSize tile = state.tile;
            int tileLimit = state.retryCount;
            // The holder is emptied before reuse, so the bitmap belongs only to this render until
            // the UI returns it with message 30.
            Bitmap reusable = cache.bitmap;
            cache.bitmap = null;
            state.bitmap = BitmapUtils.reuseOrCreate(tile, tileLimit, reusable);

            int tileWidth = state.tile.width;
            int tileHeight = state.tile.height;
            // Down-sampling ratio when the bitmap is smaller than the tile (range: 0 ~ 1).
            state.progress = Math.min(1.0f, Math.min((float) state.bitmap.getWidth() / tileWidth, (float) state.bitmap.getHeight() / tileHeight));
            // For example, a 2000x1000 tile with a 1000x1000 bitmap gives min(1, 0.5, 1.0) = 0.5.
            // A bitmap at least as large as the tile in both directions gives 1.
            assert 0.0f < state.progress && state.progress <= 1.0f;

            state.srcRect = state.tile.toRect();
            GraphicsUtils.scaleRect(state.srcRect, state.progress);

            if (state.viewport == null) {
                // destRect is in unzoomed page coordinates. The viewport is divided by zoom, so
                // (200,100,600,400) at zoom 2 becomes (100,50,300,200).
                state.destRect = state.page.getBounds();
            } else {
                state.destRect = new RectF(state.viewport);
                state.destRect.left /= state.zoom;
                state.destRect.right /= state.zoom;
                state.destRect.top /= state.zoom;
                state.destRect.bottom /= state.zoom;
            }

            final com.talbeza.android.nfbookreader.BitmapImage target = new com.talbeza.android.nfbookreader.BitmapImage(state.bitmap, state.tile.width, state.tile.height, state.progress);
            state.pageInfo = new PageViewport(target, state.zoom, state.viewport, state.renderOptions);

            // Do render!
            final Canvas canvas = new Canvas(state.bitmap);
            // White is painted first, so nothing left from an earlier use of a reused bitmap shows
            // through.
            canvas.drawColor(Color.WHITE);
            // Canvas transforms compose in order. In tile mode a page point p ends at (p·zoom −
            // viewport.left)·progress, so the viewport's corner lands at the bitmap origin. The
            // clip limits drawing to srcRect in bitmap pixels.
            canvas.clipRect(state.srcRect);
            canvas.scale(state.progress, state.progress);
            if (state.viewport == null) {
                canvas.translate(-state.destRect.left, -state.destRect.top);
            } else {
                canvas.translate(-state.viewport.left, -state.viewport.top);
                canvas.scale(state.zoom, state.zoom);
            }
            // draw gets the gutter flag and the viewport description. Its returned parameters are
            // stored in the tile.
            RenderParams params = state.renderer.draw(canvas, state.ready, state.pageInfo);

            int leftPages = state.page.countPages(true);
            int rightPages = state.page.countPages(false);
            pageTile = new PageTile(
                    state.bitmap, state.srcRect, state.destRect,
                    state.page.getPageSize(), state.page.getTileBounds(),
                    state.page.pageCount, state.page.currentIndex,
                    leftPages, rightPages, params);
            // After the bitmap goes into the PageTile, the field is cleared so the tile is its
            // only holder.
            state.bitmap = null;
        } catch (OutOfMemoryError e) {
            // Running out of memory while taking the bitmap or drawing is reported as UI message 2
            // with the error, and the method returns null. The bitmap taken from the holder is not
            // put back.
            uiHandler.obtainMessage(2, e).sendToTarget();
            return null;
        }

        // Send progress notification, if needed.
        float progress = state.progress;
        // A down-sampled result is also posted as message 1, carrying the ratio as a Float. Full
        // resolution, with progress equal to 1, posts nothing extra.
        if (progress < 1.0f) {
            uiHandler.obtainMessage(1, Float.valueOf(progress)).sendToTarget();
        }

        PageInfo.PageInfoBuilder builder = new PageInfo.PageInfoBuilder();
        PageProvider page = state.page;
        // The PageInfo combines the tile with the provider's first and last page index, its
        // metrics and its content.
        builder.page = pageTile;
        builder.firstIndex = page.getFirstPage();
        builder.lastIndex = page.getLastPage();
        builder.layout = page.getPageMetrics();
        builder.data = page.getContent();
        return new PageInfo(builder);
    }

    /**
     * Reset internal states of this object.
     * <p/>
     * After calling this method, the loaded book and all cached metadata become invalid.
     */
    private void waitIdle() {
        // The listener is cleared before release, so the released model no longer calls back here.
        // The callbacks also compare identity with this.pagination.
        if (pagination != null) {
            pagination.listener = null;
            pagination.release();
            pagination = null;
        }
        // MIN_VALUE stands for no current page. With pagination now null, getCurrentPage returns
        // null anyway.
        currentPage = Integer.MIN_VALUE;
        // Selection is cancelled and cleared before the selector is released, because both steps
        // call into the selector.
        cancelSelection();
        clearSelectionState();
        if (selector != null) {
            selector.release();
            selector = null;
        }
        if (searcher != null) {
            // This object is detached as result receiver before the searcher is dropped.
            searcher.setResultReceiver(null);
            searcher = null;
        }
        searchQuery = null;
        // Cleared so the next pagination starts from an empty load state.
        renderState.reset();
    }

    /**
     * Analyze book file and store metadata.
     * <p/>
     * After calling this method, {@link #pagination} is not
     * <code>null</code> if no error occurred.
     */
    protected void paginate(com.talbeza.android.nfbookreader.MessageFuture<Serializable, com.talbeza.android.nfbookreader.PageProgressionDirection> future) {
        // Starts from a clean state. On every failure path below, pagination stays null.
        waitIdle();
        if (book != null) {
            // The stored settings reach the book here, before the load checks, including when
            // those checks fail.
            book.onTextChanged(previewId);
            book.onDrawableChanged(loadingImage);
            book.onIndexChanged(loadingBgColor);
            book.onPositionChanged(selectionHighlightColor);

            // 本はすでに読み込み済みか
            if (!book.isLoaded()) {
                // Each failure posts its own empty UI message and leaves pagination null: 4 when
                // the book is not loaded, 5 when handleTap with the view size returns false, 6
                // when loadContent yields no model.
                uiHandler.sendEmptyMessage(4);
                return;
            } else if (!book.handleTap(viewSize.width, viewSize.height)) {
                uiHandler.sendEmptyMessage(5);
                return;
            }
            book.setScrollDirection(scrollDirection);
            book.setAnimationType(animationType);
            book.setAdvertisementManager(advertisementManager);
            pagination = book.loadContent(future);
            if (pagination == null) {
                uiHandler.sendEmptyMessage(6);
            } else {
                // Registering as listener routes the model's page-added, page-removed and change
                // callbacks into this object. The searcher may be null, and then the search
                // messages report errors.
                pagination.listener = this;
                searcher = pagination.getBookmarks();
                if (searcher != null) {
                    searcher.setResultReceiver(this);
                }

                // The initial load state is copied here, so canWait can detect the later move to
                // fully loaded.
                renderState.copyFrom(pagination.getBookInfo());
            }
        }
    }

    /**
     * getBitmap and getView both need message 39 to have set videoSettingListener before they are
     * called.
     */
    @Override
    public final Bitmap getBitmap() {
        return videoSettingListener.getBitmap();
    }

    @Override
    public final View getView() {
        return videoSettingListener.getView();
    }

    private void notifyAnalysisListener(boolean analyzed) {
        // Reports only when every page is loaded and a listener is set. The analyzed flag is
        // passed through unchanged.
        if (renderState.isAllLoaded() && analysisListener != null) {
            analysisListener.onAnalysisCompleted(analyzed);
        }
    }

    /**
     * Refreshes the load state from the book and reports completion once everything is loaded.
     */
    private void canWait() {
        // The flag is read before copying, so completion is reported only on the move from
        // not-all-loaded to all-loaded. A model that was already fully loaded is not reported
        // again.
        boolean analyzed = renderState.isAllLoaded();
        renderState.copyFrom(pagination.getBookInfo());
        if (!analyzed) {
            notifyAnalysisListener(true);
        }
    }

    @Override
    public final void onPageAdded(ViewerModel pagination, PageProvider page) {
        // The identity check ignores callbacks from a model that waitIdle has already replaced or
        // released.
        if (pagination == this.pagination) {
            canWait();
            int first = page.getFirstPage();
            int last = page.getLastPage();
            // Message 8 carries the added provider's first and last page index in arg1 and arg2.
            uiHandler.obtainMessage(8, first, last).sendToTarget();
        }
    }

    @Override
    public final void onModelChanged(ViewerModel pagination) {
        if (pagination == this.pagination) {
            canWait();
        }
    }


    @Override
    public final void onPageRemoved(ViewerModel pagination, PageProvider page) {
        if (pagination == this.pagination) {
            // Removals refresh no load state. They only post message 9 with the removed provider's
            // page range.
            int first = page.getFirstPage();
            int last = page.getLastPage();
            uiHandler.obtainMessage(9, first, last).sendToTarget();
        }
    }

    @Override
    public final void onBookLoaded(FullscreenListener.ViewHolder future) {
        // Forwarded unchanged to the UI as message 18.
        uiHandler.obtainMessage(18, future).sendToTarget();
    }

    @Override
    public final void onUpdate() {
        uiHandler.obtainMessage(19).sendToTarget();
    }

    private PageProvider getPage(int index) {
        // Null when nothing is paginated or the model has no provider at that index.
        return pagination == null ? null : pagination.getPageAt(index);
    }

    private PageProvider getCurrentPage() {
        return getPage(currentPage);
    }

    @Override
    public final void onResult(com.talbeza.android.nfbookreader.SearchController.SearchResult result, int page) {
        // Searcher results are posted in the same shape as errors.
        postSearchMessage(result, page);
    }

    private void notifySearchError() {
        // An error carries Integer.MIN_VALUE as its page, standing for no page.
        postSearchMessage(com.talbeza.android.nfbookreader.SearchController.SearchResult.ERROR, Integer.MIN_VALUE);
    }

    private void postSearchMessage(com.talbeza.android.nfbookreader.SearchController.SearchResult result, int page) {
        // Every search message is what 12, with the result in obj and the page in arg1.
        Message msg = uiHandler.obtainMessage();
        msg.what = 12;
        msg.obj = result;
        msg.arg1 = page;
        msg.sendToTarget();
    }

    /**
     * Called on the worker directly and from the selector's listener. It clears the flag and
     * detaches the listener, so no more callbacks come for this selection. It then posts message
     * 13 with the page and the text, which may be null.
     */
    private void finishSelection(int pageIndex, String text) {
        selecting = false;
        if (selector != null) {
            selector.setListener((PageListener) null);
        }
        uiHandler.obtainMessage(13, pageIndex, 0, text).sendToTarget();
    }

    private void cancelSelection() {
        // Acts only while a selection is running. It clears the flag and calls selector.start().
        // Unlike finishSelection, it posts no message.
        if (selecting) {
            selecting = false;
            selector.start();
        }
    }

    private void clearSelectionState() {
        // Calls selector.stop when a selector exists. It is used by waitIdle and, under
        // PAUSE_ON_PAGE_CHANGE, on moving to a different spread.
        if (selector != null) {
            selector.stop();
        }
    }

    /**
     * Borrows a renderer the same way renderSheet does. The finally block releases an acquired
     * renderer even when renderTile throws, and the shared selector is never released here.
     */
    private Bitmap renderThumbnail(int index, com.talbeza.android.nfbookreader.IntSize size) {
        if (pagination != null) {
            PageProvider page = pagination.getPageAt(index);
            if (page != null) {
                boolean useOldSelectorEnabled = page.containsPage(currentPage);
                PageProvider.PageRenderer r = useOldSelectorEnabled ? selector : page.acquireRenderer();
                if (r != null) {
                    try {
                        return r.renderTile(index, size);
                    } finally {
                        if (r != selector) {
                            r.release();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The remaining callbacks change no state. Each only forwards its arguments to the UI handler
     * as one message: 16 for selected text, 17 for changed text, 15 for errors, 23 for finished
     * requests.
     */
    @Override
    public final void onTextSelected(String text) {
        uiHandler.obtainMessage(16, text).sendToTarget();
    }

    @Override
    public final void onTextChanged(String number) {
        uiHandler.obtainMessage(17, number).sendToTarget();
    }

    @Override
    public final void onError(String json) {
        uiHandler.obtainMessage(15, json).sendToTarget();
    }

    @Override
    public final void onRequestComplete(com.talbeza.android.nfbookreader.Request2 request) {
        uiHandler.obtainMessage(23, request).sendToTarget();
    }

    @Override
    public final void onContentResolved(int index, Uri uri) {
        // The index goes in arg1 and the Uri in obj. Failures use the same layout under message
        // 25.
        uiHandler.obtainMessage(24, index, 0, uri).sendToTarget();
    }

    @Override
    public final void onContentFailed(int index, Uri uri) {
        uiHandler.obtainMessage(25, index, 0, uri).sendToTarget();
    }

    @Override
    public final void onPageSelected(int position, int direction) {
        // Position and direction are passed as arg1 and arg2 of message 26.
        uiHandler.obtainMessage(26, position, direction).sendToTarget();
    }
}

/*
 * Coordinates page drawing between the UI thread and a background content operator: requests go
 * out as numbered messages to a HandlerQueue wrapping a PageRenderer, and replies come back to
 * RenderHandler, which updates this object and calls the RenderListener. Rendered pages are kept
 * in a ring of three sheet slots (previous, current and next around currentIndex), with busy flags
 * for stale slots, and scheduleRender asks for one missing or stale slot at a time until
 * ensureSheets finds all three in place. Opening a book runs through states: resume fetches a
 * saved reference, startLoad waits for pagination, resolveReference turns the target into a page,
 * and clearState returns to IDLE. Each step is tracked by a MessageFuture in pendingTask, and
 * replies carrying any other future are dropped. Bitmaps of dropped sheets are sent back to the
 * operator for disposal, and tile and search requests pass through adapters built in the
 * constructor.
 */
package com.talbeza.android.nfbookreader.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.CancelableThread;
import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.HandlerQueue;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.MessageFuture;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageRange;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Request2;
import com.talbeza.android.nfbookreader.ReaderListener;
import com.talbeza.android.nfbookreader.SearchController;
import com.talbeza.android.nfbookreader.SearchQuery;
import com.talbeza.android.nfbookreader.Step;
import com.talbeza.android.nfbookreader.TouchEvent;
import com.talbeza.android.nfbookreader.util.MainThreadExecutor;
import com.talbeza.guava.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public final class PageRenderer2 {
    /**
     * Callbacks that RenderHandler invokes while handling the content operator's replies, so they
     * run on the thread whose looper that handler uses.
     */
    public static interface RenderListener extends MotionEventListener, StringCallback, StringConsumer {
        void onPaginationError();

        void onPaginated(boolean dataValid);

        void onLoadError();

        void setPage(int newPageIndex);

        void onOutOfMemory();

        void onLowResolution();

        void onSelectionEnd(String text);

        void onRenderReady();

        void onSheetRendered(PageInfo newSheet);

        void showCustomView(FullscreenListener.ViewHolder viewHolder);

        void hideCustomView();

        void handleContentMessage(Request2 req);

        void showImage(int firstPageIndex, Uri uri);

        void showImageAt(int pageIndex, Uri uri);

        void onSelectionChanged(PageListener.PagePair selection);

        void onRangeChanged(int newFirstIndex, int newLastIndex);

        void onPagesUpdated();
    }

    // Messages sent to the content operator.
    private static final int MSG_SET_CURRENT = 1;
    private static final int MSG_RENDER_PAGE = 2;
    private static final int MSG_PLAIN_RENDER = 3;
    private static final int MSG_PAGE_SIZE_CHECK = 5;
    private static final int MSG_READY_TO_LOAD = 12;
    private static final int MSG_RESUME_PAGEPROVIDER = 18;
    private static final int MSG_RESOLVEREFERENCE = 19;
    private static final int MSG_SEARCH_QUERY = 26;
    private static final int MSG_CANCEL_SEARCH = 27;
    private static final int MSG_SEARCH_RESET = 28;
    private static final int MSG_SEARCH_STOP = 29;
    private static final int MSG_DISPOSE_BITMAP = 30;
    private static final int MSG_RELOAD_RANGES = 31;
    private static final int MSG_TILED_RENDER = 40;
    private static final int MSG_SEND_PAGEEVENT = 48;
    private static final int MSG_AD_OPTIONS = 52;
    /**
     * Bundle key under which requestPlainRender stores the current scale in the MSG_PLAIN_RENDER
     * message.
     */
    private static final String ARG_SCALE_FACTOR = "scale";

    // Messages received from the content operator.
    private static final int MSG_LOW_RESOLUTION_MODE = 1;
    private static final int MSG_OUT_OF_MEMORY_ERROR = 2;
    private static final int MSG_NEW_RENDERED_SHEET = 3;
    private static final int MSG_BOOK_LOAD_ERROR = 4;
    private static final int MSG_BOOK_SIZE_ERROR = 5;
    private static final int MSG_BOOK_PAGINATION_ERROR = 6;
    private static final int MSG_BOOK_PAGINATED = 7;
    private static final int MSG_CONTENT_ADDED = 8;
    private static final int MSG_CONTENT_CHANGED = 9;
    private static final int MSG_REFERENCE_OBTAINED = 10;
    private static final int MSG_REFERENCE_RESOLVED = 11;
    private static final int MSG_SEARCH_FINISHED = 12;
    private static final int MSG_END_SELECTION = 13;
    private static final int MSG_SELECTION_CHANGED = 14;
    private static final int MSG_HIGHLIGHT_TAPPED = 15;
    private static final int MSG_HIGHLIGHT_ADDED = 16;
    private static final int MSG_HIGHLIGHT_REMOVED = 17;
    private static final int MSG_SHOW_VIEW = 18;
    private static final int MSG_HIDE_VIEW = 19;
    private static final int MSG_SINGLE_TAP = 22;
    private static final int MSG_CONTENTMESSAGE = 23;
    private static final int MSG_SHOW_IMAGE = 24;
    private static final int MSG_SHOW_IMAGE_AT = 25;
    private static final int MSG_RANGE_CHANGED = 26;

    final RenderListener listener;

    /**
     * RenderHandler created with no explicit looper, so it is bound to the constructing thread; it
     * is handed to the PageRenderer, which posts its replies here.
     */
    private final Handler handler;

    /**
     * Queue that runs the PageRenderer; every request to the renderer is a message sent through
     * it.
     */
    public final HandlerQueue contentOperator;

    /**
     * Render state taken from the same PageRenderer; its firstPage and lastPage bound every page
     * index that isInRange accepts and that resolved references are clamped to.
     */
    public final com.talbeza.android.nfbookreader.PageNoManager pageRange;

    public final TileManager tileLoader;

    public final SearchController searchListener;

    /**
     * Largest screen dimension, given both to the PageRenderer and to BitmapUtils.reuseOrCreate
     * when a bitmap for the current page is made.
     */
    private final int memoryLimit;

    public static final class State {
        public static final int UNSET = 1;
        public static final int LOADING = 2;
        public static final int RESOLVING = 3;
        public static final int IDLE = 4;
    }

    /**
     * Starts IDLE; scheduleRender, requestPlainRender and sheet delivery act only while the state
     * is IDLE.
     */
    public int state = State.IDLE;

    /**
     * The one outstanding load step; each reply handler compares its future with this field by
     * identity, so replacing or clearing it makes older replies no-ops.
     */
    MessageFuture<?,?> pendingTask = null;

    /**
     * Reference to open, kept while LOADING or RESOLVING so resume can restart the load from it;
     * null means the first page.
     */
    public Serializable target = null;

    public ReaderListener pageView = null;

    public IntSize pageSize = new IntSize(0, 0);

    public boolean enabled = true;

    /**
     * While false, startLoad sends MSG_READY_TO_LOAD without a future and starts no pagination.
     */
    public boolean ready;

    public AdvertisementManager options;

    public String text = null;

    public Drawable placeholder = null;

    public int pendingCount = 0;

    public int mode = PageRenderer.DEFAULT_HIGHLIGHT_COLOR;

    public PageView.AnalysisListener viewListener = null;

    public CancelableThread highlight = null;

    SearchController.SearchResultReceiver resultReceiver = null;

    public PreviewSource pageData = null;

    public PageProgressionDirection direction = PageProgressionDirection.LEFT_TO_RIGHT;

    /**
     * Ring of three slots: currentIndex holds the current sheet, wrapIndex(currentIndex + 1) the
     * following one and wrapIndex(currentIndex - 1) the preceding one; null marks an empty slot.
     */
    public final PageInfo[] sheets = new PageInfo[3];

    /**
     * Per slot, true when its content must be drawn again; invalidateRange sets it, scheduleRender
     * clears it when it sends the render, and isSheetReady treats a busy slot as not ready.
     */
    private final boolean[] sheetBusy = new boolean[3];

    /**
     * Sheet delivered for a slot number of 3 or more (other than 4) that covers the current page;
     * decodeCurrentBitmap takes its bitmap for reuse.
     */
    public PageInfo pendingSheet = null;

    /**
     * Always 0, 1 or 2, since turnPage sets it only through wrapIndex.
     */
    public int currentIndex = 0;

    /**
     * Integer.MIN_VALUE means no page yet; isInRange rejects it.
     */
    public int currentPage = Integer.MIN_VALUE;

    public float scale = 1;

    /**
     * Visible area sent with each plain render; while null, requestPlainRender does nothing.
     */
    public RectF visibleRect = null;

    public PageRenderer2(Context context, RenderListener listener) {
        // Created before the PageRenderer, which needs it to send its replies.
        handler = new RenderHandler(this);
        if (context == null) {
            throw new NullPointerException();
        }

        this.listener = listener;
        // Computed before the PageRenderer is built because that constructor takes it.
        memoryLimit = BitmapUtils.getScreenMaxDimension(context);

        final PageRenderer contentOp = new PageRenderer(handler, memoryLimit);
        contentOperator = new HandlerQueue(contentOp, "ContentOperator");
        pageRange = contentOp.getRenderState();

        // Tiles are requested only while the current sheet's source quality is GOOD; otherwise
        // loadTile returns null.
        tileLoader = new TileManager(new TileManager.TileLoader() {
            @Override public ListenableFuture<PageInfo> loadTile(float scale, Rect tileRect) {
                final PageInfo currentSheet = getCurrentSheet();

                if ((currentSheet != null) && (currentSheet.page.source.quality == Quality.GOOD)) {
                    // Clamps the tile to the scaled page; with a 1000x1500 page at scale 2 the
                    // bounds are 2000x3000, so a tile (1800, 2900, 2100, 3100) becomes (1800,
                    // 2900, 2000, 3000).
                    final RectF rect = new RectF(tileRect);
                    final float w = pageSize.width * scale;
                    final float h = pageSize.height * scale;

                    rect.left = Math.max(0, rect.left);
                    rect.top = Math.max(0, rect.top);
                    rect.right = Math.min(w, rect.right);
                    rect.bottom = Math.min(h, rect.bottom);

                    final PageRenderer.RenderTask task = new PageRenderer.RenderTask(scale, rect);

                    // The same task object is queued to the operator and returned, so the tile
                    // manager waits on the task the operator fills.
                    contentOperator.sendObject(MSG_TILED_RENDER, task);

                    return task;
                }

                return null;
            }

            @Override public void onTilesChanged() {
                listener.onPagesUpdated();
            }
        });

        searchListener = new SearchController() {
            @Override public void setResultReceiver(SearchResultReceiver receiver) {
                // Stored receiver is used by MSG_SEARCH_FINISHED; results arriving while it is
                // null are dropped.
                resultReceiver = receiver;
            }

            @Override public void search(String query, int timeoutInSeconds, Set<SearchOption> options) {
                if (query == null) {
                    throw new NullPointerException();
                }
                final Set<SearchOption> options_;
                // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so null and
                // empty both become an empty set; otherwise a copy is sent so later changes by the
                // caller do not reach the operator thread.
                if (options == null || options.isEmpty()) {
                    options_ = Collections.emptySet();
                } else {
                    options_ = EnumSet.copyOf(options);
                }
                contentOperator.sendObject(MSG_SEARCH_QUERY, new SearchQuery(query, timeoutInSeconds, options_));
            }

            @Override public void cancel() {
                contentOperator.sendEmptyMessage(MSG_CANCEL_SEARCH);
            }

            @Override public void reset() {
                contentOperator.sendEmptyMessage(MSG_SEARCH_RESET);
            }

            @Override public void stop() {
                contentOperator.sendEmptyMessage(MSG_SEARCH_STOP);
            }
        };

        // Started last, after both adapters exist; messages sent before start wait in the queue's
        // pending list, as scheduleRender relies on.
        contentOperator.start();
    }

    // Maps any index, negative ones included, onto the three sheet slots.
    static int wrapIndex(int i) {
        // Java's % keeps the sign, so negatives use ~i, which is -i - 1: -1 gives 2 - 0 = 2, -2
        // gives 2 - 1 = 1, -3 gives 2 - 2 = 0, -4 gives 2 again.
        return (i >= 0) ? (i % 3) : (2 - (~i % 3));
    }

    /**
     * True until the book is paginated and its reference resolved.
     */
    public final boolean isLoading() {
        // UNSET, LOADING and RESOLVING all count as loading.
        return state != State.IDLE;
    }

    /**
     * Drops every sheet, the pending sheet and all tiles, then asks the operator to reload its
     * ranges, but only once the queue has started.
     */
    public final void reload() {
        releaseAll();

        if (contentOperator.isStarted()) {
            contentOperator.sendEmptyMessage(MSG_RELOAD_RANGES);
        }
    }

    /**
     * Inclusive bounds: with pages 0 to 9, 9 is in range and 10 is not.
     */
    public final boolean isInRange(int pageIndex) {
        if (pageIndex == Integer.MIN_VALUE)
            return false;

        int firstPage = pageRange.firstPage();
        int lastPage = pageRange.lastPage();
        return firstPage <= pageIndex && pageIndex <= lastPage;
    }

    /**
     * Always frees every cached bitmap first, then acts by state; in UNSET nothing further is
     * sent.
     */
    public final void resume() {
        releaseAll();

        switch (state) {
        // An interrupted load or resolve restarts from the saved target via startLoad, which
        // paginates again before resolving.
        case State.LOADING:
        case State.RESOLVING:
            startLoad(target);
            break;
        case State.IDLE:
            // From IDLE the operator is asked to resume its page provider; the reply, a
            // MSG_REFERENCE_OBTAINED carrying this future, leads to startLoad with the saved
            // reference.
            cancelPending();
            state = State.UNSET;
            target = null;

            pendingTask = new MessageFuture<>(null);
            pendingTask.postMessage(handler.obtainMessage(MSG_REFERENCE_OBTAINED, pendingTask));
            contentOperator.sendObject(MSG_RESUME_PAGEPROVIDER, pendingTask);
            break;
        default:
            break;
        }
    }

    /**
     * Returns null when there is no current sheet, false when the neighbouring page is outside the
     * range, and true otherwise; state changes only when commit is true.
     */
    public final Boolean turnPage(Step step, boolean commit) {
        final int sheetIndex = currentIndex;
        final PageInfo sheet = sheets[sheetIndex];
        if (sheet == null) {
            return null;
        }

        final int targetPage;
        final int shift;
        switch (step) {
        case BACKWARD:
            // Steps are whole sheets: with a current sheet of pages 4 to 5, BACKWARD targets page
            // 3 and FORWARD page 6.
            targetPage = sheet.firstIndex - 1;
            shift = -1;
            break;
        case FORWARD:
            targetPage = sheet.lastIndex + 1;
            shift = +1;
            break;
        default:
            throw new AssertionError();
        }
        if (!isInRange(targetPage)) {
            return false;
        }

        // With currentIndex 2 and FORWARD the new slot is wrapIndex(3) = 0, where the following
        // sheet is expected.
        final int targetIndex = wrapIndex(sheetIndex + shift);

        if (commit) {
            // The operator learns the new page, ensureSheets checks the neighbours of the new slot
            // and requests what is missing, and the tile manager moves to the page.
            currentPage = targetPage;
            currentIndex = targetIndex;
            contentOperator.sendArgs(MSG_SET_CURRENT, targetPage, 0);
            ensureSheets();
            tileLoader.setPageIndex(targetPage);
        }
        return true;
    }

    private void cancelPending() {
        if (pendingTask != null) {
            // Cancels without interrupting; any reply it still produces fails the identity check
            // against pendingTask.
            pendingTask.cancel(false);
            pendingTask = null;
        }
    }

    /**
     * Moves to LOADING and remembers the target even before the renderer is ready, so a later call
     * can restart from it.
     */
    public final void startLoad(Serializable target) {
        cancelPending();
        state = State.LOADING;
        this.target = target;

        if (!ready) {
            // Removing before sending leaves at most one MSG_READY_TO_LOAD queued; this variant
            // carries no future, so no MSG_BOOK_PAGINATED reply is tied to it.
            contentOperator.removeMessages(MSG_READY_TO_LOAD);
            contentOperator.sendObject(MSG_READY_TO_LOAD, null);
        } else {
            // Page size and ad options are each replaced with the latest value before the load
            // request, so the operator reads them first in queue order.
            listener.onRenderReady();
            contentOperator.removeMessages(MSG_PAGE_SIZE_CHECK);
            contentOperator.sendObject(MSG_PAGE_SIZE_CHECK, pageSize);

            // Pagination replies as MSG_BOOK_PAGINATED carrying this future, whose value is the
            // page direction.
            pendingTask = new MessageFuture<>(target);
            pendingTask.postMessage(handler.obtainMessage(MSG_BOOK_PAGINATED, pendingTask));
            contentOperator.removeMessages(MSG_AD_OPTIONS);
            contentOperator.sendObject(MSG_AD_OPTIONS, options);
            contentOperator.removeMessages(MSG_READY_TO_LOAD);
            contentOperator.sendObject(MSG_READY_TO_LOAD, pendingTask);
        }
    }

    /**
     * The reply arrives as MSG_REFERENCE_RESOLVED, whose future value is the page index for the
     * target.
     */
    public final void resolveReference(Serializable target) {
        cancelPending();
        state = State.RESOLVING;
        this.target = target;
        pendingTask = new MessageFuture<>(target);
        pendingTask.postMessage(handler.obtainMessage(MSG_REFERENCE_RESOLVED, pendingTask));
        contentOperator.sendObject(MSG_RESOLVEREFERENCE, pendingTask);
    }

    /**
     * Returns to IDLE and forgets the target; any reply still in flight is then ignored.
     */
    public final void clearState() {
        cancelPending();
        state = State.IDLE;
        this.target = null;
        pendingTask = null;
    }

    /**
     * Ready only when the current slot holds currentPage, the next slot holds the page after the
     * current sheet and the previous slot the page before it.
     */
    public final boolean ensureSheets() {
        final int requiredPage = currentPage;
        final int requiredIndex = currentIndex;

        boolean ready = isSheetReady(requiredIndex, requiredPage);
        final PageInfo currentSheet = sheets[requiredIndex];
        if (currentSheet != null) {
            // &= evaluates both calls even after a failure, so every mismatched neighbour slot is
            // released in the same pass; neighbours are skipped only when there is no current
            // sheet.
            ready &= isSheetReady(requiredIndex + 1, currentSheet.lastIndex + 1);
            ready &= isSheetReady(requiredIndex - 1, currentSheet.firstIndex - 1);
        }
        if (!ready) {
            scheduleRender();
        }
        return ready;
    }

    /**
     * A slot holding the wrong page is released on the spot; a slot holding the right page but
     * marked busy stays but counts as not ready.
     */
    private boolean isSheetReady(int specifiedIndex, int expectedPage) {
        final int actualIndex = wrapIndex(specifiedIndex);
        final PageInfo sheet = sheets[actualIndex];
        if ((sheet == null) || !sheet.contains(expectedPage)) {
            releaseSheet(actualIndex);
            return false;
        }
        return !sheetBusy[actualIndex];
    }

    public final void invalidateRange(int firstInvalidPage, int lastInvalidPage, boolean scheduleRendering) {
        boolean somethingInvalidated = false;
        for (int sheetIndex = 0; sheetIndex < sheets.length; sheetIndex++) {
            PageInfo sheet = sheets[sheetIndex];
            // Inclusive overlap test: a sheet of pages 4 to 5 against an invalid range 5 to 7
            // passes, since 4 <= 7 and 5 >= 5; empty slots are flagged too.
            if ((sheet == null) || ((sheet.firstIndex <= lastInvalidPage) && (sheet.lastIndex >= firstInvalidPage))) {
                sheetBusy[sheetIndex] = true;
                somethingInvalidated = true;
            }
        }
        // Rendering is scheduled only when asked and when at least one slot was flagged.
        if (scheduleRendering && somethingInvalidated) {
            scheduleRender();
        }
    }

    /**
     * The slot is emptied first, then its bitmap goes to the operator for disposal; an empty slot
     * sends nothing.
     */
    final void releaseSheet(int sheetIndex) {
        Bitmap unused = null;
        final PageInfo sheet = sheets[sheetIndex];
        if (sheet != null) {
            unused = sheet.page.bitmap;
            sheets[sheetIndex] = null;
        }
        recycleBitmap(unused);
    }

    /**
     * Hands the pending sheet's bitmap to the caller and clears pendingSheet, so the bitmap has a
     * single owner afterwards.
     */
    private Bitmap takePendingBitmap() {
        Bitmap bitmap = null;
        if (pendingSheet != null) {
            bitmap = pendingSheet.page.bitmap;
            pendingSheet = null;
        }
        return bitmap;
    }

    final void recyclePending() {
        recycleBitmap(takePendingBitmap());
    }

    /**
     * Pending tiles are recycled, while ready tiles are only removed from the list; the current
     * tile is forgotten as well.
     */
    public final void releaseAll() {
        for (int i = 0; i < sheets.length; i++) {
            releaseSheet(i);
        }
        recyclePending();
        final TileManager tiles = tileLoader;
        for (TileManager.TileSlot tile : tiles.pendingTiles) {
            tile.recycle();
        }
        tiles.readyTiles.clear();
        tiles.pendingTiles.clear();
        tiles.currentTile = null;
    }

    /**
     * Sends at most one render request, in order of need: current slot, then next, then previous;
     * the following request comes from ensureSheets after that sheet is delivered.
     */
    private void scheduleRender() {
        // Before the queue has started, messages wait in its pending list.
        final HandlerQueue queue = contentOperator;
        boolean renderQueued;
        // A queue with no handler has not started, so its pending list is searched instead of
        // asking the handler.
        if (queue.handler == null) {
            renderQueued = false;
            for (Object pending : queue.pendingMessages) {
                if ((pending instanceof Message) && (((Message) pending).what == MSG_RENDER_PAGE)) {
                    renderQueued = true;
                    break;
                }
            }
        } else {
            renderQueued = queue.handler.hasMessages(MSG_RENDER_PAGE);
        }
        if (renderQueued) {
            return;
        }
        // No rendering while a book is loading or resolving.
        if (state != State.IDLE) {
            return;
        }
        final PageInfo currentSheet = sheets[currentIndex];
        if ((currentSheet == null) || sheetBusy[currentIndex]) {
            // The busy flag is cleared as the request is sent, so a later invalidation can set it
            // again and cause another render; arguments are page then slot.
            sheetBusy[currentIndex] = false;
            contentOperator.sendArgs(MSG_RENDER_PAGE, currentPage, currentIndex);
            return;
        }

        final int nextIndex = wrapIndex(currentIndex + 1);
        if ((sheets[nextIndex] == null) || sheetBusy[nextIndex]) {
            sheetBusy[nextIndex] = false;
            // Example: current slot 0 holds pages 4 to 5 and slot 1 is empty, so page 6 is
            // requested into slot 1.
            contentOperator.sendArgs(MSG_RENDER_PAGE, currentSheet.lastIndex + 1, nextIndex);
            return;
        }

        final int prevIndex = wrapIndex(currentIndex - 1);
        if ((sheets[prevIndex] == null) || sheetBusy[prevIndex]) {
            sheetBusy[prevIndex] = false;
            contentOperator.sendArgs(MSG_RENDER_PAGE, currentSheet.firstIndex - 1, prevIndex);
            return;
        }
    }

    public final void requestPlainRender() {
        // Any queued plain render is dropped first, even if this call then returns early, so at
        // most one stays queued.
        contentOperator.removeMessages(MSG_PLAIN_RENDER);
        if (state != State.IDLE) {
            return;
        }
        if (visibleRect == null) {
            return;
        }
        final PageInfo currentSheet = getCurrentSheet();
        // Only a current sheet whose source is in PLAIN tile mode gets a plain render.
        if ((currentSheet == null) || (currentSheet.page.source.options != TileMode.PLAIN)) {
            return;
         }
        final Message msg = Message.obtain();
        msg.what = MSG_PLAIN_RENDER;
        msg.obj = visibleRect;
        // Rectangle and scale are read at send time.
        msg.getData().putFloat(ARG_SCALE_FACTOR, scale);
        contentOperator.dispatch(msg);
    }

    public final boolean hasFreeSheet() {
        for (int i = 0; i < 3; i++) {
            if (sheets[i] == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Neighbour slots are found by wrapping currentIndex, so with currentIndex 0 the previous
     * sheet is slot 2.
     */
    public final PageInfo getPreviousSheet() {
        return sheets[wrapIndex(currentIndex - 1)];
    }

    public final PageInfo getCurrentSheet() {
        return sheets[currentIndex];
    }

    public final PageInfo getNextSheet() {
        return sheets[wrapIndex(currentIndex + 1)];
    }

    /**
     * Offers the pending sheet's bitmap (clearing pendingSheet) for reuse; on OutOfMemoryError
     * that bitmap itself is returned unless it is null or recycled, so the result may be null and
     * belongs to the caller.
     */
    public final Bitmap decodeCurrentBitmap() {
        final Bitmap available = takePendingBitmap();
        Bitmap bitmap = null;
        try {
            bitmap = BitmapUtils.reuseOrCreate(pageSize, memoryLimit, available);
        } catch (OutOfMemoryError oom) {
            bitmap = available;
            if ((bitmap == null) || bitmap.isRecycled()) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Null and recycled bitmaps are skipped; others are disposed of on the operator thread.
     */
    public final void recycleBitmap(Bitmap bitmap) {
        if ((bitmap != null) && !bitmap.isRecycled()) {
            contentOperator.sendObject(MSG_DISPOSE_BITMAP, bitmap);
        }
    }

    public final void sendPageEvent(PageView.ScrollState string) {
        contentOperator.sendObject(MSG_SEND_PAGEEVENT, string);
    }

    /**
     * Static with an explicit owner field, so all state it changes is reached through owner.
     */
    private static final class RenderHandler extends Handler {
        final PageRenderer2 owner;

        RenderHandler(PageRenderer2 renderer) {
            owner = renderer;
        }

        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_OUT_OF_MEMORY_ERROR: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_OUT_OF_MEMORY_ERROR)");
                DebugLog.debugDetail();

                owner.listener.onOutOfMemory();
                break;
            }

            case MSG_LOW_RESOLUTION_MODE: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_LOW_RESOLUTION_MODE)");
                DebugLog.debugDetail();

                final float newScale = (Float) msg.obj;
                owner.listener.onLowResolution();
                break;
            }

            case MSG_CONTENT_ADDED:
            case MSG_CONTENT_CHANGED: {
                new StringBuilder().append(getClass().getSimpleName())
                        .append(":handleMessage(MSG_CONTENT_ADDED/MSG_CONTENT_CHANGED)");
                DebugLog.debugDetail();

                // arg1 and arg2 give an inclusive page range; overlapping slots are marked busy
                // and a render is scheduled.
                final int firstInvalidPage = msg.arg1;
                final int lastInvalidPage = msg.arg2;

                owner.invalidateRange(firstInvalidPage, lastInvalidPage, true);
                break;
            }
            case MSG_SEARCH_FINISHED: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SEARCH_FINISHED)");
                DebugLog.debugDetail();

                SearchController.SearchResult result = (SearchController.SearchResult) msg.obj;
                // arg1 carries the page the result belongs to.
                int page = msg.arg1;
                if (owner.resultReceiver != null) {
                    owner.resultReceiver.onResult(result, page);
                }
                break;
            }
            case MSG_HIGHLIGHT_ADDED: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_HIGHLIGHT_ADDED)");
                DebugLog.debugDetail();

                String url = (String) msg.obj;
                owner.listener.onTextSelected(url);
                break;
            }
            case MSG_HIGHLIGHT_TAPPED: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_HIGHLIGHT_TAPPED)");
                DebugLog.debugDetail();

                String clickedHref = (String) msg.obj;
                owner.listener.onTextReady(clickedHref);
                break;
            }
            case MSG_HIGHLIGHT_REMOVED: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_HIGHLIGHT_REMOVED)");
                DebugLog.debugDetail();

                String href = (String) msg.obj;
                owner.listener.onTextChanged(href);
                break;
            }
            case MSG_END_SELECTION: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_END_SELECTION)");
                DebugLog.debugDetail();

                // The listener gets the selected text first, then slots showing that page are
                // marked busy and rendering is scheduled.
                final int pageIndex = msg.arg1;
                final String text = (String) msg.obj;

                owner.listener.onSelectionEnd(text);
                owner.invalidateRange(pageIndex, pageIndex, true);
                break;
            }
            case MSG_SELECTION_CHANGED: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SELECTION_CHANGED)");
                DebugLog.debugDetail();

                // The changed selection goes to the listener, then slots showing page arg1 are
                // marked busy and rendering is scheduled.
                final int pageIndex = msg.arg1;
                final PageListener.PagePair showHighlight = (PageListener.PagePair) msg.obj;

                owner.listener.onSelectionChanged(showHighlight);
                owner.invalidateRange(pageIndex, pageIndex, true);
                break;
            }

            case MSG_NEW_RENDERED_SHEET: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_NEW_RENDERED_SHEET)");
                DebugLog.debugDetail();

                // arg1 is the slot the sheet was rendered for; values 0 to 2 are ring slots, 3 and
                // above go to pendingSheet.
                final int newIndex = msg.arg1;
                final PageInfo newSheet = (PageInfo) msg.obj;

                // If the queue has not started, everything is dropped via reload and the delivered
                // sheet is not used.
                if (!owner.contentOperator.isStarted()) {
                    owner.reload();
                    break;
                }
                // Slot 4 deliveries are ignored here, and so is a null sheet.
                if (newIndex == 4) {
                    break;
                }
                if (newSheet == null) {
                    break;
                }

                boolean loaded = false;
                // Sheets are accepted only while IDLE; during loading they fall through as not
                // loaded and their bitmaps are disposed of.
                if (owner.state == State.IDLE) {
                    if (newIndex < 3) {
                        if (newIndex == owner.currentIndex) {
                            if (newSheet.contains(owner.currentPage)) {
                                loaded = loadSheet(newIndex, newSheet);
                            }
                        } else {
                            final PageInfo currentSheet = owner.sheets[owner.currentIndex];
                            if ((currentSheet != null) ) {
                                // Neighbours must join the current sheet exactly: with pages 4 to
                                // 5 in the current slot, the next slot accepts only a sheet
                                // starting at 6 and the previous one only a sheet ending at 3.
                                if ((newIndex == wrapIndex(owner.currentIndex + 1))
                                        && (newSheet.firstIndex == (currentSheet.lastIndex + 1))) {
                                    loaded = loadSheet(newIndex, newSheet);
                                } else if ((newIndex == wrapIndex(owner.currentIndex - 1))
                                        && (newSheet.lastIndex == (currentSheet.firstIndex - 1))) {
                                    loaded = loadSheet(newIndex, newSheet);
                                }
                            }
                        }
                    } else {
                        // A sheet covering the current page becomes pendingSheet after the old
                        // pending bitmap is recycled; once its bitmap loads, a plain render is
                        // requested only if it is still the pending one.
                        if (newSheet.contains(owner.currentPage)) {
                            owner.recyclePending();
                            owner.pendingSheet = newSheet;
                            newSheet.page.runWhenLoaded(new Runnable() {
                                @Override public void run() {
                                    if (newSheet == owner.pendingSheet) {
                                        owner.requestPlainRender();
                                    }
                                }
                            }, MainThreadExecutor.current());
                            loaded = true;
                        }
                    }
                }
                // Runs whether or not the sheet was accepted, so the next missing or stale slot
                // gets requested.
                owner.ensureSheets();

                if (!loaded) {
                    // A rejected sheet's bitmap goes back to the operator for disposal.
                    owner.recycleBitmap(newSheet.page.bitmap);
                    break;
                }

                // Only ring slots can match, as currentIndex is always 0 to 2; PLAIN mode keeps
                // the pending sheet, tiling is on only for TILED, and old tiles for the current
                // page are recycled.
                if (newIndex == owner.currentIndex) {
                    final TileMode tileMode = newSheet.page.source.options;
                    if (tileMode != TileMode.PLAIN) {
                        owner.recyclePending();
                    }
                    owner.tileLoader.setActive(tileMode == TileMode.TILED);
                    owner.requestPlainRender();
                    owner.tileLoader.recycleTiles(owner.currentPage);
                }

                // Ring sheets are reported with onSheetRendered, pending ones only with
                // onPagesUpdated.
                if (newIndex < 3) {
                    owner.listener.onSheetRendered(newSheet);
                    break;
                } else {
                    owner.listener.onPagesUpdated();
                }

                break;
            }

            case MSG_BOOK_SIZE_ERROR:
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_BOOK_SIZE_ERROR)");
                DebugLog.debugDetail();

                break;
            case MSG_BOOK_PAGINATION_ERROR:
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_BOOK_PAGINATION_ERROR)");
                DebugLog.debugDetail();

                owner.listener.onPaginationError();
                break;
            case MSG_BOOK_LOAD_ERROR:
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_BOOK_LOAD_ERROR)");
                DebugLog.debugDetail();

                owner.listener.onLoadError();
                break;

            case MSG_BOOK_PAGINATED: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_BOOK_PAGINATED)");
                DebugLog.debugDetail();

                MessageFuture future = (MessageFuture) msg.obj;
                // A reply for a future that is no longer pendingTask belongs to a cancelled step
                // and is ignored.
                if (future != owner.pendingTask) {
                    break;
                }
                PageProgressionDirection dir;
                try {
                    dir = (PageProgressionDirection) future.getUninterruptibly();
                } catch (ExecutionException unexpected) {
                    throw new AssertionError();
                }
                // A null direction means the pagination data is invalid; then only the listener is
                // told and state and pendingTask stay as they are.
                final boolean dataValid = (dir != null);
                if (dataValid) {
                    owner.direction = dir;
                }
                owner.listener.onPaginated(dataValid);

                if (dataValid) {
                    // With a target the load moves on to resolving it; without one the renderer
                    // goes idle and the listener is sent to the first page.
                    if (owner.target != null) {
                        owner.resolveReference(owner.target);
                    } else {
                        owner.clearState();
                        int firstPage = owner.pageRange.firstPage();
                        owner.listener.setPage(firstPage);
                    }
                }
                break;
            }
            case MSG_REFERENCE_RESOLVED: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REFERENCE_RESOLVED)");
                DebugLog.debugDetail();

                MessageFuture future = (MessageFuture) msg.obj;
                if (future != owner.pendingTask) {
                    break;
                }
                int page;
                try {
                    page = (Integer) future.getUninterruptibly();
                } catch (ExecutionException unexpected) {
                    throw new AssertionError(unexpected);
                }

                // Clamped into the range: with pages 0 to 99, 120 becomes 99 and -3 becomes 0.
                int targetPage = Math.min(Math.max(page, owner.pageRange.firstPage()), owner.pageRange.lastPage());
                // State is cleared before setPage, so a listener reacting to the new page finds
                // the renderer idle and scheduleRender willing to send work.
                owner.clearState();
                owner.listener.setPage(targetPage);
                break;
            }
            case MSG_REFERENCE_OBTAINED: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_REFERENCE_OBTAINED)");
                DebugLog.debugDetail();

                MessageFuture future = (MessageFuture) msg.obj;
                if (future != owner.pendingTask) {
                    break;
                }
                CaptionedPageReference reference;
                try {
                    reference = (CaptionedPageReference) future.getUninterruptibly();
                } catch (ExecutionException unexpected) {
                    throw new AssertionError(unexpected);
                }
                // A null reference leads to a load without target, which ends on the first page
                // after pagination.
                Serializable target = (reference == null) ? null : reference.reference;
                owner.startLoad(target);
                break;
            }

            case MSG_SINGLE_TAP:
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SINGLE_TAP)");
                DebugLog.debugDetail();

                TouchEvent event = (TouchEvent) msg.obj;
                // The tap event from the operator is passed to the listener unchanged.
                owner.listener.onEvent(event);
                break;

            case MSG_CONTENTMESSAGE: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_CONTENTMESSAGE)");
                DebugLog.debugDetail();

                Request2 req = (Request2) msg.obj;
                owner.listener.handleContentMessage(req);
                break;
            }

            case MSG_SHOW_IMAGE: {
                final int imagePageIndex = msg.arg1;
                // arg1 is the first page index of the image, passed with its Uri.
                Uri uri = (Uri) msg.obj;
                owner.listener.showImage(imagePageIndex, uri);
                break;
            }
            case MSG_SHOW_IMAGE_AT: {
                // arg1 is the tapped page index, passed with the image Uri.
                final int tappedPageIndex = msg.arg1;
                Uri uri = (Uri) msg.obj;
                owner.listener.showImageAt(tappedPageIndex, uri);
                break;
            }

            case MSG_SHOW_VIEW: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_SHOW_CUSTOM_VIEW)");
                DebugLog.debugDetail();

                FullscreenListener.ViewHolder viewHolder = (FullscreenListener.ViewHolder) msg.obj;
                owner.listener.showCustomView(viewHolder);
                break;
            }
            case MSG_HIDE_VIEW: {
                new StringBuilder().append(getClass().getSimpleName()).append(":handleMessage(MSG_HIDE_CUSTOM_VIEW)");
                DebugLog.debugDetail();

                owner.listener.hideCustomView();
                break;
            }

            case MSG_RANGE_CHANGED: {
                // arg1 and arg2 are the new first and last indices, passed on as they arrived.
                final int newFirstIndex = msg.arg1;
                final int newLastIndex = msg.arg2;
                owner.listener.onRangeChanged(newFirstIndex, newLastIndex);
                break;
            }

            default:
                break;
            }
        }

        /**
         * Frees the slot's previous bitmap before installing the new sheet; always returns true.
         */
        private boolean loadSheet(final int newIndex, final PageInfo newSheet) {
            owner.releaseSheet(newIndex);
            owner.sheets[newIndex] = newSheet;

            newSheet.page.runWhenLoaded(new Runnable() {
                @Override public void run() {
                    // When the page finishes loading and the sheet still holds its slot, every
                    // slot overlapping its pages is marked busy and a render is scheduled.
                    if (newSheet == owner.sheets[newIndex]) {
                        owner.invalidateRange(newSheet.firstIndex, newSheet.lastIndex, true);
                    }
                }
            }, MainThreadExecutor.current());
            return true;
        }
    }
}

/*
 * Coordinates a reader view with a background content queue: public methods post numbered messages
 * (often carrying a MessageFuture) to the HandlerQueue in operator, which wraps a
 * PageRenderHandler, and results come back as numbered messages on this class's own Handler, which
 * forwards them to the ViewCallback. The two sets of message codes are separate: operator code 12
 * starts a read, while handler code 12 reports a finished search. A load runs as load(), then
 * pagination reply 7, then, if a target was given, resolve() and reply 11, which shows the clamped
 * page. pendingTask holds the one future whose reply is still wanted, and the handler drops any
 * reply from another future. loadStatus, target, currentSheet and currentPageNo are shared between
 * the handler and the public methods.
 */
package com.talbeza.android.nfbookreader.render;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.AdvertisementManager;
import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.CancelableThread;
import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.MessageFuture;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.ReaderListener;
import com.talbeza.android.nfbookreader.Request2;
import com.talbeza.android.nfbookreader.SearchController;
import com.talbeza.android.nfbookreader.SearchQuery;
import com.talbeza.android.nfbookreader.Step;
import com.talbeza.android.nfbookreader.TouchEvent;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.HandlerQueue;
import com.talbeza.android.nfbookreader.PageRange;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Operates contents.
 */
public final class SheetController {

    /**
     * Interface for calling methods of the View.
     */
    public interface ViewCallback extends MotionEventListener {

        /**
         * Called by load() just before the view settings and the read request are queued, and only
         * when the content has been marked ready.
         */
        void onLoadStart();

        /**
         * Called when the handler receives message 2.
         */
        void onOutOfMemory();

        /**
         * Called when the handler receives message 1.
         */
        void onLowResolutionMode();

        /**
         * Called on reply 7 for the current pendingTask, with false when pagination produced a
         * null direction.
         */
        void onPaginationResult(final boolean isSuccess);

        /**
         * Called when the handler receives message 4.
         */
        void onBookLoadError();

        /**
         * Called when the handler receives message 5.
         */
        void onBookSizeError();

        /**
         * Called when the handler receives message 6.
         */
        void onPaginationError();

        /**
         * Called after pagination without a target, with pageNoManager.firstPage(), and after a
         * resolve, with the resolved page clamped into the book's range.
         */
        void showPageNo(int pageNo);

        /**
         * Called when the handler receives message 25, with the sheet carried in message.obj.
         */
        void onSheetChanged(PageProvider ph);

        /**
         * Called on message 14, with the word pair carried in message.obj.
         */
        void onSelectionChanged(final PageListener.PagePair word);

        /**
         * Called on message 13, with the selected text carried in message.obj.
         */
        void onSelectionEnded(final String query);

        /**
         * Called on message 18.
         */
        void showCustomView(final FullscreenListener.ViewHolder view);

        /**
         * Called on message 19.
         */
        void hideCustomView();

        /**
         * Called by showPage() with the sheet's x and y offsets, which are shifted so that the
         * content end lines up with the view when the last page is requested.
         */
        void scrollTo(int offsetX, int offsetY);

        /**
         * Called on message 23.
         */
        void showContentMessage(final Request2 message);
    }

    /**
     * Value used in the load process.
     */
    public static final class LoadStatus {

        /**
         * Represents a status in which no process is being started.
         */
        public static final int IDLE = 1;
        /**
         * Represents a status in which load() is being called.
         */
        public static final int LOADING = 2;
        /**
         * Represents a status in which resolve() is being called.
         */
        public static final int RESOLVING = 3;

        /**
         * Represents a status in which load() or resolve() was successful.
         */
        public static final int LOADED = 4;

        /**
         * The private constructor means LoadStatus is never instantiated and serves only as a
         * holder for the int constants.
         */
        private LoadStatus() {}
    }

    /**
     * Maximum size passed to the content processing handler.
     */
    private final int maxCacheSize;

    /**
     * View
     */
    final ViewCallback listener;

    /**
     * Tag
     */
    final String tag = this.getClass().getSimpleName();

    /**
     * Current load status.
     */
    public int loadStatus = LoadStatus.LOADED;

    /**
     * Job submitted to the content processing thread.
     */
    MessageFuture<?, ?> pendingTask = null;

    /**
     * Target to be loaded or resolved.
     */
    public Serializable target = null;

    /**
     * Book to be displayed.
     */
    public ReaderListener book = null;

    /**
     * Size of the View.
     */
    public IntSize viewSize = new IntSize(0, 0);

    /**
     * Whether it can be newly loaded.
     */
    private boolean ready;

    /**
     * Whether to be operated.
     */
    public boolean enabled = true;

    public String text = null;

    /**
     * Background drawable.
     */
    public Drawable background = null;

    public int progress = 0;

    /**
     * Use of highlighter.
     */
    public int mode = PageRenderer.DEFAULT_HIGHLIGHT_COLOR;

    /**
     * Animation display mode.
     */
    public PageView.AnimationType displayMode;

    /**
     * A current scroll direction.
     */
    public PageView.ScrollDirection orientation;

    public AdvertisementManager advertisementManager;

    /**
     * Listener for the PageView.
     */
    public PageView.AnalysisListener pageViewListener = null;

    public CancelableThread settings = null;

    /** 動画のポスター画像と読み込み中の表示を提供する */
    public PreviewSource videoSettingListener = null;

    // Search result receiver
    SearchController.SearchResultReceiver resultReceiver = null;

    public com.talbeza.android.nfbookreader.Overlay overlay = null;

    private SheetRenderer renderCache = null;

    /**
     * Message handler.
     */
    private final Handler handler = new Handler() {
        // new Handler() with no argument binds to the Looper of the thread that builds this
        // controller, so the constructor must run on a thread that has a Looper, and every case
        // below runs on that thread.
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
            case 1:        // Low-resolution mode has started.
                new StringBuilder().append(tag).append(":handleMessage(MSG_LOW_RESOLUTION_MODE)");
                DebugLog.debugDetail();

                // message.obj must be a Float here, or the cast throws ClassCastException.
                final float scale = (Float) message.obj;
                listener.onLowResolutionMode();
                break;
            case 2:        // Out of memory error occurred.
                new StringBuilder().append(tag).append(":handleMessage(MSG_OUT_OF_MEMORY_ERROR)");
                DebugLog.debugDetail();

                final Object error = message.obj;
                listener.onOutOfMemory();
                break;
            case 6:
                new StringBuilder().append(tag).append(":handleMessage(MSG_BOOK_PAGINATION_ERROR)");
                DebugLog.debugDetail();

                listener.onPaginationError();
                break;
            case 5:
                new StringBuilder().append(tag).append(":handleMessage(MSG_BOOK_SIZE_ERROR)");
                DebugLog.debugDetail();

                listener.onBookSizeError();
                break;
            case 4:        // Failed reading the book.
                new StringBuilder().append(tag).append(":handleMessage(MSG_BOOK_LOAD_ERROR)");
                DebugLog.debugDetail();

                listener.onBookLoadError();
                break;
            case 7:        // Book has been paginated.
                new StringBuilder().append(tag).append(":handleMessage(MSG_BOOK_PAGINATED)");
                DebugLog.debugDetail();

                final MessageFuture<?, PageProgressionDirection> futureDirection =
                        (MessageFuture<?, PageProgressionDirection>) message.obj;
                // The identity check drops replies from futures that a later load(), resolve() or
                // onLoadStart() has replaced, so stale pagination cannot change the direction or
                // the page.
                if (futureDirection == pendingTask) {
                    PageProgressionDirection direction;
                    try {
                        // The future has already completed when its message arrives. Any
                        // ExecutionException is rethrown as an AssertionError, so a failure on the
                        // content thread crashes here instead of being ignored.
                        direction = futureDirection.getUninterruptibly();
                    } catch (ExecutionException e) {
                        // Mayn't make errors
                        throw new AssertionError();
                    }
                    // A null direction reports failed pagination, and in that case the previous
                    // direction is kept.
                    final boolean isSuccess = direction != null;
                    if (isSuccess) {
                        SheetController.this.direction = direction;
                    }
                    listener.onPaginationResult(isSuccess);
                    if (isSuccess) {
                        // With a target, resolve() replaces pendingTask and sets RESOLVING, and
                        // the page is then shown by reply 11. Without a target, the load finishes
                        // here on the first page.
                        if (target != null) {
                            resolve(target);
                        } else {
                            // onLoadStart() cancels the completed future and clears pendingTask
                            // before the status becomes LOADED.
                            onLoadStart();
                            loadStatus = LoadStatus.LOADED;
                            target = null;
                            pendingTask = null;

                            listener.showPageNo(pageNoManager.firstPage());
                        }
                    }
                }
                break;
            case 8:
            case 9:
                new StringBuilder().append(tag).append(":handleMessage(MSG_CONTENT_ADDED/MSG_CONTENT_CHANGED)");
                DebugLog.debugDetail();

                // arg1 and arg2 carry the first and last page numbers of the changed range, which
                // is inclusive at both ends.
                final int firstPage = message.arg1;
                final int lastPage = message.arg2;
                invalidateSheetWithPageNo(firstPage, lastPage);
                break;
            case 10:    // Reference has been obtained
                new StringBuilder().append(tag).append(":handleMessage(MSG_REFERENCE_OBTAINED)");
                DebugLog.debugDetail();

                final MessageFuture<?, CaptionedPageReference> futureRef =
                        (MessageFuture<?, CaptionedPageReference>) message.obj;
                if (futureRef == pendingTask) {
                    CaptionedPageReference ref;
                    try {
                        ref = futureRef.getUninterruptibly();
                    } catch (ExecutionException e) {
                        // Mayn't make errors
                        throw new AssertionError(e);
                    }
                    // A null reference calls load(null), so after pagination reply 7 finds no
                    // target and shows the first page.
                    load((ref == null) ? null : ref.reference);
                }
                break;
            case 11:    // Reference has been resolved to a page number
                new StringBuilder().append(tag).append(":handleMessage(MSG_REFERENCE_RESOLVED)");
                DebugLog.debugDetail();

                final MessageFuture<?, Integer> futureResolved =
                        (MessageFuture<?, Integer>) message.obj;
                if (futureResolved == pendingTask) {
                    int pageNo;
                    try {
                        pageNo = futureResolved.getUninterruptibly();
                    } catch (ExecutionException e) {
                        // Mayn't make errors
                        throw new AssertionError(e);
                    }
                    // The resolved page is clamped into the book's range. For example, with pages
                    // 1 to 120, a result of 130 becomes 120 and a result of -3 becomes 1.
                    pageNo = Math.min(Math.max(pageNo, pageNoManager.firstPage()), pageNoManager.lastPage());
                    onLoadStart();
                    loadStatus = LoadStatus.LOADED;
                    target = null;
                    pendingTask = null;

                    listener.showPageNo(pageNo);
                }
                break;
            case 12:        // Search has been completed
                new StringBuilder().append(tag).append(":handleMessage(MSG_SEARCH_FINISHED)");
                DebugLog.debugDetail();

                // Results are forwarded only when a receiver has been set through searchListener,
                // and are dropped otherwise. sessionId lets the receiver match the results to its
                // search call.
                final SearchController.SearchResult result = (SearchController.SearchResult) message.obj;
                final int sessionId = message.arg1;
                if (resultReceiver != null) {
                    resultReceiver.onResult(result, sessionId);
                }
                break;
            case 14:
                new StringBuilder().append(tag).append(":handleMessage(MSG_SELECTION_CHANGED)");
                DebugLog.debugDetail();

                final int selectionId = message.arg1;
                final PageListener.PagePair word = (PageListener.PagePair) message.obj;
                listener.onSelectionChanged(word);
                break;
            case 13:    // Selection has ended
                new StringBuilder().append(tag).append(":handleMessage(MSG_END_SELECTION)");
                DebugLog.debugDetail();

                final int selectId = message.arg1;
                final String selectedWord = (String) message.obj;
                listener.onSelectionEnded(selectedWord);
                break;
            case 18:
                new StringBuilder().append(tag).append(":handleMessage(MSG_SHOW_CUSTOM_VIEW)");
                DebugLog.debugDetail();

                final FullscreenListener.ViewHolder view = (FullscreenListener.ViewHolder) message.obj;
                listener.showCustomView(view);
                break;
            case 19:
                new StringBuilder().append(tag).append(":handleMessage(MSG_HIDE_CUSTOM_VIEW)");
                DebugLog.debugDetail();

                listener.hideCustomView();
                break;
            case 22:
                new StringBuilder().append(tag).append(":handleMessage(MSG_SINGLE_TAP)");
                DebugLog.debugDetail();

                final TouchEvent event = (TouchEvent) message.obj;
                listener.onEvent(event);
                break;
            case 23:
                new StringBuilder().append(tag).append(":handleMessage(MSG_CONTENTMESSAGE)");
                DebugLog.debugDetail();

                final Request2 msg = (Request2) message.obj;
                listener.showContentMessage(msg);
                break;
            case 24:
                new StringBuilder().append(tag).append(":handleMessage(MSG_NOTIFY_CURRENT_SHEETS)");
                DebugLog.debugDetail();

                // This case picks the visible sheet whose centre is nearest the view centre, using
                // content coordinates. It does nothing until a layout has been set.
                final PageProvider[] currentPages = (PageProvider[]) message.obj;
                if (layout != null) {
                    int pageNo;
                    // With a single sheet, its first page is taken directly, and currentSheet is
                    // not updated in this branch.
                    if (currentPages.length == 1) {
                        pageNo = currentPages[0].getFirstPage();
                    } else {
                        // Because the comparison below is strict, a tie keeps the earlier sheet in
                        // the array.
                        int min = Integer.MAX_VALUE;
                        int index = 0;
                        if (layout.isVertical()) {
                            // The view height divided by the scale gives the visible height in
                            // content units. For example, with offsetY 1000, height 800 and scale
                            // 2, the centre is 1200, and a sheet whose currentIndex is 1100 and
                            // whose height is 300 has its centre at 1250, a distance of 50.
                            int center = layout.offsetY + (int) (viewSize.height / layout.scale / 2F);
                            int i = 0;
                            for (final PageProvider p : currentPages) {
                                int offset = p.currentIndex;
                                int distance = Math.abs(center - (offset + p.getPageSize().height / 2));
                                if (min > distance) {
                                    min = distance;
                                    index = i;
                                }
                                i++;
                            }
                        } else {
                            // At the left edge the first sheet is chosen, and at the right edge
                            // the last one is chosen. The right edge is cacheEnd minus the view
                            // width over the scale, so a cacheEnd of 3000, a width of 1080 and a
                            // scale of 1 give 1920. The int offset is compared with a float here.
                            if (layout.offsetX == 0) {
                                index = 0;
                            } else if (layout.offsetX == pageNoManager.cacheEnd() - viewSize.width
                                    / layout.scale) {
                                index = currentPages.length - 1;
                            } else {
                                int center = layout.offsetX + (int) (viewSize.width / layout.scale / 2F);
                                int i = 0;
                                for (final PageProvider p : currentPages) {
                                    // pageCount serves as the sheet's horizontal offset here, just
                                    // as it does in showPage().
                                    int offset = p.pageCount;
                                    int distance = Math.abs(center - (offset + p.getPageSize().width / 2));
                                    if (min > distance) {
                                        min = distance;
                                        index = i;
                                    }
                                    i++;
                                }
                            }
                        }
                        currentSheet = currentPages[index];
                        pageNo = currentPages[index].getFirstPage();
                    }
                    // The content side is told about the page only when the page number actually
                    // changes, which avoids repeated 1 messages while scrolling within a single
                    // sheet.
                    if (pageNo != currentPageNo) {
                        currentPageNo = pageNo;
                        operator.sendArgs(1, pageNo, 0);
                    }
                }
                break;
            case 25:
                new StringBuilder().append(tag).append(":handleMessage(MSG_NOTIFY_SHEET)");
                DebugLog.debugDetail();

                final PageProvider provider = (PageProvider) message.obj;
                listener.onSheetChanged(provider);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Handler for the content processing thread.
     */
    private PageRenderHandler contentLoader;

    /**
     * Message queue for message handlers.
     */
    public final HandlerQueue operator;

    /**
     * Range of Rendering.
     */
    public final com.talbeza.android.nfbookreader.PageNoManager pageNoManager;

    /**
     * Page progression direction.
     */
    public PageProgressionDirection direction = PageProgressionDirection.LEFT_TO_RIGHT;

    public int currentIndex = 0;

    /**
     * Mode to scroll.
     */
    public boolean autoScroll = true;

    /**
     * Current page layout.
     */
    public PageLayout layout = null;

    private Context context;

    /**
     * The current sheet.
     */
    private PageProvider currentSheet = null;

    /**
     * Current page number.
     */
    public int currentPageNo = Integer.MIN_VALUE;

    /**
     * Marks the cached sheets covering the given page range as needing a redraw.
     */
    private static void invalidateSheetWithPageNo(final int firstPage, final int lastPage) {
        // Works on the shared SheetRenderer instance and does nothing unless the renderer is
        // running.
        final SheetRenderer renderer = SheetRenderer.getInstance();
        new StringBuilder().append(renderer.tag).append("::invalidateSheetWithPageNo(").append(firstPage)
                .append(", ").append(lastPage).append(")");
        DebugLog.debugDetail();
        if (renderer.running.get()) {
            boolean invalidated = false;
            // Both slot lists are read and changed under the lock on SheetRenderer.INSTANCE, so
            // the render side never sees a half-updated list.
            synchronized (SheetRenderer.INSTANCE) {
                if (renderer.sheets != null) {
                    for (final SheetRenderer.SheetSlot entry : renderer.sheets) {
                        // Every sheet that overlaps the range, even partly, is marked.
                        if (entry.page.getFirstPage() <= lastPage && entry.page.getLastPage() >= firstPage) {
                            new StringBuilder().append(renderer.tag).append("::invalidateSheetWithPageNo(")
                                    .append(firstPage).append(")");
                            DebugLog.debugDetail();
                            // Setting poor to true and dropping renderedSheet forces the slot to
                            // be drawn again. For example, a change to pages 10 to 12 marks a slot
                            // covering pages 8 to 10, because 8 <= 12 and 10 >= 10.
                            entry.poor = true;
                            entry.renderedSheet = null;
                            invalidated = true;
                        }
                    }
                }
                if (renderer.renderingSheets != null) {
                    // Slots that are still being rendered are marked too, so their output for the
                    // old content is also thrown away.
                    for (final SheetRenderer.SheetSlot entry : renderer.renderingSheets) {
                        if (entry.page.getFirstPage() <= lastPage && entry.page.getLastPage() >= firstPage) {
                            new StringBuilder().append(renderer.tag).append("::invalidateSheetWithPageNo(")
                                    .append(firstPage).append(")");
                            DebugLog.debugDetail();
                            entry.poor = true;
                            entry.renderedSheet = null;
                            invalidated = true;
                        }
                    }
                }
            }
            // The listener is notified once, after the lock has been released, and only when at
            // least one slot matched.
            if (invalidated) {
                renderer.listener.onChanged();
            }
        }
    }

    /**
     * Constructor.
     */
    public SheetController(final Context context, final ViewCallback listener) {
        // Both arguments are required, and a null throws NullPointerException before any thread or
        // queue is created.
        if (context == null) throw new NullPointerException();
        if (listener == null) throw new NullPointerException();
        this.context = context;
        this.listener = listener;

        // Order matters. The loader needs the handler and size, pageNoManager comes from the loader,
        // and the queue starts only after everything is assigned.
        maxCacheSize = BitmapUtils.getScreenMaxDimension(context);
        // Field initializers run before this body, so handler already exists when the loader is
        // given it for its replies.
        contentLoader = new PageRenderHandler(handler, maxCacheSize);
        operator = new HandlerQueue(contentLoader, "ContentOperator");
        pageNoManager = contentLoader.getRenderState();
        // The queue starts only after operator and pageNoManager are assigned, so no message is
        // processed against a half-built controller.
        operator.start();
    }

    /**
     * Marks the content as ready and restarts loading.
     */
    public final void onLowResolutionMode() {
        // ready is private and is set only here, so until this method runs, load() cannot start a
        // real read.
        ready = true;
        onOutOfMemory();
    }

    /**
     * 表示の向きと大きさを内容側に送り直す。読み込みはやり直さない。
     */
    public final void relayout() {
        // Unlike load(), this method does not remove earlier queued messages with codes 5 and 55
        // before sending new ones.
        operator.sendObject(5, viewSize);
        operator.sendObject(55, orientation);
    }

    /**
     * Restarts loading according to the current load status.
     */
    public final void onOutOfMemory() {
        // In LOADING or RESOLVING, the read is restarted with the same target, so an interrupted
        // resolve goes back through load().
        switch (loadStatus) {
        case LoadStatus.LOADING:
        case LoadStatus.RESOLVING:
            load(target);
            break;
        case LoadStatus.LOADED:
            // In LOADED, the content side is asked for its current reference through code 18.
            // Reply 10 then calls load() with that reference, so the book reloads at the same
            // position.
            onLoadStart();
            // IDLE makes any further call before reply 10 arrives fall through to the default case
            // and do nothing.
            loadStatus = LoadStatus.IDLE;
            target = null;

            pendingTask = new MessageFuture<Void, CaptionedPageReference>(null);
            // The future carries message 10, whose obj is the future itself, so the handler can
            // compare it with pendingTask.
            pendingTask.postMessage(handler.obtainMessage(10, pendingTask));
            operator.sendObject(18, pendingTask);
            break;
        default:
            break;
        }
    }

    /**
     * Returns the Sheet including the page of the specified number.
     * @return the sheet, or null if none was obtained
     */
    public final PageProvider showPageNo(final int pageNo) {
        // If currentSheet already covers pageNo, it is returned without going through the queue.
        // Otherwise a future carrying pageNo is sent with code 54, and the caller blocks until the
        // content thread answers.
        PageProvider sheet = null;
        if (currentSheet == null ||
                currentSheet.getFirstPage() > pageNo || currentSheet.getLastPage() < pageNo) {
            final MessageFuture<Integer, PageProvider> task =
                    new MessageFuture<Integer, PageProvider>(pageNo);
            new StringBuilder("getSheetForPageNo(").append(pageNo).append(") : call");
            DebugLog.debugDetail();
            operator.sendObject(54, task);
            try {
                // A cancelled future yields a null sheet. Any ExecutionException becomes an
                // AssertionError.
                sheet = task.getUninterruptibly();
            } catch (CancellationException e) {
                // Canceled: no sheet
            } catch (ExecutionException e) {
                // Mayn't make errors
                throw new AssertionError(e);
            }
            new StringBuilder("getSheetForPageNo() : sheet:").append(sheet);
            DebugLog.debugDetail();
            // The requested page is reported to the content side with code 1 even when no sheet
            // was obtained, and currentSheet is left unchanged.
            operator.sendArgs(1, pageNo, 0);
        } else {
            sheet = currentSheet;
        }
        return sheet;
    }

    /**
     * Scrolls to the sheet including the page of the specified number.
     *
     * @see #showPageNo(int) showPageNo
     *
     * @return Returns whether the transition succeeded
     */
    public final boolean showPage(final int pageNo) {
        PageProvider p = showPageNo(pageNo);
        // A null sheet means no scroll happens and the method returns false.
        final boolean isOK = p == null ? false : true;
        if (isOK) {
            int sx = p.pageCount;
            int sy = p.currentIndex;
            // For the last page, the scroll is set so that the content end meets the view end. For
            // example, a preloadEnd of 5000 and a view height of 1200 give sy 3800. orientation
            // must be non-null here, or equals() throws NullPointerException.
            if (pageNo == pageNoManager.lastPage()) {
                if (orientation.equals(PageView.ScrollDirection.VERTICAL)) {
                    sy = pageNoManager.preloadEnd() - viewSize.height;
                } else {
                    sx = pageNoManager.cacheEnd() - viewSize.width;
                }
            }
            listener.scrollTo(sx, sy);
        }
        return isOK;
    }

    /**
     * Move the page.
     *
     * @see #showPage(int) showPage
     *
     * @return Returns whether the transition succeeded
     */
    public final Boolean movePage(final Step direction, final boolean switchPage) {
        // The move starts from currentPageNo, which is Integer.MIN_VALUE until a page has been
        // reported.
        final PageProvider p = showPageNo(currentPageNo);
        final boolean isOK = p == null ? false : true;
        if (!isOK) return false;
        int pageNo;
        switch (direction) {
        case BACKWARD:
            // Going back from a sheet that starts on the first page, for example page 1, gives
            // page 0, which falls outside the range, so the method returns false.
            pageNo = p.getFirstPage() - 1;
            break;
        case FORWARD:
            pageNo = p.getLastPage() + 1;
            break;
        default:
            throw new AssertionError();
        }
        boolean pageExists;
        // A result equal to Integer.MIN_VALUE, for example from a getLastPage() of
        // Integer.MAX_VALUE that overflows on +1, is treated as a missing page.
        if (pageNo == Integer.MIN_VALUE) {
            pageExists = false;
        } else {
            int firstPage = pageNoManager.firstPage();
            int lastPage = pageNoManager.lastPage();
            pageExists = (firstPage <= pageNo && pageNo <= lastPage);
        }
        if (!pageExists) {
            return false;
        }
        // When switchPage is false, the method only reports whether the neighbouring page exists
        // and does not scroll.
        if (switchPage) {
            showPage(pageNo);
        }
        return true;
    }

    /**
     * Cancels the pending task, if any.
     */
    private void onLoadStart() {
        // Clearing pendingTask makes any later reply from the cancelled future fail the identity
        // check in the handler.
        if (pendingTask != null) {
            pendingTask.cancel(false);
            pendingTask = null;
        }
    }

    /**
     * Load the book.
     */
    public final void load(final Serializable target) {
        onLoadStart();

        loadStatus = LoadStatus.LOADING;
        this.target = target;

        // currentSheet is cleared so that showPageNo() asks the content side again instead of
        // reusing a sheet from the previous load.
        this.currentSheet = null;

        // When the content is not ready, code 12 is sent with no future, so no reply 7 follows.
        // The status stays LOADING until onLowResolutionMode() calls onOutOfMemory(), which calls
        // load(target) again.
        if (!ready) {
            // Loading isn't possible because there were no reports indicating it was complete
            operator.removeMessages(12);
            operator.sendObject(12, null);
        } else {
            listener.onLoadStart();

            // Synchronize the size information to the content
            operator.removeMessages(5);
            operator.sendObject(5, viewSize);

            operator.removeMessages(55);
            operator.sendObject(55, orientation);

            operator.removeMessages(56);
            operator.sendObject(56, displayMode);

            operator.removeMessages(52);
            operator.sendObject(52, advertisementManager);

            // The new future becomes pendingTask, so only its reply 7 continues the load.
            pendingTask = new MessageFuture<Serializable, PageProgressionDirection>(target);
            pendingTask.postMessage(handler.obtainMessage(7, pendingTask));

            // Read the book
            operator.removeMessages(12);
            operator.sendObject(12, pendingTask);
        }
    }


    /**
     * Resolves the target to a page number and shows it.
     */
    public final void resolve(final Serializable serializable) {
        // Called from reply 7 when a target was given. The page number arrives as reply 11 after
        // request code 19.
        onLoadStart();

        loadStatus = LoadStatus.RESOLVING;
        target = serializable;

        pendingTask = new MessageFuture<Serializable, Integer>(serializable);
        pendingTask.postMessage(handler.obtainMessage(11, pendingTask));
        operator.sendObject(19, pendingTask);
    }

    /**
     *  Layout of the pages shown in the view.
     */
    public final class PageLayout {
        /**
         * scale converts content units to view units, so viewSize divided by scale gives the
         * visible extent in content units.
         */
        public float scale;
        /**
         * These are the scroll offsets in content coordinates, compared against sheet offsets in
         * the handler.
         */
        public int offsetX, offsetY;
        public PageView.ScrollDirection pageOrientation;
        public IntSize size;

        /**
         * Every orientation other than VERTICAL counts as horizontal, and a null pageOrientation
         * throws NullPointerException in the switch.
         */
        public final boolean isVertical() {
            switch (pageOrientation) {
            case VERTICAL:
                return true;
            default:
                return false;
            }
        }
    }

    /**
     * Handles searches.
     */
    public final SearchController searchListener = new SearchController() {

        @Override
        public final void search(
                final String query, final int sessionId, final Set<SearchController.SearchOption> option) {
            // A null query is rejected. Null or empty options become an immutable empty set, and
            // otherwise EnumSet.copyOf takes a copy, so later changes to the caller's set do not
            // reach the queued query.
            if (query == null) throw new NullPointerException();
            Set<SearchController.SearchOption> options;
            if (option == null || option.isEmpty()) {
                options = Collections.emptySet();
            } else {
                options = EnumSet.copyOf(option);
            }
            operator.sendObject(26,
                    new SearchQuery(query, sessionId, options));
        }

        @Override
        public final void cancel() {
            // Sends code 27 with no payload.
            operator.sendEmptyMessage(27);
        }

        @Override
        public final void stop() {
            // Sends code 28 with no payload.
            operator.sendEmptyMessage(28);
        }

        @Override
        public final void reset() {
            // Sends code 29 with no payload.
            operator.sendEmptyMessage(29);
        }

        @Override
        public final void setResultReceiver(final SearchController.SearchResultReceiver receiver) {
            // The receiver is used by handler case 12, and while it is null, results are dropped.
            resultReceiver = receiver;
        }
    };
}

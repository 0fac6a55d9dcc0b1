/*
 * Adapts an EpubLayout to the ViewerModel and SearchController interfaces across two threads. Each
 * query from the viewer is wrapped in a MessageFuture and posted to a DataHandler on the data
 * Looper, which calls the layout and sets the result while the calling thread blocks in await. In
 * the other direction, the layout and its prefetcher report to a CallbackHandler, which reposts
 * each event onto the callback Looper and hands it to the current listener or search receiver
 * there. sheetCache holds a copy of the layout's page list, refreshed before page-added and
 * model-changed events are posted, so getBookInfo answers without a round trip.
 */
package com.talbeza.android.nfbookreader.epub;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.MessageFuture;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageRange;
import com.talbeza.android.nfbookreader.SearchController;
import com.talbeza.android.nfbookreader.SearchQuery;
import com.talbeza.android.nfbookreader.render.FullscreenListener;
import com.talbeza.android.nfbookreader.render.PageProvider;
import com.talbeza.android.nfbookreader.render.ViewerModel;
import com.talbeza.android.nfbookreader.render.SheetController.PageLayout;
import com.talbeza.util.epub.Book;
import com.talbeza.util.epub.Book.NavItem;
import com.talbeza.util.epub.Book.NavList;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * {@link EpubLayout}のViewer側のインターフェースの実装。Viewerからの{@link
 * PageProvider}等の要求をデータ側のLooperで処理し、結果をViewer側のLooperで通知する。
 */
final class EpubReaderBridge extends ViewerModel implements SearchController {

    /**
     * The bridge serves as its own SearchController, so search calls made through the returned
     * object go to the data Looper like other requests.
     */
    @Override
    public final SearchController getBookmarks() {
        return this;
    }

    private final Book book;

    /**
     * Handler on the data Looper; requests that must run against the layout are posted through it
     * and handled one at a time in posting order.
     */
    private final DataHandler dataHandler;
    final EpubLayout data;

    /**
     * Copy of data.pageList for callers on other threads; onPageAdded and onModelChanged refresh
     * it before posting, so a listener notified of a change already sees the new range through
     * getBookInfo.
     */
    final PageRange.MutablePageRange sheetCache;

    /**
     * Receives search results; read on the callback Looper when a search-finished message is
     * handled.
     */
    SearchResultReceiver resultReceiver = null;

    public EpubReaderBridge(EpubLayout data, Book book, Looper callbackLooper, Looper dataLooper) {
        dataHandler = new DataHandler(dataLooper);
        this.data = data;
        this.sheetCache = new PageRange.MutablePageRange();
        this.book = book;
        // Seeded here so getBookInfo has the layout's current range before any callback arrives.
        sheetCache.copyFrom(data.pageList);
        // One handler is both the layout's listener and the prefetcher's result receiver, so page
        // events and search results share one queue on the callback Looper.
        CallbackHandler callarbackHandler = new CallbackHandler(callbackLooper);
        data.listener = callarbackHandler;
        data.prefetcher.setResultReceiver(callarbackHandler);
    }

    @Override
    public final PageProvider getPageAt(int pageNo) {
        // Blocks until the data Looper has run data.getPageAt, so this must not be called on the
        // data Looper's own thread, where the message could never be handled; the same holds for
        // getPagesFor, getPageFor and indexOf.
        MessageFuture<Integer, PageProvider> future = new MessageFuture<>(pageNo);
        dataHandler.sendMessage(MSG_SHEET_FOR_NO, future);
        return await(future);
    }

    @Override
    public final PageProvider[] getPagesFor(PageLayout position) {
        // Same round trip as getPageAt, resolving a layout position to every page it covers
        // through data.getPagesFor.
        MessageFuture<PageLayout, PageProvider[]> future = new MessageFuture<>(position);
        dataHandler.sendMessage(MSG_SHEETS_FOR_SCROLL_OFFSET, future);
        return await(future);
    }

    @Override
    public final PageProvider getPageFor(PageLayout position) {
        // Resolves a layout position to a single page through data.getPageFor on the data Looper.
        MessageFuture<PageLayout, PageProvider> future = new MessageFuture<>(position);
        dataHandler.sendMessage(MSG_SHEET_FOR_SCROLL_OFFSET, future);
        return await(future);
    }

    @Override
    public final int indexOf(Serializable reference) {
        // Integer.MIN_VALUE is returned when the reference is null or cannot be converted;
        // getVisiblePages uses the same value as the page number of each entry it builds.
        int result = Integer.MIN_VALUE;
        if (reference != null) {
            // Integer references go to the data side unchanged; anything else is converted with
            // EpubUtils.toUri first.
            if (!(reference instanceof Integer)) {
                if (reference.toString().startsWith("epubcfi")) {
                    // フラグメントとしてのCFIとして扱う
                    reference = "#" + reference;
                }
                // Example: epubcfi(/6/4) is passed on as #epubcfi(/6/4).
                reference = EpubUtils.toUri(reference);
                if (reference == null) {
                    return result;
                }
            }

            // If the layout cannot resolve the reference yet, the future is queued in pendingLoads
            // without a result and this call keeps blocking until one is set.
            MessageFuture<Serializable, Integer> future = new MessageFuture<>(reference);
            dataHandler.sendMessage(MSG_PAGE_NO_FOR_REFERENCE, future);
            result = await(future);
        }
        return result;
    }


    @Override
    public final List<ContentReference> getChapters() {
        // Read directly from the layout on the calling thread, unlike the page queries that go
        // through the data Looper; hasPages and getSpreadLayout do the same.
        return (data == null) ? null : data.manifestItems;
    }

    @Override
    public final boolean hasPages() {
        return data.preloaded;
    }

    @Override
    public final PageRange getBookInfo() {
        // Returns the live cached object, so its contents change whenever a page-added or
        // model-changed callback refreshes it.
        return sheetCache;
    }

    @Override
    public final PageProgressionDirection getSpreadLayout() {
        return data.direction;
    }

    @Override
    public final List<CaptionedPageReference> getVisiblePages() {
        if (book == null) {
            return Collections.emptyList();
        }
        // Entries come from the nav list of type toc, or from book.getNavItems() when there is no
        // such list; hidden items are skipped.
        NavList toc = book.getNavListByType("toc");
        NavItem[] tocItems;
        if (toc == null) {
            tocItems = book.getNavItems();
        } else {
            tocItems = toc.getItems();
        }
        List<CaptionedPageReference> results = new ArrayList<>(tocItems.length);
        for(NavItem item : tocItems) {
            if (item.isHidden()) {
                continue;
            }
            URI uri = item.getHref();
            String caption = item.getTitle();
            // No page number is looked up here; each entry carries Integer.MIN_VALUE along with
            // its href and title.
            CaptionedPageReference reference = new CaptionedPageReference(Integer.MIN_VALUE, uri, caption);
            results.add(reference);
        }
        return results;
    }

    // Viewerに結果を伝えるためのコールバックMessage
    private static final int MSG_NEW_SHEET_ADDED = 1;
    /**
     * These codes overlap the data-side codes below; that is harmless because each handler only
     * receives messages posted to itself.
     */
    private static final int MSG_PAGE_COUNT_FIXED = 2;
    private static final int MSG_SHEET_CONTENT_CHANGED = 3;
    private static final int MSG_SEARCH_FINISHED = 4;
    private static final int MSG_HIGHLIGHT_TAPPED = 5;
    private static final int MSG_SHOW_CUSTOM_VIEW = 6;
    private static final int MSG_HIDE_CUSTOM_VIEW = 7;

    // Message.whatがMSG_*のMessageをlooper上で処理し、MessageのobjをArgumentとするModelListenerメソッドをViewer側のスレッドで呼び出す
    private final class CallbackHandler extends Handler implements ViewerModel.ViewerModelListener, SearchResultReceiver {

        public CallbackHandler(Looper looper) { super(looper); }

        /**
         * The callback methods run on whichever thread the layout or prefetcher calls them from;
         * each only packs the event into a Message, and the listener is called later on the
         * callback Looper.
         */
        @Override
        public final void onPageAdded(ViewerModel source, PageProvider page) {
            // Refreshed before posting, so the cache already includes the new page when the
            // listener runs.
            sheetCache.copyFrom(data.pageList);
            obtainMessage(MSG_NEW_SHEET_ADDED, page).sendToTarget();
        }

        @Override
        public final void onModelChanged(ViewerModel source) {
            sheetCache.copyFrom(data.pageList);
            sendEmptyMessage(MSG_PAGE_COUNT_FIXED);
        }

        @Override
        public final void onPageRemoved(final ViewerModel model, final PageProvider pages) {
            // Unlike the two events above, removal does not refresh sheetCache.
            obtainMessage(MSG_SHEET_CONTENT_CHANGED, pages).sendToTarget();
        }

        @Override
        public final void onResult(SearchResult result, int page) {
            // The page travels in arg1 and the result in obj.
            obtainMessage(MSG_SEARCH_FINISHED, page, 0, result).sendToTarget();
        }

        @Override
        public final void onError(String message) {
            // Errors are carried under MSG_HIGHLIGHT_TAPPED and reach the listener's onError.
            obtainMessage(MSG_HIGHLIGHT_TAPPED, message).sendToTarget();
        }

        @Override
        public final void onBookLoaded(final FullscreenListener.ViewHolder view) {
            obtainMessage(MSG_SHOW_CUSTOM_VIEW, view).sendToTarget();
        }

        @Override
        public final void onUpdate() {
            // No argument is carried; the listener's onUpdate takes none.
            obtainMessage(MSG_HIDE_CUSTOM_VIEW).sendToTarget();
        }

        @Override @SuppressWarnings("unchecked")
        public final void handleMessage(Message msg) {
            // The listener is read when the message is handled, not when it was posted; while it
            // is null every pending event is dropped, including search results meant for
            // resultReceiver.
            ViewerModelListener listener = EpubReaderBridge.this.listener;
            if (listener == null) {
                return;
            }
            ViewerModel m = EpubReaderBridge.this;
            switch(msg.what) {
                case MSG_NEW_SHEET_ADDED:
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_NEW_SHEET_ADDED)");
                    DebugLog.debugDetail();
                    listener.onPageAdded(m, (PageProvider) msg.obj);
                    break;

                case MSG_PAGE_COUNT_FIXED:
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_PAGE_COUNT_FIXED)");
                    DebugLog.debugDetail();
                    listener.onModelChanged(m);
                    break;

                case MSG_SHEET_CONTENT_CHANGED:
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_SHEET_CONTENT_CHANGED)");
                    DebugLog.debugDetail();
                    listener.onPageRemoved(m, (PageProvider) msg.obj);
                    break;

                case MSG_SEARCH_FINISHED:
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_SEARCH_FINISHED)");
                    DebugLog.debugDetail();
                    // Search results go to resultReceiver rather than the listener, with the page
                    // taken from arg1.
                    resultReceiver.onResult((SearchResult) msg.obj, msg.arg1);
                    break;

                case MSG_HIGHLIGHT_TAPPED:
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_HIGHLIGHT_TAPPED)");
                    DebugLog.debugDetail();
                    listener.onError((String) msg.obj);
                    break;

                case MSG_SHOW_CUSTOM_VIEW:
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_SHOW_CUSTOM_VIEW)");
                    DebugLog.debugDetail();
                    listener.onBookLoaded((FullscreenListener.ViewHolder) msg.obj);
                    break;
                case MSG_HIDE_CUSTOM_VIEW:
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_HIDE_CUSTOM_VIEW)");
                    DebugLog.debugDetail();
                    listener.onUpdate();
                    break;

                default:
                    break;
            }
        }
    }

    // EpubLayoutを直接操作し、MessageFutureに結果を設定し、ModelからViewerへ返す。
    private static final int MSG_SHEET_FOR_NO = 1;
    private static final int MSG_PAGE_NO_FOR_REFERENCE = 2;
    private static final int MSG_SEARCH_START = 3;
    private static final int MSG_SEARCH_NEXT = 4;
    private static final int MSG_SEARCH_PREVIOUS = 5;
    private static final int MSG_SEARCH_END = 6;
    private static final int MSG_CLOSE = 7;
    private static final int MSG_SHEET_FOR_SCROLL_OFFSET = 8;
    private static final int MSG_SHEETS_FOR_SCROLL_OFFSET = 9;

    /**
     * Runs on the data Looper, where this class calls into the layout for page lookups, reference
     * resolution, search control and closing; request messages carry a MessageFuture whose result
     * the waiting caller picks up.
     */
    private final class DataHandler extends Handler {
        public DataHandler(Looper looper) { super(looper); }

        @Override @SuppressWarnings("unchecked")
        public final void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_SHEET_FOR_NO: {
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_SHEET_FOR_NO)");
                    DebugLog.debugDetail();
                    // The payload is the requested page number; whatever data.getPageAt returns is
                    // handed back as is.
                    MessageFuture<Integer, PageProvider> future = (MessageFuture<Integer, PageProvider>) msg.obj;
                    Integer pageNo = future.payload;
                    PageProvider sz = data.getPageAt(pageNo);
                    future.setResult(sz);
                    break;
                }
                case MSG_PAGE_NO_FOR_REFERENCE: {
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_PAGE_NO_FOR_REFERENCE)");
                    DebugLog.debugDetail();
                    MessageFuture<Serializable, Integer> future = (MessageFuture<Serializable, Integer>) msg.obj;
                    // tryResolve returns false when the reference cannot be answered yet; the
                    // future is then kept in pendingLoads with no result, so the caller waiting in
                    // indexOf stays blocked until it is set.
                    if (!data.tryResolve(future)) {
                        data.pendingLoads.add(future);
                    }
                    break;
                }
                case MSG_SEARCH_START: {
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_SEARCH_START)");
                    DebugLog.debugDetail();
                    SearchQuery query = (SearchQuery) msg.obj;
                    // Starts the prefetcher's search from query.page with the given options;
                    // results return through the CallbackHandler set as its receiver in the
                    // constructor.
                    data.prefetcher.search(query.text, query.page, query.options);
                    break;
                }
                case MSG_SEARCH_NEXT: {
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_SEARCH_NEXT)");
                    DebugLog.debugDetail();
                    // cancel() posts MSG_SEARCH_NEXT, so this case cancels the prefetcher's
                    // search.
                    data.prefetcher.cancel();
                    break;
                }
                case MSG_SEARCH_PREVIOUS: {
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_SEARCH_PREVIOUS)");
                    DebugLog.debugDetail();
                    // reset() posts MSG_SEARCH_PREVIOUS, so this case resets the prefetcher.
                    data.prefetcher.reset();
                    break;
                }
                case MSG_SEARCH_END: {
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_SEARCH_END)");
                    DebugLog.debugDetail();
                    data.prefetcher.stop();
                    break;
                }
                case MSG_CLOSE: {
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_CLOSE)");
                    DebugLog.debugDetail();
                    // Set on the data Looper, so the flag changes only after any requests queued
                    // before release() have run.
                    data.complete = true;
                    break;
                }
                case MSG_SHEET_FOR_SCROLL_OFFSET: {
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_SHEET_FOR_SCROLL_OFFSET)");
                    DebugLog.debugDetail();
                    MessageFuture<PageLayout, PageProvider> future = (MessageFuture<PageLayout, PageProvider>) msg.obj;
                    PageLayout offset = future.payload;
                    PageProvider sz = data.getPageFor(offset);
                    future.setResult(sz);
                    break;
                }
                case MSG_SHEETS_FOR_SCROLL_OFFSET: {
                    new StringBuilder().append(this.getClass().getSimpleName()).append(":handleMessage(MSG_SHEETS_FOR_SCROLL_OFFSET)");
                    DebugLog.debugDetail();
                    MessageFuture<PageLayout, PageProvider[]> future = (MessageFuture<PageLayout, PageProvider[]>) msg.obj;
                    PageLayout offset = future.payload;
                    PageProvider[] pages = data.getPagesFor(offset);
                    future.setResult(pages);
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * Posts a message whose obj is arg; used for both futures and search queries.
         */
        public final void sendMessage(int what, Object arg) {
            obtainMessage(what, arg).sendToTarget();
        }
    }

    /**
     * Waits for the result set on the data Looper; an ExecutionException is rethrown as an
     * unchecked AssertionError, so the viewer-facing methods declare no checked exceptions.
     */
    private static <R> R await(MessageFuture<?, R> future) {
        try {
            return future.getUninterruptibly();
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final void setResultReceiver(SearchResultReceiver receiver) {
        // Must be set before a search result is dispatched, since the callback Looper reads it
        // then.
        resultReceiver = receiver;
    }

    @Override
    public final void search(String query, int index, Set<SearchController.SearchOption> options) {
        // The three arguments are bundled so one message carries them; the data side reads text,
        // page and options back out.
        SearchQuery queryObject = new SearchQuery(query, index, options);
        dataHandler.sendMessage(MSG_SEARCH_START, queryObject);
    }

    @Override
    public final void cancel() {
        // This and the other search controls post without waiting and run on the data Looper after
        // any messages already queued.
        dataHandler.sendEmptyMessage(MSG_SEARCH_NEXT);
    }

    @Override
    public final void reset() {
        dataHandler.sendEmptyMessage(MSG_SEARCH_PREVIOUS);
    }

    @Override
    public final void stop() {
        dataHandler.sendEmptyMessage(MSG_SEARCH_END);
    }

    @Override
    public final void release() {
        // Returns at once; the layout is marked complete only when the data Looper reaches this
        // message.
        dataHandler.sendEmptyMessage(MSG_CLOSE);
    }
}

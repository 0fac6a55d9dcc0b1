/*
 * Keeps an ordered list of sheets and grows it from both ends. At the head, pages are paired
 * through pendingVerso; at the tail, through pendingRecto. Each completed pair becomes one sheet
 * from the factory's createSpread, and a SPREAD page becomes a sheet on its own. The optional
 * listener is told about every added sheet. The built list answers page-range queries, reports the
 * scroll extent in each axis from the last sheet's position and size, finds the sheet under a
 * point, and finds the sheets overlapping a horizontal window, caching that result until a window
 * falls outside it.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Rect;

import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageRange;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public final class PageSequence<P extends AbstractPageView> implements PageRange, Iterable<PageProvider> {
    /**
     * Sheets in list order; the head grows through prependSheet and the tail through appendSheet.
     */
    public final LinkedList<PageProvider> pages;
    public final PageFactory<? super P> sheetFactory;
    /**
     * Page held by addPage after a RECTO call until the next VERSO call pairs it or flushHead
     * emits it alone.
     */
    public P pendingVerso;
    /**
     * Page held by addPageAtTail after a VERSO call until the next RECTO call pairs it or
     * flushTail emits it alone.
     */
    public P pendingRecto;
    /**
     * Once true, prependSheet throws IllegalStateException, so every head-adding method fails.
     */
    public boolean headFinalized;
    /**
     * Once true, appendSheet throws IllegalStateException, so every tail-adding method fails.
     */
    public boolean tailFinalized;
    /**
     * When false, preloadEnd and cacheEnd return 0 instead of the last sheet's far edge.
     */
    public boolean scrollable;
    public SheetListener<P> listener;
    /**
     * Last non-empty result of getSheetsForScrollOffset, reused while a later window still lies
     * inside it; null means nothing can be reused.
     */
    public ArrayList<PageProvider> cachedSheets;
    /**
     * Last values computed by cacheEnd and preloadEnd respectively.
     */
    private int maxScrollX;
    private int maxScrollY;

    public static interface SheetListener<P extends AbstractPageView> extends EventListener {
        public void onSheetAdded(PageProvider sheet);
    }

    public PageSequence(PageFactory<? super P> sheetFactory) {
        super();
        this.pages = new LinkedList<PageProvider>();
        this.pendingVerso = null;
        this.pendingRecto = null;
        this.headFinalized = false;
        this.tailFinalized = false;
        this.scrollable = false;
        this.listener = null;
        this.cachedSheets = null;
        this.maxScrollY = 0;
        this.sheetFactory = sheetFactory;
    }

    @Override
    public final boolean isFirstLoaded() {
        return this.headFinalized;
    }

    @Override
    public final boolean isLastLoaded() {
        return this.tailFinalized;
    }

    @Override
    public final boolean isAllLoaded() {
        return this.headFinalized && this.tailFinalized;
    }

    /**
     * Both page bounds return Integer.MIN_VALUE for an empty sequence, so callers must test for it
     * before doing arithmetic with the result.
     */
    @Override
    public final int firstPage() {
        return (this.pages.isEmpty()) ? Integer.MIN_VALUE : this.pages.getFirst().getFirstPage();
    }

    @Override
    public final int lastPage() {
        return (this.pages.isEmpty()) ? Integer.MIN_VALUE : this.pages.getLast().getLastPage();
    }

    @Override
    public final int preloadStart() {
        // Scrolling starts at 0 as soon as any sheet exists.
        return (this.pages.isEmpty()) ? Integer.MIN_VALUE : 0;
    }

    @Override
    public final int preloadEnd() {
        if (this.pages.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        // The vertical extent is the last sheet's currentIndex plus its height, e.g. 4000 plus 800
        // gives 4800. The value is also stored in maxScrollY; non-scrollable sequences store and
        // return 0.
        if (this.scrollable) {
            this.maxScrollY = 0;
            PageProvider lastSheet = this.pages.getLast();
            int scrollEnd = lastSheet.currentIndex;
            scrollEnd += lastSheet.getPageSize().height;
            this.maxScrollY = scrollEnd;

            new StringBuilder("getMaxScrollOffset() = ").append(this.maxScrollY);
            DebugLog.debugDetail();
        } else {
            this.maxScrollY = 0;
        }

        return this.maxScrollY;
    }

    @Override
    public final int cacheStart() {
        return (this.pages.isEmpty()) ? Integer.MIN_VALUE : 0;
    }

    @Override
    public final int cacheEnd() {
        if (this.pages.isEmpty()) {
            return Integer.MIN_VALUE;
        }
        // The horizontal extent is the last sheet's pageCount plus its width, e.g. 3000 plus 1000
        // gives 4000, stored in maxScrollX.
        if (this.scrollable) {
            this.maxScrollX = 0;
            PageProvider lastSheet = this.pages.getLast();
            int scrollEnd = lastSheet.pageCount;
            scrollEnd += lastSheet.getPageSize().width;
            this.maxScrollX = scrollEnd;

            new StringBuilder("getMaxScrollOffset() = ").append(this.maxScrollX);
            DebugLog.debugDetail();
        } else {
            this.maxScrollX = 0;
        }
        return this.maxScrollX;
    }

    @Override  // com.talbeza.android.nfbookreader.PageRange
    public final int pageCount() {
        // Counts inclusive page numbers, e.g. pages 4 to 9 give 6; an empty list gives 0 rather
        // than doing arithmetic on the MIN_VALUE sentinels.
        return (this.pages.isEmpty()) ? 0 : (this.lastPage() - this.firstPage()) + 1;
    }

    /**
     * Returns the sheets overlapping a window twice as wide as sheetSize that starts half a sheet
     * before scrollOffset, with sheets placed horizontally by their pageCount field. Returns null
     * when none overlaps. Example: width 1000 and offset 3000 give a window from 2500 to 4500,
     * centred at 3500.
     */
    public final PageProvider[] getSheetsForScrollOffset(int scrollOffset, IntSize sheetSize) {
        int windowSize = sheetSize.width * 2; // window size
        int windowStart = scrollOffset - sheetSize.width / 2; // window start
        int windowCenter = windowStart + windowSize / 2; // window center
        int windowEnd = windowStart + windowSize; // window end

        // The cache is reused only if it covers the whole window. Its first sheet must start at or
        // before windowStart, and its last sheet's final column (pageCount plus width minus 1)
        // must reach windowEnd; otherwise the cache is dropped and the list rebuilt.
        if (this.cachedSheets != null) {
            PageProvider firstCachedSheet = this.cachedSheets.get(0);
            PageProvider lastCachedSheet = this.cachedSheets.get(this.cachedSheets.size() - 1);
            int cachedStart = firstCachedSheet.pageCount;
            int cachedEnd = lastCachedSheet.pageCount + lastCachedSheet.getPageSize().width - 1;
            if (cachedStart > windowStart || cachedEnd < windowEnd) {
                this.cachedSheets = null;
            } else {
                int cachedFirstPage = this.cachedSheets.get(0).getFirstPage();
                int cachedLastPage = this.cachedSheets.get(this.cachedSheets.size() - 1).getLastPage();
                new StringBuilder("getSheetsForScrollOffset(cache) page ").append(cachedFirstPage).append("-").append(cachedLastPage);
                DebugLog.debugDetail();
                // A new array is returned on each call, so callers cannot change the cached list
                // through it.
                return this.cachedSheets.toArray(new PageProvider[0]);
            }
        }

        ArrayList<PageProvider> visibleSheets = new ArrayList<PageProvider>();
        int sheetDistance = 0;
        Iterator<PageProvider> iterator = this.pages.iterator();
        while (iterator.hasNext()) {
            PageProvider sheet = iterator.next();
            int sheetWidth = sheet.getPageSize().width;
            // A sheet is kept when its centre is closer to the window centre than half its width
            // plus half the window, i.e. the spans strictly overlap. Example: a sheet at 2000 with
            // width 1000 has centre 2500; the distance 1000 is below 1500, so the sheet is kept.
            sheetDistance = Math.abs(windowCenter - (sheet.pageCount + sheetWidth / 2));
            if (sheetDistance < sheetWidth / 2 + windowSize / 2) {
                visibleSheets.add(sheet);
            }

            // The scan assumes the list is ordered by position and stops at the first sheet
            // starting past the window end, after that sheet has been tested.
            if (windowEnd < sheet.pageCount) {
                break;
            }
        }

        // With no overlap, an error is logged and null returned; cachedSheets keeps whatever the
        // cache check left in it.
        if (visibleSheets.isEmpty()) {
            DebugLog.logError("getSheetsForScrollOffset() invalid  scrollOffset " + windowStart);
            return null;
        }

        // Only non-empty lists are stored here, which the get(0) calls in the cache check depend
        // on.
        this.cachedSheets = visibleSheets;

        int firstPage = visibleSheets.get(0).getFirstPage();
        int lastPage = visibleSheets.get(this.cachedSheets.size() - 1).getLastPage();
        new StringBuilder("getSheetsForScrollOffset() page ").append(firstPage).append("-").append(lastPage);
        DebugLog.debugDetail();
        return visibleSheets.toArray(new PageProvider[0]);
    }

    /**
     * Returns the first sheet whose rectangle, at (pageCount, currentIndex) with the sheet's size,
     * contains the point, or null. Coordinates beyond the last sheet's origin are clamped to that
     * origin, so points past the end resolve to the last sheet; points before the first sheet are
     * not clamped. The list must be non-empty, because LinkedList.getLast throws
     * NoSuchElementException otherwise.
     */
    public final PageProvider getSheetAt(int x, int y) {
        int lastX = this.pages.getLast().pageCount;
        int lastY = this.pages.getLast().currentIndex;
        if (x > lastX) {
            x = lastX;
        }
        if (y > lastY) {
            y = lastY;
        }
        Iterator<PageProvider> iterator = this.pages.iterator();
        while (iterator.hasNext()) {
            PageProvider sheet = iterator.next();
            Rect sheetBounds = new Rect(sheet.pageCount, sheet.currentIndex, sheet.pageCount + sheet.getPageSize().width, sheet.currentIndex + sheet.getPageSize().height);

            // Rect.contains includes the left and top edges but not the right and bottom ones, so
            // a point on a shared edge belongs to the sheet that starts there.
            if (sheetBounds.contains(x, y)) {

                return sheet;

            }
        }

        return null;

    }
    /**
     * Each sheet built here is prepended, landing before those already present. A RECTO first
     * flushes any held page and is then held in pendingVerso; the next VERSO becomes one sheet
     * with it through createSheet(page, pendingVerso). A VERSO with nothing held still makes a
     * sheet, with null as the second page. A SPREAD flushes the held page and becomes a sheet
     * alone. Other sides are ignored.
     */
    public final void addPage(P page, PageSide side) {
        switch (side) {
            case VERSO:
                this.prependSheet(this.createSheet(page, this.pendingVerso));
                this.pendingVerso = null;
                break;
            case RECTO:
                this.flushHead();
                this.pendingVerso = page;
                break;
            case SPREAD:
                this.flushHead();
                this.prependSheet(this.sheetFactory.createPage(page));
                break;
            default:
                break;
        }

    }
    /**
     * Emits a held head page as a sheet with a null verso and that page as recto, then clears it;
     * does nothing when no page is held.
     */
    public final void flushHead() {
        if (this.pendingVerso != null) {
            this.prependSheet(this.createSheet(null, this.pendingVerso));
            this.pendingVerso = null;
        }
    }

    /**
     * The listener is notified only after the sheet is in the list, so it can already find the
     * sheet through pages.
     */
    public final void prependSheet(PageProvider sheet) {
        if(this.headFinalized) {
            throw new IllegalStateException("finalizeHead has been called");
        }
        this.pages.addFirst(sheet);
        if(this.listener != null) {
            this.listener.onSheetAdded(sheet);
        }
    }

    /**
     * Works like addPage, but at the tail. A VERSO flushes any held page and is kept in
     * pendingRecto; the next RECTO is appended as one sheet with it as verso. A RECTO with nothing
     * held gets a null verso. A SPREAD flushes and is appended alone.
     */
    public final void addPageAtTail(P page, PageSide side) {
        switch (side) {
            case VERSO:
                this.flushTail();
                this.pendingRecto = page;
                break;
            case RECTO:
                this.appendSheet(this.createSheet(this.pendingRecto, page));
                this.pendingRecto = null;
                break;
            case SPREAD:
                this.flushTail();
                this.appendSheet(this.sheetFactory.createPage(page));
                break;
        }

    }
    /**
     * Emits a held tail page as a sheet with that page as verso and a null recto, then clears it.
     */
    public final void flushTail() {
        if (this.pendingRecto != null) {
            this.appendSheet(this.createSheet(this.pendingRecto, null));
            this.pendingRecto = null;
        }
    }

    /**
     * Throws once tailFinalized is set; otherwise appends the sheet and notifies the listener
     * after insertion.
     */
    private void appendSheet(PageProvider sheet) {
        if(this.tailFinalized) {
            throw new IllegalStateException("finalizeTail has been called");
        }
        this.pages.addLast(sheet);

        if(this.listener != null) {
            this.listener.onSheetAdded(sheet);
        }

    }

    /**
     * The argument order is verso then recto, as the factory's createSpread receives them.
     */
    private PageProvider createSheet(P verso, P recto) {
        return this.sheetFactory.createSpread(verso, recto);
    }

    @Override
    public final Iterator<PageProvider> iterator() {
        return this.pages.iterator();
    }


}

/*
 * Arranges the pages of a book's chapters into one page sequence and answers the viewer's page,
 * sheet and chapter queries against it. Chapters arrive through addSection, which stores the
 * chapter cache, feeds its renderers into the sequence under a page cap, asks the loader to
 * prefetch around the current chapter and retries queued navigation requests. Those requests carry
 * a URI (perhaps with an epubcfi fragment) or a chapter index, and wait in pendingLoads until
 * their chapter is cached or the whole sequence is loaded. Finalizing either end of the sequence
 * lays sheets out along the scroll axis and notifies the listener, and events from chapter caches
 * and renderers are forwarded to that same listener.
 */
package com.talbeza.android.nfbookreader.epub;

import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.Consumer;
import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.MessageFuture;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageRange;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.SearchController;
import com.talbeza.android.nfbookreader.Step;
import com.talbeza.android.nfbookreader.scroll.IdGenerator;
import com.talbeza.android.nfbookreader.render.FullscreenListener;
import com.talbeza.android.nfbookreader.render.PageFactory;
import com.talbeza.android.nfbookreader.render.PageProvider;
import com.talbeza.android.nfbookreader.render.PageSequence;
import com.talbeza.android.nfbookreader.render.PageSide;
import com.talbeza.android.nfbookreader.render.SheetController;
import com.talbeza.android.nfbookreader.render.ViewerModel;
import com.talbeza.util.epub.cfi.CFISyntaxException;
import com.talbeza.util.epub.cfi.CfiParser;
import com.talbeza.util.epub.cfi.CfiStep;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/* package */ final class EpubLayout extends ViewerModel implements TextSearcher.SearchFinder, EpubPageCache.Host {
    /**
     * Chapter references in spine order; a navigation target must appear here before the loaded
     * chapters are searched.
     */
    final List<ContentReference> manifestItems;
    final PageSequence<EpubPageRenderer> pageList;
    private final RenderManager loader;
    /**
     * Chapter caches in the order addSection received them, used for page lookup, neighbour steps,
     * integer navigation and prefetch.
     */
    final List<EpubPageCache> chapters;
    final PageProgressionDirection direction;
    /**
     * Cap on the number of pages the sequence may hold, pending halves included; a non-positive
     * limit passed in becomes Integer.MAX_VALUE.
     */
    private final int maxPageCount;
    /**
     * Navigation requests that could not be answered yet; processPending retries them after each
     * new chapter and once the sequence is fully loaded.
     */
    final List<MessageFuture<Serializable, Integer>> pendingLoads = new ArrayList<>();
    final TextSearcher prefetcher;
    private IdGenerator settings;
    /**
     * Chapter that prefetching centres on; while null or absent from chapters, prefetchAround does
     * nothing.
     */
    private EpubPageCache currentSpine;
    /* package */ PageView.ScrollDirection pageDirection = null;
    /* package */ boolean complete;
    /* package */ boolean preloaded = false;

    public EpubLayout(PageProgressionDirection pageProgressionDirection,
                      List<ContentReference> manifests, int pageLimit,
                      RenderManager epubLoader, boolean imageEnlargement) {
        this(pageProgressionDirection, manifests, pageLimit, epubLoader, imageEnlargement, false);
    }

    public EpubLayout(PageProgressionDirection pageProgressionDirection,
                      List<ContentReference> manifests, int pageLimit,
                      RenderManager epubLoader, boolean imageEnlargement, boolean preloaded) {
        // A zero or negative limit means no limit.
        if(pageLimit <= 0) {
            pageLimit = Integer.MAX_VALUE;
        }
        direction = pageProgressionDirection;
        boolean horizontal;
        // Left-to-right and top-to-bottom books count as horizontal, right-to-left as not; any
        // other direction throws AssertionError.
        switch (pageProgressionDirection) {
            case LEFT_TO_RIGHT:
            case TOP_TO_BOTTOM:
                horizontal = true;
                break;
            case RIGHT_TO_LEFT:
                horizontal = false;
                break;
            default:
                throw new AssertionError();
        }
        PageFactory.DefaultPageFactory pageFactory = new PageFactory.DefaultPageFactory(horizontal, imageEnlargement);
        pageList = new PageSequence<>(new SelectionResetFilter(pageFactory));
        manifestItems = manifests;
        chapters = new ArrayList<>(manifestItems.size());
        maxPageCount = pageLimit;
        loader = epubLoader;
        prefetcher = new TextSearcher(this);
        settings = IdGenerator.getInstance();
        // Sheet additions reach the viewer listener only if one is set at the moment the sheet is
        // added.
        pageList.listener = new PageSequence.SheetListener<EpubPageRenderer>() {
            @Override
            public final void onSheetAdded(PageProvider page) {
                if (listener != null) {
                    listener.onPageAdded(EpubLayout.this, page);
                }
            }
        };
        // A book with no chapters gets both ends finalized at once, so the sequence is complete
        // while empty.
        if (manifestItems.isEmpty()) {
            updateLayout(true, true);
        }
        this.preloaded = preloaded;
    }

    @Override
    public final int getFirstPageIndex() {
        // Integer.MIN_VALUE stands for an unknown first page until the head of the sequence has
        // been finalized.
        return (pageList.headFinalized) ? pageList.firstPage() : Integer.MIN_VALUE;
    }

    @Override
    public final SearchController getBookmarks() {
        return prefetcher;
    }

    @Override
    public final PageProvider getPageAt(int pageIndex) {
        PageSequence<EpubPageRenderer> pl = pageList;
        if (pageIndex == Integer.MIN_VALUE) {
            return null;
        }
        // Scans from the nearer end of the range. With pages 0 to 99, index 40 is at most 49, so
        // the scan runs forward and stops at the first sheet whose last page reaches 40; if that
        // sheet starts after 40 the index falls in a gap and null is returned. The backward scan
        // is the mirror case.
        if (pageIndex <= (pl.firstPage() + pl.lastPage()) / 2) {
            for (ListIterator<PageProvider> it = pl.pages.listIterator(); it.hasNext(); ) {
                PageProvider sheet = it.next();
                if (pageIndex <= sheet.getLastPage()) {
                    if (pageIndex >= sheet.getFirstPage()) {
                        return sheet;
                    } else {
                        return null;
                    }
                }
            }
        } else {
            for (ListIterator<PageProvider> it = pl.pages.listIterator(pl.pages.size());
                 it.hasPrevious(); ) {
                PageProvider sheet = it.previous();
                if (pageIndex >= sheet.getFirstPage()) {
                    if (pageIndex <= sheet.getLastPage()) {
                        return sheet;
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public final PageProvider[] getPagesFor(SheetController.PageLayout layout) {
        PageSequence<EpubPageRenderer> pl = pageList;
        if (layout.isVertical()) {
            // The window is twice the view height, starting half a view above the offset and
            // clamped at 0. With height 1000 and offset 3000 this gives top 2500, centre 3500,
            // bottom 4500; offset 300 gives top 0 (clamped from -200) and bottom 2000.
            int scrollOffset = layout.offsetY;
            IntSize viewSize = layout.size;
            int range = viewSize.height * 2;
            int top = scrollOffset - viewSize.height / 2;
            if (top < 0) {
                top = 0;
            }
            int center = top + range / 2;
            int bottom = top + range;
            // Reuse the previous result while it still covers the requested range
            if (pl.cachedSheets != null) {
                PageProvider firstSheet = pl.cachedSheets.get(0);
                PageProvider lastSheet = pl.cachedSheets.get(pl.cachedSheets.size() - 1);
                int cachedTop = firstSheet.currentIndex;
                int lastTop = lastSheet.currentIndex;
                // Sheet positions in currentIndex come from applyOrientation, so the cached span
                // runs from the first sheet's top to the last pixel row of the last sheet.
                int cachedBottom = lastSheet.getPageSize().height + lastTop - 1;
                if (cachedTop <= top && cachedBottom >= bottom) {
                    int firstPage = pl.cachedSheets.get(0).getFirstPage();
                    int lastPage = pl.cachedSheets.get(pl.cachedSheets.size() - 1).getFirstPage();
                    new StringBuilder("getSheetsForScrollOffset(cache) page ").append(firstPage).append("-").append(lastPage);
                    DebugLog.debugDetail();
                    return pl.cachedSheets.toArray(new PageProvider[0]);
                }
                // The cache is dropped once it no longer covers the window, and rebuilt below.
                pl.cachedSheets = null;
            }
            ArrayList<PageProvider> sheets = new ArrayList<>();
            for (PageProvider sheet : pl.pages) {
                int height = sheet.getPageSize().height;
                // A sheet is kept when the distance between its centre and the window centre is
                // less than the two half-heights together. A sheet at 4400 with height 800 has
                // centre 4800; against centre 3500 the distance 1300 is below 400 + 1000, so it is
                // kept.
                int distance = Math.abs(center - (sheet.currentIndex + height / 2));
                int halfRange = range / 2;
                if (distance < height / 2 + halfRange) {
                    sheets.add(sheet);
                }
                // Sheets are in page order, so once one starts below the window nothing later can
                // overlap; this sheet itself was already tested above.
                if (bottom < sheet.currentIndex) {
                    break;
                }
            }
            // No overlapping sheet means the offset lies outside the laid-out pages; null is
            // returned and the cache stays empty.
            if (sheets.isEmpty()) {
                DebugLog.logError("getSheetsForScrollOffset() invalid  scrollOffset " + top);
                return null;
            }
            pl.cachedSheets = sheets;
            int firstPage = sheets.get(0).getFirstPage();
            int lastPage = sheets.get(pl.cachedSheets.size() - 1).getFirstPage();
            new StringBuilder("getSheetsForScrollOffset() page ").append(firstPage).append("-").append(lastPage);
            DebugLog.debugDetail();
            return sheets.toArray(new PageProvider[0]);
        }
        // Horizontal layouts use the sequence's own lookup by x offset.
        return pl.getSheetsForScrollOffset(layout.offsetX, layout.size);
    }

    @Override
    public final PageProvider getPageFor(SheetController.PageLayout layout) {
        PageSequence<EpubPageRenderer> pl = pageList;
        DebugLog.debugDetail();
        // Only the offset along the layout's scroll axis is used; the other coordinate is 0.
        return (layout.isVertical())
                ? pl.getSheetAt(0, layout.offsetY)
                : pl.getSheetAt(layout.offsetX, 0);
    }

    @Override
    public final List<ContentReference> getChapters() {
        return manifestItems;
    }

    @Override
    public final boolean hasPages() {
        return preloaded;
    }

    @Override
    public final PageRange getBookInfo() {
        return pageList;
    }

    @Override
    public final PageProgressionDirection getSpreadLayout() {
        return direction;
    }

    @Override
    public final List<CaptionedPageReference> getVisiblePages() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int indexOf(Serializable destinationDesc) {
        throw new UnsupportedOperationException();
    }

    /**
     * Each request that resolves is removed through the iterator, so the list can shrink during
     * the loop; the rest stay queued.
     */
    public final void processPending() {
        if (!pendingLoads.isEmpty()) {
            for (Iterator<MessageFuture<Serializable, Integer>> it = pendingLoads.iterator();
                 it.hasNext(); ) {
                MessageFuture<Serializable, Integer> m = it.next();
                if (tryResolve(m)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns true once the request is settled, either with a result or handed to a chapter cache
     * that answers later, and false when it must wait. A URI names a chapter by its fragment-free
     * form, or by the spine item found from an epubcfi fragment; an Integer is an index into
     * chapters; any other payload gets Integer.MIN_VALUE.
     */
    public final boolean tryResolve(MessageFuture<Serializable, Integer> m) {
        if (m.payload instanceof URI) {
            URI uri = EpubUtils.toUri(m.payload);
            URI base = EpubUtils.stripFragment(uri);
            // The raw and the decoded fragment are both passed on to the chapter cache for anchor
            // lookup.
            String fragmentRaw = uri.getRawFragment();
            String fragment = uri.getFragment();
            if (fragment != null && fragment.startsWith("epubcfi")) {
                ContentReference item = findItemByCfi(fragment);
                if (item != null) {
                    base = item.uri;
                }
            }
            // A target outside the manifest can never load, so it is answered with
            // Integer.MIN_VALUE at once.
            if (EpubUtils.indexOfPage(base, manifestItems) < 0) {
                m.setResult(Integer.MIN_VALUE);
                return true;
            } else {
                List<EpubPageCache> cachedPages = chapters;
                int cachedIndex = -1;
                for (int j = 0; j < cachedPages.size(); j++) {
                    if (cachedPages.get(j).getUri().equals(base)) {
                        cachedIndex = j;
                        break;
                    }
                }
                if (cachedIndex < 0) {
                    // When the whole sequence is loaded and the chapter is still not cached, it
                    // never will be, so the request gets Integer.MIN_VALUE instead of waiting.
                    if (pageList.isAllLoaded()) {
                        m.setResult(Integer.MIN_VALUE);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    EpubPageCache pageCache = chapters.get(cachedIndex);
                    // The page number arrives later through PageNumberCallback, but the request
                    // already counts as settled here.
                    pageCache.navigateToAnchor(fragmentRaw, fragment, new PageNumberCallback(m));
                    return true;
                }
            }
        } else if (m.payload instanceof Integer) {
            // Chapter indexes are only answered once loading is complete; an index outside
            // chapters gets Integer.MIN_VALUE.
            if (pageList.isAllLoaded()) {
                int index = (Integer) m.payload;
                if (index >= 0 && index < chapters.size()) {
                    EpubPageCache cache = chapters.get(index);
                    cache.navigateToAnchor(null, null, new PageNumberCallback(m));
                } else {
                    m.setResult(Integer.MIN_VALUE);
                }
                return true;
            } else {
                return false;
            }
        }
        m.setResult(Integer.MIN_VALUE);
        return true;
    }

    /**
     * Parses the fragment as a CFI and returns the spine item whose index equals the second step's
     * index; if the steps are [6, 4, …], the item with index 4 is returned. Fewer than two steps,
     * no match or a syntax error yields null, and the caller keeps the URI's own base.
     */
    private ContentReference findItemByCfi(String fragment) {
        try {
            List<CfiStep> steps = CfiParser.parse(fragment).steps;
            if (steps.size() > 1) {
                int s1 = steps.get(1).index;
                for (ContentReference spine : manifestItems) {
                    if (spine.index == s1) {
                        return spine;
                    }
                }
            }
        } catch (CFISyntaxException e) {
            // not a valid CFI; treated as no match
        }
        return null;
    }

    @Override
    public final void release() {
        // Releasing only marks the layout complete.
        complete = true;
    }

    @Override
    public final EpubPageCache findChapter(int pageIndex) {
        // Returns the first chapter whose first-to-last page range contains the index; chapters
        // lacking either end page are skipped, and null means no chapter holds it.
        for (EpubPageCache cache : chapters) {
            EpubPageRenderer first = cache.getFirstPage();
            EpubPageRenderer last = cache.getLastPage();
            if (first != null && last != null) {
                if (first.pageIndex <= pageIndex && last.pageIndex >= pageIndex) {
                    return cache;
                }
            }
        }
        return null;
    }

    @Override
    public final EpubPageCache findNeighborChapter(EpubPageCache current, Step step, boolean loop) {
        // An unknown current chapter gives null, and a step other than FORWARD or BACKWARD returns
        // current itself. With five chapters, FORWARD from index 4 gives 5, which wraps to 0 when
        // loop is set and gives null otherwise.
        int idx = chapters.indexOf(current);
        if (idx < 0) {
            return null;
        }
        switch (step) {
            case FORWARD:
                ++idx;
                break;
            case BACKWARD:
                --idx;
                break;
            default:
                break;
        }
        if (idx < 0) {
            if (!loop) {
                return null;
            }
            idx = chapters.size() - 1;
        } else if (idx >= chapters.size()) {
            if (!loop) {
                return null;
            }
            idx = 0;
        }
        return chapters.get(idx);
    }

    public final void addSection(EpubPageCache cached) {
        // The order matters: pages are inserted after the chapter is stored, prefetching then sees
        // the new chapter as a neighbour, and pending requests are retried last so they can find
        // it.
        chapters.add(cached);
        insertPages(cached.pages.iterator());
        prefetchAround();
        processPending();
    }

    /* package */ final void insertPages(Iterator<EpubPageRenderer> renderers) {
        // Each pass recounts held pages, pending halves included; when the count reaches the cap
        // both ends are finalized and the loop stops, leaving later renderers unread.
        for (int limit = maxPageCount; renderers.hasNext(); ) {
            PageSequence<EpubPageRenderer> pl = pageList;
            int count = pl.pageCount();
            if (pl.pendingVerso != null) {
                ++count;
            }
            if (pl.pendingRecto != null) {
                ++count;
            }
            if (count < limit) {
                EpubPageRenderer renderer = renderers.next();
                if (renderer == null) {
                    throw new NullPointerException();
                }
                PageSide side = renderer.layout;
                if (side == null) {
                    throw new NullPointerException();
                }
                int pageNumber = renderer.pageIndex;
                // The lowest and highest page numbers held, where a pending verso sits before the
                // head sheets and a pending recto after the tail; both are Integer.MIN_VALUE when
                // nothing is held.
                int firstNumber;
                if (pl.pendingVerso != null) {
                    firstNumber = pl.pendingVerso.pageIndex;
                } else if (!pl.pages.isEmpty()) {
                    firstNumber = pl.pages.getFirst().getFirstPage();
                } else if (pl.pendingRecto != null) {
                    firstNumber = pl.pendingRecto.pageIndex;
                } else {
                    firstNumber = Integer.MIN_VALUE;
                }
                int lastNumber;
                if (pl.pendingRecto != null) {
                    lastNumber = pl.pendingRecto.pageIndex;
                } else if (!pl.pages.isEmpty()) {
                    lastNumber = pl.pages.getLast().getLastPage();
                } else if (pl.pendingVerso != null) {
                    lastNumber = pl.pendingVerso.pageIndex;
                } else {
                    lastNumber = Integer.MIN_VALUE;
                }
                if (firstNumber == Integer.MIN_VALUE) {
                    // Sequence is still empty
                    assert lastNumber == Integer.MIN_VALUE;
                    // In an empty sequence a VERSO page waits as pendingRecto, a RECTO page waits
                    // as pendingVerso, and a SPREAD page becomes a sheet straight away.
                    switch (side) {
                        case VERSO:
                            pl.pendingRecto = renderer;
                            continue;
                        case RECTO:
                            pl.pendingVerso = renderer;
                            continue;
                        case SPREAD:
                            pl.prependSheet(pl.sheetFactory.createPage(renderer));
                            continue;
                        default:
                            break;
                    }
                }
                // Pages must extend the sequence by exactly one: with first page 10, page 9 is
                // prepended and page 8 throws.
                if (pageNumber < firstNumber) {
                    if (pageNumber < firstNumber - 1) {
                        throw new IllegalArgumentException("too small page number");
                    }
                    pl.addPage(renderer, side);
                    continue;
                }
                // Likewise at the tail: with last page 10, page 11 is appended and page 12 throws.
                if (pageNumber > lastNumber) {
                    if (pageNumber > lastNumber + 1) {
                        throw new IllegalArgumentException("too large page number");
                    }
                    pl.addPageAtTail(renderer, side);
                    continue;
                }
                // A number equal to an end is accepted only as a VERSO matching a pending verso at
                // the head or a RECTO matching a pending recto at the tail; anything else is a
                // duplicate and throws.
                if (pageNumber == firstNumber && pl.pendingVerso != null) {
                    assert pageNumber == pl.pendingVerso.pageIndex;
                    if (side == PageSide.VERSO) {
                        pl.addPage(renderer, side);
                        continue;
                    }
                }
                if (pageNumber == lastNumber && pl.pendingRecto != null) {
                    assert pageNumber == pl.pendingRecto.pageIndex;
                    if (side == PageSide.RECTO) {
                        pl.addPageAtTail(renderer, side);
                        continue;
                    }
                }
                throw new IllegalArgumentException("a page already exists that has the same page number");
            } else {
                // Page limit reached; finalize both ends of the sequence
                updateLayout(true, true);
                break;
            }
        }
    }

    /**
     * Each flag is dropped when its end is already finalized, so repeat calls do nothing. On a
     * real change, sheets are laid out again, pending requests are retried once all is loaded, and
     * the listener hears that the model changed; a newly finalized head also reports every sheet
     * as removed.
     */
    public final void updateLayout(boolean updateHead, boolean updateTail) {
        PageSequence<EpubPageRenderer> pl = pageList;
        if (updateHead) {
            if (!pl.headFinalized) {
                pl.flushHead();
                pl.headFinalized = true;
            } else {
                updateHead = false;
            }
        }
        if (updateTail) {
            if (!pl.tailFinalized) {
                pl.flushTail();
                pl.tailFinalized = true;
            } else {
                updateTail = false;
            }
        }
        if (updateHead || updateTail) {
            applyOrientation();
            if (pl.isAllLoaded()) {
                processPending();
            }
            ViewerModel.ViewerModelListener viewerListener = listener;
            if (viewerListener != null) {
                viewerListener.onModelChanged(this);
                if (updateHead) {
                    for (PageProvider page : pl) {
                        viewerListener.onPageRemoved(this, page);
                    }
                }
            }
        }
    }

    /**
     * When a scroll direction is set, gives each sheet the start offset of the sum of the sizes
     * before it, in sequence order: heights 800, 600 and 900 give 0, 800 and 1400. Vertical
     * offsets go to currentIndex, which getPagesFor reads; any direction other than HORIZONTAL
     * counts as vertical.
     */
    public final void applyOrientation() {
        if (pageDirection != null) {
            boolean vertical;
            switch (pageDirection) {
                case VERTICAL:
                    vertical = true;
                    break;
                case HORIZONTAL:
                    vertical = false;
                    break;
                default:
                    vertical = true;
            }
            int offsetX = 0;
            int offsetY = 0;
            for (PageProvider sheet : pageList) {
                IntSize size = sheet.getPageSize();
                if (vertical) {
                    sheet.currentIndex = offsetY;
                    offsetY += size.height;
                } else {
                    sheet.pageCount = offsetX;
                    offsetX += size.width;
                }
            }
        }
    }

    @Override
    public final void onTextReady(String message) {
        if (listener != null) {
            listener.onError(message);
        }
    }

    @Override
    public final void setCurrentSpine(EpubPageCache spine) {
        // Changing the current chapter recentres prefetching on it.
        currentSpine = spine;
        prefetchAround();
    }

    /* package */ final void prefetchAround() {
        // Targets are listed as the current chapter, the next, the previous and the one after
        // next, in that priority order, and handed to the loader.
        int index = chapters.indexOf(currentSpine);
        if (index >= 0) {
            // Current chapter first, then its neighbours
            List<EpubPageCache> targets = new ArrayList<>(4);
            EpubUtils.addChapterAt(chapters, index, targets);
            EpubUtils.addChapterAt(chapters, index + 1, targets);
            EpubUtils.addChapterAt(chapters, index - 1, targets);
            EpubUtils.addChapterAt(chapters, index + 2, targets);
            loader.setPageEntries(targets);
        }
    }

    @Override
    public final void onChapterChanged(EpubPageCache cache) {
        if (listener != null) {
            int topIndex = cache.getFirstPage().pageIndex;
            int bottomIndex = cache.getLastPage().pageIndex;
            for (PageProvider page : pageList) {
                if (page.getFirstPage() <= bottomIndex && page.getLastPage() >= topIndex) {
                    listener.onPageRemoved(this, page);
                }
            }
        }
    }

    @Override
    public final void onBookLoaded(FullscreenListener.ViewHolder holder) {
        if (listener != null) {
            listener.onBookLoaded(holder);
        }
    }

    @Override
    public final void clearPageInfoSource() {
        // Drops the page info source of every cached chapter.
        for (EpubPageCache cache : chapters) {
            cache.pageInfoSource = null;
        }
    }

    /** A renderer of the layout's pages is ready: the pages are drawn again. */
    @Override
    public final void onReady(Renderer renderer) {
        notifyUpdate();
    }

    @Override
    public final void notifyUpdate() {
        if (listener != null) {
            listener.onUpdate();
        }
    }

    /**
     * Turns the page renderer a chapter cache yields into its page index for the waiting request;
     * a null result becomes Integer.MIN_VALUE.
     */
    private static final class PageNumberCallback implements Consumer {
        private final MessageFuture<?, Integer> pendingRequest;

        private PageNumberCallback(MessageFuture<?, Integer> pendingRequest) {
            this.pendingRequest = pendingRequest;
        }

        @Override
        public final void accept(Object result) {
            EpubPageRenderer pageRenderer = (EpubPageRenderer) result;
            pendingRequest.setResult((pageRenderer == null) ? Integer.MIN_VALUE : pageRenderer.pageIndex);
        }
    }
}

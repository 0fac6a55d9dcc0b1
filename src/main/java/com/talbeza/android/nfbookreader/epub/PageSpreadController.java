/*
 * Builds the page layout of an EPUB on the render looper. It starts at one chapter and grows
 * outward, alternating between the chapter after and the chapter before; once one side runs out,
 * it continues on the other until neither has chapters left or the task counts as cancelled.
 * execute calls advance, which moves the cursor, decides whether the chapter pairs into a spread,
 * and posts to pageHandler. The handler either builds a fixed page directly or asks the worker to
 * render and continues in pageListener. Both paths wrap the pages in an EpubPageCache, insert it
 * at the matching end of the layout, publish the layout once it has pages, and call advance again.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.nfbookreader.Consumer;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.render.PageSide;
import com.talbeza.android.nfbookreader.render.ScreenPageSide;
import com.talbeza.util.epub.PageProgression;
import com.talbeza.util.epub.Rendition;

import java.net.URI;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * EPUBの各章を開始位置から前後へ順番に描画し、ページのレイアウトを構築するタスク
 */
final class PageSpreadController extends RenderTask {
    // レイアウトが完了している場合もキャンセル済みとみなす
    @Override
    public boolean isCancelled() {
        // advance checks this before each chapter, so once the layout completes, the next advance
        // goes through cancelRender instead of scheduling another chapter.
        return super.isCancelled() || pagination != null && pagination.complete;
    }
    // 処理対象の章を指すカーソル
    private final PageCursor<ContentReference> cursor;
    /**
     * These are the outermost pages laid out so far: previousSpread is the layout's first page and
     * nextSpread its last. The first addPage sets both, and they drive page numbering and page
     * sides for each later chapter.
     */
    private EpubPageRenderer previousSpread, nextSpread;
    private ReadingDirection scrollDirection;
    private PageProgressionDirection readingDirection;

    // 描画済みのページをまとめるレイアウト
    private EpubLayout pagination;

    protected PageSpreadController(final Builder builder) {
        super(builder);
        // アンカーが指定されていれば、その章から開始する
        int idx = 0;
                URI fullAnchor;
            // An anchor is used only when no positive page index was given. Its fragment is
            // stripped because chapters are matched on the document URI. An anchor that fails to
            // parse, or that names no known chapter, leaves the start at chapter 0.
            if (builder.pageIndex <= 0
                && (fullAnchor = EpubUtils.toUri(builder.anchor)) != null) {
                final int pid = EpubUtils.indexOfPage(EpubUtils.stripFragment(fullAnchor), builder.chapters);
                if (0 <= pid) {
                    idx = pid;
                }
            }
        this.cursor = new PageCursor<>(this.chapters, idx);
        // When the progression matches neither constant, both directions stay null until
        // ensureDirection fixes them from the first chapter that is laid out.
        switch (this.chapterIndex) {
        case PageProgression.LEFT_TO_RIGHT:
            this.readingDirection = PageProgressionDirection.LEFT_TO_RIGHT;
            this.scrollDirection = ReadingDirection.TOP_TO_BOTTOM;
            break;
        case PageProgression.RIGHT_TO_LEFT:
            this.readingDirection = PageProgressionDirection.RIGHT_TO_LEFT;
            this.scrollDirection = ReadingDirection.RIGHT_TO_LEFT;
            break;
        }
    }
    // 現在処理中の章の状態
    private PageState spread;

    // 描画スレッド上で現在の章の描画を開始するハンドラ
    private final Handler pageHandler = new Handler(RenderManager.getRenderLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A chapter whose state is not reflowable is laid out as one page without rendering,
            // so its page info is null and its highlight array holds a single null entry.
            if (!spread.reflowable) {
                // ensureDirection must run before ensureRenderer, because the layout receives the
                // reading direction only once, when it is created.
                ensureDirection(true);
                ensureRenderer();
                EpubPageCache.Builder pageBuilder = new EpubPageCache.Builder();
                pageBuilder.host = pagination;
                pageBuilder.pageProvider = worker;
                pageBuilder.book = spread;
                pageBuilder.pageInfo = null;
                // There is a single page, so one page number is reserved next to the pages already
                // laid out.
                pageBuilder.firstPageIndex = countBefore(1);
                pageBuilder.highlightRects = new Rect[] { null };
                pageBuilder.sides = buildPageViews(1);
                pageBuilder.pageDirection = readingDirection;
                // A column index of 0 is passed as -1 on this path, whereas the rendered path
                // passes it unchanged.
                pageBuilder.backgroundColor = columnIndex == 0 ? -1 : columnIndex;
                pageBuilder.shadows = dropShadow;
                pageBuilder.decoration = fontManager;
                final EpubPageCache page = pageBuilder.build();
                addPage(page);
                startRender(false);
                advance();
            } else {
                final RenderSpec spec = spread.pageInfo;
                // In this branch reflowable is true, so the direction is scrollDirection, or
                // RIGHT_TO_LEFT while no direction has been chosen yet.
                final ReadingDirection dir = !spread.reflowable ? ReadingDirection.NONE : scrollDirection != null ? scrollDirection : ReadingDirection.RIGHT_TO_LEFT;
                // Rendering is asynchronous: the result arrives in pageListener, which adds the
                // pages and continues the loop.
                worker.render(spec, dir, pageListener, null);
            }
        }
    };

    // 描画完了時のコールバック
    private final Consumer<Renderer.RenderInfo> pageListener = new Consumer<Renderer.RenderInfo>() {
        @Override
        public void accept(Renderer.RenderInfo info) {
            // A null render result ends the whole task through cancelRender rather than skipping
            // just this chapter.
            if (info == null) cancelRender();
            else {
                // The first rendered chapter's fixed flag decides the directions when the
                // constructor left them unset; later calls change nothing.
                ensureDirection(info.fixed);
                ensureRenderer();
                // Each tile rectangle becomes one page, so the tile count sets how many page
                // numbers and sides are allocated.
                Rect[] rects = spread.computeTiles(info);
                final int pageCount = rects.length;
                EpubPageCache.Builder pageBuilder = new EpubPageCache.Builder();
                pageBuilder.host = pagination;
                pageBuilder.pageProvider = worker;
                pageBuilder.book = spread;
                pageBuilder.pageInfo = info;
                pageBuilder.firstPageIndex = countBefore(pageCount);
                pageBuilder.highlightRects = rects;
                pageBuilder.sides = buildPageViews(pageCount);
                pageBuilder.pageDirection = readingDirection;
                pageBuilder.backgroundColor = columnIndex;
                pageBuilder.shadows = dropShadow;
                pageBuilder.decoration = fontManager;
                final EpubPageCache page = pageBuilder.build();
                addPage(page);
                startRender(false);
                // advance runs only after the page has been added, so one chapter is in flight at
                // a time and the cursor and outer pages are never updated concurrently.
                advance();
            }
        }
    };

    /**
     * Sets directions only while none is set: a fixed layout gives left-to-right pages with
     * top-to-bottom scrolling, and anything else gives right-to-left for both.
     */
    private void ensureDirection(boolean fixed) {
        if (this.readingDirection == null) {
            if (fixed) {
                this.readingDirection = PageProgressionDirection.LEFT_TO_RIGHT;
                this.scrollDirection = ReadingDirection.TOP_TO_BOTTOM;
            } else {
                this.readingDirection = PageProgressionDirection.RIGHT_TO_LEFT;
                this.scrollDirection = ReadingDirection.RIGHT_TO_LEFT;
            }
        }
    }

    /*
     * 章が無ければ空のレイアウトを結果とし、
     * あれば章数に合わせてキャッシュを用意してから描画を開始する.
     */
    @Override
    protected void execute() {
        // With no chapters, the empty layout is published immediately; the result has to be forced
        // because the layout has no pages.
        if (chapters.isEmpty()) {
            ensureDirection(true);
            ensureRenderer();
            startRender(true);
        } else {
            // The resource array is sized to the chapter count, so buildPageViews can store one
            // page side per chapter index.
            this.cache.ensureResourceArray(this.params, this.chapters.size());
            advance();
        }
    }

    // カーソルを次の章へ進め、その章の描画をハンドラに依頼するメソッド
    private void advance() {
        // After the cancel check, the move first tries the side opposite to the last move, which
        // makes chapters alternate around the start. For example, a start of 2 among five chapters
        // gives the order 2, 1, 3, 0, 4. When neither side has chapters left, the method returns
        // and no further message is posted.
        if (this.isCancelled()) cancelRender();
        else {
            // 前後とも章が残っていなければ終了
            if (cursor.reversed ? (!cursor.movePrevious() && !cursor.moveNext()) : (!cursor.moveNext() && !cursor.movePrevious())) return;
            final RenderConfig spec = this.params;
            final boolean layout;
            final ContentReference reference = this.cursor.current();
            final Rendition.PageSide layoutSide = reference.style.pageSide;
            // layout is true when the chapter's fallback layout is pre-paginated, or when a
            // pre-paginated neighbour on the matching side completes a spread. For example, in
            // right-to-left progression a right-side chapter pairs with the next chapter if that
            // chapter is on the left. The index checks keep peekNext and peekPrevious inside the
            // list.
            if (reference.style.fallbackLayout == Rendition.LayoutType.PREPAGINATED) layout = true;
            else if (this.chapterIndex == PageProgression.RIGHT_TO_LEFT && layoutSide == Rendition.PageSide.RIGHT && this.cursor.currentIndex() + 1 < this.cursor.size()) layout = isPrevCompatible(reference, Rendition.PageSide.LEFT);
            else if (this.chapterIndex == PageProgression.RIGHT_TO_LEFT && layoutSide == Rendition.PageSide.LEFT && this.cursor.currentIndex() - 1 >= 0) layout = isNextCompatible(reference, Rendition.PageSide.RIGHT);
            else if (this.chapterIndex == PageProgression.LEFT_TO_RIGHT && layoutSide == Rendition.PageSide.LEFT && this.cursor.currentIndex() + 1 < this.cursor.size()) layout = isPrevCompatible(reference, Rendition.PageSide.RIGHT);
            else if (this.chapterIndex == PageProgression.LEFT_TO_RIGHT && layoutSide == Rendition.PageSide.RIGHT && this.cursor.currentIndex() - 1 >= 0) layout = isNextCompatible(reference, Rendition.PageSide.LEFT);
            else layout = false;
            // The chapter state is replaced before the message is posted, and the handler reads it
            // on the render looper.
            this.spread = new PageState(spec, this.cursor.current(), null, layout);
            this.pageHandler.sendEmptyMessage(0);
        }
    }

    /*
     * 現在の章と次の章がともに pre-paginated で、
     * 次の章のpage-spreadが指定したものと一致するかどうかを調べ、そうしている場合は trueを返す
     */
    private boolean isPrevCompatible(ContentReference reference, Rendition.PageSide layout) {
        // This compares layoutType rather than the fallbackLayout that advance checked first. The
        // caller's index check guarantees that a next item exists.
        boolean compatible = false;
        Rendition.LayoutType fallbackLayout = reference.style.layoutType;
        if (this.cursor.peekNext() instanceof ContentReference) {
            final ContentReference opposite = (ContentReference) this.cursor.peekNext();
            Rendition.LayoutType oppositeLayout = opposite.style.layoutType;
            if (fallbackLayout == Rendition.LayoutType.PREPAGINATED && fallbackLayout == oppositeLayout) {
                final Rendition.PageSide oppositeSide = opposite.style.pageSide;
                compatible = layout == oppositeSide;
            }
        }
        return compatible;
    }

    /*
     * 現在の章と前の章がともに pre-paginated で、
     * 前の章のpage-spreadが指定したものと一致するかどうかを調べ、そうしている場合は trueを返す
     */
    private boolean isNextCompatible(ContentReference reference, Rendition.PageSide layout) {
        // This mirrors isPrevCompatible for the previous chapter. The caller ensures currentIndex
        // - 1 is not negative before calling.
        boolean compatible = false;
        Rendition.LayoutType fallbackLayout = reference.style.layoutType;
        if (this.cursor.peekPrevious() instanceof ContentReference) {
            final ContentReference opposite = (ContentReference) this.cursor.peekPrevious();
            Rendition.LayoutType oppositeLayout = opposite.style.layoutType;
            if (fallbackLayout == Rendition.LayoutType.PREPAGINATED && fallbackLayout == oppositeLayout) {
                final Rendition.PageSide oppositeSide = opposite.style.pageSide;
                compatible = layout == oppositeSide;
            }
        }
        return compatible;
    }
    // 描画済みのページを元に、今回追加するページの先頭ページ番号を求める
    private int countBefore(int renderedLength) {
        // When appending, numbering continues after the last page: a last page numbered 7 gives 8.
        // When prepending, numbering ends just before the first page: a first page at 0 with 3 new
        // pages gives -3, so numbers can go negative. Before any page exists, the start is 0.
        int pages = 0;
        if (cursor.reversed) {
            if (nextSpread != null) {
                pages = nextSpread.pageIndex + 1;
            }
        } else if (previousSpread != null) {
            pages = previousSpread.pageIndex - renderedLength;
        }
        return pages;
    }

    // 今回追加する各ページのPageSideを決定して返す
    private ScreenPageSide[] buildPageViews(int length) {
        // Sides come first from the chapter's own spread side, then from the neighbouring page
        // already laid out. Only the first chapter falls back to the side cached for its index,
        // and uses VERSO when nothing is cached.
        ScreenPageSide[] views = null;
        if (spread.spreadSide != null) {
            views = fillViews(spread.spreadSide, length);
        } else if (cursor.reversed && nextSpread != null) {
            // 直前のページの次の面から順に並べる
            views = fillViews(toView(nextSpread, true), length);
        } else if (!cursor.reversed && previousSpread != null) {
            // 直後のページの前の面から逆順に並べる
            ScreenPageSide view = toView(previousSpread, false);
            // The array is filled backwards so the last new page sits just before the current
            // first page; with length 2 and side S, the result is the opposite of S, then S.
            views = new ScreenPageSide[length];
            for (int i = views.length - 1; i >= 0; i--) {
                views[i] = view;
                view = view.opposite();
            }
        } else {
            PageSide side = null;
            ResourceCache cache = this.cache;
            RenderConfig params = this.params;
            int index = this.cursor.currentIndex();
            PageSide[] resources = cache.resourceArrays.get(params);
            // The cache may hold no array for these params, or an array shorter than this index;
            // both cases fall through to VERSO.
            if (resources != null && resources.length > index) {
                side = resources[index];
            }
            if (side == null) {
                side = PageSide.VERSO;
            }
            views = fillViews(ScreenPageSide.fromPosition(side, this.readingDirection), length);
        }
        assert views.length == length;
        // The first page's side is recorded, so the cached lookup above finds it when a layout for
        // the same params starts at this chapter.
        if (length > 0) {
            // 最初のPageSideをresourceCacheに記録する
            PageSide side = views[0].toPosition(this.readingDirection);
            this.cache.setResource(this.params, this.cursor.currentIndex(), side);
        }
        return views;
    }

    private ScreenPageSide toView(EpubPageRenderer p, boolean next) {
        PageSide side;
        // The page after a spread gets VERSO and the page before it gets RECTO. A single page
        // yields the opposite side whichever direction is asked for.
        if (p.layout == PageSide.SPREAD) side =  next ? PageSide.VERSO : PageSide.RECTO;
        else switch (p.layout) {
            case SPREAD: side = PageSide.SPREAD; break;
            case VERSO: side = PageSide.RECTO; break;
            case RECTO: side = PageSide.VERSO; break;
            default: throw new AssertionError();
        }
        return ScreenPageSide.fromPosition(side, this.readingDirection);
    }

    // 指定したPageSideから表裏を交互に並べた配列を作る
    private static ScreenPageSide[] fillViews(ScreenPageSide finder, int length) {
        // For example, a start side S and length 3 give S, its opposite, S; a length of 0 gives an
        // empty array.
        final ScreenPageSide[] views = new ScreenPageSide[length];
        for (int i = 0; i < views.length; i++) {
            views[i] = finder;
            finder = finder.opposite();
        }
        return views;
    }

    // 描画したページをレイアウトの前後いずれかに追加するメソッド
    private void addPage(EpubPageCache page) {
        // These flags are computed after the cursor has moved, so they tell whether the laid-out
        // range now reaches the first or the last chapter.
        final boolean isFirstPage = !cursor.hasPrevious();
        final boolean isLastPage = !cursor.hasNext();
        if (this.cursor.reversed) {
            // Appending: the new section goes at the end and nextSpread moves to its last page.
            // previousSpread is set only when this is the first chapter laid out.
            this.pagination.addSection(page);
            this.pagination.updateLayout(isFirstPage, isLastPage);
            this.nextSpread = page.getLastPage();
            if (this.previousSpread == null) {
                this.previousSpread = page.getFirstPage();
            }
        } else {
            EpubLayout layout = this.pagination;
            // Prepending: the chapter goes to the front of the chapter list, and its pages are
            // handed over last to first. Prefetching and pending work then run on the updated
            // layout.
            layout.chapters.add(0, page);
            List<EpubPageRenderer> pages = page.pages;
            layout.insertPages(EpubUtils.reverseIterator(pages));
            layout.prefetchAround();
            layout.processPending();
            pagination.updateLayout(isFirstPage, isLastPage);
            this.previousSpread = page.getFirstPage();
            if (this.nextSpread == null) {
                this.nextSpread = page.getLastPage();
            }
        }
    }

    private void ensureRenderer() {
        if (this.pagination == null) {
            // The layout is created only once; the last argument tells it whether a page spread
            // setting is present.
            this.pagination = new EpubLayout(this.readingDirection, this.chapters, this.pageIndex, this.worker, this.params.pageSpread != null);
        }
    }

    // 結果がまだ設定されておらず、強制指定かページがある場合に、レイアウトを結果として設定する
    private void startRender(boolean additionalProcess) {
        // The result is set at most once: as soon as the layout has a page, or when forced for an
        // empty book. Rendering then continues into the same layout object.
        if (!this.resultHolder.isDone() && (additionalProcess || this.pagination.pageList.pageCount() != 0)) {
            EpubReaderBridge reader = new EpubReaderBridge(this.pagination, this.chapter, this.looper, RenderManager.getRenderLooper());
            this.resultHolder.set(reader);
        }
    }

    // 結果をキャンセルし、レイアウトを両端まで確定させるメソッド
    private void cancelRender() {
        // cancel(false) does not interrupt a running thread. updateLayout(true, true) passes the
        // same flags that addPage passes when both the first and last chapters are reached.
        this.resultHolder.cancel(false);
        if (this.pagination != null) {
            this.pagination.updateLayout(true, true);
        }
    }

    /**
     * Tracks the half-open range [start, end) of chapters laid out so far; both ends begin at the
     * initial index. reversed records the last move: true after moveNext and false after
     * movePrevious. So currentIndex is the chapter just added, either end - 1 or start.
     */
    private static final class PageCursor<T> {
        boolean reversed;
        private final List<T> items;
        private int start, end;

        public PageCursor(List<T> items, int start) {
            if (items == null) {
                throw new NullPointerException();
            }
            if (start < 0 || items.size() < start) {
                throw new NoSuchElementException();
            }
            this.items = items;
            this.start = start;
            this.end = start;
            this.reversed = false;
        }
        public int currentIndex() {
            return this.reversed ? this.end - 1 : this.start;
        }
        public T current() {
            return this.items.get(currentIndex());
        }
        public boolean hasNext() {
            return this.end < this.items.size();
        }
        public boolean hasPrevious() {
            return 0 < this.start;
        }
        public int size() {
            return this.items.size();
        }
        boolean moveNext() {
            if (!this.hasNext()) {
                return false;
            }
            this.end++;
            this.reversed = true;
            return true;
        }
        boolean movePrevious() {
            if (!this.hasPrevious()) {
                return false;
            }
            this.start--;
            this.reversed = false;
            return true;
        }
        /**
         * peekNext and peekPrevious read the neighbours of currentIndex, and List.get throws when
         * a neighbour falls outside the list, so callers check bounds first.
         */
        public Object peekNext() {
            return this.items.get(currentIndex() + 1);
        }
        public Object peekPrevious() {
            return this.items.get(currentIndex() - 1);
        }
    }
}

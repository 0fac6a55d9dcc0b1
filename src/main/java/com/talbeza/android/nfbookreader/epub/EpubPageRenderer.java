/*
 * Presents one EPUB page to the generic page view layer. The constructor fixes which screen side
 * the page and its shadow use, and createHighlight later installs the PageLayout that maps content
 * coordinates to the display. PageHandler sessions draw through a ContentHandler delegate. Point
 * queries (hits, links, text, paths) first go through toContentPoint, which rejects points outside
 * the mapped page and inverts the display matrix; results from the content are mapped back with
 * the same matrix. While no highlight exists, drawing falls back to the optional decoration image
 * and size queries use the view size.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.TaggedValue;
import com.talbeza.android.nfbookreader.render.AbstractPageView;
import com.talbeza.android.nfbookreader.render.GraphicsUtils;
import com.talbeza.android.nfbookreader.render.MotionEventListener;
import com.talbeza.android.nfbookreader.render.PageLayoutInfo;
import com.talbeza.android.nfbookreader.render.PageListener;
import com.talbeza.android.nfbookreader.render.PageProvider;
import com.talbeza.android.nfbookreader.render.PageSide;
import com.talbeza.android.nfbookreader.render.PageViewport;
import com.talbeza.android.nfbookreader.render.Quality;
import com.talbeza.android.nfbookreader.render.RenderParams;
import com.talbeza.android.nfbookreader.render.ScreenPageSide;
import com.talbeza.android.nfbookreader.render.TapDetector;
import com.talbeza.android.nfbookreader.render.TapEvent;
import com.talbeza.android.nfbookreader.render.TileMode;
import com.talbeza.android.nfbookreader.render.TouchEvent;
import com.talbeza.android.nfbookreader.util.Releasable;
import com.talbeza.util.epub.Rendition;
import com.talbeza.util.epub.ViewportMeta;

/**
 * EPUBの描画を行うためのヘルパークラスです。
 */
final class EpubPageRenderer extends AbstractPageView {
    /**
     * Plain holder for constructor arguments. When decoration is set, the constructor writes page
     * and pageType into it and builds it.
     */
    public static final class EpubPageRendererBuilder {
        public PageContent content;
        public int pageIndex;
        public ScreenPageSide side;
        public PageProgressionDirection pageDirection;
        public PageState pageInfo;
        public PageImage.Builder decoration;
        public PageShadows shadows;

        public EpubPageRendererBuilder() {}
    }
    /**
     * Per-session drawing and input delegate obtained from PageContent.getContent; it is released
     * together with its PageHandler session.
     */
    public interface ContentHandler extends Releasable {
        void reset();
        RenderParams drawContent(Canvas canvas, boolean alwaysRedraw, Quality quality);
        boolean isHit(Rect pageRect, PointF pagePoint);
        void finish();
        void setSearchListener(PageListener receiver);
        void setGestureListener(TapEvent receiver);
        void handleDrag(TouchEvent event);
        void goToAnchor(String anchor, int paraIndex);
        void setEventListener(MotionEventListener listener);
        void setScrollState(PageView.ScrollState event);
    }

    final PageState pageInfo;
    final PageContent content;
    final int pageIndex;
    /**
     * Logical position derived from the requested screen side and the page progression direction.
     */
    final PageSide layout;
    /**
     * Screen side actually used for content drawing; for non-spread pages it can differ from
     * pageSide, as set in the constructor.
     */
    final ScreenPageSide side;
    /**
     * Screen side as requested by the builder; used to choose the shadow and to build the
     * highlight.
     */
    private final ScreenPageSide pageSide;
    private final PageShadows shadows;
    /**
     * Null until createHighlight receives a rect; volatile so a layout set on one thread is
     * visible to others.
     */
    volatile PageLayout highlight;
    final PageImage decoration;
    boolean spread;
    /**
     * Set by onViewportChanged when the same scroll state arrives twice in a row; onTouchEvent
     * then swallows one touch.
     */
    boolean scrolled = false;
    PageView.ScrollState scrollState;

    EpubPageRenderer(EpubPageRendererBuilder builder) {
        this.content = builder.content;
        this.pageIndex = builder.pageIndex;
        this.pageSide = builder.side;
        this.layout = builder.side.toPosition(builder.pageDirection);
        this.pageInfo = builder.pageInfo;

        PageState info = builder.pageInfo;
        ScreenPageSide page = builder.side;
        PageProgressionDirection scroll = builder.pageDirection;
        // Without a spread, the requested side is overridden. Landscape always draws on the left.
        // Portrait draws on the right for left-to-right or top-to-bottom progression and on the
        // left for right-to-left; any other direction is treated as impossible.
        if (!info.spread) {
            if (!info.settings.portrait) page = ScreenPageSide.LEFT;
            else switch (scroll) {
                case LEFT_TO_RIGHT:
                case TOP_TO_BOTTOM:
                    page = ScreenPageSide.RIGHT;
                    break;
                case RIGHT_TO_LEFT:
                    page = ScreenPageSide.LEFT;
                    break;
                default:
                    throw new AssertionError();
            }
        }
        side = page;

        PageImage image = null;
        // The caller's decoration builder is filled with this page's info and requested side
        // before it is built.
        if (builder.decoration != null) {
            PageImage.Builder param = builder.decoration;
            param.page = builder.pageInfo;
            param.pageType = builder.side;
            image = param.build();
        }
        this.decoration = image;
        shadows = builder.shadows;
    }

    @Override
    public final PageSession createSession() {
        // No session is created when the content has no handler to draw with, so callers must
        // accept null.
        ContentHandler handler = content.getContent();
        if (handler == null) return null;
        return this.new PageHandler(handler);
    }

    /**
     * Session bound to one delegate; release() releases the session first and then the delegate.
     */
    private final class PageHandler extends PageSession {
        private final ContentHandler delegate;

        public PageHandler(ContentHandler delegate) {
            super();
            this.delegate = delegate;
        }

        @Override
        public final void release() {
            super.release();
            delegate.release();
        }

        /**
         * Tiled viewports draw at POOR quality and others at GOOD. A null result from drawContent
         * means no content was drawn, and the decoration, if any, is shown instead. The returned
         * params are never null.
         */
        @Override
        public final RenderParams drawPage(Canvas canvas, PageViewport viewport, PageProvider.RenderCallback needPage, boolean forReuse) {
            checkNotReleased();
            GraphicsUtils.fillBackground(canvas, getFirstPageIndex());
            RenderParams params = drawContent(canvas, needPage, forReuse,
                    viewport.detail == TileMode.TILED ? Quality.POOR : Quality.GOOD);
            if (params == null) {
                if (decoration != null) {
                    RectF area = getPage().toRectF();
                    // Clips to the page so the background colour and image stay inside it; the
                    // shadow is drawn after the restore because it lies outside the page rect.
                    int saved = canvas.save();
                    if (canvas.clipRect(area)) {
                        PageImage image = decoration;
                        canvas.drawColor(image.index);
                        if (image.image != null) {
                            image.image.setBounds(image.bounds);
                            image.image.draw(canvas);
                        }
                    }
                    canvas.restoreToCount(saved);
                    pickShadow().draw(canvas, area);
                }
                params = new RenderParams();
            }
            else {
                // highlight is non-null here, since drawContent returns null whenever hasHighlight
                // is false.
                pickShadow().draw(canvas, highlight.mappedRect);
                content.drawPage(canvas, pageIndex, side);
            }
            return params;
        }

        /**
         * Order matters: clip to the display rect in screen space, switch to content space with
         * the display matrix, then clip to the page rect in content space. restoreToCount in the
         * finally block undoes all three on every exit, including the early null return.
         */
        private RenderParams drawContent(Canvas canvas, PageProvider.RenderCallback callback, boolean forReuse, Quality quality) {
            int saved = canvas.save();
            try {
                if (!hasHighlight()) return null;
                canvas.clipRect(highlight.displayRect);
                canvas.concat(highlight.displayMatrix);
                canvas.clipRect(highlight.pageRect);
                Rendition info = pageInfo.epubInfo;
                // Runs the caller's callback only for a pre-paginated right-side page in adjoined
                // layout whose clip does not start at content x = 0, and only when a callback was
                // given.
                if (info.layoutType == Rendition.LayoutType.PREPAGINATED && info.pageSide == Rendition.PageSide.RIGHT
                        && pageInfo.settings.layoutMode == EpubPages.BookLayoutType.PREPAGINATED_ADJOINED
                        && canvas.getClipBounds().left != 0 && callback != null) {
                    callback.run();
                }
                return delegate.drawContent(canvas, forReuse, quality);
            }
            finally {
                canvas.restoreToCount(saved);
            }
        }

        /**
         * The wrapper maps the before and after bounds from content to display coordinates in
         * place before forwarding.
         */
        @Override
        public final void onTap(PageListener receiver) {
            delegate.setSearchListener(new PageListener.ForwardingPageListener(receiver) {
                @Override
                public final void onEvent(PageListener.PagePair location) {
                    Matrix map = highlight.displayMatrix;
                    map.mapRect(location.before.bounds);
                    map.mapRect(location.after.bounds);
                    super.onEvent(location);
                }
            });
        }

        /**
         * Returns false when there is no highlight or the point lies outside the mapped page.
         * Otherwise the delegate tests the content-space point against the page rect.
         */
        @Override
        public final boolean onHit(PointF location) {
            checkNotReleased();
            PageLayout layout = highlight;
            if (layout == null) return false;
            location = toContentPoint(location);
            if (location == null) return false;
            Rect bounds = layout.pageRect;
            return delegate.isHit(bounds, location);
        }

        /**
         * Pausing maps to the delegate's reset, and resuming to its finish.
         */
        @Override
        public final void onPause() {
            checkNotReleased();
            delegate.reset();
        }

        @Override
        public final void onResume() {
            checkNotReleased();
            delegate.finish();
        }

        @Override
        public final void onTouchEvent(TouchEvent event) {
            checkNotReleased();
            // After a repeated scroll state was reported, one touch is swallowed and the state is
            // marked finished; that event is not forwarded.
            if (scrollState != PageView.ScrollState.SCROLL_FINISHED && scrolled) {
                scrollState = PageView.ScrollState.SCROLL_FINISHED;
            }
            else {
                PointF point = toContentPoint(event.point);
                // Touches outside the page go to the tap detector with the listener from
                // onMarkerSelected, which is null until that method has been called.
                if (point == null) gestureState.dispatchTouch(event, listener);
                else {
                    // Inside the page, the caller's event is rewritten in place to content
                    // coordinates before the delegate sees it.
                    event.point.x = point.x;
                    event.point.y = point.y;
                    delegate.handleDrag(event);
                }
            }
        }

        private final TapDetector gestureState = new TapDetector();
        private MotionEventListener listener;

        @Override
        public final void onLongPress(TapEvent receiver) {
            checkNotReleased();
            delegate.setGestureListener(receiver);
        }

        @Override
        public final void onLinkClicked(String anchor, int position) {
            delegate.goToAnchor(anchor, position);
        }

        /**
         * Keeps the listener for taps outside the page. The wrapper maps motion locations from
         * content to display coordinates with setLocation, changing the MotionEvent in place
         * before forwarding.
         */
        @Override
        public final void onMarkerSelected(MotionEventListener listener) {
            this.listener = listener;
            delegate.setEventListener(new MotionEventListener.ForwardingMotionListener(listener) {
                @Override
                public final void onEvent(com.talbeza.android.nfbookreader.TouchEvent event) {
                    MotionEvent motion = event.event;
                    if (motion != null) {
                        PointF point = new PointF(motion.getX(), motion.getY());
                        float[] location = { point.x, point.y };
                        highlight.displayMatrix.mapPoints(location);
                        PointF mapped = new PointF(location[0], location[1]);
                        motion.setLocation(mapped.x, mapped.y);
                    }
                    super.onEvent(event);
                }
            });
        }

        @Override
        public final void onViewportChanged(PageView.ScrollState event) {
            // scrolled becomes true only when the new state equals the previous one.
            if (scrollState == event) {
                scrolled = true;
            }
            else {
                scrolled = false;
            }
            scrollState = event;
            delegate.setScrollState(event);
        }
    }

    /**
     * Returns a page-size rectangle grown by the chosen shadow's thicknesses.
     */
    @Override
    public final RectF getBounds() {
        DropShadow shadow = pickShadow();
        RectF bounds = getPage().toRectF();
        shadow.expand(bounds);
        return bounds;
    }

    /**
     * Only the first non-null rect takes effect; later calls leave the existing layout unchanged.
     */
    public final void createHighlight(Rect nextPlace) {
        if (nextPlace == null) return;
        if (highlight != null) return;
        highlight = new PageLayout(pageInfo, nextPlace, pageSide, side, false);
    }

    final boolean hasHighlight() {
        // Asking the content for its summary creates the highlight; a page given no rect still has none.
        return (highlight != null) || (content.hasContent() && highlight != null);
    }

    /**
     * Uses the view size until a highlight exists, then the layout's page size.
     */
    @Override
    public final IntSize getPage() {
        return !hasHighlight() ? pageInfo.viewSize : highlight.pageSize;
    }

    /**
     * Pages without a viewport get the empty shadow, which adds nothing, and non-spread pages get
     * the single shadow. Spread pages choose by the requested side: LEFT uses doubleLeft, which
     * has no right slice, and RIGHT uses doubleRight, which has no left slice.
     */
    final DropShadow pickShadow() {
        DropShadow shadow;
        if (!pageInfo.hasViewport) shadow = shadows.empty;
        else if (!spread) shadow = shadows.single;
        else switch (pageSide) {
            case SPREAD:
                shadow = shadows.single;
                break;
            case LEFT:
                shadow = shadows.doubleLeft;
                break;
            case RIGHT:
                shadow = shadows.doubleRight;
                break;
            default:
                throw new AssertionError();
        }
        return shadow;
    }

    /**
     * Edges are inclusive on all sides, unlike Rect.contains: with a pageRect of (0,0,600,800),
     * the point (600,800) counts as inside.
     */
    public final boolean isInHighlight(int x, int y) {
        PageLayout layout = highlight;
        if (layout == null) return false;
        Rect bounds = layout.pageRect;
        return (bounds.left <= x && x <= bounds.right)
                && (bounds.top <= y && y <= bounds.bottom);
    }

    @Override
    public final void refresh() {
        content.recycle();
    }

    /**
     * Returns the content's page count, turning 0 into -1.
     */
    @Override
    public final int getFirstPageIndex() {
        int first = content.getPageCount();
        return first == 0 ? -1 : first;
    }

    @Override
    public final int[] getPageIndices() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int getPageCount() {
        return pageIndex;
    }

    /**
     * With no highlight, the content is asked with a null rect. The reference and caption come
     * from the content, but the index is always this renderer's pageIndex.
     */
    @Override
    public final CaptionedPageReference getCurrentPageInfo() {
        PageLayout page = highlight;
        Rect hit = page == null ? null : page.pageRect;
        CaptionedPageReference ref = content.getPageInfo(hit);
        return new CaptionedPageReference(pageIndex, ref.reference, ref.caption);
    }

    /**
     * Portrait gives 1 and landscape gives 0. Any other orientation falls through to the viewport
     * check, which gives 0 for DOUBLE and -1 otherwise.
     */
    @SuppressWarnings("incomplete-switch")
    @Override
    public final int getLastPageIndex() {
        Rendition info = pageInfo.epubInfo;
        switch (info.orientation) {
            case PORTRAIT:
                return 1;
            case LANDSCAPE:
                return 0;
        }
        return info.viewport == Rendition.ViewportMode.DOUBLE ? 0 : -1;
    }

    @Override
    public final Object getTag() {
        RenderConfig settings = pageInfo.settings;
        // Returns no tag when a page spread is configured, or in landscape with a fixed height.
        boolean disabled = settings.pageSpread != null || (!settings.portrait && settings.fixedHeight);
        return disabled ? null : pageInfo.item.tag;
    }

    @Override
    public final PageLayoutInfo getLayout() {
        final ViewportMeta meta = pageInfo.epubInfo.extra;
        // Returns null without viewport metadata; the scale values are narrowed to float.
        return meta == null ? null : new PageLayoutInfo((float) meta.initialScale,
                (float) meta.minimumScale, (float) meta.maximumScale, meta.userScalable);
    }

    @Override
    public final Path getHighlightPath(PointF location) {
        Path path = null;
        location = toContentPoint(location);
        if (location != null) {
            path = content.getPath(location);
            if (path != null) {
                // The content returns the path in content coordinates; transforming it by
                // displayMatrix puts it in view coordinates, matching the point the caller gave.
                path.transform(highlight.displayMatrix);
            }
        }
        return path;
    }

    @Override
    public final TaggedValue getTargetAt(PointF location) {
        location = toContentPoint(location);
        return location == null ? null : content.hitTest(location);
    }

    @Override
    public final TaggedValue getHitAt(PointF location) {
        location = toContentPoint(location);
        return location == null ? null : content.getLink(location);
    }

    @Override
    public final String getTextAt(PointF location) {
        location = toContentPoint(location);
        return location == null ? null : content.getTextAt(location);
    }

    /**
     * Works on a copy, so the caller's point is never changed. Returns null without a highlight or
     * when the point is outside mappedRect; otherwise maps it through the inverse display matrix.
     * Example: if displayMatrix takes content (x,y) to (2x+10, 2y+20), view point (30,60) becomes
     * (10,20).
     */
    final PointF toContentPoint(PointF location) {
        location = hasHighlight() && highlight.mappedRect.contains(location.x, location.y)
                ? new PointF(location.x, location.y) : null;
        if (location != null) {
            float[] location2 = { location.x, location.y };
            PageLayout.invertMatrix(highlight.displayMatrix).mapPoints(location2);
            location.x = location2[0];
            location.y = location2[1];
        }
        return location;
    }

    @Override
    public final String getTitle() {
        PageLayout layout = highlight;
        // Returns an empty string rather than null, both without a highlight and when the content
        // has no text.
        String title = layout == null ? "" : content.getText(layout.pageRect);
        return title == null ? "" : title;
    }

    @Override
    public final Rendition.LayoutType getResource() {
        return pageInfo == null ? null : pageInfo.item.style.layoutType;
    }

    @Override
    public final EpubPages.BookLayoutType getDocumentInfo() {
        return pageInfo == null ? null : pageInfo.settings.layoutMode;
    }

    @Override
    public final Rendition.LayoutType getLayoutType() {
        return pageInfo == null ? Rendition.LayoutType.UNDEFINED : pageInfo.item.style.fallbackLayout;
    }

    /**
     * Source of page drawing, text, links and paths; the renderer passes it points and rects
     * already in content coordinates.
     */
    public interface PageContent {
        void drawPage(Canvas canvas, int index, ScreenPageSide side);
        void recycle();
        ContentHandler getContent();
        boolean hasContent();
        String getText(Rect area);
        String getTextAt(PointF location);
        Path getPath(PointF location);
        CaptionedPageReference getPageInfo(Rect area);
        TaggedValue getLink(PointF location);
        TaggedValue hitTest(PointF location);
        int getPageCount();
    }
}

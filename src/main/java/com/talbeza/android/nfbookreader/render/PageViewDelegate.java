/*
 * Adapts an AbstractPageView to the PageProvider interface. Most queries forward directly to the
 * view's abstract methods, several of them ignoring their arguments. createRenderer takes the
 * view's single session through acquirePage and wraps it in a PageHandle. The handle forwards
 * drawing, lifecycle and input to that session, and releasing the handle releases the session,
 * which frees the view for the next createRenderer. Until then, another createRenderer throws
 * IllegalStateException from acquirePage. renderTile reuses the same draw path to paint the page
 * into a new bitmap scaled to its height.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.BitmapImage;
import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.EmptyMarker;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.TaggedValue;

import java.util.Collections;
import java.util.List;

/** Adapter for AbstractPageView to PageProvider interface. */
final class PageViewDelegate extends PageProvider {
    /**
     * The adapted view, checked non-null in the constructor; PageHandle also reads it for the page
     * size when rendering tiles.
     */
    final AbstractPageView pageView;

    public PageViewDelegate(AbstractPageView pageView) {
        if (pageView == null) throw new NullPointerException();
        this.pageView = pageView;
    }

    /**
     * Returns null when the view yields no session; while an earlier handle is still unreleased
     * this throws instead, because the view stays bound.
     */
    @Override protected final ReleasableRenderer createRenderer() {
        AbstractPageView.PageEventListener page = pageView.acquirePage();
        return page == null ? null : new PageHandle(page);
    }

    @Override public final int getFirstPage() {
        return pageView.getPageCount();
    }

    @Override public final int getLastPage() {
        return pageView.getPageCount();
    }

    @Override public final IntSize getPageSize() {
        return pageView.getPage();
    }

    @Override public final RectF getBounds() {
        return pageView.getBounds();
    }

    /**
     * A single tile spanning the full page size; renderTile ignores its tile index accordingly.
     */
    @Override public final Rect[] getTileBounds() {
        return new Rect[] { pageView.getPage().toRect() };
    }

    @Override public final void invalidate() {
        pageView.refresh();
    }

    /**
     * The left argument is not used; the result is the view's first page index.
     */
    @Override public final int countPages(boolean left) {
        return pageView.getFirstPageIndex();
    }

    /**
     * The point is not consulted; every location reports the view's current page info.
     */
    @Override public final CaptionedPageReference findLinkAt(PointF pt) {
        return pageView.getCurrentPageInfo();
    }

    /**
     * Immutable one-element list holding the current page info.
     */
    @Override public final List<CaptionedPageReference> getLinks() {
        return Collections.singletonList(pageView.getCurrentPageInfo());
    }

    @Override public final int getPageDirection() {
        return pageView.getLastPageIndex();
    }

    @Override public final Object getContent() {
        return pageView.getTag();
    }

    @Override public final PageLayoutInfo getPageMetrics() {
        return pageView.getLayout();
    }

    @Override public final Path getSelectionPath(PointF pt) {
        return pageView.getHighlightPath(pt);
    }

    @Override public final TaggedValue hitTest(PointF pt) {
        return pageView.getTargetAt(pt);
    }

    /**
     * Only an index equal to the page count gets a name, the view's title; for example, with a
     * page count of 5, index 5 returns the title and index 4 returns null.
     */
    @Override public final String getPageName(int index) {
        return index == pageView.getPageCount() ? pageView.getTitle() : null;
    }

    /**
     * This provider reports no selection markers at any point.
     */
    @Override public final EmptyMarker findSelectionAt(PointF pt) {
        return null;
    }

    /**
     * The point is ignored; the view's full page index array is returned.
     */
    @Override public final int[] getCharIndexesAt(PointF pt) {
        return pageView.getPageIndices();
    }

    @Override public final TaggedValue findImageAt(PointF pt) {
        return pageView.getHitAt(pt);
    }

    @Override public final String getTextAt(PointF pt) {
        return pageView.getTextAt(pt);
    }

    /**
     * Owns the session returned by acquirePage for its whole life. Drawing, press, lifecycle,
     * gesture, tap and highlight calls first check that the handle is not released; setListener,
     * onSelect and setPageListener forward without that check.
     */
    private final class PageHandle extends ReleasableRenderer {
        private final AbstractPageView.PageEventListener listener;

        public PageHandle(AbstractPageView.PageEventListener listener) {
            this.listener = listener;
        }

        /**
         * Base release runs first, then the session is released, which clears the view's bound
         * flag so createRenderer can succeed again.
         */
        @Override public final void release() {
            super.release();
            listener.release();
        }

        /**
         * onTop is not used; the session draws with no post-process callback and without the fixed
         * transparent frame.
         */
        @Override public final RenderParams draw(
                Canvas canvas, boolean onTop, PageViewport viewport) {
            checkNotReleased();
            return listener.drawPage(
                    canvas, viewport, null, false);
        }

        /**
         * Goes through draw, so a released handle fails here too. The bitmap comes from
         * createBitmapFor, and its height alone sets the scale; the viewport bounds cover the
         * whole bitmap.
         */
        @Override public final Bitmap renderTile(int tile, IntSize size) {
            IntSize source = pageView.getPage();
            Bitmap bitmap = PageViewDelegate.createBitmapFor(size, source);
            Canvas canvas = new Canvas(bitmap);

            // Float division keeps fractions: a source height of 1000 and a bitmap height of 500
            // give a scale of 0.5, whereas integer division would give 0.
            float scale = (float)bitmap.getHeight() / (float)source.height;
            canvas.scale(scale, scale);

            BitmapImage image = new BitmapImage(bitmap, bitmap.getWidth(), bitmap.getHeight(), 1);
            draw(canvas, false, new PageViewport(image, scale,
                    new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight())));
            return bitmap;
        }

        /**
         * The page listener is registered through the session's onTap callback.
         */
        @Override public final void setListener(PageListener listener) {
            this.listener.onTap(listener);
        }

        @Override public final boolean onPress(PointF pt) {
            checkNotReleased();
            return listener.onHit(pt);
        }

        @Override public final void start() {
            checkNotReleased();
            listener.onResume();
        }

        @Override public final void stop() {
            checkNotReleased();
            listener.onPause();
        }

        @Override public final void onGesture(TouchEvent event) {
            checkNotReleased();
            listener.onTouchEvent(event);
        }

        /**
         * Tap events reach the session through its onLongPress callback.
         */
        @Override public final void onTap(TapEvent event) {
            checkNotReleased();
            listener.onLongPress(event);
        }

        /**
         * The HTML string and character offset are passed to the session unchanged.
         */
        @Override public final void highlight(String untrustedHtml, int charOffset) {
            checkNotReleased();
            listener.onLinkClicked(untrustedHtml, charOffset);
        }

        @Override public final void onSelect(MotionEventListener selection) {
            listener.onMarkerSelected(selection);
        }

        @Override public final void setPageListener(
                PageView.ScrollState pageInfoListener) {
            listener.onViewportChanged(pageInfoListener);
        }
    }
}

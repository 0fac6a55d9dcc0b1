/*
 * Defines an abstract page view that hands out at most one page session at a time. acquirePage
 * calls the subclass's createSession, and a non-null result sets the shared bound flag.
 * PageSession.release clears that flag, so the view can be acquired again. A second acquirePage
 * before that release throws. Subclasses supply the queries the rest of the renderer uses: title,
 * layout, page counts and indices, bounds, and point lookups for highlight paths, text, hits and
 * targets. PageEventListener is the callback set a session implements for drawing, touch,
 * lifecycle and link events.
 */
package com.talbeza.android.nfbookreader.render;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.CaptionedPageReference;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.TaggedValue;
import com.talbeza.android.nfbookreader.util.Releasable;
import com.talbeza.android.nfbookreader.util.ReleasableBase;
import com.talbeza.android.nfbookreader.epub.EpubPages;
import com.talbeza.util.epub.Rendition;

/** Abstract interface of a page viewer window. */
public abstract class AbstractPageView {
    /**
     * True from a successful acquirePage until the session's release. Package-private, and read
     * and written both here and by the inner PageSession.
     */
    boolean bound = false;

    /**
     * Extends Releasable, so whoever holds an acquired listener can release it, and that release
     * is what frees the view for another acquirePage.
     */
    public interface PageEventListener extends Releasable {
        public boolean onHit(PointF pt);
        public RenderParams drawPage(Canvas canvas, PageViewport viewport,
                PageProvider.RenderCallback postProcess, boolean shouldDrawFixedTransparentFrame);
        public void onTouchEvent(TouchEvent event);
        public void onLongPress(TapEvent event);
        public void onTap(PageListener listener);
        public void onResume();
        public void onPause();
        public void onViewportChanged(PageView.ScrollState listener);
        public void onLinkClicked(String untrustedHtml, int charOffset);
        public void onMarkerSelected(MotionEventListener listener);
    }

    /**
     * Non-static inner class, so release can reach the enclosing view's bound flag; the base
     * release runs first, then the flag is cleared.
     */
    public abstract class PageSession extends ReleasableBase implements PageEventListener {
        protected PageSession() { }

        @Override public void release() {
            super.release();
            bound = false;
        }
    }

    public abstract String getTitle();

    public abstract PageSession createSession();

    /**
     * Final, so subclasses cannot skip the single-binding check; a null from createSession leaves
     * bound false, letting a later call try again instead of throwing.
     */
    public final PageEventListener acquirePage() {
        if (bound) {
            throw new IllegalStateException();
        }

        PageSession session = createSession();
        bound = session != null;
        return session;
    }

    public abstract PageLayoutInfo getLayout();

    public abstract int getPageCount();

    public abstract void refresh();

    public abstract EpubPages.BookLayoutType getDocumentInfo();

    public abstract Rendition.LayoutType getLayoutType();

    public abstract CaptionedPageReference getCurrentPageInfo();

    public abstract int getLastPageIndex();

    public abstract int getFirstPageIndex();

    public abstract int[] getPageIndices();

    public abstract Object getTag();

    public abstract Rendition.LayoutType getResource();

    public abstract IntSize getPage();

    public abstract RectF getBounds();

    public abstract Path getHighlightPath(PointF pt);

    public abstract String getTextAt(PointF point);

    public abstract TaggedValue getHitAt(PointF pt);

    /** Get nominal page count. */
    public int getDisplayPageCount() {
        // By default the nominal count equals getPageCount; subclasses may override to report a
        // different displayed count.
        return getPageCount();
    }

    public abstract TaggedValue getTargetAt(PointF pt);
}

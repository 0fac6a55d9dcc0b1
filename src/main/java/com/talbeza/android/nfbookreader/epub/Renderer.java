/*
 * Base for rendering sessions: it holds the spec and a one-way lifecycle from created, to started
 * with a RenderInfo, to shut down. Subclasses call start once their page information is known;
 * start stores it and runs the ready listeners queued by addReadyListener, and listeners added
 * later run immediately. dispose may run only once; it marks the renderer shut down, runs any
 * listeners still queued and then calls onShutDown for subclass cleanup. The abstract methods make
 * up the drawing, query and listener surface that subclasses fill in.
 */
package com.talbeza.android.nfbookreader.epub;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Message;

import com.talbeza.android.nfbookreader.PageEventListener;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Request2;
import com.talbeza.android.nfbookreader.RecordInfo;
import com.talbeza.android.nfbookreader.render.FullscreenListener;
import com.talbeza.android.nfbookreader.render.MotionEventListener;
import com.talbeza.android.nfbookreader.render.PageListener;
import com.talbeza.android.nfbookreader.render.PreviewSource;
import com.talbeza.android.nfbookreader.render.Quality;
import com.talbeza.android.nfbookreader.render.RenderParams;
import com.talbeza.android.nfbookreader.render.StringCallback;
import com.talbeza.android.nfbookreader.render.StringConsumer;
import com.talbeza.android.nfbookreader.render.Stoppable;
import com.talbeza.android.nfbookreader.render.TapEvent;
import com.talbeza.android.nfbookreader.render.TouchEvent;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.guava.base.Preconditions;
import com.talbeza.guava.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * Abstract interface representing the connection to a rendering session.
 * A renderer is created with a certain specification, which it exposes
 * in the public {@code spec} property.
 */
public abstract class Renderer {
    public final RenderSpec spec;

    /**
     * Set by start and never cleared, not even by dispose.
     */
    boolean started = false;
    /**
     * Listeners waiting for start or dispose; null when none are queued and again after they have
     * been fired.
     */
    private List<ReadyListener> pendingCallbacks = null;
    /**
     * Null until start runs; subclasses read its bounds.
     */
    RenderInfo info = null;
    boolean shutDown = false;
    PageListener selection = null;
    List<Stoppable> annotations = null;
    StringCallback highlights = null;
    FullscreenListener textCursor = null;
    PreviewSource options = null;
    PageRegion overlay = null;

    /**
     * Constructor only takes the associated RenderSpec. Subclasses call
     * {@link #start} once the render info is known, which fires the
     * ready listeners.
     */
    protected Renderer(RenderSpec spec) {
        this.spec = Preconditions.checkNotNull(spec);
    }

    /**
     * Only the first call has an effect and returns true; later calls return false and keep the
     * first info. Queued listeners run synchronously on the calling thread before this returns.
     */
    protected final boolean start(RenderInfo info) {
        if (started) return false;
        started = true;
        this.info = info;
        firePendingCallbacks();
        return true;
    }

    public final void addReadyListener(ReadyListener l) {
        if (l == null) {
            return;
        } else if (shutDown || started) {
            l.onReady(this);
            return;
        } else if (pendingCallbacks == null) {
            pendingCallbacks = new ArrayList<>();
        }
        pendingCallbacks.add(l);
    }

    /**
     * Each queued listener runs once, and the list is then dropped, so neither start nor dispose
     * can fire it again.
     */
    private void firePendingCallbacks() {
        if (pendingCallbacks != null) {
            for (ReadyListener l : pendingCallbacks) {
                l.onReady(this);
            }
            pendingCallbacks = null;
        }
    }

    /**
     * Throws once dispose has run; dispose uses it to refuse a second call.
     */
    protected final void checkNotShutDown() {
        if (shutDown) throw new IllegalStateException("Renderer has been shut down");
    }

    public final void dispose() {
        checkNotShutDown();
        // Set before listeners fire, so they can tell a shutdown from a start.
        shutDown = true;
        // Pending ready listeners are notified before the subclass cleans up.
        firePendingCallbacks();
        onShutDown();
    }

    protected void onShutDown() {
        // Subclasses should override this to perform cleanup. The default
        // implementation performs no cleanup.
    }

    public void setOptions(PreviewSource options) {
        this.options = options;
    }

    public static interface ReadyListener {
        void onReady(Renderer r);
    }

    public static final class RenderInfo {
    	/**
    	 * The only non-final field; the constructor leaves it null.
    	 */
    	public PageRegion extras;
        public final boolean fixed;
        public final ReadingDirection mode;
        /**
         * HybridRenderer always passes -1.
         */
        public final int pageNumber;
        public final Rect bounds;
        public final WebView.ViewportData viewport;
        public RenderInfo(boolean fixed, ReadingDirection mode, int pageNumber, Rect bounds, WebView.ViewportData viewport) {
            this.fixed = fixed;
            this.mode = mode;
            this.pageNumber = pageNumber;
            this.bounds = bounds;
            this.viewport = viewport;
        }
    }

    public static final class TextHit {
        public final String text;
        public final String url;
        public final int offset;
        public TextHit(String text, String url, int offset) {
            this.text = text;
            this.url = url;
            this.offset = offset;
        }
    }

    public abstract ReadingDirection getMode();
    public abstract Set<String> getFailedUrls();
    public abstract Rect[] findTextRects(String query, String options);
    public abstract RenderParams draw(
            Canvas c, float scale, TextHit selection, Quality quality);
    public abstract String getTitle();
    public abstract void postMessage(String id, Message message);
    public abstract ListenableFuture<WebView.BookmarkData> getBookmark(Rect bounds);
    public abstract ListenableFuture<Point> getPointForOffset(int offset, int margin);
    public abstract ListenableFuture<String> getTextAt(PointF point);
    public abstract ListenableFuture<Path> getSelectionPath(PointF point);
    public abstract String getPageText(Rect bounds);
    public abstract boolean isInteractive(Rect bounds, PointF tap);
    public abstract void clearSelection();

    public abstract void setDrawRequest(TouchEvent touch);
    public abstract void setEventListener(TapEvent listener);
    public abstract void setPageIndex(int pageIndex);
    public abstract void setJsonData(JSONArray requests);
    public abstract void setScriptResult(String url, int code, String data);
    public abstract void setBaseUrl(String url);
    public abstract void setViewAction(StringConsumer action);
    public abstract ListenableFuture<String> getLinkUrlAt(PointF point);
    public abstract ListenableFuture<Rect> getAnchorRect(String href);
    public abstract ListenableFuture<String> getAnnotationAt(PointF point);
    public abstract void onResume();
    public abstract void setKeyListener(RecordInfo data);
    public abstract void release();
    public abstract void setViewerListener(MotionEventListener listener);
    public abstract void setRequestCallback(Request2.RequestCallback callback);
    public abstract void setScrollListener(Request2 controller);
    public abstract void setGestureListener(PageView.ScrollState listener);
    public abstract void setEnabled(boolean enable);
    public abstract void setTouchListener(PageEventListener listener);
    public abstract void setTextZoom(int textSizePercent);
}

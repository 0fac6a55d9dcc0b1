/*
 * Draws a full-screen advertisement page as a Renderer that takes no part in reading features. The
 * constructor builds page information that covers the whole spec size and starts the renderer at
 * once, so nothing is loaded asynchronously. The listener, setting and lifecycle overrides do
 * nothing. The queries answer with null, an empty set, an empty array or a future already
 * completed with null. Only draw does real work: it paints the canvas white and returns, inside
 * RenderParams, the text that follows the advertisement marker in the spec's URL.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Message;

import com.talbeza.android.nfbookreader.PageEventListener;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Request2;
import com.talbeza.android.nfbookreader.RecordInfo;
import com.talbeza.android.nfbookreader.render.MotionEventListener;
import com.talbeza.android.nfbookreader.render.Quality;
import com.talbeza.android.nfbookreader.render.RenderParams;
import com.talbeza.android.nfbookreader.render.StringConsumer;
import com.talbeza.android.nfbookreader.render.TapEvent;
import com.talbeza.android.nfbookreader.render.TouchEvent;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.ListenableFuture;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;

/**
 * 広告ページを画面全体に表示させる Renderer 実装
 *
 */
public final class AdvertisementPage extends Renderer {

    private Context context;

    protected AdvertisementPage(final RenderSpec spec, Context context) {
        super(spec);
        this.context = context;
        // The bounds span the full spec width and height, so the page info describes one page that
        // fills the screen.
        Rect bounds = new Rect(0, 0, spec.width, spec.height);
        Renderer.RenderInfo renderInfo = new RenderInfo(true, ReadingDirection.NONE, -1, bounds, null);
        // Calling start in the constructor makes the renderer ready as soon as it exists; nothing
        // else in this class calls start.
        start(renderInfo);
    }

    @Override
    public void setTouchListener(final PageEventListener listener) { }

    @Override
    public boolean isInteractive(final Rect bounds, final PointF wnid) {
        return false;
    }

    @Override
    public ReadingDirection getMode() {
        return null;
    }

    @Override
    public void setEventListener(final TapEvent listener) { }

    @Override
    public void setViewAction(final StringConsumer action) { }

    @Override
    public void setJsonData(final JSONArray jsonArray) { }

    @Override
    public void setTextZoom(final int zoom) { }

    @Override
    public void setPageIndex(final int color) { }

    @Override
    public void setEnabled(final boolean visible) { }

    @Override
    public void setBaseUrl(final String url) { }

    @Override
    public void onResume() { }

    @Override
    public void setKeyListener(RecordInfo keyListener) { }

    @Override
    public void release() { }

    @Override
    public void setViewerListener(MotionEventListener listener) { }

    @Override
    public void setRequestCallback(final Request2.RequestCallback callback) { }

    @Override
    public void setDrawRequest(final TouchEvent event) { }

    @Override
    public void setScrollListener(final Request2 request) { }

    @Override
    public void setGestureListener(final PageView.ScrollState listener) { }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void postMessage(final String event, final Message message) { }

    @Override
    public Set<String> getFailedUrls() {
        return Collections.emptySet();
    }

    /**
     * Unlike the lookups below, this returns null itself rather than a future holding null.
     */
    @Override
    public ListenableFuture<WebView.BookmarkData> getBookmark(final Rect bounds) {
        return null;
    }

    /**
     * Each lookup from here on answers with a future that is already complete and holds null, so
     * callers get their result without waiting on any rendering.
     */
    @Override
    public ListenableFuture<Point> getPointForOffset(final int offset, final int length) {
        return Futures.immediateFuture((Point) null);
    }

    @Override
    public ListenableFuture<Rect> getAnchorRect(final String anchor) {
        return Futures.immediateFuture((Rect) null);
    }

    @Override
    public ListenableFuture<String> getLinkUrlAt(final PointF wnid) {
        return Futures.immediateFuture((String) null);
    }

    @Override
    public ListenableFuture<String> getAnnotationAt(final PointF wnid) {
        return Futures.immediateFuture((String) null);
    }

    @Override
    public ListenableFuture<String> getTextAt(final PointF wnid) {
        return Futures.immediateFuture((String) null);
    }

    @Override
    public ListenableFuture<Path> getSelectionPath(final PointF wnid) {
        return Futures.immediateFuture((Path) null);
    }

    @Override
    public String getPageText(final Rect bounds) {
        return null;
    }

    /**
     * An empty array rather than null, so a caller can loop over the result without a null check.
     */
    @Override
    public Rect[] findTextRects(String text, String param) {
        return new Rect[0];
    }

    @Override
    public void clearSelection() { }

    /**
     * Extracts the part of spec.url after the marker. For example, a URL ending in
     * advertisement-42 gives 42, and a URL without the marker gives null. URLEncoder leaves
     * letters and hyphens unchanged, so the encoded key equals the marker text.
     */
    private String firePendingCallbacks() {
        String key = null;
        try {
             key = URLEncoder.encode("advertisement-", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // indexOf finds the first occurrence of the marker, so any later repeat of the marker
        // stays inside the returned text.
        int index = spec.url.indexOf(key);
        if (index != -1) {
           // The cursor skips the whole key, so the result starts just after the marker and
           // excludes it.
           int cursor = key.length() + index;
           return spec.url.substring(cursor);
        }
        return null;
    }

    @Override
    public RenderParams draw(final Canvas canvas, final float scale, final TextHit rects, final Quality quality) {
        // The white fill happens before the URL is parsed, so the canvas is cleared even when no
        // marker is found and the params carry null.
        canvas.drawColor(Color.WHITE);
        final String callbackParam = firePendingCallbacks();
        return new RenderParams(callbackParam);
    }
    @Override
    public void setScriptResult(String url, int code, String data) { }

}

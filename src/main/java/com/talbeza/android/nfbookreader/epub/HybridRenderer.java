/*
 * Renders one fixed-size page from one of two sources. Without a fallback URL, a FoxitProxy loader
 * reads the document opened through a content URI; with one, an EpubWebRenderer shows that URL and
 * is scaled to fit. The constructor probes the URI, builds the loader and the optional web
 * renderer, and calls start once page bounds are known: from the web renderer's ready callback, or
 * from the loader's bounds future on the main-thread executor. draw either transforms the canvas
 * and hands off to the web renderer, or paints the bitmap of the current PageRenderTask and starts
 * a new task when the clip or scale no longer matches. Point and path queries are mapped between
 * the two coordinate spaces with the same fit matrix, and most other Renderer hooks do nothing.
 */
package com.talbeza.android.nfbookreader.epub;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Message;

import com.talbeza.android.foxit.DIBitmap;
import com.talbeza.android.foxit.FoxitException;
import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.PageEventListener;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Request2;
import com.talbeza.android.nfbookreader.RecordInfo;
import com.talbeza.android.nfbookreader.util.MainThreadExecutor;
import com.talbeza.android.nfbookreader.render.GraphicsUtils;
import com.talbeza.android.nfbookreader.render.MotionEventListener;
import com.talbeza.android.nfbookreader.render.PreviewSource;
import com.talbeza.android.nfbookreader.render.Quality;
import com.talbeza.android.nfbookreader.render.RenderParams;
import com.talbeza.android.nfbookreader.render.StringConsumer;
import com.talbeza.android.nfbookreader.render.TapDetector;
import com.talbeza.android.nfbookreader.render.TapEvent;
import com.talbeza.android.nfbookreader.render.TileMode;
import com.talbeza.android.nfbookreader.render.TouchEvent;
import com.talbeza.android.nflifebrowser.webkit.WebView;
import com.talbeza.guava.base.Function;
import com.talbeza.guava.base.Preconditions;
import com.talbeza.guava.util.concurrent.FutureCallback;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.ListenableFuture;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;

/**
 * Every start call here uses bounds 10800 units wide, with a height that keeps the source aspect
 * ratio; the fit matrix maps the web renderer's bounds into them.
 */
final class HybridRenderer extends Renderer {

    /**
     * Document source that opens the spec's URI through the content resolver on each getInput() call.
     */
    private static final class UriStreamSource implements FoxitProxy.DocumentSource {
        private final Uri uri;
        private final ContentResolver resolver;

        public UriStreamSource(Uri uri, ContentResolver resolver) {
            this.uri = Preconditions.checkNotNull(uri);
            this.resolver = Preconditions.checkNotNull(resolver);
        }

        /**
         * Opens a new stream on each call, and the caller owns it; canOpen closes its stream at
         * once.
         */
        public InputStream openInputStream() throws FileNotFoundException {
            return resolver.openInputStream(this.uri);
        }

        /**
         * Two sources are equal when their URIs are equal; the resolver is not compared.
         */
        @java.lang.Override
        public boolean equals(Object other) {
            return other instanceof UriStreamSource && uri.equals(((UriStreamSource) other).uri);
        }

        @Override
        public InputStream getInput() throws IOException {
            return openInputStream();
        }
    }

    /**
     * Probes the URI by opening a stream and closing it at once. Any IOException,
     * FileNotFoundException included, counts as not openable, while unchecked exceptions propagate
     * out of the constructor.
     */
    private static boolean canOpen(UriStreamSource source) {
        boolean result;
        try {
            source.openInputStream().close();
            result = true;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    private final TapDetector tapDetector = new TapDetector();
    /**
     * Null unless the constructor's probe failed, in which case it holds only spec.url;
     * getFailedUrls prefers it over the web renderer's set.
     */
    private Set<String> failedUrls;
    /**
     * Null when spec.fallbackUrl is null, and each web-based branch below checks this field first.
     */
    final EpubWebRenderer webRenderer;
    private final FoxitProxy loader;
    /**
     * Set by setViewerListener; touches reach the tap detector only while it is non-null.
     */
    private MotionEventListener pageListener;

    /**
     * Maps the web renderer's bounds into this renderer's bounds, scaled uniformly and centred.
     * For example, web bounds of 1000x2000 fitted into 10800x21600 give a scale of 10.8 with no
     * offset. Both renderers' info must be set, since both bounds are read.
     */
    private Matrix createFitMatrix() {
        RectF src = new RectF(webRenderer.info.bounds);
        RectF dst = new RectF(info.bounds);
        Matrix m = new Matrix();
        m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        return m;
    }

    public HybridRenderer(RenderSpec spec, Context context, int viewportWidth, WebView.FileScrambleListener fsl) {
        super(spec);

        // A failed probe is only recorded: construction goes on, and the loader still receives the
        // same source.
        Uri uri = Uri.parse(spec.url);
        UriStreamSource source = new UriStreamSource(uri, context.getContentResolver());
        if (!canOpen(source)) {
            if (failedUrls == null) failedUrls = new HashSet<String>();
            failedUrls.add(spec.url);
        } else {
            this.failedUrls = null;
        }
        // Native library directory for the loader, under the app's data directory.
        String nativeLibPath = context.getApplicationInfo().dataDir + "/lib";
        loader = new FoxitProxy(source, nativeLibPath);

        if (spec.fallbackUrl == null) {
            webRenderer = null;
        } else {
            // Render the fallback content in a web view.
            RenderSpec fixedSpec = new RenderSpec(RenderSpec.ContentType2.WEBVIEW,
              spec.fallbackUrl, null, spec.width, spec.height, spec.zoomable, spec.density, spec.layout,
              spec.title, spec.language, spec.path, spec.margin, spec.reflow);
            // The fallback spec above keeps the page geometry, but it is typed WEBVIEW, has no
            // fallback of its own and gets an empty cookie. The filter answers false for every
            // renderer.
            RejectAllFilter filter = new RejectAllFilter();
            webRenderer = new EpubWebRenderer(new WebView(context), fixedSpec,
                ReadingDirection.NONE, filter, viewportWidth, fsl, false);
        }
        // With a web renderer, bounds come from its ready callback; otherwise they come from the
        // loader's bounds future.
        if (webRenderer != null) {
            webRenderer.addReadyListener(new ReadyListener() {
                @Override public void onReady(Renderer renderer) {
                    // dispose marks a renderer shut down before it fires pending ready listeners,
                    // so this skips start when the web renderer is disposed before it was ready.
                    if (renderer.shutDown) return;
                    RenderInfo info = webRenderer.info;
                    int width = 10800;
                    // Keeps the web page's aspect ratio at a fixed width: an 800-high, 600-wide
                    // page gives 800/600*10800 = 14400.
                    int height = Math.round((float) info.bounds.height() / info.bounds.width() * width);
                    Rect bounds = new Rect(0, 0, width, height);
                    start(new RenderInfo(true, ReadingDirection.NONE, -1, bounds, null));
                }
            });
        } else {
            // Both callbacks run on the main-thread executor, so start happens on that thread.
            Futures.addCallback(loader.boundsFuture,
                new FutureCallback<Rect>() {
                @Override public void onFailure(Throwable t) {
                    // The failure kinds differ only in how they are logged; each one then falls
                    // through to start with fallback bounds.
                    if (t instanceof FoxitException) {
                        DebugLog.debugTick();
                    } else if (t instanceof CancellationException) {
                        // ignore.
                    } else if (t instanceof OutOfMemoryError) {
                        DebugLog.debugTick();
                    } else DebugLog.logErrorWithCause("Unexpected error", t);

                    // Fall back to empty bounds.
                    Rect bounds = new Rect();
                    // An empty Rect makes 0f/0 NaN, and Math.round of NaN is 0, so the page starts
                    // 10800 wide and 0 high.
                    int width = 10800;
                    int height = Math.round((float) bounds.height() / bounds.width() * width);
                    bounds = new Rect(0, 0, width, height);
                    start(new RenderInfo(true, ReadingDirection.NONE, -1, bounds, null));
                }
                @Override public void onSuccess(Rect result) {
                    int width = 10800;
                    // Same aspect-ratio scaling as the web path; for example, a 612x792 page gives
                    // Math.round(792/612*10800) = 13976.
                    int height = Math.round((float) result.height() / result.width() * width);
                    Rect bounds = new Rect(0, 0, width, height);
                    start(new RenderInfo(true, ReadingDirection.NONE, -1, bounds, null));
                }
            }, MainThreadExecutor.current());
        }
    }

    @Override
    protected void onShutDown() {
        // Reached once, from dispose; it closes the loader first and then disposes the web
        // renderer.
        loader.close();
        if (webRenderer != null) webRenderer.dispose();
    }

    @Override public ReadingDirection getMode() {
        return ReadingDirection.NONE;
    }

    @Override public Set<String> getFailedUrls() {
        // Returns null until start has run. After that, a failed constructor probe takes
        // precedence; without a web renderer the set is empty; otherwise the web renderer's own
        // set is returned.
        if (!started) return null;
        if (failedUrls != null) return Collections.unmodifiableSet(failedUrls);
        if (webRenderer == null) return Collections.emptySet();
        return webRenderer.getFailedUrls();
    }

    @Override public Rect[] findTextRects(String s, String options) {
        return new Rect[0];
    }

    @Override public RenderParams draw(Canvas c, float scale, Renderer.TextHit selection,
                                       Quality quality) {
        if (webRenderer != null) {
            // Saving first lets restoreToCount undo every transform below, so the caller's canvas
            // state is unchanged on return.
            int state = c.save();
            c.scale(scale, scale);
            Matrix fit = createFitMatrix();
            c.concat(fit);
            // Reads back the whole canvas matrix, caller transform included, into fit; element 0
            // is its horizontal scale when there is no rotation or skew.
            c.getMatrix(fit);
            float[] transform = new float[9];
            fit.getValues(transform);
            float webScale = transform[0];
            // Divides the combined scale back out and passes it as webScale, so the web renderer
            // applies it itself; for example, scale 2 with a fit scale of 0.5 gives a webScale of
            // 1.
            c.scale(1f / webScale, 1f / webScale);
            RenderParams webParams = webRenderer.draw(c, webScale, selection, null);
            c.restoreToCount(state);
            return webParams;
        }

        // The canceller's owner is the single current PageRenderTask, whether still running or
        // finished; it is reused only while it matches this request.
        FoxitProxy.RenderTaskCanceller canceller = loader.canceller;
        Rect clip = c.getClipBounds();
        // The clip shows nothing, so no task is started.
        if (clip.isEmpty()) {
            return new RenderParams();
        }
        if (canceller.owner != null) {
            // The task is still rendering, so its future is returned again rather than starting
            // another task.
            if (!canceller.owner.bitmapFuture.isDone()) {
                return new RenderParams(canceller.owner.createCancelableFuture(), Quality.POOR, TileMode.TILED);
            }
            PageRenderTask task = canceller.owner;
            // A released task gives no bitmap and is replaced below, the same as a scale mismatch.
            DIBitmap b = task.released ? null : Futures.getUnchecked(task.bitmapFuture);
            if (b != null) {
                float ratio = canceller.owner.scale / scale;
                // The bitmap is reused only when it was rendered at this scale, within a relative
                // tolerance of one in a million.
                if (0.999999 <= ratio && ratio <= 1.000001) {
                    Rect bounds = canceller.owner.bounds;
                    int xOffset = bounds.left;
                    int yOffset = bounds.top;
                    int width = b.width;
                    int ySize = b.height;
                    // Copies the bitmap in horizontal strips of ceil(height/16) rows, but at least
                    // 16, so only one strip of pixels is buffered at a time. For example, 1000
                    // rows gives 63-row strips, 16 of them, the last with 55 rows; 100 rows gives
                    // 16-row strips, 7 of them, the last with 4 rows.
                    int yChunk = (ySize + 15) / 16;
                    yChunk = Math.max(16, yChunk);
                    int[] chunk = new int[width * yChunk];
                    Rect chunkBounds = new Rect();
                    chunkBounds.left = 0;
                    chunkBounds.right = width;
                    for (int y = 0; y * yChunk < ySize; ++y) {
                        chunkBounds.top = y * yChunk;
                        chunkBounds.bottom = Math.min(chunkBounds.top + yChunk, ySize);
                        if (!chunkBounds.isEmpty()) {
                            // Fills chunk with the strip's pixels, using a row stride of width.
                            b.nativeGetColors(chunk, 0, width, chunkBounds);
                        }
                        // Each strip is offset by the task's bounds, so the bitmap lands where it
                        // was rendered.
                        c.drawBitmap(chunk, 0, width, xOffset + chunkBounds.left, yOffset + chunkBounds.top,
                            chunkBounds.width(), chunkBounds.height(), /* hasAlpha= */ true, /* paint= */ null);
                    }
                    // If the rendered area covers the whole clip, drawing is complete. Otherwise
                    // the partial bitmap stays painted and the clip is rendered again below.
                    if (bounds.contains(clip)) {
                        return new RenderParams(TileMode.TILED);
                    }
                }
            }
        }
        // Any other case, whether no task, a released task, the wrong scale or partial coverage,
        // cancels the current task and renders exactly this clip at this scale. The caller gets
        // POOR quality and the new future to wait on.
        canceller.cancel();
        canceller.owner = new PageRenderTask(loader.new PageBitmapRenderer(clip, scale));
        return new RenderParams(canceller.owner.createCancelableFuture(), Quality.POOR, TileMode.TILED);
    }

    @Override public String getTitle() {
        return null;
    }

    /**
     * Replies at once by sending the message back to its target with an empty payload.
     */
    @Override public void postMessage(String name, Message message) {
        message.obj = null;
        message.sendToTarget();
    }

    @Override public ListenableFuture<WebView.BookmarkData> getBookmark(Rect bounds) {
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<Point> getPointForOffset(int offset, int margin) {
        return Futures.immediateFuture((Point) null);
    }

    @Override public ListenableFuture<String> getTextAt(PointF point) {
        // Point queries need the web renderer; the loader path always answers null.
        if (webRenderer == null) {
            return Futures.immediateFuture(null);
        }
        // Maps the point from this renderer's space into the web renderer's space with the inverse
        // of the fit matrix.
        Matrix fit = createFitMatrix();
        Matrix inv = new Matrix();
        fit.invert(inv);
        PointF converted = GraphicsUtils.mapPoint(inv, point);
        return webRenderer.getTextAt(converted);
    }

    @Override public ListenableFuture<Path> getSelectionPath(PointF point) {
        if (webRenderer == null) {
            return Futures.immediateFuture(null);
        }
        final Matrix fit = createFitMatrix();
        Matrix inv = new Matrix();
        fit.invert(inv);
        PointF converted = GraphicsUtils.mapPoint(inv, point);
        ListenableFuture<Path> selection = webRenderer.getSelectionPath(converted);
        // The web renderer returns the path in its own coordinates; it is mapped forward by fit,
        // in place, on the main-thread executor, and a null path passes through unchanged.
        return Futures.transform(selection, new Function<Path, Path>() {
            @java.lang.Override
            public Path apply(Path selection) {
                if (selection != null) {
                    selection.transform(fit);
                }
                return selection;
            }
        }, MainThreadExecutor.current());
    }

    @Override public String getPageText(Rect bounds) {
        return null;
    }

    @Override public boolean isInteractive(Rect bounds, PointF tap) {
        return false;
    }

    @Override public void clearSelection() {
    }

    /**
     * Touches go through the tap detector to the viewer listener, and only after setViewerListener
     * has set one.
     */
    @Override public void setDrawRequest(TouchEvent touch) {
        if (pageListener != null) {
            tapDetector.dispatchTouch(touch, pageListener);
        }
    }

    @Override public void setEventListener(TapEvent listener) {
    }

    @Override public void setPageIndex(int pageIndex) {
    }

    /**
     * The base method stores the options, but this override drops them, so the inherited options
     * field stays null.
     */
    @Override public void setOptions(PreviewSource options) {
    }

    @Override public void setJsonData(JSONArray searchHits) {
    }

    @Override public void setScriptResult(String name, int value, String options) {
    }

    @Override public void setBaseUrl(String url) {
    }

    @Override public void setViewAction(StringConsumer action) {
    }

    @Override public ListenableFuture<String> getLinkUrlAt(PointF point) {
        return Futures.immediateFuture(null);
    }

    @Override public ListenableFuture<Rect> getAnchorRect(String baseUrl) {
        return Futures.immediateFuture(null);
    }

    @Override public ListenableFuture<String> getAnnotationAt(PointF point) {
        return Futures.immediateFuture(null);
    }

    @Override public void onResume() {
    }

    @Override public void setKeyListener(RecordInfo data) {
    }

    @Override public void release() {
    }

    @Override public void setViewerListener(MotionEventListener listener) {
        this.pageListener = listener;
    }

    @Override public void setRequestCallback(Request2.RequestCallback callback) {
    }

    @Override public void setScrollListener(Request2 controller) {
    }

    @Override public void setGestureListener(PageView.ScrollState listener) {
    }

    @Override public void setEnabled(boolean enable) {
    }

    @Override public void setTouchListener(PageEventListener listener) {
    }

    @Override public void setTextZoom(int textSizePercent) {
    }
}

/*
 * Displays paginated book sheets on a SurfaceView and turns touch input into page turns, zoom,
 * scrolling, text highlighting and selection. A PageRenderer2 holds the loaded sheets and takes
 * commands as numbered messages on its contentOperator, answering through futures or through the
 * PageEventListener callbacks. A TouchController with nested zoom and scroll controllers owns the
 * view matrix, and a PageCurl draws curl turns. Any state change calls requestDraw, which queues a
 * single draw message on the view's handler; drawSurface then detects a page change by comparing
 * pageModel.currentPage with currentPageNumber, redoes scroll, scale and direction layout, and
 * paints the previous, current and next sheets. surfaceCreated marks the model ready and
 * surfaceChanged sizes the curl, the model and the controller, so drawing only has an effect after
 * these callbacks.
 */
package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.talbeza.android.nfbookreader.epub.EpubPages;
import com.talbeza.android.nfbookreader.render.FullscreenListener;
import com.talbeza.android.nfbookreader.render.GraphicsUtils;
import com.talbeza.android.nfbookreader.render.MotionEventListener;
import com.talbeza.android.nfbookreader.render.PageInfo;
import com.talbeza.android.nfbookreader.render.PageLayoutInfo;
import com.talbeza.android.nfbookreader.render.PageRenderer2;
import com.talbeza.android.nfbookreader.render.PageTile;
import com.talbeza.android.nfbookreader.render.PreviewSource;
import com.talbeza.android.nfbookreader.render.TapEvent;
import com.talbeza.android.nfbookreader.render.TileManager;
import com.talbeza.android.nfbookreader.render.TouchEvent;
import com.talbeza.android.nfbookreader.scroll.PageEdgeAction;
import com.talbeza.android.nfbookreader.scroll.PageImage;
import com.talbeza.android.nfbookreader.scroll.PageRenderer;
import com.talbeza.android.nfbookreader.scroll.ScrollController;
import com.talbeza.android.nfbookreader.scroll.PageScroller;
import com.talbeza.android.nfbookreader.scroll.TouchController;
import com.talbeza.android.nfbookreader.scroll.ZoomController;
import com.talbeza.guava.base.Function;
import com.talbeza.guava.base.Objects;
import com.talbeza.guava.collect.Lists;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.SettableFuture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * The view keeps its own copy of the last laid-out page number and compares it with the page model
 * on every draw, so most state changes only set flags or post a draw request instead of painting
 * directly.
 */
public class PageViewNovel extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The value scrollDirection falls back to after each page change; BACKWARD makes a freshly
     * shown sheet start at its minimum horizontal scroll position.
     */
    private static final Step defaultScrollDirection = Step.BACKWARD;

    /**
     * Fallback used by drawSurface when the current sheet carries no layout info; its scale and
     * flipped fields then set maxDynamicScale and scaleInteractionEnabled.
     */
    private static final PageLayoutInfo defaultScaleParams =
            new PageLayoutInfo(1.0F, 0.0F, Float.POSITIVE_INFINITY, true);

    /**
     * Optional; when set, each draw clears its shown flags first, lets updateViews mark the ads on
     * the drawn sheets and applies visibility last. release() sets it to null, which turns all ad
     * handling off.
     */
    private AdvertisementManager advertisementManager;
    /**
     * Assigned from a handler message only while highlightActive is true, and cleared by
     * clearHighlight; drawSurface draws it over the current sheet in sheet coordinates with
     * highlightPaint.
     */
    private Path highlightPath;

    // Whether a highlight was requested by the current touch.
    private boolean highlightActive;

    /**
     * Reconfigured on every ACTION_DOWN to the highlight color with a 3-pixel stroke before a new
     * path is requested.
     */
    private Paint highlightPaint;

    /**
     * Drawable used for the start of a text selection; the constructor installs a START
     * SelectionHandleDrawable, and drawSurface draws it only together with startSelectionRect.
     */
    private OverlayHandler startSelectionHandle;

    /**
     * Bounds of the selection start, taken from onSelectionChanged and nulled by onSelectionEnd;
     * null hides the start handle and excludes it from touch hit tests.
     */
    private RectF startSelectionRect;

    /**
     * Drawable used for the end of a text selection; the constructor installs an END
     * SelectionHandleDrawable.
     */
    private OverlayHandler endSelectionHandle;

    /**
     * Bounds of the selection end, handled like startSelectionRect.
     */
    private RectF endSelectionRect;

    /**
     * Text of the current selection; getSelectedText hands it out only while selectionActive is
     * true.
     */
    String selectedText;

    /**
     * Optional external detector that sees every touch event before the view's own highlight,
     * selection, scroll and curl handling.
     */
    private GestureDetector gestureDetector;

    /**
     * Overlay info for the start handle; onTouchEvent refreshes its bounds from startSelectionRect
     * before asking the handle whether it was grabbed.
     */
    private Overlay startHighlightInfo;

    /**
     * Overlay info for the end handle, refreshed from endSelectionRect the same way.
     */
    private Overlay endHighlightInfo;

    /**
     * Recomputed on each layout from the sheet's flipped value, where null counts as enabled;
     * canScale refuses a pinch when it is false.
     */
    boolean scaleInteractionEnabled;

    /**
     * Last state passed to onScrollStateChanged; onPageScrolled consumes it to decide whether to
     * report SCROLL_FINISHED.
     */
    private PageView.ScrollState scrollState;

    /**
     * Page number drawSurface last laid out; surfaceChanged sets it to Integer.MIN_VALUE so the
     * next draw treats the page as changed and reruns listeners and layout.
     */
    private int currentPageNumber;

    /**
     * True when onScrollStateChanged receives the same state twice in a row, which lets
     * onPageScrolled report a finished scroll for a state other than SCROLLING.
     */
    private boolean scrollSettled = false;

    /**
     * Set by a page change or by onSheetRendered for a sheet containing the current page, and
     * cleared when drawSurface runs its layout pass.
     */
    private boolean needsLayout = true;

    /**
     * While true, bitmaps are drawn without filtering; setScrollChangedRecently clears it 300 ms
     * after the last time it was set.
     */
    private boolean scrollChangedRecently = false;

    /**
     * Which end of the next sheet is shown after a page change: an immediate turn FORWARD stores
     * BACKWARD, so the new sheet opens at minScrollX, and BACKWARD stores FORWARD, so it opens at
     * maxScrollX.
     */
    private Step scrollDirection = PageViewNovel.defaultScrollDirection;

    /**
     * Holds the two scroll indicator drawables together with the view and content sizes used to
     * decide whether the content overflows.
     */
    private final PageImage scrollIndicatorDrawer = new PageImage();

    /**
     * Fill paint for the gaps between sheets; starts with color 0 and is changed only through
     * setInterpageSpaceColor.
     */
    private final Paint interpageSpacePaint;

    /**
     * Starts as CURL; NONE and SLIDE_WITHOUT_ANIMATION also force the applied slide duration to 0.
     */
    private PageView.AnimationType animationType;

    /**
     * Chooses how an animated turn behaves when curling is not possible: switch sheet, move to the
     * neighbouring page rect, or scroll to the end first.
     */
    private PageEdgeAction goNeighborPageScrollAction;

    // Whether text selection mode is enabled.
    private boolean selectionActive;

    /**
     * Checked by canScale together with scaleInteractionEnabled and isScaleEnabled before a pinch
     * may start.
     */
    boolean pinchEnabled;

    /**
     * Scale limit from the current sheet's layout, raised to at least 1; it becomes the zoom
     * controller's hard maximum.
     */
    private float maxDynamicScale;

    /**
     * Scale cap set by the caller, at least 1 and 4 by default; the effective maximum is the
     * smaller of this and maxDynamicScale.
     */
    private float maxClampedScale;

    /**
     * Color painted behind the sheets on every draw and over the whole surface right after a size
     * change.
     */
    private int defaultColor;

    /**
     * logPageLoaded only does anything while this manager is set.
     */
    private ProgressDialogManager progressDialogManager;

    private PageView.ScaleListener scaleListener;

    private PageView.PageChangedListener onPageChangedListener;

    private PageView.PageChangeFailureListener pageChangeFailureListener;

    private PageView.BadContentListener badContentListener;

    private PageView.DrawListener drawListener;

    private PageListener outOfMemoryErrorHandler;

    private PageView.LowResolutionModeListener lowResolutionModeListener;

    private PageView.SelectionListener selectionListener;

    private PageView.HighlightListener highlightListener;

    private PageView.CustomViewListener customViewListener;

    /**
     * Receives content touch events in onEvent after their coordinates have been mapped back to
     * view space.
     */
    private MotionEventListener userEventListener;

    /**
     * Receives every content request the page model reports through handleContentMessage.
     */
    private Request2.RequestCallback messageListener;

    private Request2 pendingMessage;

    boolean userEventListenerEnabled;

    private boolean keepScale;

    private PageView.AudioPlayingType audioPlayingType;

    private PageView.PageAnalyticsListener pageAnalyticsListener;

    /**
     * Time of the previous page change in milliseconds; -1 until the first change, which makes the
     * first reported response time -1.
     */
    private long lastDrawTime;

    /**
     * Display page number reported as the previous page in the next stats call; starts at
     * Integer.MIN_VALUE.
     */
    private int lastPageNo;

    /**
     * Screen coordinates of both pointers while a two-pointer event is being handled, otherwise
     * null; used for pinch start and pinch end reports.
     */
    private PointF[] pinchPoints;

    /**
     * Visible-percentage rects last sent in PHASE_THREE; a new report with equal rects is not
     * passed on as a highlight change.
     */
    private PageView.PageAnalyticsListener.PageRect[] currentPageRegions;

    private ExternalMediaPlayerListener externalMediaPlayerListener;

    private ViewFactory advertisementViewProvider;

    /**
     * Last surface bounds, pushed to the advertisement manager when they change or when a manager
     * is installed.
     */
    private Rect surfaceRect;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the view and runs drawSurface and highlight updates on that thread.
     */
    protected final Handler handler;

    /**
     * Poster bitmap and progress view holder, handed to the page model once in the constructor so
     * later setters change what the model reads.
     */
    private VideoPosterHolder videoPosterHolder;

    /**
     * Owns the sheets, the current page and the content thread; commands are sent as message codes
     * through contentOperator.
     */
    final PageRenderer2 pageModel;

    /**
     * Curl renderer; while it is animating, drawSurface leaves the painting to it.
     */
    private PageCurl scrollController;

    /**
     * Owns the view matrix, the page progression direction and the zoom and scroll controllers
     * reached through zoomController.scroller.
     */
    final TouchController pageTurnController;

    /**
     * Duration requested by the caller; the value actually given to the scroller can be 0,
     * depending on animationType.
     */
    private int slideAnimationDuration;

    /**
     * Paint for the scaling frame.
     * It is applied only when scaling.
     */
    private final Paint scalingFrameStrokePaint;

    private static void onBookLoadFailed() {
    }

    /**
     * Works only when a progress dialog manager is set and the page model has finished loading;
     * onSheetRendered calls it after requesting a draw.
     */
    private void logPageLoaded() {
        if (progressDialogManager != null && !pageModel.isLoading()) {
            new StringBuilder("PAGE_LOADED: pagenum=").append(currentPageNumber);
            if (Config.detailLogEnabled) {
                String tag = Config.appTitle;
            }
        }
    }

    /**
     * Runs on the handler thread for message 1 and has two phases: while a current sheet exists it
     * syncs listeners, analytics, direction, scroll and scale state, then it paints, either
     * through the curl or by drawing the sheets on a locked canvas.
     */
    private void drawSurface() {
        // Shown flags are reset before each frame so only the ads placed during this draw count as
        // shown when applyVisibility runs at the end.
        if (advertisementManager != null) {
            advertisementManager.clearShownFlags();
        }
        // With no sheet yet, currentPageNumber is left alone, so the page change is still detected
        // once the sheet arrives.
        if (pageModel.getCurrentSheet() == null) {
            int messageType = ProgressDialogManager.MessageType.LOADING;
            showLoadingDialog();
            if (pageModel.currentPage != currentPageNumber) {
            }
        } else {
            int nextPage = pageModel.currentPage;
            boolean pageModelChanged = nextPage != currentPageNumber;
            if (pageModelChanged) {
                if (onPageChangedListener != null) {
                    PageView.PageChangedListener listener = onPageChangedListener;
                    boolean drawBlankSheet = shouldDrawBlankSheet();
                    if (getPageNoManager().addsBlankAtStart()) {
                        Boolean hasPrevious = pageModel.turnPage(Step.BACKWARD, false);
                        if (hasPrevious != null) {
                            hasPrevious.booleanValue();
                        }
                    }
                    // The listener receives the new page number and whether a blank sheet should
                    // follow it at the end of the book.
                    listener.onPageChanged(nextPage, drawBlankSheet);
                }
                if (pageAnalyticsListener != null) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // Time since the previous page change, for example 1450 ms now against 1000 ms
                    // before gives 450; -1 when no change has been recorded yet.
                    int responseTime = lastDrawTime > 0L ? (int) (currentTimeMillis - lastDrawTime) : -1;
                    lastDrawTime = currentTimeMillis;
                    int prePage = lastPageNo;
                    int currentPage = toDisplayPageNo(getCurrentPageNo());
                    pageAnalyticsListener.onPageStatsReported(prePage, currentPage, responseTime);
                    lastPageNo = currentPage;
                    int[] currentPageNos = getCurrentPageNos();
                    int length = currentPageNos.length;
                    // Each page on the new sheet starts out reported as fully visible, from 0 to
                    // 100 percent in both axes.
                    currentPageRegions = new PageView.PageAnalyticsListener.PageRect[length];
                    for (int i = 0; i < length; i++) {
                        currentPageRegions[i] = new PageView.PageAnalyticsListener.PageRect(
                                toDisplayPageNo(currentPageNos[i]), new RectF(0.0F, 0.0F, 100.0F, 100.0F));
                    }
                }
                // A sheet whose source carries a label is always shown unscaled; setScaleAt
                // enforces the same rule for later zoom requests.
                if (getScale() != 1.0F) {
                    PageInfo info = pageModel.getCurrentSheet();
                    if (info != null && info.page.source.label != null) {
                        setScale(1.0F);
                    }
                }
                // Recording the page before the layout pass makes every later draw of the same
                // page skip the listeners.
                currentPageNumber = nextPage;
                needsLayout = true;
            }
            if (needsLayout) {
                needsLayout = false;
                PageProgressionDirection direction = pageModel.direction;
                // Only horizontal directions change the curl: LEFT_TO_RIGHT reverses it and
                // RIGHT_TO_LEFT does not; any other horizontal value throws.
                if (direction.isHorizontal()) {
                    PageCurl curl = scrollController;
                    switch (direction) {
                        case LEFT_TO_RIGHT:
                            curl.reversed = true;
                            break;
                        case RIGHT_TO_LEFT:
                            curl.reversed = false;
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                }
                TouchController controller = pageTurnController;
                if (direction == null) {
                    throw new NullPointerException();
                }
                // The matrix is rebuilt only when the direction actually changed, since
                // updateMatrix runs again further down anyway.
                if (direction != controller.direction) {
                    controller.direction = direction;
                    controller.updateMatrix();
                }
                // The content size of the touch controller and of the indicator comes from the
                // current sheet's page, so scroll limits follow the sheet size.
                PageInfo currentSheet = pageModel.getCurrentSheet();
                IntSize mapSize;
                if (currentSheet != null) {
                    mapSize = currentSheet.page.parent;
                } else {
                    mapSize = new IntSize(0, 0);
                }
                pageTurnController.setContentSize(mapSize);
                scrollIndicatorDrawer.pageSize = mapSize;
                if (pageModelChanged) {
                    // Show the scroll indicator only for a sheet that has not been shown yet.
                    PageImage indicator = scrollIndicatorDrawer;
                    Object key = currentSheet.data;
                    indicator.layoutDone = false;
                    indicator.visibleEnabled = indicator.pending.add(key);
                    indicator.updateDrawables();
                }
                // Example: a layout scale of 2.5 allows zoom up to 2.5 (or less if maxClampedScale
                // is lower), while 0.5 or NaN becomes 1 and disables zoom beyond the sheet size.
                PageLayoutInfo scaleParams = currentSheet.layout;
                if (scaleParams == null) {
                    scaleParams = defaultScaleParams;
                }
                maxDynamicScale = scaleParams.scale;
                if (!(maxDynamicScale >= 1.0F)) {
                    maxDynamicScale = 1.0F;
                }
                Boolean scalable = scaleParams.flipped;
                scaleInteractionEnabled = scalable == null || scalable;
                // Must run after maxDynamicScale changes so the zoom controller limits match the
                // new sheet.
                updateScaleLimits();
                // On a new sheet the horizontal position jumps to the edge chosen by
                // scrollDirection, the vertical position resets unless keepScale is on, and
                // scrollDirection returns to the default so a page change with no explicit
                // direction starts at minScrollX.
                if (pageModelChanged) {
                    boolean resetSecondaryPosition = !getKeepScale();
                    PageScroller switcher = pageTurnController.zoomController.scroller.page;
                    switch (scrollDirection) {
                        case FORWARD:
                            switcher.setScrollX(switcher.maxScrollX);
                            break;
                        case BACKWARD:
                            switcher.setScrollX(switcher.minScrollX);
                            break;
                        default:
                            break;
                    }
                    if (resetSecondaryPosition) {
                        switcher.setScrollY(0.0F);
                    }
                    scrollDirection = defaultScrollDirection;
                }
                // The matrix is rebuilt after the scroll position is set so the draw below uses
                // the new offsets.
                pageTurnController.updateMatrix();
                if (pageModelChanged) {
                    // Pushes the current scale and visible rect to the page model and the tile
                    // cache only when the page changed.
                    updateScale();
                }
                awakenScrollBars();
                if (drawListener != null) {
                    drawListener.onDraw();
                }
                // While zoomed, each layout pass also reports the visible page rects as
                // PHASE_THREE.
                if (pageAnalyticsListener != null && pageTurnController.isZoomed()) {
                    notifyPageRects(getScale(), pageTurnController.getVisibleRect(),
                            PageView.PageAnalyticsListener.Phase.PHASE_THREE, false);
                }
            }
        }
        // During a curl the PageCurl paints the surface itself; if a drag is in progress with no
        // animation step pending, the last drag point is replayed so the frame reflects the
        // current state.
        if (scrollController.animating) {
            PageCurl curl = scrollController;
            curl.drawBackground(curl.reversed);
            if (curl.moving && !curl.animationHandler.scheduled) {
                Point lastPoint = curl.prevPoint;
                if (lastPoint != null) {
                    curl.onDrag(lastPoint);
                }
            }
        } else if (pageModel.getCurrentSheet() != null) {
            SurfaceHolder holder = getHolder();
            // lockCanvas can return null when the surface is not available, in which case the
            // frame is skipped.
            Canvas canvas = holder.lockCanvas();
            if (canvas != null) {
                try {
                    PageInfo lastSheet = pageModel.getPreviousSheet();
                    PageInfo currentSheet = pageModel.getCurrentSheet();
                    PageInfo nextSheet = pageModel.getNextSheet();
                    if (advertisementManager != null) {
                        advertisementManager.updateViews(advertisementViewProvider, lastSheet, currentSheet, nextSheet);
                    }
                    if (currentSheet != null) {
                        // Clear the display.
                        canvas.drawColor(getDefaultColor());

                        // Create the renderer to display the pages.
                        PageRenderer renderer = new PageRenderer(canvas);
                        renderer.previousPage = lastSheet;
                        renderer.currentPage = currentSheet;
                        renderer.nextPage = nextSheet;
                        renderer.pages = getScaledSheets();

                        Paint bitmapPaint = new Paint();
                        // Bitmap filtering is skipped while scrolling or pinching.
                        boolean isMoving = scrollChangedRecently
                                || pageTurnController.isScrolling() || pageTurnController.scaleDetector.isInProgress();
                        if (!isMoving) {
                            bitmapPaint.setFilterBitmap(true);
                        }
                        renderer.bitmapPaint = bitmapPaint;
                        renderer.backgroundPaint = interpageSpacePaint;
                        // Display the highlighted paths.
                        renderer.clipPath = highlightPath;
                        renderer.highlightPaint = getHighlightPaint();
                        // The start handle and rect go into the overlay fields and the end handle
                        // and rect into the page fields; both are drawn by drawLayer after the
                        // sheet transform is removed.
                        renderer.overlayLayer = startSelectionHandle;
                        renderer.overlayRect = startSelectionRect;
                        renderer.pageLayer = endSelectionHandle;
                        renderer.pageRect = endSelectionRect;
                        renderer.overlayPaint = scalingFrameStrokePaint;
                        renderer.overlayLayerInfo = startHighlightInfo;
                        renderer.pageLayerInfo = endHighlightInfo;
                        renderer.pageCache = advertisementManager;

                        TouchController controller = pageTurnController;
                        boolean isScaling = getKeepScale();
                        // Render the space before the current sheet.
                        ScrollController leftScroll = controller.zoomController.scroller;
                        // The gap before the sheet spans x from -interpageSpace to 0 in content
                        // space and y over ±65536 to cover any height; for example space 20 and
                        // offsetX 100 give x from -120 to -100 before the matrix maps it to the
                        // screen.
                        float left = -leftScroll.page.interpageSpace;
                        RectF r1 = new RectF(left, -65536.0F, 0.0F, 65536.0F);
                        r1.offset(-leftScroll.offsetX, -leftScroll.offsetY);
                        controller.matrix.mapRect(r1);
                        renderer.drawBackground(r1);
                        // Render the space after the current sheet.
                        ScrollController rightScroll = controller.zoomController.scroller;
                        // The gap after the sheet starts at the scaled sheet width; width 600 and
                        // space 20 give x from 600 to 620 before the scroll offset is subtracted.
                        float space = rightScroll.page.interpageSpace;
                        RectF r2 = new RectF(0.0F, -65536.0F, space, 65536.0F);
                        r2.offset(rightScroll.page.scaledSize.width, 0.0F);
                        r2.offset(-rightScroll.offsetX, -rightScroll.offsetY);
                        controller.matrix.mapRect(r2);
                        renderer.drawBackground(r2);

                        // Render the previous sheet.
                        IntSize lastSheetSize = PageRenderer.getPageOf(renderer.previousPage);
                        if (lastSheetSize != null) {
                            // When isForward holds for the direction the size is flipped with
                            // copyFlipped; the neighbour is scaled by the zoom only when keepScale
                            // is on, and otherwise also ignores the vertical scroll offset so it
                            // stays top aligned.
                            IntSize size = TouchController.isForward(controller.direction)
                                    ? GraphicsUtils.copyFlipped(lastSheetSize) : lastSheetSize;
                            ZoomController zoom = controller.zoomController;
                            FloatSize fsize = size.toFloatSize();
                            if (isScaling) {
                                fsize = fsize.scale(zoom.scale);
                            }
                            ScrollController scroll = zoom.scroller;
                            RectF r = fsize.toRectF();
                            // The previous sheet ends one gap before the current sheet: width 600
                            // and space 20 place it from -620 to -20.
                            r.offset(-fsize.width - scroll.page.interpageSpace, 0.0F);
                            r.offset(-scroll.offsetX, isScaling ? -scroll.offsetY : 0.0F);
                            controller.matrix.mapRect(r);
                            renderer.drawPageInto(renderer.previousPage, r);
                        }

                        // Render the next sheet.
                        IntSize nextSheetSize = PageRenderer.getPageOf(renderer.nextPage);
                        if (nextSheetSize != null) {
                            IntSize size = TouchController.isForward(controller.direction)
                                    ? GraphicsUtils.copyFlipped(nextSheetSize) : nextSheetSize;
                            ZoomController zoom = controller.zoomController;
                            FloatSize zoomSize = size.toFloatSize();
                            FloatSize scaledSize = isScaling ? zoomSize.scale(zoom.scale) : zoomSize;
                            ScrollController scroll = zoom.scroller;
                            RectF r = scaledSize.toRectF();
                            // The next sheet begins one gap after the current sheet's scaled
                            // width, for example at 620 for width 600 and space 20.
                            r.offset(scroll.page.scaledSize.width + scroll.page.interpageSpace, 0.0F);
                            r.offset(-scroll.offsetX, isScaling ? -scroll.offsetY : 0.0F);
                            controller.matrix.mapRect(r);
                            renderer.drawPageInto(renderer.nextPage, r);
                        }

                        // Render the current sheet.
                        IntSize currentSheetSize = PageRenderer.getPageOf(renderer.currentPage);
                        if (currentSheetSize != null) {
                            // The visible rect is mapped through the view matrix and the sheet's
                            // own pixel rect is stretched onto it with FILL, which can scale x and
                            // y by different factors.
                            RectF r = controller.zoomController.getVisibleRect();
                            controller.matrix.mapRect(r);
                            Matrix currentSheetTransformMatrix = new Matrix();
                            currentSheetTransformMatrix.setRectToRect(currentSheetSize.toRectF(), r,
                                    Matrix.ScaleToFit.FILL);
                            // Saving the canvas keeps the sheet transform from leaking into the
                            // handles, frame and indicators drawn after restoreToCount.
                            int saveCount = renderer.canvas.save();
                            renderer.canvas.concat(currentSheetTransformMatrix);
                            renderer.drawPage(renderer.currentPage);
                            // Adjacent pages and the highlight path are drawn while the sheet
                            // transform is active, so the highlight path must be in sheet
                            // coordinates.
                            renderer.drawAdjacentPages();
                            Path path = renderer.clipPath;
                            Paint paint = renderer.highlightPaint;
                            if (path != null && paint != null) {
                                renderer.canvas.drawPath(path, paint);
                            }
                            // A sheet whose source has a label is treated as an advertisement
                            // page: the ad view registered under that label is moved and scaled to
                            // match the sheet transform.
                            if (renderer.pageCache != null) {
                                PageInfo sheet = renderer.currentPage;
                                if (sheet != null && sheet.page != null) {
                                    String advertisementId = sheet.page.source.label;
                                    if (advertisementId != null) {
                                        AdvertisementManager.Advertisement ad =
                                                renderer.pageCache.findAdvertisement(advertisementId);
                                        PageTile tile = sheet.page;
                                        View ads = ad.view;
                                        if (ads != null) {
                                            new RectF(tile.bounds).offset(0.0F, 0.0F);
                                            // Place the advertisement view with the sheet's transform.
                                            float[] matrixValues = new float[9];
                                            // Matrix entries 0 and 4 are the x and y scale and
                                            // entries 2 and 5 the x and y translation; with the
                                            // pivot at 0,0 the translation places the view's
                                            // top-left corner.
                                            currentSheetTransformMatrix.getValues(matrixValues);
                                            ads.setPivotX(0.0F);
                                            ads.setPivotY(0.0F);
                                            ads.setScaleX(matrixValues[0]);
                                            ads.setScaleY(matrixValues[4]);
                                            ads.setTranslationX(matrixValues[2]);
                                            ads.setTranslationY(matrixValues[5]);
                                        }
                                    }
                                }
                            }
                            // The handles are drawn after the restore and receive the sheet
                            // transform as an argument instead.
                            renderer.canvas.restoreToCount(saveCount);
                            // Display the selection handles.
                            renderer.drawLayer(renderer.overlayLayer, renderer.overlayRect,
                                    currentSheetTransformMatrix, renderer.overlayLayerInfo);
                            renderer.drawLayer(renderer.pageLayer, renderer.pageRect,
                                    currentSheetTransformMatrix, renderer.pageLayerInfo);
                        }

                        // The frame is inset by half its stroke width so the whole stroke lies
                        // inside the view; an 18-pixel stroke is inset by 9.
                        if (controller.zoomController.scale != 1.0F) {
                            // Draw the scaling frame along the view bounds.
                            Rect frameRect = controller.pageSize.toRect();
                            Paint p = renderer.overlayPaint;
                            if (p != null) {
                                RectF frame = new RectF(frameRect);
                                float adjust = p.getStrokeWidth() / 2.0F;
                                frame.inset(adjust, adjust);
                                renderer.canvas.drawRect(frame, p);
                            }
                        }

                        // At most one indicator is drawn: the horizontal one when the content
                        // overflows horizontally, otherwise the vertical one when it overflows
                        // vertically.
                        PageImage si = scrollIndicatorDrawer;
                        if (si.visibleEnabled) {
                            if (si.isOverflowingX()) {
                                if (si.leftDrawable != null) {
                                    si.leftDrawable.draw(canvas);
                                }
                            } else if (si.isOverflowingY() && si.rightDrawable != null) {
                                si.rightDrawable.draw(canvas);
                            }
                        }

                        // Draws the standard view scrollbars onto the surface canvas, sized by the
                        // computeScroll* overrides below.
                        onDrawScrollBars(canvas);
                    }
                } finally {
                    // Unlocking in finally posts the canvas even if drawing throws, so the surface
                    // stays usable.
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
        // Runs after both the curl and the canvas paths so ads marked during this frame become
        // visible and the rest are hidden.
        if (advertisementManager != null) {
            advertisementManager.applyVisibility();
        }
    }

    /**
     * The handler must exist before the controllers are built because their callbacks call
     * requestDraw; a single PageEventListener serves as the callback of the page model, the curl
     * and the touch controller.
     */
    public PageViewNovel(Context context, AttributeSet attrs) {
        super(context, attrs);
        Paint p = new Paint();
        p.setColor(0);
        p.setStyle(Paint.Style.FILL);
        interpageSpacePaint = p;
        animationType = PageView.AnimationType.CURL;
        goNeighborPageScrollAction = PageEdgeAction.SWITCH_SHEET;
        selectionActive = false;
        pinchEnabled = true;
        maxDynamicScale = Float.POSITIVE_INFINITY;
        maxClampedScale = 4.0F;
        defaultColor = Color.BLACK;
        progressDialogManager = null;
        scaleListener = null;
        onPageChangedListener = null;
        pageChangeFailureListener = null;
        badContentListener = null;
        drawListener = null;
        outOfMemoryErrorHandler = null;
        lowResolutionModeListener = null;
        selectionListener = null;
        highlightListener = null;
        customViewListener = null;
        userEventListener = null;
        messageListener = null;
        pendingMessage = null;
        userEventListenerEnabled = false;
        keepScale = false;
        audioPlayingType = PageView.AudioPlayingType.PAUSE_ON_PAGE_CHANGE;
        pageAnalyticsListener = null;
        lastDrawTime = -1L;
        lastPageNo = Integer.MIN_VALUE;
        pinchPoints = new PointF[2];
        currentPageRegions = new PageView.PageAnalyticsListener.PageRect[]{
                new PageView.PageAnalyticsListener.PageRect(Integer.MIN_VALUE, new RectF(0.0F, 0.0F, 100.0F, 100.0F))};
        externalMediaPlayerListener = null;
        advertisementViewProvider = null;
        surfaceRect = new Rect(0, 0, 0, 0);
        handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                // Message codes: 1 draws the surface, 2 delivers a highlight path future, 3 ends
                // the scroll-changed period.
                switch (msg.what) {
                    case 1: {
                        // Draw the primary surface.
                        new StringBuilder().append(getClass().getSimpleName())
                                .append(":handleMessage(MSG_DRAW_SURFACE)");
                        DebugLog.debugDetail();
                        drawSurface();
                        break;
                    }
                    case 2: {
                        // Update the highlighted path.
                        new StringBuilder().append(getClass().getSimpleName())
                                .append(":handleMessage(MSG_UPDATE_HIGHLIGHT_RECTS)");
                        DebugLog.debugDetail();
                        // The future comes from onTouchEvent; an execution failure is rethrown as
                        // AssertionError, and a draw is requested even when the path is dropped.
                        MessageFuture highlightPathFuture = (MessageFuture) msg.obj;
                        try {
                            Path path = (Path) highlightPathFuture.getUninterruptibly();
                            // A path that arrives after the touch has ended is dropped.
                            if (highlightActive) {
                                highlightPath = path;
                            }
                        } catch (ExecutionException e) {
                            throw new AssertionError(e);
                        }
                        requestDraw();
                        break;
                    }
                    case 3: {
                        new StringBuilder().append(getClass().getSimpleName())
                                .append(":handleMessage(MSG_RESET_SCROLL_CHANGED_RECENTLY)");
                        DebugLog.debugDetail();
                        setScrollChangedRecently(false);
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        // The fields are volatile so a bitmap or view set on one thread is visible to the page
        // model reading it from another.
        videoPosterHolder = new VideoPosterHolder() {
            private volatile Bitmap bitmap = null;
            private volatile View view = null;

            @Override
            public final Bitmap getBitmap() {
                return bitmap;
            }

            @Override
            public final void setBitmap(Bitmap b) {
                bitmap = b;
            }

            @Override
            public final View getView() {
                return view;
            }

            @Override
            public final void setView(View v) {
                view = v;
            }
        };

        // Scrollbars must be enabled for awakenScrollBars and onDrawScrollBars to show anything.
        setFocusable(true);
        setHorizontalScrollBarEnabled(true);
        setVerticalScrollBarEnabled(true);
        setStartSelectionHandle(new SelectionHandleDrawable(this, SelectionHandleDrawable.HandleType.START));
        setEndSelectionHandle(new SelectionHandleDrawable(this, SelectionHandleDrawable.HandleType.END));

        getHolder().addCallback(this);

        float density = getResources().getDisplayMetrics().density;
        PageEventListener listener = new PageEventListener();
        this.pageModel = new PageRenderer2(context, listener);
        this.scrollController = new PageCurl(listener, getHolder(), density);
        this.pageTurnController = new TouchController(context, listener);
        // The stored duration starts at the scroller's own value, so getSlideAnimationDuration
        // reports it before any setter runs.
        slideAnimationDuration = this.pageTurnController.zoomController.scroller.slideAnimationDuration;

        float frameDensity = context.getResources().getDisplayMetrics().density;
        Paint framePaint = new Paint();
        framePaint.setColor(0);
        framePaint.setStyle(Paint.Style.STROKE);
        // Six density-independent pixels rounded to whole pixels, for example 12 pixels at density
        // 2.0.
        framePaint.setStrokeWidth(Math.round(frameDensity * 6.0F));
        scalingFrameStrokePaint = framePaint;

        // Hands the poster holder to the page model through message 39.
        setVideoSettingListener(videoPosterHolder);
    }

    public PageView.AnimationType getAnimationType() {
        return animationType;
    }

    /**
     * Rejects null, then reapplies the slide duration because NONE and SLIDE_WITHOUT_ANIMATION
     * force it to 0.
     */
    public void setAnimationType(PageView.AnimationType animationType) {
        if (animationType == null) {
            throw new NullPointerException();
        }
        this.animationType = animationType;
        applySlideAnimationDuration();
    }

    public PageEdgeAction getGoNeighborPageScrollAction() {
        return goNeighborPageScrollAction;
    }

    public void setGoNeighborPageScrollAction(PageEdgeAction goNeighborPageScrollAction) {
        if (goNeighborPageScrollAction == null) {
            throw new NullPointerException();
        }
        this.goNeighborPageScrollAction = goNeighborPageScrollAction;
    }

    public int getSlideAnimationDuration() {
        return slideAnimationDuration;
    }

    public void setSlideAnimationDuration(int slideAnimationDuration) {
        this.slideAnimationDuration = slideAnimationDuration;
        applySlideAnimationDuration();
    }

    /**
     * The stored duration is kept while the applied one may be 0: with 300 stored and type NONE
     * the scroller gets 0, and switching back to CURL restores 300. updateScrollLimit recomputes
     * the scroller's limits after the change.
     */
    private void applySlideAnimationDuration() {
        int duration = this.slideAnimationDuration;
        switch (getAnimationType()) {
            case NONE:
            case SLIDE_WITHOUT_ANIMATION:
                duration = 0;
                break;
            default:
                break;
        }
        ScrollController scroll = pageTurnController.zoomController.scroller;
        scroll.slideAnimationDuration = duration;
        scroll.updateScrollLimit();
    }

    /**
     * Turns animation on or off for both the scroll controller and its page scroller, then
     * recomputes the scroll limit.
     */
    public void setScrollAnimationEnabled(boolean enabled) {
        ScrollController scroll = pageTurnController.zoomController.scroller;
        scroll.scrollAnimationEnabled = enabled;
        scroll.page.animate = enabled;
        scroll.updateScrollLimit();
    }

    public float getPageSwitchThresholdRatio() {
        return pageTurnController.zoomController.scroller.page.turnThreshold;
    }

    /**
     * Accepts ratios from 0 to 1 inclusive; the negated comparisons also reject NaN.
     */
    public void setPageSwitchThresholdRatio(float ratio) {
        PageScroller switcher = pageTurnController.zoomController.scroller.page;
        if (!(0.0F <= ratio) || !(ratio <= 1.0F)) {
            throw new IllegalArgumentException();
        }
        switcher.turnThreshold = ratio;
    }

    public void setSheetSwitchByFlingEnabledWhenScalling(boolean enabled) {
        pageTurnController.zoomController.sheetSwitchByFlingEnabled = enabled;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    /**
     * Returns the tile rects of the current sheet, one per page on it, or null while no sheet is
     * loaded.
     */
    public Rect[] getCurrentPageBounds() {
        PageInfo sheet = pageModel.getCurrentSheet();
        return sheet != null ? sheet.page.tileRects : null;
    }

    /**
     * The view's content is painted on the holder's canvas in drawSurface, so each invalidate
     * variant also queues a surface draw.
     */
    @Override
    public void invalidate() {
        requestDraw();
        super.invalidate();
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        requestDraw();
        super.invalidate(l, t, r, b);
    }

    @Override
    public void invalidate(Rect dirty) {
        requestDraw();
        super.invalidate(dirty);
    }

    /**
     * Coalesces requests: while a draw message is already queued, further calls add nothing, so
     * many changes before the handler runs produce one draw. The handler is null until the
     * constructor assigns it, so earlier calls are ignored.
     */
    public final void requestDraw() {
        if (handler != null && !handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Converts a page index to a 1-based display number: with first page index 2, index 5 becomes
     * 4. Integer.MIN_VALUE passes through, and it is also returned for every page when numbering
     * is unavailable.
     */
    private int toDisplayPageNo(int pageNo) {
        PageNoManager pnm = getPageNoManager();
        if (!pnm.isAvailable()) {
            pageNo = Integer.MIN_VALUE;
        } else if (pageNo != Integer.MIN_VALUE) {
            pageNo = pageNo - pnm.getFirstPageIndex() + 1;
        }
        return pageNo;
    }

    private void notifyPageChangeFailure(Step step) {
        if (pageChangeFailureListener != null) {
            pageChangeFailureListener.onPageChangeFailed(step);
        }
    }

    /**
     * The soft maximum is the smaller of the two limits and the hard maximum is maxDynamicScale:
     * with clamped 4 and dynamic 2.5 both are 2.5, and with dynamic infinity the soft maximum is 4
     * and the hard one infinite. The minimum is always 1.
     */
    private void updateScaleLimits() {
        this.pageTurnController.zoomController.minScale = 1.0F;
        TouchController controller = this.pageTurnController;
        float min = Math.min(maxClampedScale, this.maxDynamicScale);
        ZoomController zoom = controller.zoomController;
        if (!(1.0F <= min) || !(min <= Float.MAX_VALUE)) {
            throw new IllegalArgumentException();
        }
        zoom.maxScale = min;
        TouchController controller2 = this.pageTurnController;
        float maxDynamic = this.maxDynamicScale;
        ZoomController zoom2 = controller2.zoomController;
        if (!(1.0F <= maxDynamic)) {
            throw new IllegalArgumentException();
        }
        zoom2.hardMaxScale = maxDynamic;
    }

    /**
     * Returns null at scale 1 or below, when no zoomed tiles are drawn. With no current sheet it
     * returns an empty list. PLAIN yields the pending plain sheet if there is one, and TILED
     * yields the whole sheet cache.
     */
    private Iterable<PageInfo> getScaledSheets() {
        Iterable sheets;
        if (getScale() <= 1.0F) {
            sheets = null;
        } else {
            PageInfo currentSheet = pageModel.getCurrentSheet();
            if (currentSheet == null) {
                sheets = Collections.emptyList();
            } else {
                switch (currentSheet.page.source.options) {
                    case PLAIN:
                        sheets = pageModel.pendingSheet == null
                                ? Collections.emptyList() : Collections.singleton(pageModel.pendingSheet);
                        break;
                    case TILED:
                        sheets = pageModel.tileLoader;
                        break;
                    default:
                        throw new AssertionError();
                }
            }
        }
        return sheets;
    }

    /**
     * Each true call cancels the pending reset and schedules a new one, so the flag stays set
     * until 300 ms after the last scroll change; the switch from true to false requests a draw so
     * filtered bitmaps replace the unfiltered frame.
     */
    private void setScrollChangedRecently(boolean value) {
        handler.removeMessages(3);
        if (value) {
            // The flag is cleared after a short time.
            handler.sendEmptyMessageDelayed(3, 300L);
        }
        boolean scrollChangedRecently = this.scrollChangedRecently;
        this.scrollChangedRecently = value;
        if (scrollChangedRecently && !value) {
            // Redraw with bitmap filtering now that scrolling has settled.
            requestDraw();
        }
    }

    public void setContents(ReaderListener book) {
        setBook(book, null);
    }

    /**
     * Resets zoom, curl and the highlight thread first, then stores the book, replaces any queued
     * message 4 so only the latest book reaches the content side, and reloads; a null position, as
     * passed by setContents, leaves the start position to startLoad.
     */
    public final void setBook(ReaderListener book, Serializable position) {
        prepareForBookChange(book != null);
        pageModel.pageView = book;
        pageModel.contentOperator.removeMessages(4);
        pageModel.contentOperator.sendObject(4, book);
        pageModel.reload();
        pageModel.startLoad(position);
    }

    private void showLoadingDialog() {
        if (progressDialogManager == null || getBook() != null) {
        }
    }

    /**
     * Scale is reset to 1 and the curl stopped before a new book or surface size applies; the
     * highlight thread, if any, is only asked to stop.
     */
    private void prepareForBookChange(boolean willOpen) {
        setScale(1.0F);
        this.scrollController.stop();
        if (willOpen) {
            int messageType = ProgressDialogManager.MessageType.OPENING;
            showLoadingDialog();
        }
        stopThread(this.pageModel.highlight);
    }

    protected static void onBookLoadStarted() {
    }

    protected static void onBookLoadFinished() {
    }

    public ProgressDialogManager getProgressDialogManager() {
        return progressDialogManager;
    }

    public void setProgressDialogManager(ProgressDialogManager manager) {
        progressDialogManager = manager;
    }

    /**
     * Called on every size change: resets the page number so the next draw redoes layout, sizes
     * the curl and drops its back buffer, resumes the model only when its size differs, and resets
     * content sizes to zero until a sheet is laid out again.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.currentPageNumber = Integer.MIN_VALUE;
        this.prepareForBookChange(this.getBook() != null);
        PageCurl curl = this.scrollController;
        curl.width = width;
        curl.height = height;
        curl.recycleBackBuffer();
        IntSize viewSize = new IntSize(width, height);
        IntSize margins = new IntSize(0, 0);
        if (!viewSize.isSameSize(pageModel.pageSize)) {
            pageModel.pageSize = viewSize;
            pageModel.resume();
        }
        TouchController tc = this.pageTurnController;
        if (!viewSize.isSameSize(tc.pageSize)) {
            tc.pageSize = viewSize;
            tc.updateMatrix();
        }
        this.pageTurnController.setContentSize(margins);
        PageImage indicator = this.scrollIndicatorDrawer;
        indicator.viewSize = viewSize;
        indicator.updateDrawables();
        this.scrollIndicatorDrawer.pageSize = margins;

        Rect visibleArea = new Rect(0, 0, width, height);
        if (!surfaceRect.equals(visibleArea)) {
            surfaceRect = visibleArea;
            if (advertisementManager != null) {
                advertisementManager.setVisibleArea(visibleArea);
            }
        }

        // Fill the surface with the default color right away.
        SurfaceHolder holder1 = getHolder();
        Canvas canvas = holder1.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(defaultColor);
            holder1.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The model is marked ready before resume so it can start rendering for this surface.
        pageModel.ready = true;
        pageModel.resume();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the curl, marks the model not ready, deactivates tile loading and releases all
        // sheets, since the surface can no longer be drawn to.
        this.scrollController.stop();
        pageModel.ready = false;
        pageModel.tileLoader.setActive(false);
        pageModel.resume();
        pageModel.releaseAll();
    }

    /**
     * Stopping is cooperative: the thread is only flagged, and null is ignored.
     */
    private static void stopThread(CancelableThread thread) {
        if (thread != null) {
            thread.stopRequested = true;
        }
    }

    public ReaderListener getBook() {
        return pageModel.pageView;
    }

    public PageNoManager getPageNoManager() {
        return pageModel.pageRange;
    }

    /**
     * True only when the page number manager adds a blank at the end and the page model reports no
     * next page; an unknown (null) answer gives false.
     */
    public final boolean shouldDrawBlankSheet() {
        boolean result = false;
        if (getPageNoManager().addsBlankAtEnd()) {
            Boolean hasNext = pageModel.turnPage(Step.FORWARD, false);
            if (hasNext != null && !hasNext) {
                result = true;
            }
        }
        return result;
    }

    /**
     * True when a query reports no next page. A null query result counts as unknown and gives false.
     */
    public final boolean isAtLastPage() {
        Boolean hasNext = pageModel.turnPage(Step.FORWARD, false);
        return hasNext != null && !hasNext;
    }

    /**
     * Stops scrolling, zoom and curl before the jump and makes the new sheet open at minScrollX.
     */
    public final boolean goToPage(int pageNumber) {
        boolean result = false;
        pageTurnController.stopScroll();
        setScale(1.0F);
        scrollController.stop();
        scrollDirection = PageViewNovel.defaultScrollDirection;
        // Only paginated books accept a jump. UNSET and LOADING return false.
        switch (pageModel.state) {
            case PageRenderer2.State.UNSET:
            case PageRenderer2.State.LOADING:
                break;
            case PageRenderer2.State.RESOLVING:
            case PageRenderer2.State.IDLE: {
                // The page model's sheets are released while the page number, the content request
                // and the range change, then the sheets for the new page are requested.
                pageModel.releaseAll();
                if (!pageModel.isInRange(pageNumber)) {
                    break;
                }
                pageModel.currentPage = pageNumber;
                pageModel.contentOperator.sendArgs(1, pageNumber, 0);
                pageModel.invalidateRange(Integer.MIN_VALUE, Integer.MAX_VALUE, false);
                pageModel.ensureSheets();
                pageModel.tileLoader.setPageIndex(pageNumber);
                result = true;
                break;
            }
            default:
                throw new AssertionError();
        }
        // A jump that was accepted but has no sheet yet shows the loading dialog.
        if (result && this.pageModel.getCurrentSheet() == null) {
            int messageType = ProgressDialogManager.MessageType.LOADING;
            showLoadingDialog();
        }
        return result;
    }

    /**
     * Blocks the caller until the content side answers message 18; an execution failure becomes an
     * AssertionError.
     */
    private CaptionedPageReference getCaptionedPageReferenceInternal() {
        MessageFuture future = new MessageFuture(null);
        pageModel.contentOperator.sendObject(18, future);
        try {
            return (CaptionedPageReference) future.getUninterruptibly();
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
    }

    public CaptionedPageReference getCaptionedPageReference() {
        return getCaptionedPageReferenceInternal();
    }

    public Serializable getPageReference() {
        CaptionedPageReference ref = getCaptionedPageReferenceInternal();
        // Returns null when the content side has no reference for the current page.
        return ref == null ? null : ref.reference;
    }

    public List<CaptionedPageReference> getCaptionedPageReferenceList() {
        // Blocks until the content side sets the future for message 42; Futures.getUnchecked wraps
        // a failure in an unchecked exception.
        SettableFuture<List<CaptionedPageReference>> future = SettableFuture.create();
        pageModel.contentOperator.sendObject(42, future);
        return Futures.getUnchecked(future);
    }

    public List<Serializable> getPageReferenceList() {
        // Lists.transform returns a lazy view, so the reference is extracted on each element
        // access instead of copied once.
        return Lists.transform(getCaptionedPageReferenceList(),
                new Function<CaptionedPageReference, Serializable>() {
                    @Override
                    public Serializable apply(CaptionedPageReference captioned) {
                        return captioned.reference;
                    }
                });
    }

    public List<CaptionedPageReference> getIndexList() {
        MessageFuture future = new MessageFuture(null);
        pageModel.contentOperator.sendObject(24, future);
        List list = null;
        try {
            // A cancelled request returns null instead of a list.
            list = (List) future.getUninterruptibly();
        } catch (CancellationException e) {
        } catch (ExecutionException e) {
            throw new AssertionError(e);
        }
        return list;
    }

    public int getCurrentPageNo() {
        return pageModel.currentPage;
    }

    public int[] getCurrentPageNos() {
        // Reads the sheet slot directly; with no sheet the current page alone is returned,
        // otherwise every index from firstIndex to lastIndex, for example [10, 11] for a two-page
        // sheet.
        PageInfo currentSheet = pageModel.sheets[pageModel.currentIndex];
        int[] pageNos;
        if (currentSheet == null) {
            pageNos = new int[]{pageModel.currentPage};
        } else {
            int minPageNo = currentSheet.firstIndex;
            pageNos = new int[currentSheet.lastIndex - minPageNo + 1];
            for (int i = 0; i < pageNos.length; i++) {
                pageNos[i] = minPageNo + i;
            }
        }
        return pageNos;
    }

    public PageProgressionDirection getPageProgressionDirection() {
        return pageTurnController.direction;
    }

    /**
     * Resets zoom unless keepScale is on, then takes one of three paths: a curl turn, a scroller
     * move chosen by goNeighborPageScrollAction, or an immediate page change. Returns true only
     * when a turn or scroll was started.
     */
    public final boolean turnPage(Step step, boolean shouldRunAnimation) {
        boolean result = false;
        if (!getKeepScale()) {
            setScale(1.0F);
        }
        if (shouldRunAnimation) {
            // A curl is started only when no curl is already running; a missing neighbour sheet
            // shows the loading dialog instead.
            if (canCurlPage()) {
                if (!scrollController.animating) {
                    pageTurnController.stopScroll();
                    PageInfo newPage = null;
                    switch (step) {
                        case FORWARD:
                            newPage = pageModel.getNextSheet();
                            break;
                        case BACKWARD:
                            newPage = pageModel.getPreviousSheet();
                            break;
                        default:
                            break;
                    }
                    if (newPage == null) {
                        int messageType = ProgressDialogManager.MessageType.NOT_READY;
                        showLoadingDialog();
                    } else {
                        PageCurl sctr = scrollController;
                        int direction;
                        switch (step) {
                            case BACKWARD:
                                direction = -1;
                                break;
                            case FORWARD:
                                direction = 1;
                                break;
                            default:
                                throw new AssertionError();
                        }
                        // The curl direction follows the page progression direction.
                        if (sctr.reversed) {
                            direction = -direction;
                        }
                        // When the page model reports no page in this direction, the failure
                        // listener is told through onPageAppear and no curl starts.
                        if (!sctr.callback.hasPage(step)) {
                            sctr.callback.onPageAppear(step);
                        } else {
                            Point p2;
                            if (direction == 1) {
                                p2 = new Point(5, sctr.height);
                                sctr.startPoint = new Point(0, sctr.height);
                            } else {
                                p2 = new Point(0, sctr.height);
                                sctr.startPoint = new Point(5, sctr.height);
                            }
                            // startTurn receives whether the view is taller than wide; the short
                            // seeded drag and startAnimation(true) then let the curl finish the
                            // turn by itself.
                            sctr.startTurn(sctr.height > sctr.width, direction, sctr.reversed);
                            sctr.onDrag(p2);
                            sctr.startAnimation(true);
                            result = true;
                        }
                    }
                }
            } else {
                TouchController controller = pageTurnController;
                PageEdgeAction action = goNeighborPageScrollAction;
                PageScroller switcher = controller.zoomController.scroller.page;
                if (step == null) {
                    throw new NullPointerException();
                }
                // While the page scroller is animating, the request is ignored and false is
                // returned.
                if (!switcher.isAnimating()) {
                    switch (action) {
                        case SWITCH_SHEET:
                            result = switcher.turnPage(step);
                            break;
                        case SWITCH_PAGE: {
                            RectF targetPageRect = switcher.callback.getPageRect(step);
                            if (targetPageRect == null) {
                                // No neighbor page in this sheet; move to the adjacent sheet.
                                result = switcher.turnPage(step);
                                break;
                            }
                            // FORWARD brings the target page's left edge to the view's left,
                            // BACKWARD its right edge to the view's right: a target right edge of
                            // 1800 with a view 1080 wide gives 720, which clampX then limits to
                            // the scroll range.
                            float newCenter = 0.0F;
                            switch (step) {
                                case FORWARD:
                                    newCenter = targetPageRect.left;
                                    break;
                                case BACKWARD:
                                    newCenter = targetPageRect.right - switcher.pageSize.width;
                                    break;
                                default:
                                    break;
                            }
                            float clamped = switcher.clampX(newCenter);
                            result = switcher.scrollTo(clamped,
                                    switcher.scrollY);
                            break;
                        }
                        case SCROLL_TO_END_OR_SWITCH_SHEET: {
                            // Margin is half the view width: width 1080 gives 540, so with
                            // maxScrollX 2000 a FORWARD at scrollX 1500 switches the sheet while
                            // one at 1000 scrolls to 2000.
                            int margin = switcher.pageSize.width / 2;
                            switch (step) {
                                case FORWARD:
                                    if (switcher.scrollX > switcher.maxScrollX - margin) {
                                        result = switcher.turnPage(step);
                                        break;
                                    }
                                    result = switcher.scrollTo(switcher.maxScrollX, switcher.scrollY);
                                    break;
                                case BACKWARD:
                                    if (switcher.scrollX < margin + switcher.minScrollX) {
                                        result = switcher.turnPage(step);
                                        break;
                                    }
                                    result = switcher.scrollTo(switcher.minScrollX, switcher.scrollY);
                                    break;
                                default:
                                    throw new AssertionError();
                            }
                            break;
                        }
                        default:
                            throw new AssertionError();
                    }
                }
            }
        } else {
            // Switch the page without animation.
            Boolean changed = pageModel.turnPage(step, true);
            // A null or false answer from the page model counts as failure and is reported to the
            // failure listener.
            if (!(changed != null && changed.booleanValue())) {
                notifyPageChangeFailure(step);
            } else {
                // Storing the opposite step makes the new sheet open at the edge next to the page
                // just left.
                scrollDirection = step.opposite();
                requestDraw();
                result = true;
            }
        }
        return result;
    }

    public final boolean turnPageToward(Direction direction, boolean shouldRunAnimation) {
        // The progression direction maps the screen direction to a step; when no step applies,
        // false is returned without a failure notification.
        Step step = pageTurnController.direction.toStep(direction);
        return step == null ? false : turnPage(step, shouldRunAnimation);
    }

    public String getContentsPreviewID() {
        return pageModel.text;
    }

    /**
     * Stores the value locally, then replaces any queued message 7 so only the newest id reaches
     * the content side; the other setters that send messages follow the same pattern.
     */
    public void setContentsPreviewID(String id) {
        pageModel.text = id;
        pageModel.contentOperator.removeMessages(7);
        pageModel.contentOperator.sendObject(7, id);
    }

    public void setLoadingImage(Drawable image) {
        pageModel.placeholder = image;
        pageModel.contentOperator.removeMessages(8);
        pageModel.contentOperator.sendObject(8, image);
    }

    public void setLoadingImageBackgroundColor(int color) {
        pageModel.pendingCount = color;
        pageModel.contentOperator.removeMessages(9);
        pageModel.contentOperator.sendArgs(9, color, 0);
    }

    public final void release() {
        // Message 17 goes to the content side before the advertisement manager is dropped, so
        // later draws skip ad handling.
        pageModel.contentOperator.sendEmptyMessage(17);
        advertisementManager = null;
    }

    /**
     * Curling needs the curl animation type, no zoom, no scroll in progress and a horizontal
     * progression; isScrollEnabled is the negation, so curl and scroller never both handle a drag.
     */
    private boolean canCurlPage() {
        return getAnimationType() == PageView.AnimationType.CURL
                && !pageTurnController.isZoomed()
                && !pageTurnController.isScrolling()
                && pageTurnController.direction.isHorizontal();
    }

    /**
     * Handles the event in stages: highlight on down and up, the external gesture detector, then
     * either selection routing or content events, scale and gesture detection and curl dragging.
     * Every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The existing paint is changed in place; setHighlightPaint then redraws if a
                // highlight is already showing.
                Paint paint = getHighlightPaint();
                if (paint == null) {
                    paint = new Paint();
                }
                paint.setColor(BookPageView.HIGHLIGHT_COLOR);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.0F);
                setHighlightPaint(paint);

                PointF p = new PointF(event.getX(), event.getY());
                // A touch outside the sheet starts no highlight.
                if (!toContentPoint(p)) {
                    highlightActive = false;
                    break;
                }
                highlightActive = true;
                // The future carries the content point to the content side through message 20, and
                // the finished path returns to the handler as message 2.
                MessageFuture future = new MessageFuture(p);
                future.postMessage(handler.obtainMessage(2, future));
                pageModel.contentOperator.sendObject(20, future);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                clearHighlight();
                break;
            default:
                break;
        }

        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }

        // In selection mode events only go to the content side as message 34, tagged with whether
        // either handle was hit; scrolling, zoom and curl are skipped.
        if (selectionActive) {
            PointF p1 = new PointF(event.getX(), event.getY());
            if (toContentPoint(p1)) {
                if (startSelectionRect != null) {
                    startHighlightInfo.bounds = startSelectionRect;
                }
                boolean startHandleSelected = startSelectionHandle != null
                        && startSelectionRect != null
                        && startSelectionHandle.onTouch(p1, startHighlightInfo);
                if (endSelectionRect != null) {
                    endHighlightInfo.bounds = endSelectionRect;
                }
                boolean endHandleSelected = endSelectionHandle != null
                        && endSelectionRect != null
                        && endSelectionHandle.onTouch(p1, endHighlightInfo);
                // The event is copied with MotionEvent.obtain because the framework recycles the
                // original after dispatch, while the content side handles it later.
                MotionEvent copy = MotionEvent.obtain(event);
                TapEvent anEvent = new TapEvent(copy, p1,
                        startHandleSelected, endHandleSelected);
                pageModel.contentOperator.sendObject(34, anEvent);
            }
        } else {
            PointF p1 = new PointF(event.getX(), event.getY());
            if (toContentPoint(p1)) {
                MotionEvent copy = MotionEvent.obtain(event);
                TouchEvent anEvent = new TouchEvent(copy, p1);
                pageModel.contentOperator.sendObject(36, anEvent);
            }

            // The second pointer's raw position adds pointer 0's raw-minus-local offset to pointer
            // 1's local position: raw 100 against local 40 gives 60, so a local 200 becomes 260.
            if (event.getPointerCount() == 2) {
                // Screen coordinates of both pointers.
                this.pinchPoints = new PointF[]{
                        new PointF(event.getRawX(), event.getRawY()),
                        new PointF(event.getX(1) + (event.getRawX() - event.getX(0)),
                                event.getY(1) + (event.getRawY() - event.getY(0)))};
            } else {
                this.pinchPoints = null;
            }

            TouchController controller = this.pageTurnController;
            // The scale detector sees every event first, and the gesture detector's result decides
            // whether the fallback zoom handling below runs.
            controller.scaleDetector.onTouchEvent(event);
            // When the internal detector does not consume the event, UP and POINTER_UP settle the
            // zoom with a zero-velocity fling. CANCEL clamps the zoom, settles the scroll, stops the
            // scroller's fling and snaps it back to the page.
            if (!controller.gestureDetector.onTouchEvent(event)) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        controller.zoomController.fling(0.0F, 0.0F, true);
                        break;
                    case MotionEvent.ACTION_CANCEL: {
                        ZoomController zc = controller.zoomController;
                        zc.clampScale();
                        ScrollController sc = zc.scroller;
                        sc.settle();
                        PageScroller ss = sc.page;
                        ss.setInteracting(true);
                        if (!ss.isAnimating()) {
                            ss.snapBack();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_POINTER_UP:
                        controller.zoomController.fling(0.0F, 0.0F, true);
                        break;
                    default:
                        break;
                }
            }

            // Captured before curl handling so ad flags are cleared and reapplied only for events
            // that arrive during a curl animation.
            boolean scrolling = this.scrollController.animating;
            if (canCurlPage()) {
                if (scrolling && advertisementManager != null) {
                    advertisementManager.clearShownFlags();
                }
                if (pageModel.isLoading()) {
                    int messageType = ProgressDialogManager.MessageType.NOT_READY;
                    showLoadingDialog();
                } else {
                    PageCurl curl = this.scrollController;
                    // Drags are ignored while a curl animation step is scheduled.
                    if (!curl.animationHandler.scheduled) {
                        Point p = new Point((int) event.getX(), (int) event.getY());
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                // Releasing after a curl has started lets the animation finish it;
                                // resetDrag prepares for the next drag.
                                curl.dragged = false;
                                if (curl.moving) {
                                    curl.startAnimation(false);
                                }
                                curl.resetDrag();
                                break;
                            // Drag state machine: the first MOVE records the start point, the
                            // second records the previous point, moves within 5 pixels of the
                            // start on both axes are ignored, and the turn starts only once the x
                            // position changes.
                            case MotionEvent.ACTION_MOVE:
                                if (!curl.dragged) {
                                    curl.dragged = true;
                                    // Remember the initial touch point.
                                    curl.startPoint = p;
                                    break;
                                }
                                if (curl.prevPoint == null) {
                                    curl.prevPoint = p;
                                    break;
                                }
                                if (Math.abs(p.x - curl.startPoint.x) <= 5 && Math.abs(p.y - curl.startPoint.y) <= 5) {
                                    // Not moved far enough to start curling.
                                    break;
                                }
                                if (!curl.moving) {
                                    // Moving left gives -1 and moving right 1; equal x gives 0 and
                                    // waits. With a reversed curl the sign flips, so a left move
                                    // then means FORWARD.
                                    int direction = curl.prevPoint.x - p.x > 0 ? -1 : 0;
                                    if (p.x - curl.prevPoint.x > 0) {
                                        direction = 1;
                                    }
                                    if (direction == 0) {
                                        break;
                                    }
                                    Step step = null;
                                    switch (curl.reversed ? -direction : direction) {
                                        case -1:
                                            step = Step.BACKWARD;
                                            break;
                                        case 1:
                                            step = Step.FORWARD;
                                            break;
                                        default:
                                            break;
                                    }
                                    // With no page in that direction the failure listener is told
                                    // and no curl starts.
                                    if (!curl.callback.hasPage(step)) {
                                        curl.callback.onPageAppear(step);
                                        break;
                                    }
                                    curl.moving = true;
                                    curl.startTurn(curl.height > curl.width, direction, curl.reversed);
                                }
                                curl.onDrag(p);
                                curl.prevPoint = p;
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                curl.stop();
                                break;
                            default:
                                break;
                        }
                    }
                    if (this.scrollController.animating) {
                        clearHighlight();
                    }
                }
                if (scrolling && advertisementManager != null) {
                    advertisementManager.applyVisibility();
                }
            }
        }
        return true;
    }

    public void setPinchEnabled(boolean pinchEnabled) {
        this.pinchEnabled = pinchEnabled;
    }

    @Deprecated
    public void setMaxZoomRate(float rate) {
        setMaxClampedScale(rate);
    }

    @Deprecated
    public float getMaxZoomRate() {
        return getMaxClampedScale();
    }

    public float getMaxClampedScale() {
        return maxClampedScale;
    }

    public void setMaxClampedScale(float scale) {
        // Values below 1, and NaN, become 1: 0.5 gives 1, while 3 stays 3.
        maxClampedScale = !(scale >= 1.0F) ? 1.0F : scale;
        updateScaleLimits();
    }

    protected float getMinDynamicScale() {
        return pageTurnController.zoomController.hardMinScale;
    }

    protected void setMinDynamicScale(float minDynamicScale) {
        ZoomController zoom = pageTurnController.zoomController;
        // Accepts 0 to 1 inclusive; NaN is rejected.
        if (!(0.0F <= minDynamicScale) || !(minDynamicScale <= 1.0F)) {
            throw new IllegalArgumentException();
        }
        zoom.hardMinScale = minDynamicScale;
    }

    /**
     * Maps a view point to unscaled content coordinates in place: inverse view matrix, plus scroll
     * offsets, bounds check against the scaled sheet, division by scale, then mirroring and axis
     * swap by direction. Example: scale 2, offset (100, 0) and mapped (300, 200) give (400, 200),
     * inside a 1200x1600 sheet, then (200, 100). A point outside leaves p partly transformed and
     * returns false.
     */
    private boolean toContentPoint(PointF p) {
        boolean result = false;
        TouchController controller = this.pageTurnController;
        controller.mapPoint(p);
        ZoomController zoomController = controller.zoomController;
        ScrollController scroll = zoomController.scroller;
        p.offset(scroll.offsetX, scroll.offsetY);
        FloatSize sheetSize = scroll.page.scaledSize;
        boolean inside;
        if (!(0.0F <= p.x && p.x <= sheetSize.width && 0.0F <= p.y && p.y <= sheetSize.height)) {
            inside = false;
        } else {
            float scale = zoomController.scale;
            p.x /= scale;
            p.y /= scale;
            inside = true;
        }
        if (inside) {
            if (TouchController.isReversed(controller.direction)) {
                p.x = controller.zoomController.contentSize.width - p.x;
            }
            if (TouchController.isForward(controller.direction)) {
                GraphicsUtils.swapCoordinates(p);
            }
            result = true;
        }
        return result;
    }

    public float getScale() {
        return pageTurnController.zoomController.scale;
    }

    public void setDefaultColor(int color) {
        defaultColor = color;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public final void clearHighlight() {
        // A draw is requested only if a highlight was actually visible; clearing highlightActive
        // also drops a path that arrives afterwards.
        boolean wasActive = highlightActive;
        Path path = this.highlightPath;
        highlightActive = false;
        this.highlightPath = null;
        if (wasActive && path != null) {
            requestDraw();
        }
    }

    public void setHighlightPaint(Paint paint) {
        highlightPaint = paint;
        if (highlightActive && highlightPath != null) {
            requestDraw();
        }
    }

    public Paint getHighlightPaint() {
        return highlightPaint;
    }

    /**
     * Blocks until the content side answers message 21 for the mapped point; returns null for
     * points outside the sheet.
     */
    public final TaggedValue getContentAt(float x, float y) {
        PointF p = new PointF(x, y);
        TaggedValue hit;
        if (!toContentPoint(p)) {
            hit = null;
        } else {
            MessageFuture future = new MessageFuture(p);
            pageModel.contentOperator.sendObject(21, future);
            try {
                hit = (TaggedValue) future.getUninterruptibly();
            } catch (ExecutionException e) {
                throw new AssertionError(e);
            }
        }
        return hit;
    }

    public PageView.ScaleListener getScaleListener() {
        return scaleListener;
    }

    public void setScaleListener(PageView.ScaleListener listener) {
        scaleListener = listener;
    }

    public int getScalingFrameColor() {
        return scalingFrameStrokePaint.getColor();
    }

    public void setScalingFrameColor(int color) {
        scalingFrameStrokePaint.setColor(color);
    }

    public int getInterpageSpace() {
        return (int) pageTurnController.zoomController.scroller.page.interpageSpace;
    }

    public void setInterpageSpace(int space) {
        // Negative spacing is rejected; the new spacing takes effect on the next draw.
        if (space < 0) {
            throw new IllegalArgumentException();
        }
        pageTurnController.zoomController.scroller.page.interpageSpace = space;
    }

    public int getInterpageSpaceColor() {
        return interpageSpacePaint.getColor();
    }

    public void setInterpageSpaceColor(int color) {
        interpageSpacePaint.setColor(color);
    }

    public boolean getGutterIsDrawn() {
        return pageModel.enabled;
    }

    public void setGutterIsDrawn(boolean drawn) {
        pageModel.enabled = drawn;
        pageModel.contentOperator.removeMessages(6);
        pageModel.contentOperator.sendObject(6, Boolean.valueOf(drawn));
    }

    private void updateScale() {
        updateScaleAndRects(0, false);
    }

    /**
     * A type of 0 sends no analytics. At scale 1 or below the visible rect is passed as null,
     * meaning the whole sheet. The plain render is requested only when the page model's scale or
     * rect changed, and the tile cache refreshes only when its own copies differ as well.
     */
    private void updateScaleAndRects(int type, boolean isScrollFinished) {
        float scale = getScale();
        RectF visibleRect = pageTurnController.getVisibleRect();
        if (type != 0) {
            notifyPageRects(scale, visibleRect, type, isScrollFinished);
        }
        if (scale <= 1.0F) {
            visibleRect = null;
        }
        float oldScale = pageModel.scale;
        RectF oldRect = pageModel.visibleRect;
        pageModel.scale = scale;
        pageModel.visibleRect = visibleRect;
        if (scale != oldScale || !Objects.equal(visibleRect, oldRect)) {
            pageModel.requestPlainRender();
            TileManager cache = pageModel.tileLoader;
            float cacheScale = cache.zoom;
            RectF cacheRect = cache.viewport;
            cache.zoom = scale;
            cache.viewport = visibleRect;
            if (scale != cacheScale || !Objects.equal(visibleRect, cacheRect)) {
                cache.refreshTiles();
            }
        }
    }

    /**
     * Converts the measured rect to unscaled sheet coordinates, intersects it with each page's
     * bounds and reports the visible part as percentages of the page. Example: scale 2 and
     * measured (0, 0, 1080, 1920) give (0, 0, 540, 960); against a page at (0, 0, 600, 800) that
     * reports (0, 0, 90, 100).
     */
    private void notifyPageRects(float scale, RectF measuredRect, int type, boolean isScrollFinished) {
        if (pageAnalyticsListener != null && measuredRect != null && type != 0) {
            int[] pageNos = getCurrentPageNos();
            Rect[] visibleRects = getCurrentPageBounds();
            if (pageNos != null && visibleRects != null) {
                RectF[] sourceRects = new RectF[visibleRects.length];
                for (int i = 0; i < visibleRects.length; i++) {
                    sourceRects[i] = new RectF(visibleRects[i].left, visibleRects[i].top,
                            visibleRects[i].right, visibleRects[i].bottom);
                }
                int pages = pageNos.length;
                ArrayList<PageView.PageAnalyticsListener.PageRect> visibilities =
                        new ArrayList<PageView.PageAnalyticsListener.PageRect>();
                for (int i = 0; i < pages; i++) {
                    RectF displayRect = new RectF(measuredRect.left / scale, measuredRect.top / scale,
                            measuredRect.right / scale, measuredRect.bottom / scale);
                    if (displayRect.intersect(sourceRects[i])) {
                        // Offsets are applied only for positive page origins, making the
                        // intersection relative to the page's top-left corner.
                        if (sourceRects[i].left > 0.0F) {
                            displayRect.offset(-sourceRects[i].left, 0.0F);
                        }
                        if (sourceRects[i].top > 0.0F) {
                            displayRect.offset(0.0F, -sourceRects[i].top);
                        }
                        // Visible part of the page in percent of its size.
                        visibilities.add(new PageView.PageAnalyticsListener.PageRect(toDisplayPageNo(pageNos[i]),
                                new RectF(Math.abs(displayRect.left) / sourceRects[i].width() * 100.0F,
                                        Math.abs(displayRect.top) / sourceRects[i].height() * 100.0F,
                                        Math.abs(displayRect.right) / sourceRects[i].width() * 100.0F,
                                        Math.abs(displayRect.bottom) / sourceRects[i].height() * 100.0F)));
                    }
                }
                if (!visibilities.isEmpty()) {
                    PageView.PageAnalyticsListener.PageRect[] res = visibilities.toArray(
                            new PageView.PageAnalyticsListener.PageRect[visibilities.size()]);
                    // PHASE_TWO always notifies; PHASE_THREE notifies only while scrolling and
                    // when the rects differ from the last report, but stores the new rects in
                    // either case.
                    if (type == PageView.PageAnalyticsListener.Phase.PHASE_TWO) {
                        pageAnalyticsListener.onPageRectsChanged(res);
                    } else if (type == PageView.PageAnalyticsListener.Phase.PHASE_THREE) {
                        if (!isScrollFinished && !sameRects(res, currentPageRegions)) {
                            pageAnalyticsListener.onHighlightRectsChanged(res);
                        }
                        currentPageRegions = res;
                    }
                }
            }
        }
    }

    /**
     * Order-sensitive comparison: arrays of different length differ, otherwise each index must
     * match in page number and bounds.
     */
    private static boolean sameRects(PageView.PageAnalyticsListener.PageRect[] a,
                                     PageView.PageAnalyticsListener.PageRect[] b) {
        boolean ret = false;
        int ac = a.length;
        if (ac == b.length) {
            for (int i = 0; i < ac; i++) {
                if (a[i].pageNo != b[i].pageNo || !a[i].hasSameBounds(b[i])) {
                    return ret;
                }
            }
            ret = true;
        }
        return ret;
    }

    @Deprecated
    public void setZoomScale(float scale) {
        setScale(scale);
    }

    public void setScale(float scale) {
        setScaleAt(scale, null);
    }

    /**
     * A focus point in view coordinates is mapped through the controller and the zoom is anchored
     * there; without a focus the zoom centres. Analytics fire only when the requested scale
     * differs from the old one.
     */
    public final void setScaleAt(float scale, PointF focus) {
        if (scale != 1.0F) {
            PageInfo sheet = pageModel.getCurrentSheet();
            if (sheet != null && sheet.page.source.label != null) {
                scale = 1.0F;
            }
        }
        float oldScale = getScale();
        if (focus != null) {
            TouchController controller = this.pageTurnController;
            PointF p = new PointF(focus.x, focus.y);
            controller.mapPoint(p);
            controller.zoomController.zoomAt(scale, p);
        } else {
            this.pageTurnController.zoomController.zoomToCenter(scale);
        }
        this.pageTurnController.updateMatrix();
        if (oldScale == scale) {
            updateScale();
        } else {
            updateScaleAndRects(PageView.PageAnalyticsListener.Phase.PHASE_TWO, false);
        }
    }

    public boolean getScrollDirectionIsLocked() {
        return pageTurnController.zoomController.scroller.page.axisLockEnabled;
    }

    public void setScrollDirectionIsLocked(boolean locked) {
        pageTurnController.zoomController.scroller.page.axisLockEnabled = locked;
    }

    public void setUserEventListenerEnabled(boolean listenerEnabled) {
        this.userEventListenerEnabled = listenerEnabled;
        // The content side is told through message 49 as well.
        pageModel.contentOperator.sendObject(49, Boolean.valueOf(listenerEnabled));
    }

    @Override
    public void computeScroll() {
        // Lets the page scroller advance its fling or scroll animation each time the view computes
        // scroll.
        pageTurnController.zoomController.scroller.page.computeScroll();
    }

    /**
     * When isForward holds for the direction, the horizontal and vertical axes are swapped, so the
     * horizontal bar uses the vertical scroll values; the other five methods follow the same rule.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        TouchController controller = this.pageTurnController;
        return TouchController.isForward(controller.direction)
                ? controller.zoomController.getScaledHeight()
                : controller.zoomController.getScaledWidth();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        TouchController controller = this.pageTurnController;
        return TouchController.isForward(controller.direction)
                ? controller.zoomController.getScrollY()
                : controller.getOffsetX();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        TouchController controller = this.pageTurnController;
        return TouchController.isForward(controller.direction)
                ? controller.zoomController.getPageHeight()
                : controller.zoomController.getPageWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        TouchController controller = this.pageTurnController;
        return TouchController.isForward(controller.direction)
                ? controller.zoomController.getScaledWidth()
                : controller.zoomController.getScaledHeight();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        TouchController controller = this.pageTurnController;
        return TouchController.isForward(controller.direction)
                ? controller.getOffsetX()
                : controller.zoomController.getScrollY();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        TouchController controller = this.pageTurnController;
        return TouchController.isForward(controller.direction)
                ? controller.zoomController.getPageWidth()
                : controller.zoomController.getPageHeight();
    }

    @Override
    protected boolean awakenScrollBars() {
        // Shows the scrollbars with a 500 ms start delay before they fade.
        return awakenScrollBars(500);
    }

    public Drawable getHorizontalScrollIndicator() {
        return this.scrollIndicatorDrawer.leftDrawable;
    }

    /**
     * The old drawable's callback and scheduled actions are removed first; the new one must be
     * non-null because setCallback is called on it.
     */
    public void setHorizontalScrollIndicator(Drawable d) {
        this.unscheduleIndicator(getHorizontalScrollIndicator());
        d.setCallback(this);
        scrollIndicatorDrawer.setLeftDrawable(d);
    }

    public Drawable getVerticalScrollIndicator() {
        return this.scrollIndicatorDrawer.rightDrawable;
    }

    public void setVerticalScrollIndicator(Drawable d) {
        this.unscheduleIndicator(getVerticalScrollIndicator());
        d.setCallback(this);
        scrollIndicatorDrawer.setRightDrawable(d);
    }

    private void unscheduleIndicator(Drawable d) {
        if (d != null) {
            d.setCallback(null);
            unscheduleDrawable(d);
        }
    }

    /**
     * Accepting the indicator drawables lets them invalidate and schedule animations through this
     * view.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        if (who != null &&
                (who.equals(getHorizontalScrollIndicator()) ||
                        who.equals(getVerticalScrollIndicator()))) {
            return true;
        }
        return super.verifyDrawable(who);
    }

    public SearchController getSearchManager() {
        return pageModel.searchListener;
    }

    public String getSelectedText() {
        return selectionActive ? selectedText : null;
    }

    public OverlayHandler getStartSelectionHandle() {
        return startSelectionHandle;
    }

    public void setStartSelectionHandle(OverlayHandler startSelectionHandle) {
        this.startSelectionHandle = startSelectionHandle;
    }

    public OverlayHandler getEndSelectionHandle() {
        return endSelectionHandle;
    }

    public void setEndSelectionHandle(OverlayHandler endSelectionHandle) {
        this.endSelectionHandle = endSelectionHandle;
    }

    public int getSelectionHighlightColor() {
        return pageModel.mode;
    }

    public void setSelectionHighlightColor(int selectionHighlightColor) {
        pageModel.mode = selectionHighlightColor;
        pageModel.contentOperator.removeMessages(35);
        pageModel.contentOperator.sendArgs(35, selectionHighlightColor, 0);
    }

    public PageView.PageChangedListener getOnPageChangedListener() {
        return onPageChangedListener;
    }

    public void setOnPageChangedListener(PageView.PageChangedListener pageChangedListener) {
        this.onPageChangedListener = pageChangedListener;
    }

    public PageView.PageChangeFailureListener getPageChangeFailureListener() {
        return pageChangeFailureListener;
    }

    public void setPageChangeFailureListener(PageView.PageChangeFailureListener pageChangeFailureListener) {
        this.pageChangeFailureListener = pageChangeFailureListener;
    }

    public void setBadContentListener(PageView.BadContentListener l) {
        badContentListener = l;
    }

    public PageView.AnalysisListener getAnalysisListener() {
        return pageModel.viewListener;
    }

    public void setAnalysisListener(PageView.AnalysisListener listener) {
        pageModel.viewListener = listener;
        pageModel.contentOperator.removeMessages(10);
        pageModel.contentOperator.sendObject(10, listener);
    }

    public PageView.DrawListener getDrawListener() {
        return drawListener;
    }

    public void setDrawListener(PageView.DrawListener drawListener) {
        this.drawListener = drawListener;
    }

    public void setOutOfMemoryErrorHandler(PageListener handler) {
        outOfMemoryErrorHandler = handler;
    }

    public PageView.LowResolutionModeListener getLowResolutionModeListener() {
        return lowResolutionModeListener;
    }

    public void setLowResolutionModeListener(PageView.LowResolutionModeListener listener) {
        lowResolutionModeListener = listener;
    }

    public PageView.SelectionListener getSelectionListener() {
        return selectionListener;
    }

    public void setSelectionListener(PageView.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public PageView.HighlightListener getHighlightListener() {
        return highlightListener;
    }

    public void setHighlightListener(PageView.HighlightListener highlightListener) {
        this.highlightListener = highlightListener;
    }

    public MotionEventListener getUserEventListener() {
        return userEventListener;
    }

    public void setUserEventListener(MotionEventListener userEventListener) {
        this.userEventListener = userEventListener;
    }

    public void setCustomViewListener(PageView.CustomViewListener listener) {
        customViewListener = listener;
    }

    public Bitmap getDefaultVideoPoster() {
        return videoPosterHolder.getBitmap();
    }

    public void setDefaultVideoPoster(Bitmap poster) {
        videoPosterHolder.setBitmap(poster);
    }

    public View getVideoLoadingProgressView() {
        return videoPosterHolder.getView();
    }

    public void setVideoLoadingProgressView(View v) {
        videoPosterHolder.setView(v);
    }

    private void setVideoSettingListener(PreviewSource l) {
        PageRenderer2 pm = pageModel;
        pm.pageData = l;
        pm.contentOperator.removeMessages(39);
        pm.contentOperator.sendObject(39, l);
    }

    /**
     * The previous thread is asked to stop before the new one replaces it, and message 11 passes
     * it to the content side.
     */
    public void setForeignThread(CancelableThread thread) {
        stopThread(pageModel.highlight);
        pageModel.highlight = thread;
        pageModel.contentOperator.removeMessages(11);
        pageModel.contentOperator.sendObject(11, thread);
    }

    public void setMessageListener(Request2.RequestCallback listener) {
        messageListener = listener;
    }

    public void setScalingListener(PageView.ScalingListener scalingListener) {
        // Installed directly on the touch controller, which calls it during scaling.
        this.pageTurnController.pageListener = scalingListener;
    }

    public void setKeepScale(boolean keepScale) {
        this.keepScale = keepScale;
    }

    public boolean getKeepScale() {
        return keepScale;
    }

    /**
     * Besides message 50, an EpubPages book gets its external player enabled for
     * PLAY_ON_EXTERNAL_MEDIA_PLAYER; other types leave an enabled player on.
     */
    public void setAudioPlayingType(PageView.AudioPlayingType audioPlayingType) {
        this.audioPlayingType = audioPlayingType;
        pageModel.contentOperator.sendObject(50, audioPlayingType);
        ReaderListener book = getBook();
        if (book instanceof EpubPages) {
            EpubPages pages = (EpubPages) book;
            pages.setExternalMediaPlayerEnabled(audioPlayingType == PageView.AudioPlayingType.PLAY_ON_EXTERNAL_MEDIA_PLAYER
                    || pages.isExternalMediaPlayerEnabled());
        }
    }

    public PageView.AudioPlayingType getAudioPlayingType() {
        return audioPlayingType;
    }

    public void setPageAnalyticsListener(PageView.PageAnalyticsListener listener) {
        pageAnalyticsListener = listener;
    }

    public PageView.PageAnalyticsListener getPageAnalyticsListener() {
        return pageAnalyticsListener;
    }

    public void setExternalMediaPlayerListener(ExternalMediaPlayerListener l) {
        externalMediaPlayerListener = l;
    }

    /**
     * The page model gets the manager too; the visible area is pushed only if a view provider is
     * already set, otherwise the next surface size change pushes it.
     */
    public void setAdvertisementManager(AdvertisementManager advertisementManager) {
        pageModel.options = advertisementManager;
        this.advertisementManager = advertisementManager;
        if (advertisementViewProvider != null && this.advertisementManager != null && surfaceRect != null) {
            this.advertisementManager.setVisibleArea(surfaceRect);
        }
    }

    public void setAdvertisementViewProvider(ViewFactory vp) {
        advertisementViewProvider = vp;
    }

    /**
     * Adds setters to PreviewSource so the view can change the poster and progress view after the
     * holder has been handed to the page model.
     */
    private interface VideoPosterHolder extends PreviewSource {
        void setBitmap(Bitmap b);

        void setView(View v);
    }

    /**
     * One instance receives the callbacks of the page model, the touch controller and the curl,
     * and routes them to the view's state, drawing and listeners.
     */
    private final class PageEventListener implements PageRenderer2.RenderListener,
            TouchController.ViewListener, PageCurl.PageProvider {

        PageEventListener() {
        }

        @Override
        public final void onLowResolution() {
            if (lowResolutionModeListener != null) {
                PageView.LowResolutionModeListener listener = lowResolutionModeListener;
            }
        }

        @Override
        public final void onOutOfMemory() {
            if (outOfMemoryErrorHandler != null) {
                PageListener errorHandler = outOfMemoryErrorHandler;
            }
        }

        @Override
        public final void onRenderReady() {
            onBookLoadStarted();
        }

        @Override
        public final void onLoadError() {
            if (badContentListener != null) {
                PageView.BadContentListener listener = badContentListener;
            }
        }

        @Override
        public final void onPaginationError() {
            if (badContentListener != null) {
                PageView.BadContentListener listener = badContentListener;
            }
        }

        @Override
        public final void onPaginated(boolean succeeded) {
            if (!succeeded) {
                onBookLoadFailed();
            }
            onBookLoadFinished();
        }

        /**
         * A rendered sheet holding the current page forces a layout pass; a draw follows when the
         * page differs from the last laid-out one or loading has finished.
         */
        @Override
        public final void onSheetRendered(PageInfo sheet) {
            int newPageNumber = pageModel.currentPage;
            if (sheet.contains(newPageNumber)) {
                needsLayout = true;
            }
            if (newPageNumber != currentPageNumber || !pageModel.isLoading()) {
                requestDraw();
                logPageLoaded();
            }
        }

        @Override
        public final void onPagesUpdated() {
            requestDraw();
        }

        @Override
        public final void setPage(int pageNumber) {
            // Reuses goToPage, so a request from the content side also stops scrolling, zoom and
            // curl.
            goToPage(pageNumber);
        }

        /**
         * The pair's before and after overlays become the start and end handles, and their bounds
         * the selection rects drawn on the next frame.
         */
        @Override
        public final void onSelectionChanged(com.talbeza.android.nfbookreader.render.PageListener.PagePair range) {
            startHighlightInfo = range.before;
            endHighlightInfo = range.after;
            startSelectionRect = startHighlightInfo.bounds;
            endSelectionRect = endHighlightInfo.bounds;
            selectedText = range.label;
            if (selectionListener != null) {
                PageView.SelectionListener listener = selectionListener;
            }
        }

        @Override
        public final void onSelectionEnd(String text) {
            if (text == null) {
                String previous = selectedText;
            }
            // Disable range selection mode.
            selectionActive = false;
            // Reset the selection range.
            startSelectionRect = endSelectionRect = null;
            selectedText = null;
            startHighlightInfo = endHighlightInfo = null;
            if (selectionListener != null) {
                PageView.SelectionListener listener = selectionListener;
            }
        }

        @Override
        public final void showCustomView(FullscreenListener.ViewHolder holder) {
            if (customViewListener != null) {
                PageView.CustomViewListener listener = customViewListener;
                new PageView.CustomViewCallback() {
                };
            }
        }

        @Override
        public final void hideCustomView() {
            if (customViewListener != null) {
                PageView.CustomViewListener listener = customViewListener;
            }
        }

        @Override
        public final void onTextSelected(String url) {
            if (highlightListener != null) {
                PageView.HighlightListener listener = highlightListener;
            }
        }

        @Override
        public final void onTextReady(String url) {
            if (highlightListener != null) {
                PageView.HighlightListener listener = highlightListener;
            }
        }

        @Override
        public final void onTextChanged(String url) {
            if (highlightListener != null) {
                PageView.HighlightListener listener = highlightListener;
            }
        }

        /**
         * Queries the page model without turning; an unknown (null) answer counts as no page.
         */
        @Override
        public final boolean hasPage(Step step) {
            Boolean res = pageModel.turnPage(step, false);
            return res != null && res;
        }

        @Override
        public final void onPageAppear(Step step) {
            // Reached when the curl has no page in the requested direction and reports a failed
            // turn.
            notifyPageChangeFailure(step);
        }

        /**
         * Finds the index of the page rect containing (x, y); when none does, -1 is used for a
         * point before the first page and length for one after the last, according to the
         * progression direction, else 0. The index then moves by one step. Example: two rects
         * [0,600) and [600,1200) left to right, x = 700 is index 1, so BACKWARD returns the first
         * rect and FORWARD null.
         */
        @Override
        public final Rect findPageRect(Step step, int x, int y) {
            PageRenderer2 renderer = pageModel;
            PageInfo page = renderer.sheets[renderer.currentIndex];
            if (page != null) {
                PageTile pageRects = page.page;
                PageProgressionDirection direction = renderer.direction;
                int activeRectIndex = 0;
                search:
                while (true) {
                    if (activeRectIndex >= pageRects.tileRects.length) {
                        // The point is outside every page; check whether it lies before or after them.
                        switch (direction) {
                            case LEFT_TO_RIGHT:
                                if (x < pageRects.tileRects[0].left) {
                                    activeRectIndex = -1;
                                    break search;
                                }
                                if (x >= pageRects.tileRects[pageRects.tileRects.length - 1].right) {
                                    activeRectIndex = pageRects.tileRects.length;
                                    break search;
                                }
                                break;
                            case RIGHT_TO_LEFT:
                                if (x >= pageRects.tileRects[0].right) {
                                    activeRectIndex = -1;
                                    break search;
                                }
                                if (x < pageRects.tileRects[pageRects.tileRects.length - 1].left) {
                                    activeRectIndex = pageRects.tileRects.length;
                                    break search;
                                }
                                break;
                            case TOP_TO_BOTTOM:
                                if (y < pageRects.tileRects[0].top) {
                                    activeRectIndex = -1;
                                    break search;
                                }
                                if (y >= pageRects.tileRects[pageRects.tileRects.length - 1].bottom) {
                                    activeRectIndex = pageRects.tileRects.length;
                                    break search;
                                }
                                break;
                            default:
                                break;
                        }
                        activeRectIndex = 0;
                        break;
                    }
                    if (pageRects.tileRects[activeRectIndex].contains(x, y)) {
                        break;
                    }
                    activeRectIndex++;
                }
                switch (step) {
                    case BACKWARD:
                        activeRectIndex--;
                        break;
                    case FORWARD:
                        activeRectIndex++;
                        break;
                    default:
                        break;
                }
                // Any index outside the rect array gives null, meaning no neighbour page on this
                // sheet.
                return activeRectIndex >= 0 && pageRects.tileRects.length > activeRectIndex
                        ? pageRects.tileRects[activeRectIndex] : null;
            }
            return null;
        }

        @Override
        public final void onPageDisappear(Step step) {
            // Called when a curl finishes; the page model then changes without another animation.
            turnPage(step, false);
        }

        @Override
        public final void onTouchUp(Step step) {
            notifyPageChangeFailure(step);
        }

        @Override
        public final boolean isScaleEnabled() {
            // No zoom on labelled sheets or while a curl animation step is scheduled.
            PageInfo currentSheet = pageModel.getCurrentSheet();
            return (currentSheet == null || currentSheet.page.source.label == null)
                    && !scrollController.animationHandler.scheduled;
        }

        @Override
        public final boolean canScale(float initialScale) {
            boolean result = true;
            // When the pinch is allowed, the analytics listener gets both pointer positions and
            // the scale listener the starting scale; otherwise false is returned.
            if (isScaleEnabled() && pinchEnabled && scaleInteractionEnabled) {
                if (pageAnalyticsListener != null && pinchPoints != null) {
                    pageAnalyticsListener.onPinchStart(pinchPoints[0], pinchPoints[1]);
                }
                onScaleChanged(initialScale);
            } else {
                result = false;
            }
            return result;
        }

        @Override
        public final void onScaleChanged(float scale) {
            // Stop the curl activity.
            scrollController.stop();
            clearHighlight();
            PageView.ScaleListener listener = getScaleListener();
            if (listener != null) {
                listener.onScaleChanged(scale);
            }
        }

        /**
         * Reports pinch end with the last pointer positions, then sends PHASE_TWO rects for the
         * final scale.
         */
        private void onScaleEnd() {
            if (pageAnalyticsListener != null && pinchPoints != null) {
                pageAnalyticsListener.onPinchEnd(pinchPoints[0], pinchPoints[1]);
            }
            updateScaleAndRects(PageView.PageAnalyticsListener.Phase.PHASE_TWO, false);
        }

        @Override
        public final boolean isScrollEnabled() {
            return !canCurlPage();
        }

        @Override
        public final void setAnimating(boolean pageViewChanged) {
            // Stop the curl activity.
            scrollController.stop();
            clearHighlight();
            if (pageViewChanged) {
                setScrollChangedRecently(true);
                requestDraw();
                awakenScrollBars();
            }
        }

        @Override
        public final void onScrollStopped() {
            onPageScrolled(true);
        }

        @Override
        public final void setInteracting(boolean val) {
            // Interaction needs no handling here; drawing follows setAnimating.
        }

        /**
         * Sends PHASE_THREE rects when a scroll state is known and consumes SCROLLING.
         * SCROLL_FINISHED then reaches the page model unless another state is still pending that
         * has not repeated, in which case that state is simply dropped.
         */
        private void onPageScrolled(boolean isScrollFinished) {
            if (scrollState != null) {
                updateScaleAndRects(PageView.PageAnalyticsListener.Phase.PHASE_THREE, isScrollFinished);
                if (scrollState.equals(PageView.ScrollState.SCROLLING)) {
                    scrollState = null;
                }
            }
            if (scrollState != null && scrollState != PageView.ScrollState.SCROLL_FINISHED && !scrollSettled) {
                scrollState = null;
            } else {
                pageModel.sendPageEvent(PageView.ScrollState.SCROLL_FINISHED);
            }
        }

        @Override
        public final void onZoomStopped() {
            // invalidate also queues a surface draw, then the pinch end and final rects are
            // reported.
            invalidate();
            onScaleEnd();
        }

        @Override
        public final void onPageTurned(Direction d) {
            // The screen direction becomes a step through turnPageToward and the page changes
            // without animation.
            requestDraw();
            turnPageToward(d, false);
        }

        @Override
        public final PageInfo getCurrentPage() {
            return pageModel.getCurrentSheet();
        }

        @Override
        public final PageInfo getPrevPage() {
            return pageModel.getPreviousSheet();
        }

        @Override
        public final PageInfo getNextPage() {
            return pageModel.getNextSheet();
        }

        @Override
        public final Bitmap getPageBitmap() {
            // Gives the curl a bitmap of the current sheet, which it later hands back to
            // recycleBitmap.
            return pageModel.decodeCurrentBitmap();
        }

        @Override
        public final void recycleBitmap(Bitmap source) {
            pageModel.recycleBitmap(source);
        }

        /**
         * Reverses toContentPoint: axis swap, mirroring, scaling, then subtracting scroll offsets
         * and applying the view matrix, writing the result back into the event. Points outside the
         * scaled sheet drop the event; events without a MotionEvent pass unchanged.
         */
        @Override
        public final void onEvent(com.talbeza.android.nfbookreader.TouchEvent event) {
            if (userEventListener != null) {
                MotionEvent domEvent = event.event;
                if (domEvent != null) {
                    // Map the content point back to view coordinates.
                    PointF p = new PointF(domEvent.getX(), domEvent.getY());
                    TouchController controller = pageTurnController;
                    if (TouchController.isForward(controller.direction)) {
                        GraphicsUtils.swapCoordinates(p);
                    }
                    if (TouchController.isReversed(controller.direction)) {
                        p.x = controller.zoomController.contentSize.width - p.x;
                    }
                    ZoomController zoom = controller.zoomController;
                    float scale = zoom.scale;
                    p.x *= scale;
                    p.y = scale * p.y;
                    ScrollController scroll = zoom.scroller;
                    FloatSize sheetSize = scroll.page.scaledSize;
                    boolean inside = 0.0F <= p.x && p.x <= sheetSize.width && 0.0F <= p.y && p.y <= sheetSize.height;
                    p.offset(-scroll.offsetX, -scroll.offsetY);
                    if (!inside) {
                        return;
                    }
                    float[] points = {p.x, p.y};
                    controller.matrix.mapPoints(points);
                    p.set(points[0], points[1]);
                    domEvent.setLocation(p.x, p.y);
                }
                userEventListener.onEvent(event);
            }
        }

        @Override
        public final void handleContentMessage(Request2 message) {
            // Forwards each content request to the message listener if one is set.
            if (messageListener != null) {
                messageListener.onRequestComplete(message);
            }
        }

        @Override
        public final void showImage(int id, Uri uri) {
            // Forwards a resolved content id and uri to the external media player listener.
            if (externalMediaPlayerListener != null) {
                externalMediaPlayerListener.onContentResolved(id, uri);
            }
        }

        @Override
        public final void showImageAt(int id, Uri uri) {
            // Forwards a failed content id and uri to the external media player listener.
            if (externalMediaPlayerListener != null) {
                externalMediaPlayerListener.onContentFailed(id, uri);
            }
        }

        @Override
        public final void onRangeChanged(int a, int b) {
            // Forwards both range values unchanged to the external media player listener.
            if (externalMediaPlayerListener != null) {
                externalMediaPlayerListener.onPageSelected(a, b);
            }
        }

        @Override
        public final void onScrollStateChanged(PageView.ScrollState state) {
            // Receiving the same state twice marks the scroll as settled; every state is also
            // forwarded to the page model.
            if (scrollState == state) {
                scrollSettled = true;
            } else {
                scrollSettled = false;
            }
            scrollState = state;
            pageModel.sendPageEvent(state);
        }

        @Override
        public final void onSingleTap(PointF downPoint) {
            // Forwards the point to the analytics listener as a pointer-down report.
            if (pageAnalyticsListener != null) {
                pageAnalyticsListener.onPointerDown(downPoint);
            }
        }

        @Override
        public final void onDoubleTap(PointF upPoint) {
            // Forwards the point to the analytics listener as a pointer-up report.
            if (pageAnalyticsListener != null) {
                pageAnalyticsListener.onPointerUp(upPoint);
            }
        }
    }
}

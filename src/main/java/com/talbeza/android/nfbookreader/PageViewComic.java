/*
 * An Android view that draws rendered comic sheets and handles scrolling, pinch zoom, touch
 * highlighting and page analytics for them. The sheet controller in pageController holds the book,
 * page numbers and view size, and takes work as numbered messages on its operator queue.
 * SheetRenderer in pageSource supplies the rendered PageInfo sheets that onDraw, hit tests and
 * analytics read. zoomScroller and scaleController hold the scroll position and scale, and their
 * callbacks, like the controller's and the renderer's, go through the inner PageEventListener,
 * which sends scroll layouts back to the controller and invalidates. A highlight query runs
 * asynchronously: ACTION_DOWN sends a MessageFuture to the controller, and the result comes back
 * as message 2 on messageHandler.
 */
package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talbeza.android.nfbookreader.PageView.PageAnalyticsListener;
import com.talbeza.android.nfbookreader.render.FullscreenListener.ViewHolder;
import com.talbeza.android.nfbookreader.render.MotionEventListener;
import com.talbeza.android.nfbookreader.render.PageInfo;
import com.talbeza.android.nfbookreader.render.PageLayoutInfo;
import com.talbeza.android.nfbookreader.render.PageListener.PagePair;
import com.talbeza.android.nfbookreader.render.PageProvider;
import com.talbeza.android.nfbookreader.render.PageTile;
import com.talbeza.android.nfbookreader.render.SheetController;
import com.talbeza.android.nfbookreader.render.SheetRenderer;
import com.talbeza.android.nfbookreader.render.PreviewSource;
import com.talbeza.android.nfbookreader.scroll.PageEdgeAction;
import com.talbeza.android.nfbookreader.scroll.PageGestureListener;
import com.talbeza.android.nfbookreader.scroll.ZoomGestureListener;
import com.talbeza.guava.base.Function;
import com.talbeza.guava.collect.Lists;
import com.talbeza.guava.util.concurrent.Futures;
import com.talbeza.guava.util.concurrent.SettableFuture;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Several setters below store a value on pageController and then queue the same value to its
 * operator, removing any pending message with the same code first, so at most one such message
 * waits at a time.
 */
public class PageViewComic extends View {
  /**
   * goToPage and goSpecificScrollOffset reset direction to this value on every page jump or
   * scroll-offset update.
   */
  static final Step defaultDirection = Step.BACKWARD;

  private static final PageLayoutInfo defaultScaleLimit =
      new PageLayoutInfo(1.0f, 0.0f, Float.POSITIVE_INFINITY, true);

  // タッチ位置のハイライト表示
  private boolean highlightActive;
  /**
   * Set only when message 2 arrives while highlightActive is still true, and cleared by
   * clearHighlight, so a result that comes in after the finger lifts is dropped.
   */
  private Path highlightPath;
  private Paint highlightPaint;
  /**
   * This is the same PointF that toContentPoint converts in place on ACTION_DOWN, so it holds
   * content coordinates, which is what getSheetOriginAt compares against sheet columns and rows.
   */
  private PointF touchPoint;
  /**
   * Column and row of the sheet under touchPoint; onDrawForeground uses it to shift the highlight
   * bounds into view coordinates and draws nothing while it is null.
   */
  private Point highlightSheetOrigin;

  // 選択範囲
  private OverlayHandler startSelectionHandle;
  private RectF startSelectionRect;
  private OverlayHandler endSelectionHandle;
  private RectF endSelectionRect;
  private String selectedText;
  private Overlay startSelectionInfo;
  private Overlay endSelectionInfo;

  private GestureDetector gestureDetector;  // PageViewComic の利用者から設定される
  /**
   * Screen coordinates of both fingers while exactly two pointers are down, otherwise null;
   * onScaleStart and onScaleFinish pass them to the analytics listener.
   */
  private PointF[] touchPoints;  // 2本指タッチ時の画面座標
  /**
   * First page of the sheet under the start point of the latest fling, or Integer.MIN_VALUE when
   * no sheet contained it; onSheetChanged compares new sheets against it.
   */
  private int scrollAdjustStartPageNo;
  private AdvertisementManager advertisementManager;
  private PageProgressionDirection progressionDirection;
  /**
   * Set by requestRedraw, by a page change and by onChanged, and consumed in onDraw, so
   * drawListener.onDraw runs once per draw that follows such a request.
   */
  private boolean redrawPending = false;
  /**
   * Largest EGL pbuffer width over all configs, or 0 when no default display exists; onDraw
   * switches to a software layer when a sheet needs a larger texture than this.
   */
  private int maxTextureSize = Integer.MIN_VALUE;
  /**
   * Keyed by a sheet's lastIndex so each sheet is measured once; loadBook clears it so a new book
   * is measured again.
   */
  private HashMap<Integer, Integer> pageTextureSizes = null;  // ページ番号ごとのテクスチャサイズ
  /**
   * True for about 300 ms after setScrollChangedRecently(true); message 3 sets it back to false.
   */
  private boolean scrollChangedRecently = false;
  Step direction = defaultDirection;
  private final com.talbeza.android.nfbookreader.scroll.ScrollIndicators scrollIndicators = new com.talbeza.android.nfbookreader.scroll.ScrollIndicators();

  private final Paint interpageSpacePaint = new Paint();

  private PageView.AnimationType animationType = PageView.AnimationType.CURL;

  private PageView.ScrollDirection scrollDirection = PageView.ScrollDirection.VERTICAL;

  private PageEdgeAction neighborPageScrollAction = PageEdgeAction.SWITCH_SHEET;

  private boolean selectionActive = false;
  boolean pinchEnabled = true;
  private float maxDynamicScale = Float.POSITIVE_INFINITY;
  /**
   * setMaxClampedScale keeps this at 1.0 or above.
   */
  private float maxClampedScale = 4.0f;
  private int defaultColor = Color.BLACK;

  private ProgressDialogManager progressDialogManager = null;
  private PageView.ScaleListener scaleListener = null;
  private PageView.PageChangedListener onPageChangedListener = null;
  private PageView.PageChangeFailureListener pageChangeFailureListener = null;
  private PageView.BadContentListener badContentListener = null;
  private PageView.DrawListener drawListener = null;
  private PageListener outOfMemoryErrorHandler = null;
  private PageView.LowResolutionModeListener lowResolutionModeListener = null;
  private PageView.SelectionListener selectionListener = null;
  private PageView.HighlightListener highlightListener = null;
  private PageView.CustomViewListener customViewListener = null;
  private MotionEventListener userEventListener = null;
  private Request2.RequestCallback messageListener = null;
  private Request2 contentMessage = null;
  boolean userEventEnabled = false;  // イベント通知を許可するかどうか
  private boolean keepScale = false;  // 拡大率を固定するかどうか
  private PageAnalyticsListener pageAnalyticsListener = null;
  /**
   * -1 means no page change has been seen yet, in which case onDraw reports an elapsed time of -1.
   */
  private long lastPageChangeTime = -1L;
  private int lastPageNo = Integer.MIN_VALUE;
  /**
   * Last ranges handed to the analytics listener; the first PHASE_THREE report in
   * reportPageRangesForAction is compared against this single entry for page Integer.MIN_VALUE
   * with 0 to 100 bounds.
   */
  private PageAnalyticsListener.PageRect[] reportedPageRanges = {
      new PageAnalyticsListener.PageRect(
          Integer.MIN_VALUE,
          new RectF(0f, 0f, 100.f, 100.f)
  )};

  /**
   * Pivot given to the latest setScale call, which may be null, or the mirrored pivot from the
   * last pinch update.
   */
  private PointF scalePivot = null;

  /**
   * Starts empty so the first onLayout with a non-empty rectangle counts as a change and pushes
   * the size to the scroller and the controller.
   */
  private Rect viewBounds = new Rect(0, 0, 0, 0);
  /**
   * Set when scrollToVisibleSheet could not find rendered sheets or a sheet under the view center;
   * drawSheets retries the adjustment on every draw while it is set.
   */
  private boolean needsScrollAdjust = false;

  private ViewFactory advertisementViewProvider = null;

  /**
   * Created with the no-argument Handler constructor, so it runs on the looper of the thread that
   * builds the view; requestRedraw and onChanged post invalidate through it.
   */
  protected final Handler messageHandler;
  private VideoPosterHolder videoPosterHolder;

  /**
   * Page number seen by the last onDraw that drew sheets; onDraw compares it with
   * pageController.currentPageNo to detect a page change.
   */
  int currentPageNo;  // 現在表示しているページ番号
  private PageEventListener eventListener;
  final SheetController pageController;
  private final Paint scalingFramePaint;  // 拡大フレーム描画用

  public PageGestureListener zoomScroller;
  private int slideAnimationDuration;
  private ZoomGestureListener scaleController;
  private GestureDetector tapDetector;
  private android.view.ScaleGestureDetector pinchDetector;  // ピンチ操作の検出
  /**
   * Shared renderer from SheetRenderer.getInstance, so its listener points at whichever view set
   * it last; destroy clears it only if it still points here.
   */
  SheetRenderer pageSource;
  private int defaultLayerType;
  /**
   * Current layer type; it only moves from the default to software in onDraw and goes back to the
   * default in loadBook.
   */
  private int layerType;

  /**
   * Builds collaborators in dependency order: eventListener must exist before pageController,
   * zoomScroller and scaleController, since each takes it as its callback, and the video holder is
   * registered only after pageController exists.
   */
  public PageViewComic(Context context, AttributeSet attrs) {
    super(context, attrs);
    interpageSpacePaint.setColor(Color.TRANSPARENT);
    interpageSpacePaint.setStyle(Paint.Style.FILL);

    // Handles message 2, the finished highlight query, and message 3, the end of the
    // recently-scrolled window; other codes are ignored.
    messageHandler = new Handler() {
      @Override
      public final void handleMessage(Message message) {
        switch (message.what) {
          case 2: {  // ハイライト領域の更新
            new StringBuilder().append(getClass().getSimpleName())
                .append(":handleMessage(MSG_UPDATE_HIGHLIGHT_RECTS)");
            DebugLog.debugDetail();
            MessageFuture result = (MessageFuture) message.obj;
            try {
              // Message 2 carries the MessageFuture sent on ACTION_DOWN. A failed highlight query
              // ends in AssertionError.
              Path path = (Path) result.getUninterruptibly();
              // The highlight was cleared by ACTION_UP or ACTION_CANCEL before the result arrived,
              // so the path is dropped and break skips the origin lookup and the redraw.
              if (!highlightActive) {
                break;
              }
              highlightPath = path;
            } catch (ExecutionException e) {
              throw new AssertionError(e);
            }
            // getSheetOriginAt may return null when no rendered sheet contains the point, and
            // onDrawForeground then skips the highlight.
            highlightSheetOrigin = getSheetOriginAt(touchPoint);
            invalidate();
            break;
          }
          case 3: {  // スクロール直後の状態の解除
            new StringBuilder().append(getClass().getSimpleName())
                .append(":handleMessage(MSG_RESET_SCROLL_CHANGED_RECENTLY)");
            DebugLog.debugDetail();
            // Runs 300 ms after the last setScrollChangedRecently(true); setting false here also
            // invalidates once.
            setScrollChangedRecently(false);
            break;
          }
          default:
            break;
        }
      }
    };

    // 動画をレンダラーで読み込む場合に使用する
    videoPosterHolder = new VideoPosterHolder() {
      // Both fields are volatile, so a value set here is visible to reads made from other threads.
      private volatile Bitmap poster = null;
      private volatile View progressView = null;

      @Override
      public Bitmap getBitmap() {
        return poster;
      }
      @Override
      public void setPoster(Bitmap bitmap) {
        poster = bitmap;
      }
      @Override
      public View getView() {
        return progressView;
      }
      @Override
      public void setProgressView(View view) {
        progressView = view;
      }
    };

    setFocusable(true);
    setHorizontalScrollBarEnabled(true);
    setVerticalScrollBarEnabled(true);

    // Integer.MIN_VALUE differs from any real page number, so the first onDraw with sheets reports
    // a page change.
    currentPageNo = Integer.MIN_VALUE;

    eventListener = new PageEventListener();
    pageController = new SheetController(context, eventListener);

    float density = context.getResources().getDisplayMetrics().density;
    scalingFramePaint = new Paint();
    scalingFramePaint.setColor(Color.TRANSPARENT);
    scalingFramePaint.setStyle(Paint.Style.STROKE);
    // Stroke width is 6 dp rounded to pixels, for example 12 px at density 2.0.
    scalingFramePaint.setStrokeWidth(Math.round(density * 6.0f));

    setVideoSettingListener(videoPosterHolder);

    zoomScroller = new PageGestureListener(context, this);
    zoomScroller.gestureCallback = eventListener;
    // Copies the scroller's own default so getSlideAnimationDuration returns it before any setter
    // runs.
    slideAnimationDuration = zoomScroller.animationDuration;
    scaleController = new ZoomGestureListener(context, this, eventListener);
    tapDetector = new GestureDetector(zoomScroller);
    pinchDetector = new android.view.ScaleGestureDetector(context, scaleController);

    // 拡大率を 1.0 に戻してスクロール位置を合わせる
    PageGestureListener scroller = zoomScroller;
    // Only when both scroll coordinates are set, the position is divided by the current scale and
    // reapplied at scale 1; for example scrollX 400 at scale 2 becomes 200 at scale 1.
    if (scroller.scrollX.get() != Integer.MIN_VALUE && scroller.scrollY.get() != Integer.MIN_VALUE) {
      int x = (int) (scroller.scrollX.get() / scroller.scale);
      int y = (int) (scroller.scrollY.get() / scroller.scale);
      scroller.scale = 1.0f;
      if (scroller.updateScrollPosition((int) (x * scroller.scale), (int) (y * scroller.scale), false)) {
        scroller.notifyPositionChanged();
      }
      scroller.notifyAnimationEnd();
    }

    pageSource = SheetRenderer.getInstance();
    // The shared renderer now calls this view's listener; a view constructed later takes it over.
    pageSource.listener = eventListener;

    // Queried once per view, since a hardware layer limit does not change while the view exists.
    maxTextureSize = getOpenGLMaximumTextureSize();
    new StringBuilder("PageViewComic::OpenGLMaximumTextureSize = ").append(maxTextureSize);
    DebugLog.debugDetail();
    pageTextureSizes = new HashMap<>();

    // Remembered so loadBook can return from a software layer to the layer type the view started
    // with.
    defaultLayerType = getLayerType();
    layerType = defaultLayerType;
  }

  /**
   * 開始位置を含むシートの原点を返す。
   * @return シートの原点。該当するシートがない場合は null
   */
  private Point getSheetOriginAt(PointF point) {
    Point origin = null;
    if (pageSource != null) {
      PageInfo[] sheets = pageSource.getRenderedSheets();
      if (sheets == null) {
        return origin;
      }
      // Returns the origin of the first sheet in renderer order whose rectangle contains the
      // point, with edges inclusive; for example a sheet at column 0, row 1000, size 800 by 1200
      // contains (300, 1500) and yields (0, 1000).
      for (PageInfo sheet : sheets) {
        if (sheet != null) {
          PageTile page = sheet.page;
          if (page != null) {
            PageProgressionDirection progression = progressionDirection;
            int x = (int) point.x;
            int y = (int) point.y;
            RectF pageRect = page.parent.toRectF();
            PointF localPoint;
            // The x range and the top edge are checked here and the bottom edge just below; any
            // failure leaves localPoint null and the loop moves on.
            if (page.column <= x && page.column + pageRect.width() >= x && page.row <= y) {
              float top = page.row;
              if (pageRect.height() + top >= y) {
                // The sheet-local point is mirrored for right-to-left horizontal reading, but only
                // whether it is non-null decides what is returned.
                localPoint = new PointF(x - page.column, point.y - page.row);
                if (progression == PageProgressionDirection.RIGHT_TO_LEFT
                    && scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
                  localPoint.x = page.parent.width - localPoint.x;
                }
              } else {
                localPoint = null;
              }
            } else {
              localPoint = null;
            }
            if (localPoint != null) {
              return new Point(page.column, page.row);
            }
          }
        }
      }
    }
    return origin;
  }

  private static void onPaginationFailed() {}

  @Override
  public void onDrawForeground(Canvas canvas) {
    super.onDrawForeground(canvas);
    if (highlightPaint != null && highlightPath != null) {
      RectF pathBounds = new RectF();
      highlightPath.computeBounds(pathBounds, true);
      PageInfo currentSheet = getCurrentRenderedSheet();
      PageTile page = currentSheet != null ? currentSheet.page : null;
      if (page != null && highlightSheetOrigin != null) {
        Rect pageRect = page.parent.toRect();
        Point origin = highlightSheetOrigin;
        Rect highlightRect = new Rect();
        pathBounds.round(highlightRect);
        RectF scrollRect = zoomScroller.getPageRect();
        // The x shift depends on reading and scroll direction: left to right gives -(origin.x +
        // scaledX + viewWidth - pageWidth), for example 0 when origin.x and scaledX are 0 and page
        // and view are both 1080 wide; y is shifted by origin.y - scaledY, for example +200 for
        // row 3000 at scroll 2800.
        highlightRect.offset(-(progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT
            && !scrollDirection.equals(PageView.ScrollDirection.VERTICAL)
            ? origin.x - zoomScroller.getScaledX() - (viewBounds.width() - pageRect.width())
                - (int) (scrollRect.width() - viewBounds.width())
            : origin.x + zoomScroller.getScaledX() + (viewBounds.width() - pageRect.width())),
            origin.y - zoomScroller.getScaledY());
        canvas.drawRect(highlightRect, highlightPaint);
      }
    }
  }

  /**
   * Initializes the default EGL display, takes the maximum pbuffer width over every config it
   * reports, then terminates the display; without a display the result is 0.
   */
  private int getOpenGLMaximumTextureSize() {
    int maxSize = 0;
    EGL10 egl = (EGL10) EGLContext.getEGL();
    EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    if (display != EGL10.EGL_NO_DISPLAY) {
      egl.eglInitialize(display, new int[2]);
      int[] configCount = new int[1];
      // A call with a null array only fills configCount, which sizes the array for the second
      // call.
      egl.eglGetConfigs(display, null, 0, configCount);
      EGLConfig[] configs = new EGLConfig[configCount[0]];
      egl.eglGetConfigs(display, configs, configCount[0], configCount);
      int[] value = new int[1];
      maxSize = 0;
      for (int i = 0; i < configCount[0]; i++) {
        egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
        maxSize = Math.max(maxSize, value[0]);
      }
      egl.eglTerminate(display);
    }
    return maxSize;
  }

  public PageView.AnimationType getAnimationType() {
    return animationType;
  }

  /**
   * The type goes to both the controller's display mode and the scroller's scroll mode, and the
   * duration is recomputed because some types force it to 0.
   */
  public void setAnimationType(PageView.AnimationType type) {
    if (type == null) throw new NullPointerException();
    animationType = type;
    pageController.displayMode = type;
    PageGestureListener scroller = zoomScroller;
    if (type == null) throw new NullPointerException();
    scroller.scrollMode = type;
    // 表示モードに応じてアニメーション時間を適用する
    applyAnimationSettings();
  }

  public PageView.ScrollDirection getScrollDirection() {
    return scrollDirection;
  }

  /**
   * The controller relays out immediately so the sheets are placed along the new axis before the
   * next draw.
   */
  public void setScrollDirection(PageView.ScrollDirection dir) {
    if (dir == null) throw new NullPointerException();
    scrollDirection = dir;
    pageController.orientation = dir;
    pageController.relayout();
    zoomScroller.pageEvent = dir;
  }

  public PageEdgeAction getGoNeighborPageScrollAction() {
    return neighborPageScrollAction;
  }

  public void setGoNeighborPageScrollAction(PageEdgeAction action) {
    if (action == null) throw new NullPointerException();
    neighborPageScrollAction = action;
  }

  public int getSlideAnimationDuration() {
    return slideAnimationDuration;
  }

  public void setSlideAnimationDuration(int duration) {
    slideAnimationDuration = duration;
    applyAnimationSettings();
  }

  /**
   * slideAnimationDuration keeps the requested value while the scroller gets the effective one;
   * for example 300 with type NONE gives the scroller 0, and switching back to CURL gives 300
   * again.
   */
  private void applyAnimationSettings() {
    int duration = slideAnimationDuration;
    switch (getAnimationType()) {
      case NONE:
      case SLIDE_WITHOUT_ANIMATION:
        duration = 0;
        break;
      default:
        break;
    }
    zoomScroller.animationDuration = duration;
  }

  public static boolean isFlingSwitchEnabled() {
    return false;
  }

  /**
   * Turning scrolling back on also snaps the view to the sheet under its center.
   */
  public void setScrollAnimationEnabled(boolean isEnabled) {
    zoomScroller.setScrollEnabled(isEnabled);
    if (isEnabled) {
      scrollToVisibleSheet();
    }
  }

  public float getPageSwitchThresholdRatio() {
    return 0f;
  }

  public void setPageSwitchThresholdRatio(float ratio) {}

  public static boolean isScaleSwitchEnabled() {
    return false;
  }

  public void setSheetSwitchByFlingEnabledWhenScaling(boolean isEnabled) {}

  public GestureDetector getGestureDetector() {
    return gestureDetector;
  }

  public void setGestureDetector(GestureDetector gestureDetector) {
    this.gestureDetector = gestureDetector;
  }

  /**
   * 現在表示しているPageInfoを返す。
   * @return PageInfo オブジェクト。表示中のシートがない場合は null
   */
  PageInfo getCurrentRenderedSheet() {
    PageInfo renderedSheet = null;
    PageInfo[] sheets = pageSource.getRenderedSheets();

    if (sheets != null) {
      int targetPageNo = pageController.currentPageNo;
      for (PageInfo sheet : sheets) {
        if (sheet != null && sheet.page != null) {
          // targetPageNo が、firstIndex と lastIndex の間にあれば、現在表示しているシート
          int first = sheet.firstIndex;
          int last = sheet.lastIndex;
          if (targetPageNo >= first && targetPageNo <= last) {
            renderedSheet = sheet;
            break;
          }
        }
      }
    }

    return renderedSheet;

  }

  /**
   * 現在表示しているページの範囲を返す。
   * @return Rect の配列。表示中のシートがない場合は null
   */
  public Rect[] getCurrentPageBounds() {
    PageInfo renderedSheet = getCurrentRenderedSheet();
    // Returns the sheet's own tileRects array, so the caller and the sheet share it.
    return (renderedSheet != null) ? renderedSheet.page.tileRects : null;
  }

  /**
   * Does nothing, not even invalidate, while no drawListener is set; otherwise it marks a pending
   * callback and posts invalidate to messageHandler's thread.
   */
  final void requestRedraw() {
    if (drawListener != null) {
      redrawPending = true;
      messageHandler.post(new Runnable() {
        @Override
        public void run() {
          invalidate();
        }
      });
    }
  }

  final void notifyPageChangeFailure(Step change) {
    if (pageChangeFailureListener != null) pageChangeFailureListener.onPageChangeFailed(change);
  }

  /**
   * PageView 内部のページ番号から、publicAPI で使用するページ番号に変換する。
   * @param pageNo  PageView 内部のページ番号
   * @return        先頭ページを 1 とするページ番号。全ページが読み込まれていない場合は Integer.MIN_VALUE
   */
  private int toDisplayPageNo(int pageNo) {
    PageNoManager pageNoManager = getPageNoManager();
    return (!pageNoManager.isAllLoaded()) ? Integer.MIN_VALUE :
      (pageNo != Integer.MIN_VALUE) ? pageNo - pageNoManager.firstPage() + 1 : pageNo;
  }

  private void reportPageRanges(int phase) {
    reportPageRangesForAction(phase, false);
  }

  /**
   * 表示範囲が各ページの何％をカバーしているかを計算し、PageAnalyticsListener に通知する。
   */
  private void reportPageRangesForAction(int phase, boolean isAsync) {
    if (pageAnalyticsListener == null || phase == 0) {
      return;
    }

    // 現在の表示範囲を取得する
    RectF scrollBounds = zoomScroller.getPageRect();
    // 現在表示しているページタイルの範囲を取得する
    Rect[] pageBounds = getCurrentPageBounds();
    if (scrollBounds == null || pageBounds == null) {
      return;
    }

    toRectFs(pageBounds);

    PageInfo[] sheets = pageSource.getRenderedSheets();
    if (sheets == null) {
      return;
    }

    ArrayList<PageInfo> displayedSheets = null;
    // Asynchronous phase two reports only the current sheet and treats each of its pages as fully
    // visible; otherwise every sheet overlapping the view is used, and an asynchronous call with
    // more than one such sheet returns without reporting or storing anything.
    if (phase == PageAnalyticsListener.Phase.PHASE_TWO && isAsync) {
      PageInfo currentSheet = getCurrentRenderedSheet();
      if (currentSheet != null) {
        displayedSheets = new ArrayList<>();
        displayedSheets.add(currentSheet);
      }
    }
    else {
      displayedSheets = getDisplayedSheets(scrollBounds, sheets);
      if (isAsync && displayedSheets.size() > 1) {
        // 2つ以上のシートが表示されている場合は通知しない
        return;
      }
    }

    if (displayedSheets == null) {
      return;
    }

    // 表示ページの可視領域を取得する
    ArrayList<PageAnalyticsListener.PageRect> rects = new ArrayList<>();
    for (PageInfo sheet : displayedSheets) {
      // シートの表示範囲を取得する
      int y = sheet.page.row;
      int x = sheet.page.column;
      RectF sheetRect = new RectF(x, y, sheet.page.parent.width + x,
          sheet.page.parent.height + y);

      // Clips the sheet to the visible area and moves it into sheet-local coordinates; if
      // RectF.intersect finds no overlap the rectangle is left whole.
      sheetRect.intersect(scrollBounds);
      // シートの左上原点の座標系に変換する
      sheetRect.offset(-x, -y);

      Rect[] tileRects = sheet.page.tileRects;
      RectF[] tileRectFs = toRectFs(tileRects);

      // シートの各ページについて、表示範囲をトリミングしたRectを生成する
      for (int page = 0; (sheet.firstIndex + page) <= sheet.lastIndex; page++) {
        RectF pageRect = new RectF(sheetRect);
        if (RectF.intersects(sheetRect, tileRectFs[page])) {
          pageRect.intersect(tileRectFs[page]);
          // Moves the clipped area into tile-local coordinates only along axes where the tile does
          // not start at 0.
          if (tileRectFs[page].left > 0) {
            pageRect.offset(-tileRectFs[page].left, 0);
          }
          if (tileRectFs[page].top > 0) {
            pageRect.offset(0, -tileRectFs[page].top);
          }
          RectF pageInfoRect;
          if (phase != PageAnalyticsListener.Phase.PHASE_TWO || !isAsync) {
            // Example: a 500-wide tile at x 500 with the visible sheet span 600 to 1000 clips to
            // 600..1000, shifts to 100..500 and reports left 20 and right 100.
            pageInfoRect = new RectF(
                (Math.abs(pageRect.left) / tileRects[page].width()) * 100,
                (Math.abs(pageRect.top) / tileRects[page].height()) * 100,
                (Math.abs(pageRect.right) / tileRects[page].width()) * 100,
                (Math.abs(pageRect.bottom) / tileRects[page].height()) * 100);
          }
          else {
            pageInfoRect = new RectF(0, 0, 100, 100);
          }
          PageAnalyticsListener.PageRect pr = new PageAnalyticsListener.PageRect(
              toDisplayPageNo(sheet.firstIndex + page), pageInfoRect);
          rects.add(pr);
        }
      }
    }

    int sz = rects.size();
    PageAnalyticsListener.PageRect[] pageRanges = rects.toArray(new PageAnalyticsListener.PageRect[sz]);

    // Phase two is always reported; phase three only when the ranges differ from the last stored
    // ones. The new ranges are stored for any phase.
    if (phase == PageAnalyticsListener.Phase.PHASE_TWO) {
      pageAnalyticsListener.onPageRectsChanged(pageRanges);
    }
    else if (phase == PageAnalyticsListener.Phase.PHASE_THREE) {
      if (!sameRanges(pageRanges, reportedPageRanges)) {
        pageAnalyticsListener.onHighlightRectsChanged(pageRanges);
      }
    }
    reportedPageRanges = pageRanges;  // remember
  }

  private static RectF[] toRectFs(Rect[] pageBounds) {
    RectF[] pageRects = new RectF[pageBounds.length];
    for (int j = 0; j < pageBounds.length; j++) {
      RectF next = new RectF(pageBounds[j].left, pageBounds[j].top,
          pageBounds[j].right, pageBounds[j].bottom);
      pageRects[j] = next;
    }
    return pageRects;
  }

  /**
   * Equal only for the same length with matching page number and bounds at each index, so the same
   * pages in another order count as different.
   */
  private static boolean sameRanges(PageAnalyticsListener.PageRect[] newRanges,
      PageAnalyticsListener.PageRect[] oldRanges) {
    int newSz = newRanges.length;
    int oldSz = oldRanges.length;
    if (newSz != oldSz) {
      return false;
    }

    for (int j = 0; j < newSz; j++) {
      if (newRanges[j].pageNo != oldRanges[j].pageNo ||
          !newRanges[j].hasSameBounds(oldRanges[j])) {
        return false;
      }
    }

    return true;
  }

  /**
   * Keeps every non-null sheet whose rectangle overlaps the visible area, in renderer order; the
   * overlap result is only used as the test.
   */
  private static ArrayList<PageInfo> getDisplayedSheets(RectF scrollBounds,
      PageInfo[] sheets) {
    ArrayList<PageInfo> displayedSheets = new ArrayList<>();

    // 表示範囲と重なるシートを集める
    for (PageInfo sheet : sheets) {
      if (sheet == null) continue;
      int y = sheet.page.row;
      int x = sheet.page.column;
      RectF displayedRect = new RectF(x, y, x + sheet.page.parent.width,
          y + sheet.page.parent.height);
      if (displayedRect.intersect(scrollBounds)) {
        new StringBuilder("PageViewComic::getDisplayedSheets displayedRect(").append(displayedRect.left)
            .append(",").append(displayedRect.top).append(" - ").append(displayedRect.right).append(",")
            .append(displayedRect.bottom).append(")");
        DebugLog.debugDetail();
        displayedSheets.add(sheet);
      }
    }

    return displayedSheets;
  }

  /**
   * Removing message 3 first makes repeated calls extend the window: calls at 0 and 200 ms end it
   * at about 500 ms. A redraw happens only on a change from true to false.
   */
  private void setScrollChangedRecently(boolean recently) {
    messageHandler.removeMessages(3);
    if (recently) {
      messageHandler.sendEmptyMessageDelayed(3, 300L);
    }
    boolean wasRecently = scrollChangedRecently;
    scrollChangedRecently = recently;
    if (wasRecently && !recently) {
      DebugLog.debugDetail();
      invalidate();
    }
  }

  public void setContents(ReaderListener book) {
    DebugLog.debugDetail();
    loadBook(book, null);
  }

  /**
   * Clears per-book texture sizes and restores the default layer before loading so the new book
   * gets another chance at a hardware layer, resets the scale to 1, stops the previous foreign
   * thread, then hands the book and the reference to the controller.
   */
  public final void loadBook(ReaderListener book, Serializable reference) {
    DebugLog.debugDetail();

    pageTextureSizes.clear();

    // load() の前にクリアする
    layerType = defaultLayerType;
    setLayerType(layerType, null);

    boolean hasBook = book != null;
    setScale(1.0f);
    if (hasBook) {
      int action = ProgressDialogManager.Action.SHOW;
      updateProgressDialog();
      requestRedraw();
    }

    releaseForeignThread(pageController.settings);
    SheetController controller = pageController;
    controller.book = book;
    controller.operator.removeMessages(4);
    // The book is queued as message 4 before load(reference) runs, and a null book still goes
    // through the same path.
    controller.operator.sendObject(4, book);
    controller.load(reference);
  }

  private void updateProgressDialog() {
    if (progressDialogManager == null || getBook() != null) {
    }
  }

  protected static void onContentsCleared() {}

  protected static void onPaginationDone() {}

  public ProgressDialogManager getProgressDialogManager() {
    return progressDialogManager;
  }

  public void setProgressDialogManager(ProgressDialogManager manager) {
    progressDialogManager = manager;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);

    Rect rect = new Rect(l, t, r, b);
    if (!viewBounds.equals(rect)) {
      viewBounds = rect;
      // IntSize is built from the width and height of the bounds.
      IntSize newSize = new IntSize(r - l, b - t);
      if (advertisementManager != null) {
        advertisementManager.setVisibleArea(rect);
      }
      // The scroller's size is always updated, even when the controller's size stays the same.
      zoomScroller.pageLayout = newSize;
      SheetController controller = pageController;
      // onLowResolutionMode fires only when the controller's size differs, but relayout runs on
      // every bounds change.
      if (!newSize.isSameSize(controller.viewSize)) {
        controller.viewSize = newSize;
        controller.onLowResolutionMode();
      }
      pageController.relayout();
    }
  }

  /**
   * Draws each sheet at its content position minus the scroll, collects a bounding box of the
   * sheets to set the scroller's fixed bounds, then retries any deferred scroll adjustment.
   * Drawing works in unscaled units because onDraw has already scaled the canvas.
   */
  private void drawSheets(Canvas canvas, PageInfo[] sheets) {
    new Point(0, 0);
    int scrollX = zoomScroller.getScaledX();
    int scrollY = zoomScroller.getScaledY();

    Point scroll = new Point(scrollX, scrollY);

    float s = scaleController.currentScale;

    // 縦スクロールなら上スクロール位置から中心部分の座標、横スクロールなら左スクロール位置から中心部分の座標を求める
    int centerX;
    int centerY;
    if (scrollDirection == PageView.ScrollDirection.VERTICAL) {
      centerY = (int) (scrollY + canvas.getHeight() / s / 2.0f);
      centerX = scrollX;
    } else {
      centerX = (int) (scrollX + canvas.getWidth() / s / 2.0f);
      centerY = scrollY;
    }

    // Sentinel extremes; if no sheet qualifies, the fixed bounds are not changed.
    int p1y = Integer.MAX_VALUE;
    int p2y = Integer.MIN_VALUE;
    boolean imageOverFlowFlg = false;
    int p2x = Integer.MIN_VALUE;
    int p1x = Integer.MAX_VALUE;

    for (PageInfo sheet : sheets) {
      if (sheet == null) continue;
      new Paint().setFilterBitmap(true);

      // 表示領域から外れている場合はSheetを描画しない
      int nX = sheet.page.column - scrollX;
      int nY = sheet.page.row - scrollY;
      // break rather than continue, so once a sheet starts at or past the canvas right or bottom
      // edge, no later sheet in the array is drawn or counted in the bounds.
      if (nX >= canvas.getWidth() || nY >= canvas.getHeight()) {
        break;
      }
      Point offset = new Point(nX, nY);

      int left = sheet.page.column;
      int top = sheet.page.row;
      int imageWidth = sheet.page.parent.width;
      int imageHeight = sheet.page.parent.height;
      boolean isCenterArea = false;
      // Once any sheet is larger than the view, the flag stays set for the rest of the sheets and
      // for the bounds below.
      if (imageWidth > viewBounds.width() || imageHeight > viewBounds.height()) {
        imageOverFlowFlg = true;
      }
      if (left <= centerX && centerX <= left + imageWidth && top <= centerY && centerY <= top + imageHeight) {
        isCenterArea = true;
      }
      // 対象のシートを最小・最大座標で囲む
      if (getAnimationType() == PageView.AnimationType.SCROLL ||
          s == 1.0 || isCenterArea) {
        if (p1x > left) {
          p1x = left;
        }
        if (p1y > top) {
          p1y = top;
        }
        // Unzoomed and fitting sheets add only their origins, which makes the bounds the range of
        // sheet origins; for example sheets at x 0 and 1080 give 0 to 1080.
        if (!(s > 1.0) && !imageOverFlowFlg) {
          if (p2x < left) {
            p2x = left;
          }
          if (p2y < top) {
            p2y = top;
          }
        } else {
          if (p2x < left + imageWidth) {
            p2x = left + imageWidth;
          }
          if (p2y < top + imageHeight) {
            p2y = top + imageHeight;
          }
        }
      }
      switch (scrollDirection) {
        case VERTICAL: {
          // sy works out to page.row, so pageOffsetY is 0 and the sheet is drawn at its position
          // minus the scroll. For example, page.row 3000 with scrollY 2800 draws at y 200.
          int sy = scroll.y + offset.y;
          PageTile page = sheet.page;
          int sx = scroll.x - page.column;
          int adjustY = offset.y;
          IntSize intSize = sheet.page.parent;
          float scaleRatio = scaleController.currentScale;
          Paint paint = new Paint();
          paint.setFilterBitmap(true);
          int pageOffsetY = sy - page.row;

          // A sheet whose source label is set is an advertisement: it is not drawn on the canvas,
          // and its view is positioned instead, with a top-left pivot and translations multiplied
          // by the scale because that view is not on the scaled canvas.
          String advertisementId = page.source.label;
          if (advertisementId == null) {
            page.draw(canvas, -sx, adjustY - pageOffsetY, paint);
          } else {
            AdvertisementManager.Advertisement advertisement = advertisementManager.findAdvertisement(advertisementId);
            if (advertisement.view != null) {
              advertisement.view.setPivotX(0.0F);
              advertisement.view.setPivotY(0.0F);
              advertisement.view.setScaleX(scaleRatio);
              advertisement.view.setScaleY(scaleRatio);
              advertisement.view.setTranslationY((adjustY - pageOffsetY) * scaleRatio);
              advertisement.view.setTranslationX(-sx * scaleRatio);
            }
            AdvertisementManager.showAdvertisement(advertisement);
          }
          new Point(0, intSize.height - pageOffsetY);
          break;
        }

        default: {
          int sx = offset.x + scroll.x;
          PageTile page = sheet.page;
          int sy = scroll.y - page.row;
          int adjustX = offset.x;
          IntSize intSize = page.parent;
          float scaleRatio = scaleController.currentScale;

          // For right-to-left reading the drawing is shifted left by the part of the width hidden
          // by zoom: width 1080 at scale 2 gives (1080 - 540) * -1 = -540, and scale 1 gives 0.
          int leftGutter;
          if (this.progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
            int viewWidth = intSize.width;
            if (scrollDirection.equals(PageView.ScrollDirection.HORIZONTAL)) {
              viewWidth = pageController.viewSize.width;
            }
            leftGutter = (int) (viewWidth - viewWidth / scaleRatio) * -1;
          } else {
            leftGutter = 0;
          }
          Paint paint = new Paint();
          paint.setFilterBitmap(true);

          if (this.progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
            int pageOffsetX = leftGutter + (sx - page.column);
            int width = canvas.getWidth();
            // A sheet wider than the canvas is moved further left by the excess, for example 120
            // for a 1200-wide sheet on a 1080-wide canvas, so its right edge lines up with the
            // canvas.
            int overflow = intSize.width - width;
            String advertisementId = page.source.label;
            if (advertisementId == null) {
              page.draw(canvas, -adjustX - overflow + pageOffsetX, -sy, paint);
            } else {
              AdvertisementManager.Advertisement advertisement = advertisementManager.findAdvertisement(advertisementId);
              if (advertisement.view != null) {
                advertisement.view.setPivotX(0.0F);
                advertisement.view.setPivotY(0.0F);
                advertisement.view.setScaleX(scaleRatio);
                advertisement.view.setScaleY(scaleRatio);
                advertisement.view.setTranslationX((-adjustX - overflow + pageOffsetX) * scaleRatio);
                advertisement.view.setTranslationY(-sy * scaleRatio);
              }
              AdvertisementManager.showAdvertisement(advertisement);
            }
            new Point(intSize.width - pageOffsetX, 0);
            break;
          }

          // sx equals page.column here, so pageOffsetX is 0 and the sheet lands at its x minus the
          // scroll.
          int pageOffsetX = sx - sheet.page.column;
          String advertisementId = page.source.label;
          if (advertisementId == null) {
            page.draw(canvas, adjustX - pageOffsetX, -sy, paint);
          } else {
            AdvertisementManager.Advertisement advertisement = advertisementManager.findAdvertisement(advertisementId);
            if (advertisement.view != null) {
              advertisement.view.setPivotX(0.0F);
              advertisement.view.setPivotY(0.0F);
              advertisement.view.setScaleX(scaleRatio);
              advertisement.view.setScaleY(scaleRatio);
              advertisement.view.setTranslationX((adjustX - pageOffsetX) * scaleRatio);
              advertisement.view.setTranslationY(-sy * scaleRatio);
            }
            AdvertisementManager.showAdvertisement(advertisement);
          }
          new Point(intSize.width - pageOffsetX, -sy);
          break;
        }
      }
    }

    // スクロール可能範囲を設定する
    if (p1x != Integer.MAX_VALUE && p1y != Integer.MAX_VALUE && p2x != Integer.MIN_VALUE && p2y != Integer.MIN_VALUE) {
      PageGestureListener scroller = zoomScroller;
      // The bounds are kept in scroller units, so the content coordinates are multiplied by the
      // scroller's scale.
      int boundLeft = (int) (p1x * scroller.scale);
      int boundTop = (int) (p1y * scroller.scale);
      int boundRight = (int) (p2x * scroller.scale);
      int boundBottom = (int) (p2y * scroller.scale);
      // When zoomed or overflowing, the far bound becomes the last position that still shows the
      // sheet edge: p2x 2160 at scale 2 gives 4320 - 1080 = 3240 for a 1080-wide view.
      if (scroller.scale > 1.0 || imageOverFlowFlg) {
        int viewWidth = scroller.pageLayout.width;
        int viewHeight = scroller.pageLayout.height;
        boundRight -= viewWidth;
        boundBottom -= viewHeight;
      }
      // Right-to-left horizontal scrolling uses negative positions, so the range is mirrored: 0 to
      // 1080 becomes -1080 to 0.
      if (scroller.readingDirection == PageProgressionDirection.RIGHT_TO_LEFT && !scroller.isVertical()) {
        int mirroredLeft = boundLeft * -1;
        boundLeft = boundRight * -1;
        boundRight = mirroredLeft;
      }
      scroller.fixedBounds.set(boundLeft, boundTop, boundRight, boundBottom);
    }

    // 遅延スクロール位置変更リクエスト処理
    if (needsScrollAdjust) {
      scrollToVisibleSheet();
    }
  }

  /**
   * 表示中央のシートに合わせてスクロール位置を補正する。
   */
  private void scrollToVisibleSheet() {
    PageInfo[] sheets = pageSource.getRenderedSheets();

    // No sheets yet, so the adjustment is left for the next drawSheets.
    if (sheets == null) {
      needsScrollAdjust = true;
      return;
    }

    IntSize viewSize = pageController.viewSize;
    float s = scaleController.currentScale;

    int topY = zoomScroller.getScaledY();
    int bottomY = (int) (zoomScroller.getScaledY() + viewSize.height / s);
    int leftX = zoomScroller.getScaledX();
    int rightX = (int) (zoomScroller.getScaledX() + viewSize.width / s);

    if (scrollDirection == PageView.ScrollDirection.VERTICAL) {
      // If the view's bottom passes the vertical extent, it animates back so the bottoms line up
      // and reports FORWARD as a failed page change: extent 10000, height 1920, scale 1 and
      // scrollY 8500 give bottom 10420 and a target of 8080.
      if (bottomY > getPageNoManager().preloadEnd()) {
        zoomScroller.animateTo(zoomScroller.getScaledX(), getPageNoManager().preloadEnd() - (int) (viewSize.height / s));
        eventListener.onDirectionChanged(Step.FORWARD);
        return;
      }
    }
    else {
      // The horizontal case does the same against cacheEnd.
      if (rightX > getPageNoManager().cacheEnd()) {
        zoomScroller.animateTo(getPageNoManager().cacheEnd() - (int) (viewSize.width / s), zoomScroller.getScaledY());
        eventListener.onDirectionChanged(Step.FORWARD);
        return;
      }
    }

    int x = zoomScroller.getScaledX();
    x = (int) (viewSize.width / s) / 2 + x;
    int y = zoomScroller.getScaledY();
    y = (int) (viewSize.height / s) / 2 + y;

    int p1x;
    int p1y;
    int p2x;
    int p2y;
    // The flag stays set unless a sheet contains the center point below.
    needsScrollAdjust = true;
    for (PageInfo sheet : sheets) {
      if (sheet == null || sheet.page == null) continue;
      p1x = sheet.page.column;
      p1y = sheet.page.row;
      p2x = sheet.page.parent.width + p1x;
      p2y = sheet.page.parent.height + p1y;

      if (new Rect(p1x, p1y, p2x, p2y).contains(x, y)) {
        needsScrollAdjust = false;
        int imageWidth = sheet.page.parent.width;
        int imageHeight = sheet.page.parent.height;
        boolean overLap = imageWidth > viewBounds.width() || imageHeight > viewBounds.height();
        // An unzoomed, fitting sheet is snapped to its origin, except in SCROLL mode where the
        // position is kept; the flag is cleared either way.
        if (!(s > 1.0) && !overLap) {
          if (getAnimationType() != PageView.AnimationType.SCROLL) {
            zoomScroller.animateTo(p1x, p1y);
          }
          return;
        }

        if (scrollDirection == PageView.ScrollDirection.VERTICAL) {
          // Zoomed vertically: with a next page, or with the sheet's bottom between the center and
          // the view's bottom, the bottoms are aligned; for example a sheet ending at 3000 with
          // 960 visible at scale 2 gives 2040. Otherwise a top edge between the view top and the
          // center is aligned.
          if (hasNextPage() || (y < p2y && p2y < bottomY)) {
            zoomScroller.animateTo(zoomScroller.getScaledX(), (int) (p2y - viewSize.height / s));
          } else if (topY < p1y && p1y < y) {
            zoomScroller.animateTo(zoomScroller.getScaledX(), p1y);
          }
          return;
        } else {
          // Right-to-left checks the sheet's right edge first and left-to-right checks its left
          // edge first, so the edge on the reading side wins when both are in view.
          if (this.progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
            if (x < p2x && p2x < rightX) {
              zoomScroller.animateTo((int) (p2x - viewSize.width / s), zoomScroller.getScaledY());
            } else if (leftX < p1x && p1x < x) {
              zoomScroller.animateTo(p1x, zoomScroller.getScaledY());
            }
          } else {
            if (leftX < p1x && p1x < x) {
              zoomScroller.animateTo(p1x, zoomScroller.getScaledY());
              return;
            } else if (x < p2x && p2x < rightX) {
              zoomScroller.animateTo((int) (p2x - viewSize.width / s), zoomScroller.getScaledY());
            }
          }
          return;
        }
      }
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    DebugLog.debugDetail();

    long start = System.currentTimeMillis();

    super.onDraw(canvas);

    // テクスチャサイズが上限を超えるページがあればソフトウェアレイヤーに切り替える
    if (layerType != View.LAYER_TYPE_SOFTWARE) {
      PageInfo[] sheets = pageSource.getRenderedSheets();
      if (sheets != null) {
        for (PageInfo sheetObj : sheets) {
          if (sheetObj == null || sheetObj.page == null) {
            continue;
          }
          int pageNo = sheetObj.lastIndex;
          if (pageTextureSizes.get(pageNo) != null) {
            continue;
          }
          // 生成したTextureサイズを記録する
          IntSize tileSize = sheetObj.page.parent;
          // The needed texture size is the largest of the sheet's width, its height and every
          // tile's width and height; a 4500-pixel tile against a limit of 4096 switches the layer.
          int textureSize = Math.max(Math.max(0, tileSize.width), tileSize.height);
          Rect[] tileRects = sheetObj.page.tileRects;
          // Without tile rectangles nothing is recorded, so the same sheet is measured again on
          // the next draw.
          if (tileRects != null) {
            for (Rect rect : tileRects) {
              textureSize = Math.max(textureSize, rect.width());
              textureSize = Math.max(textureSize, rect.height());
            }
            pageTextureSizes.put(pageNo, textureSize);
            new StringBuilder("PageViewComic::updateViewLayerType() page = ").append(pageNo)
                .append(", textureSize = ").append(textureSize);
            DebugLog.debugDetail();
            if (maxTextureSize < textureSize) {
              DebugLog.debugDetail();
              layerType = View.LAYER_TYPE_SOFTWARE;
              setLayerType(layerType, null);
              break;
            }
          }
        }
      }
    }

    float scale = scaleController.currentScale;
    int pageNo = pageController.currentPageNo;

    // Zoom is not allowed on an advertisement sheet: the scale goes back to 1 and the current page
    // is shown again, which also stops any running animation.
    if (scale != 1.0f) {
      PageInfo renderedSheet = getCurrentRenderedSheet();
      if (renderedSheet == null) {
        return;
      }
      // 広告を表示しているとき、拡大操作を無効にする
      boolean currentSheetIsImageAd = renderedSheet.page.source.label != null;
      if (currentSheetIsImageAd) {
        scale = 1.0f;
        setScale(scale);
        goToPage(pageNo);
      }
    }

    if (advertisementManager != null) {
      advertisementManager.clearShownFlags();
    }

    canvas.scale(scale, scale);

    // With no rendered sheets only advertisement visibility is applied; the page-change check and
    // the draw callback wait for a draw that has sheets.
    PageInfo[] sheets = pageSource.getRenderedSheets();
    if (sheets == null) {
      if (advertisementManager != null) {
        advertisementManager.applyVisibility();
      }
      return;
    }

    if (advertisementManager != null) {
      advertisementManager.updateViews(advertisementViewProvider, sheets);
    }

    drawSheets(canvas, sheets);

    long end = System.currentTimeMillis();
    // Draws taking more than 10 ms are logged as errors with their duration.
    if (end - start > 10L) {
      DebugLog.logError("onDraw() measure: " + (end - start) + "ms");
    }

    if (pageNo != currentPageNo) {
      currentPageNo = pageNo;
      if (onPageChangedListener != null) {
        PageView.PageChangedListener listener = onPageChangedListener;
        // The page changed listener receives the controller's internal page number, not the
        // 1-based number used by the analytics listener.
        boolean hasNext = hasNextPage();
        hasPreviousPage();
        listener.onPageChanged(pageNo, hasNext);
      }
      if (pageAnalyticsListener != null) {
        long thisPageChangeTime = System.currentTimeMillis();
        // Elapsed time between consecutive page changes in milliseconds; the first change reports
        // -1 and a from page of Integer.MIN_VALUE.
        int elapsedTime = (lastPageChangeTime > 0L) ?
            (int) (thisPageChangeTime - lastPageChangeTime) : -1;
        lastPageChangeTime = thisPageChangeTime;
        int fromPageNo = lastPageNo;
        int toPageNo = toDisplayPageNo(getCurrentPageNo());
        pageAnalyticsListener.onPageStatsReported(fromPageNo, toPageNo, elapsedTime);
        lastPageNo = toPageNo;
      }
      // A page change forces the draw callback just below, even without a prior requestRedraw.
      redrawPending = true;
    }

    if (redrawPending) {
      redrawPending = false;
      if (drawListener != null) {
        drawListener.onDraw();
      }
    }

    if (advertisementManager != null) {
      advertisementManager.applyVisibility();
    }
  }

  /**
   * Only sets the stop flag; it does not wait for the thread to finish.
   */
  private static void releaseForeignThread(CancelableThread thread) {
    if (thread != null) {
      thread.stopRequested = true;
    }
  }

  public ReaderListener getBook() {
    return pageController.book;
  }

  public PageNoManager getPageNoManager() {
    return pageController.pageNoManager;
  }

  /**
   * True while the first page is not loaded yet. Once it is, true only when movePage(BACKWARD,
   * false) returns Boolean.TRUE. A null result counts as false.
   */
  public final boolean hasPreviousPage() {
    boolean hasPrevious = true;
    if (getPageNoManager().isFirstLoaded()) {
      Boolean b = pageController.movePage(Step.BACKWARD, false);
      hasPrevious = (b != null && b.booleanValue());
    }
    return hasPrevious;
  }

  /**
   * True while the last page is not loaded yet. Once it is, true only when movePage(FORWARD,
   * false) returns Boolean.TRUE.
   */
  public final boolean hasNextPage() {
    boolean hasNext = true;
    if (getPageNoManager().isLastLoaded()) {
      Boolean b = pageController.movePage(Step.FORWARD, false);
      hasNext = (b != null && b.booleanValue());
    }
    return hasNext;
  }

  /**
   * Stops scroll animation and resets the scale to 1 before the controller moves, so a jump never
   * lands zoomed; when the controller refuses, a redraw is requested and false is returned.
   */
  public final boolean goToPage(int pageNo) {
    zoomScroller.stopAnimation();
    setScale(1.0f);
    direction = defaultDirection;
    boolean moved = pageController.showPage(pageNo);
    if (!moved) {
      requestRedraw();
      int action = ProgressDialogManager.Action.HIDE;
      updateProgressDialog();
    }
    return moved;
  }

  /**
   * Resolves the reference from the controller's current sheet on the calling thread instead of
   * through the operator queue; no current sheet gives null.
   */
  private CaptionedPageReference getCaptionedPageReferenceInternal() {
    MessageFuture result = new MessageFuture<>(null);
    SheetController controller = pageController;
    PointF point = (PointF) result.payload;
    PageProvider sheet = controller.showPageNo(controller.currentPageNo);
    result.setResult(sheet != null ? sheet.findLinkAt(point) : null);
    try {
      return (CaptionedPageReference) result.getUninterruptibly();
    } catch (ExecutionException e) {
      throw new AssertionError(e);
    }
  }

  public CaptionedPageReference getCaptionedPageReference() {
    return getCaptionedPageReferenceInternal();
  }

  public Serializable getPageReference() {
    CaptionedPageReference reference = getCaptionedPageReferenceInternal();
    return reference == null ? null : reference.reference;
  }

  /**
   * Queues message 42 with a future and blocks the caller until the operator completes it.
   */
  public List<CaptionedPageReference> getCaptionedPageReferenceList() {
    SheetController controller = pageController;
    SettableFuture<List<CaptionedPageReference>> future = SettableFuture.create();
    controller.operator.sendObject(42, future);
    return Futures.getUnchecked(future);
  }

  public List<Serializable> getPageReferenceList() {
    // The returned list is a lazy view, so each element access unwraps the reference again from
    // the captioned list.
    return Lists.transform(getCaptionedPageReferenceList(),
        new Function<CaptionedPageReference, Serializable>() {
          @Override
          public Serializable apply(CaptionedPageReference reference) {
            return reference.reference;
          }
        });
  }

  /**
   * Blocks until the operator answers message 24; a cancelled request returns null, and a failed
   * one ends in AssertionError.
   */
  public List<CaptionedPageReference> getIndexList() {
    MessageFuture result = new MessageFuture<>(null);
    pageController.operator.sendObject(24, result);
    List list = null;
    try {
      list = (List) result.getUninterruptibly();
    } catch (CancellationException e) {
      // 取り消された場合は null を返す
    } catch (ExecutionException e) {
      throw new AssertionError(e);
    }
    return list;
  }

  public int getCurrentPageNo() {
    return pageController.currentPageNo;
  }

  /**
   * Without a sheet the result is just the current page; otherwise it is the sheet's contiguous
   * range, for example pages 8 and 9 give {8, 9}.
   */
  public int[] getCurrentPageNos() {
    SheetController controller = pageController;
    PageProvider sheet = controller.showPageNo(controller.currentPageNo);
    int[] pageNos;
    if (sheet == null) {
      pageNos = new int[]{controller.currentPageNo};
    } else {
      int first = sheet.getFirstPage();
      pageNos = new int[sheet.getLastPage() - first + 1];
      for (int i = 0; i < pageNos.length; i++) {
        pageNos[i] = first + i;
      }
    }
    return pageNos;
  }

  public PageProgressionDirection getPageProgressionDirection() {
    return pageController.direction;
  }

  public String getContentsPreviewID() {
    return pageController.text;
  }

  public void setContentsPreviewID(String id) {
    SheetController controller = pageController;
    controller.text = id;
    controller.operator.removeMessages(7);
    controller.operator.sendObject(7, id);
  }

  public void setLoadingImage(Drawable image) {
    SheetController controller = pageController;
    controller.background = image;
    controller.operator.removeMessages(8);
    controller.operator.sendObject(8, image);
  }

  public void setLoadingImageBackgroundColor(int color) {
    SheetController controller = pageController;
    controller.progress = color;
    controller.operator.removeMessages(9);
    controller.operator.sendArgs(9, color, 0);
  }

  /**
   * Queues message 17 to the controller, stops the scroller and detaches it from this view, and
   * releases the shared renderer only if it still calls this view's listener. eventListener is
   * null afterwards.
   */
  public final void destroy() {
    pageController.operator.sendEmptyMessage(17);
    PageGestureListener scroller = zoomScroller;
    scroller.stopAnimation();
    scroller.view = null;
    scroller.gestureCallback = null;
    if (pageSource.listener == eventListener) {
      pageSource.listener = null;
    }
    eventListener = null;
    advertisementManager = null;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    new StringBuilder("PageViewComic::onTouchEvent: Action=").append(event.getAction());
    DebugLog.debugDetail();
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        // The highlight paint is reused when present, recolored to the selection color and drawn
        // as a 3-pixel stroke.
        Paint paint = getHighlightPaint();
        if (paint == null) {
          paint = new Paint();
        }
        paint.setColor(getSelectionHighlightColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.0f);
        setHighlightPaint(paint);
        float x = event.getX();
        float y = event.getY();
        PointF point;
        // In right-to-left horizontal mode x is mirrored against the view width before conversion,
        // matching hitTest and setScale.
        if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT
            && scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
          IntSize viewSize = pageController.viewSize;
          point = new PointF(viewSize.width - x, y);
        } else {
          point = new PointF(x, y);
        }
        touchPoint = point;
        toContentPoint(point);
        highlightActive = true;
        // ハイライト領域を要求し、結果は messageHandler で受け取る
        MessageFuture result = new MessageFuture<>(point);
        // The future sends message 2 with itself to messageHandler, and the query goes to the
        // controller as message 20 carrying the converted point.
        result.postMessage(messageHandler.obtainMessage(2, result));
        pageController.operator.sendObject(20, result);
        break;
      }
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Clearing here also makes a late message 2 drop its path.
        clearHighlight();
        break;
      default:
        break;
    }
    // The tap and gesture detectors see the event only when pinchDetector.isInProgress() is false
    // both before and after pinchDetector.onTouchEvent(event) runs.
    boolean wasScaling = pinchDetector.isInProgress();
    pinchDetector.onTouchEvent(event);
    if (event.getPointerCount() == 2) {
      // The raw position of the second finger is estimated by adding the first finger's
      // raw-minus-local offset: raw (500, 800) with local (480, 700) gives an offset of (20, 100),
      // so local (900, 1200) becomes (920, 1300).
      touchPoints = new PointF[]{new PointF(event.getRawX(), event.getRawY()),
          new PointF(event.getX(1) + (event.getRawX() - event.getX(0)),
              event.getY(1) + (event.getRawY() - event.getY(0)))};
    } else {
      touchPoints = null;
    }
    if (!wasScaling && !pinchDetector.isInProgress()) {
      if (gestureDetector != null) {
        gestureDetector.onTouchEvent(event);
      }
      tapDetector.onTouchEvent(event);
      // On release, a drag that moved the view is settled, and scrolling is re-enabled.
      if (event.getAction() == MotionEvent.ACTION_UP) {
        PageGestureListener scroller = zoomScroller;
        if (scroller.settled.get()) {
          scroller.settled.set(false);
          scroller.notifyAnimationEnd();
          scroller.notifyPositionChanged();
        }
        // Every release outside a pinch turns scrolling back on.
        zoomScroller.setScrollEnabled(true);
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
    // Values below 1, and NaN because the negated comparison is true for it, become 1.0; for
    // example 0.5 becomes 1.0.
    maxClampedScale = !(scale >= 1.0f) ? 1.0f : scale;
  }

  protected float getMinDynamicScale() {
    return 0.0f;
  }

  protected void setMinDynamicScale(float scale) {}

  /**
   * 画面上の座標をコンテンツ上の座標に変換する。
   */
  private boolean toContentPoint(PointF point) {
    // Left to right: (scrollX + x) / scale, for example (1000 + 200) / 2 = 600. Right-to-left
    // horizontal: the truncated (scrollX - x) / scale is negated, for example scrollX -1000 with x
    // 200 gives 600. The point is changed in place.
    PageGestureListener scroller = zoomScroller;
    int x = scroller.readingDirection == PageProgressionDirection.RIGHT_TO_LEFT && !scroller.isVertical()
        ? (int) ((scroller.scrollX.get() - point.x) / scroller.scale) * -1
        : (int) ((scroller.scrollX.get() + point.x) / scroller.scale);
    int y = (int) ((scroller.scrollY.get() + point.y) / scroller.scale);
    point.x = x;
    point.y = y;
    return true;
  }

  protected static boolean isTouchHandledByPageView() {
    return false;
  }

  public float getScale() {
    return scaleController.currentScale;
  }

  public void setDefaultColor(int color) {
    defaultColor = color;
  }

  public int getDefaultColor() {
    return defaultColor;
  }

  /**
   * Redraws only when a highlight was active and had a path to erase.
   */
  public final void clearHighlight() {
    boolean wasActive = highlightActive;
    Path path = highlightPath;
    highlightActive = false;
    highlightPath = null;
    if (wasActive && path != null) {
      DebugLog.debugDetail();
      invalidate();
    }
  }

  /**
   * A new paint triggers a redraw only while a highlight is showing.
   */
  public void setHighlightPaint(Paint paint) {
    highlightPaint = paint;
    if (highlightActive && highlightPath != null) {
      DebugLog.debugDetail();
      invalidate();
    }
  }

  public Paint getHighlightPaint() {
    return highlightPaint;
  }

  /**
   * Converts the view point as ACTION_DOWN does, queues message 21 and blocks until the controller
   * returns the tagged value; a failed query ends in AssertionError.
   */
  public final TaggedValue hitTest(float x, float y) {
    PointF point;
    if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT
        && scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
      IntSize viewSize = pageController.viewSize;
      point = new PointF(viewSize.width - x, y);
    } else {
      point = new PointF(x, y);
    }
    toContentPoint(point);
    MessageFuture result = new MessageFuture<>(point);
    pageController.operator.sendObject(21, result);
    try {
      return (TaggedValue) result.getUninterruptibly();
    } catch (ExecutionException e) {
      throw new AssertionError(e);
    }
  }

  public PageView.ScaleListener getScaleListener() {
    return scaleListener;
  }

  public void setScaleListener(PageView.ScaleListener listener) {
    scaleListener = listener;
  }

  public int getScalingFrameColor() {
    return scalingFramePaint.getColor();
  }

  public void setScalingFrameColor(int color) {
    scalingFramePaint.setColor(color);
  }

  public int getInterpageSpace() {
    return 0;
  }

  public void setInterpageSpace(int space) {
    if (space < 0) {
      throw new IllegalArgumentException();
    }
  }

  public int getInterpageSpaceColor() {
    return interpageSpacePaint.getColor();
  }

  public void setInterpageSpaceColor(int color) {
    interpageSpacePaint.setColor(color);
  }

  public boolean getGutterIsDrawn() {
    return pageController.enabled;
  }

  public void setGutterIsDrawn(boolean drawn) {
    SheetController controller = pageController;
    controller.enabled = drawn;
    controller.operator.removeMessages(6);
    controller.operator.sendObject(6, Boolean.valueOf(drawn));
  }

  @Deprecated
  public void setZoomScale(float scale) {
    setScale(scale);
  }

  /**
   * Skips all work, including analytics, when the scale is already the requested one.
   */
  public void setScale(float scale) {
    if (getScale() != scale) {
      setScale(scale, null);
    }
  }

  /**
   * Applies a scale around a pivot in view coordinates, defaulting to the view center; a requested
   * scale on an advertisement sheet becomes 1.
   */
  public final void setScale(float scale, PointF pivot) {
    // 広告を表示しているとき、拡大を無効にする
    if (scale != 1.0f) {
      PageInfo renderedSheet = getCurrentRenderedSheet();
      if (renderedSheet != null && renderedSheet.page.source.label != null) {
        scale = 1.0f;
      }
    }
    float oldScale = getScale();
    if (oldScale != scale) {
      zoomScroller.stopAnimation();
    }
    scalePivot = pivot;
    IntSize viewSize = pageController.viewSize;
    if (pivot == null) {
      // Integer division picks the center, for example 540 for a width of 1081.
      pivot = new PointF(viewSize.width / 2, viewSize.height / 2);
    }
    // The pivot is mirrored for right-to-left horizontal mode, matching the mirrored scroll
    // coordinates.
    PointF p = progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT
        && scrollDirection == PageView.ScrollDirection.HORIZONTAL
        ? new PointF(viewSize.width - pivot.x, pivot.y)
        : new PointF(pivot.x, pivot.y);
    scaleController.currentScale = scale;
    zoomScroller.applyScale(scale, p);
    if (oldScale != scale) {
      // Returning to scale 1 in a paged mode reports the current sheet as fully visible
      // asynchronously; other changes report the measured ranges.
      if (scale == 1.0 && animationType != PageView.AnimationType.SCROLL) {
        reportPageRangesForAction(PageAnalyticsListener.Phase.PHASE_TWO, true);
      } else {
        reportPageRanges(PageAnalyticsListener.Phase.PHASE_TWO);
      }
    }
  }

  public boolean getScrollDirectionIsLocked() {
    return zoomScroller.boundaryEnabled;
  }

  public void setScrollDirectionIsLocked(boolean locked) {
    zoomScroller.boundaryEnabled = locked;
  }

  public void setUserEventListenerEnabled(boolean userEventEnabled) {
    this.userEventEnabled = userEventEnabled;
    pageController.operator.sendObject(49, Boolean.valueOf(userEventEnabled));
  }

  @Override
  public void computeScroll() {
    // this method intentionally does nothing
  }

  @Override
  protected int computeHorizontalScrollRange() {
    return 0;
  }

  @Override
  protected int computeHorizontalScrollOffset() {
    return 0;
  }

  @Override
  protected int computeHorizontalScrollExtent() {
    return 0;
  }

  @Override
  protected int computeVerticalScrollRange() {
    return 0;
  }

  @Override
  protected int computeVerticalScrollOffset() {
    return 0;
  }

  @Override
  protected int computeVerticalScrollExtent() {
    return 0;
  }

  @Override
  protected boolean awakenScrollBars() {
    return awakenScrollBars(500);
  }

  public Drawable getHorizontalScrollIndicator() {
    return scrollIndicators.horizontal;
  }

  /**
   * The old indicator is detached and unscheduled before the new one gets this view as its
   * callback; a null argument throws NullPointerException at setCallback after the old one has
   * already been released.
   */
  public void setHorizontalScrollIndicator(Drawable drawable) {
    releaseDrawable(getHorizontalScrollIndicator());
    drawable.setCallback(this);
    scrollIndicators.setHorizontal(drawable);
  }

  public Drawable getVerticalScrollIndicator() {
    return scrollIndicators.vertical;
  }

  public void setVerticalScrollIndicator(Drawable drawable) {
    releaseDrawable(getVerticalScrollIndicator());
    drawable.setCallback(this);
    scrollIndicators.setVertical(drawable);
  }

  private void releaseDrawable(Drawable drawable) {
    if (drawable != null) {
      drawable.setCallback(null);
      unscheduleDrawable(drawable);
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable drawable) {
    return drawable == null
        || !drawable.equals(getHorizontalScrollIndicator()) && !drawable.equals(getVerticalScrollIndicator())
        ? super.verifyDrawable(drawable) : true;
  }

  public SearchController getSearchManager() {
    return pageController.searchListener;
  }

  public String getSelectedText() {
    return !selectionActive ? null : selectedText;
  }

  public OverlayHandler getStartSelectionHandle() {
    return startSelectionHandle;
  }

  public void setStartSelectionHandle(OverlayHandler handle) {
    startSelectionHandle = handle;
  }

  public OverlayHandler getEndSelectionHandle() {
    return endSelectionHandle;
  }

  public void setEndSelectionHandle(OverlayHandler handle) {
    endSelectionHandle = handle;
  }

  public int getSelectionHighlightColor() {
    return pageController.mode;
  }

  public void setSelectionHighlightColor(int color) {
    SheetController controller = pageController;
    controller.mode = color;
    controller.operator.removeMessages(35);
    controller.operator.sendArgs(35, color, 0);
  }

  public PageView.PageChangedListener getOnPageChangedListener() {
    return onPageChangedListener;
  }

  public void setOnPageChangedListener(PageView.PageChangedListener listener) {
    onPageChangedListener = listener;
  }

  public PageView.PageChangeFailureListener getPageChangeFailureListener() {
    return pageChangeFailureListener;
  }

  public void setPageChangeFailureListener(PageView.PageChangeFailureListener listener) {
    pageChangeFailureListener = listener;
  }

  public void setBadContentListener(PageView.BadContentListener listener) {
    badContentListener = listener;
  }

  public PageView.AnalysisListener getAnalysisListener() {
    return pageController.pageViewListener;
  }

  public void setAnalysisListener(PageView.AnalysisListener listener) {
    SheetController controller = pageController;
    controller.pageViewListener = listener;
    controller.operator.removeMessages(10);
    controller.operator.sendObject(10, listener);
  }

  public PageView.DrawListener getDrawListener() {
    return drawListener;
  }

  public void setDrawListener(PageView.DrawListener listener) {
    drawListener = listener;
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

  public void setSelectionListener(PageView.SelectionListener listener) {
    selectionListener = listener;
  }

  public PageView.HighlightListener getHighlightListener() {
    return highlightListener;
  }

  public void setHighlightListener(PageView.HighlightListener listener) {
    highlightListener = listener;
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

  public void setDefaultVideoPoster(Bitmap bitmap) {
    videoPosterHolder.setPoster(bitmap);
  }

  public View getVideoLoadingProgressView() {
    return videoPosterHolder.getView();
  }

  public void setVideoLoadingProgressView(View view) {
    videoPosterHolder.setProgressView(view);
  }

  private void setVideoSettingListener(PreviewSource listener) {
    SheetController controller = pageController;
    controller.videoSettingListener = listener;
    controller.operator.removeMessages(39);
    controller.operator.sendObject(39, listener);
  }

  public void setForeignThread(CancelableThread thread) {
    releaseForeignThread(pageController.settings);
    SheetController controller = pageController;
    controller.settings = thread;
    controller.operator.removeMessages(11);
    controller.operator.sendObject(11, thread);
  }

  public void setMessageListener(Request2.RequestCallback messageListener) {
    this.messageListener = messageListener;
  }

  public void setScalingListener(PageView.ScalingListener listener) {}

  public void setKeepScale(boolean keepScale) {
    this.keepScale = keepScale;
  }

  public boolean getKeepScale() {
    // SCROLL mode always keeps the scale, whatever setKeepScale stored.
    return animationType == PageView.AnimationType.SCROLL ? true : keepScale;
  }

  public void setAudioPlayingType(PageView.AudioPlayingType type) {}

  public PageView.AudioPlayingType getAudioPlayingType() {
    return null;
  }

  public void setPageAnalyticsListener(PageAnalyticsListener listener) {
    pageAnalyticsListener = listener;
  }

  public PageAnalyticsListener getPageAnalyticsListener() {
    return pageAnalyticsListener;
  }

  public void setExternalMediaPlayerListener(ExternalMediaPlayerListener listener) {}

  /**
   * Both the controller and this view get the manager; the visible area is pushed now only if a
   * view provider has already been set, otherwise onLayout pushes it on the next bounds change.
   */
  public void setAdvertisementManager(AdvertisementManager manager) {
    pageController.advertisementManager = manager;
    advertisementManager = manager;
    if (viewBounds != null && advertisementManager != null && advertisementViewProvider != null) {
      advertisementManager.setVisibleArea(viewBounds);
    }
  }

  public void setAdvertisementViewProvider(ViewFactory advertisementViewProvider) {
    this.advertisementViewProvider = advertisementViewProvider;
  }

  private interface VideoPosterHolder extends PreviewSource {
    void setPoster(Bitmap bitmap);

    void setProgressView(View view);
  }

  /**
   * Receives callbacks from the controller, the shared renderer, the zoom detector and the
   * scroller, and turns them into view updates, listener calls and layouts sent back to the
   * controller.
   */
  private final class PageEventListener implements SheetController.ViewCallback,
      SheetRenderer.Listener, ZoomGestureListener.ZoomListener, PageGestureListener.GestureCallback {

    @Override
    public final void onLowResolutionMode() {
      DebugLog.debugDetail();
      if (lowResolutionModeListener != null) {
        PageView.LowResolutionModeListener listener = lowResolutionModeListener;
      }
    }

    @Override
    public final void onOutOfMemory() {
      DebugLog.debugDetail();
      if (outOfMemoryErrorHandler != null) {
        PageListener handler = outOfMemoryErrorHandler;
      }
    }

    @Override
    public final void onLoadStart() {
      DebugLog.debugDetail();
      onContentsCleared();
    }

    @Override
    public final void onPaginationError() {
      DebugLog.debugDetail();
      if (badContentListener != null) {
        PageView.BadContentListener listener = badContentListener;
      }
    }

    @Override
    public final void onBookSizeError() {
      DebugLog.debugDetail();
    }

    @Override
    public final void onBookLoadError() {
      DebugLog.debugDetail();
      if (badContentListener != null) {
        PageView.BadContentListener listener = badContentListener;
      }
    }

    @Override
    public final void onPaginationResult(boolean success) {
      DebugLog.debugDetail();
      if (!success) {
        onPaginationFailed();
      }

      int h = getPageNoManager().cacheEnd();
      int v = getPageNoManager().preloadEnd();
      progressionDirection = getPageProgressionDirection();
      zoomScroller.readingDirection = progressionDirection;
      PageGestureListener scroller = zoomScroller;
      int adjustX;
      if (scroller.readingDirection == PageProgressionDirection.RIGHT_TO_LEFT && !scroller.isVertical()) {
        adjustX = h * -1;
        h = 0;
      } else {
        adjustX = 0;
      }
      // The scroller's scale is reset directly, without going through setScale, so no analytics
      // are reported here.
      scroller.scale = 1.0f;
      scroller.pageBounds.set(adjustX, 0, h, v);

      // A page seen by an earlier draw is shown again after pagination so the reader stays on it.
      if (currentPageNo != Integer.MIN_VALUE) {
        new StringBuilder("onPaginationFinished() mCurrentPageNo = ").append(currentPageNo);
        DebugLog.debugDetail();
        goToPage(currentPageNo);
      }

      invalidate();
      onPaginationDone();
    }

    @Override
    public final void showPageNo(int targetPage) {
      new StringBuilder("requestSeek(pageNo = ").append(targetPage).append(")");
      DebugLog.debugDetail();
      goToPage(targetPage);
    }

    @Override
    public final void onSelectionChanged(PagePair pair) {
      DebugLog.debugDetail();
      startSelectionInfo = pair.before;
      endSelectionInfo = pair.after;
      startSelectionRect = startSelectionInfo.bounds;
      endSelectionRect = endSelectionInfo.bounds;
      selectedText = pair.label;
      if (selectionListener != null) {
        PageView.SelectionListener listener = selectionListener;
      }
    }

    @Override
    public final void onSelectionEnded(String text) {
      DebugLog.debugDetail();
      if (text == null) {
        text = selectedText;
      }

      // 選択領域非表示
      selectionActive = false;

      // 不要な参照を破棄
      startSelectionRect = endSelectionRect = null;
      selectedText = null;
      startSelectionInfo = endSelectionInfo = null;

      if (selectionListener != null) {
        PageView.SelectionListener listener = selectionListener;
      }
    }

    @Override
    public final void showCustomView(ViewHolder holder) {
      DebugLog.debugDetail();
      if (customViewListener != null) {
        PageView.CustomViewListener listener = customViewListener;
        new PageView.CustomViewCallback() {};
      }
    }

    @Override
    public final void hideCustomView() {
      DebugLog.debugDetail();
      if (customViewListener != null) {
        PageView.CustomViewListener listener = customViewListener;
      }
    }

    @Override
    public final void onEvent(TouchEvent state) {
      DebugLog.debugDetail();
      if (userEventListener != null) {
        MotionEvent event = state.event;
        if (event != null) {
          new PointF(event.getX(), event.getY());
          isTouchHandledByPageView();
        } else {
          userEventListener.onEvent(state);
        }
      }
    }

    @Override
    public final void showContentMessage(Request2 message) {
      DebugLog.debugDetail();
      if (messageListener != null) messageListener.onRequestComplete(message);
    }

    @Override
    public final void scrollTo(int offsetX, int offsetY) {
      DebugLog.debugDetail();
      PageGestureListener scroller = zoomScroller;
      // Only while scrolling is enabled; offsets are multiplied by the scale and negated for
      // right-to-left horizontal, so offsetX 1080 at scale 2 becomes -2160.
      if (scroller.scrollEnabled.get() && scroller.updateScrollPosition(
          (int) ((scroller.readingDirection == PageProgressionDirection.RIGHT_TO_LEFT && !scroller.isVertical()
              ? offsetX * -1 : offsetX) * scroller.scale),
          (int) (offsetY * scroller.scale), false)) {
        scroller.notifyPositionChanged();
      }
    }

    @Override
    public final void onSheetChanged(PageProvider sheet) {
      if (sheet == null) {
        DebugLog.logError("PageViewComic:onNewSheet(): sheet = null");
      } else {
        new StringBuilder("PageViewComic:onNewSheet(): sheet pageNo = ").append(sheet.getFirstPage());
        DebugLog.debugDetail();
        int firstPageNo = sheet.getFirstPage();
        // A sheet starting on a different page than the fling's start sheet gets a final position
        // built from its pageCount and currentIndex; the same sheet gets null.
        Point offset = scrollAdjustStartPageNo != firstPageNo ? new Point(sheet.pageCount, sheet.currentIndex) : null;
        zoomScroller.setFinalPosition(offset);
      }
    }

    @Override
    public final void onPositionChanged() {
      DebugLog.debugDetail();
      int x = zoomScroller.getScaledX();
      int y = zoomScroller.getScaledY();
      goSpecificScrollOffset(x, y);
      invalidate();
    }

    /**
     * 指定のスクロール位置をシートのレイアウトに反映する。
     * @param scrollX Scroll X offset 座標
     * @param scrollY Scroll Y offset 座標
     */
    private void goSpecificScrollOffset(int scrollX, int scrollY) {
      new StringBuilder("PageViewComic:goSpecificScrollOffset(").append(scrollX).append(", ").append(scrollY)
          .append(")");
      DebugLog.debugDetail();
      int position = pageController.currentPageNo;
      // ページが変わっていて拡大率を維持しない場合は拡大率を戻す
      if (!getKeepScale()
              && position != currentPageNo && !zoomScroller.animating.get() && getScale() != 1.0f) {
        setScale(1.0f);
        scrollX = zoomScroller.getScaledX();
        scrollY = zoomScroller.getScaledY();
      }
      direction = defaultDirection;
      SheetController ctrl = pageController;
      float scale = getScale();
      SheetController.PageLayout layout = ctrl.new PageLayout();
      layout.offsetX = scrollX;
      layout.offsetY = scrollY;
      layout.size = ctrl.viewSize;
      layout.pageOrientation = ctrl.orientation;
      layout.scale = scale;
      DebugLog.debugDetail();
      DebugLog.debugDetail();
      int scrollPosition;
      // Only the offset along the scroll axis moves the controller's index; autoScroll is true
      // when it grows, for example from 500 to 700.
      if (layout.isVertical()) {
        scrollPosition = layout.offsetY;
      } else {
        scrollPosition = layout.offsetX;
      }
      ctrl.autoScroll = ctrl.currentIndex < scrollPosition;
      ctrl.currentIndex = scrollPosition;
      ctrl.layout = layout;
      // Replaces any pending message 53 so only the newest layout is queued.
      ctrl.operator.removeMessages(53);
      ctrl.operator.sendObject(53, layout);
      DebugLog.debugDetail();
    }

    @Override
    public final void onScrollSettled() {
      DebugLog.debugDetail();
      scrollToVisibleSheet();
      if (getScale() > 1.0f) {
        reportPageRangesForAction(PageAnalyticsListener.Phase.PHASE_THREE, true);
      }
    }

    @Override
    public final void onTouchReset(MotionEvent event) {
      // A copy of the event marked ACTION_CANCEL makes both detectors drop the gesture in
      // progress.
      MotionEvent cancelEvent = MotionEvent.obtain(event);
      cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
      if (gestureDetector != null) {
        gestureDetector.onTouchEvent(cancelEvent);
      }
      tapDetector.onTouchEvent(cancelEvent);
    }

    /**
     * Called when scrollToVisibleSheet pulls the view back from the paginated extent; the failure
     * listener receives the direction.
     */
    public final void onDirectionChanged(Step direction) {
      notifyPageChangeFailure(direction);
    }

    @Override
    public final void onSingleTap(PointF p) {
      if (pageAnalyticsListener != null) {
        pageAnalyticsListener.onPointerDown(p);
      }
    }

    @Override
    public final void onDoubleTapAt(PointF p) {
      if (pageAnalyticsListener != null) {
        pageAnalyticsListener.onPointerUp(p);
      }
    }

    @Override
    public final void onAnimationDone() {
      // Synchronous phase three reporting runs after animations in SCROLL mode or while zoomed.
      if (animationType == PageView.AnimationType.SCROLL) {
        reportPageRangesForAction(PageAnalyticsListener.Phase.PHASE_THREE, false);
      }
      else if (getScale() > 1f) {
        reportPageRangesForAction(PageAnalyticsListener.Phase.PHASE_THREE, false);
      }
    }

    @Override
    public final void onFlingStart(Point startPos, Point endPos) {
      DebugLog.debugDetail();
      // Reset first so that, if no sheet contains the start point, every later sheet counts as
      // different in onSheetChanged.
      scrollAdjustStartPageNo = Integer.MIN_VALUE;

      SheetController ctrl = pageController;
      int scrollX = endPos.x;
      int scrollY = endPos.y;
      float scale = getScale();
      SheetController.PageLayout layout = ctrl.new PageLayout();
      layout.offsetX = scrollX;
      layout.offsetY = scrollY;
      layout.size = ctrl.viewSize;
      layout.pageOrientation = ctrl.orientation;
      layout.scale = scale;

      DebugLog.debugDetail();
      DebugLog.debugDetail();
      ctrl.operator.removeMessages(57);
      // The layout for the fling's end position replaces any pending message 57.
      ctrl.operator.sendObject(57, layout);

      // 開始位置を含むシートの先頭ページを記録する
      PageInfo[] sheets = pageSource.getRenderedSheets();
      if (sheets == null) return;
      for (PageInfo sheet : sheets) {
        if (sheet == null || sheet.page == null) {
          continue;
        }
        int p1x = sheet.page.column;
        int p1y = sheet.page.row;
        int p2x = sheet.page.column + sheet.page.parent.width;
        int p2y = sheet.page.parent.height + sheet.page.row;
        if (new Rect(p1x, p1y, p2x, p2y).contains(startPos.x, startPos.y)) {
          scrollAdjustStartPageNo = sheet.firstIndex;
          new StringBuilder("PageViewComic:requestScrollAdjust() mScrollAdjustStartPageNo = ")
              .append(scrollAdjustStartPageNo);
          DebugLog.debugDetail();
          return;
        }
      }
    }

    @Override
    public final void onScaleStart() {
      // With pinch disabled the highlight is kept and no drag is reported.
      if (pinchEnabled) {
        clearHighlight();
        if (pageAnalyticsListener != null &&
            touchPoints != null) {
          pageAnalyticsListener.onDragged(touchPoints[0], touchPoints[1]);
        }
      }
    }

    @Override
    public final void onScaleFinish() {
      if (pageAnalyticsListener != null &&
          touchPoints != null) {
        pageAnalyticsListener.onFlung(touchPoints[0], touchPoints[1]);
      }
      reportPageRanges(PageAnalyticsListener.Phase.PHASE_TWO);
    }

    @Override
    public final void onScaleChanged(float scale, int originX, int originY) {
      // 広告を表示しているとき、拡大・縮小を無効化
      PageInfo renderedSheet = getCurrentRenderedSheet();
      float newScale = renderedSheet != null && renderedSheet.page.source.label != null ? 1.0f : scale;

      IntSize size = pageController.viewSize;

      PointF p;
      if (progressionDirection == PageProgressionDirection.RIGHT_TO_LEFT
          && scrollDirection == PageView.ScrollDirection.HORIZONTAL) {
        p = new PointF(size.width - originX, originY);
      } else {
        p = new PointF(originX, originY);
      }

      scalePivot = p;
      zoomScroller.applyScale(newScale, scalePivot);
      invalidate();
    }

    @Override
    public final void onChanged() {
      DebugLog.debugDetail();
      redrawPending = true;
      messageHandler.post(new Runnable() {
        @Override
        public void run() {
          invalidate();
        }
      });
    }
  }
}

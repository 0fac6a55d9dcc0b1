/*
 * Shows book content by hosting one inner view at a time: a PageViewComic for EPUB content that is
 * scrollable and uses SCROLL animation, and a PageViewNovel otherwise. Almost every public call is
 * forwarded to whichever inner view is current. Each setting and listener is also kept in a field
 * here, so that rebuildPageView can push the full configuration into a newly created inner view.
 * Most getters copy the inner view's current value back into that field, and fall back to the
 * field when there is no inner view. setContents and setAnimationType choose the mode through
 * isScrollableBook, while search calls go through a SearchController taken from the inner view,
 * and advertisements are owned here and handed down on each rebuild.
 */
package com.talbeza.android.nfbookreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talbeza.android.nfbookreader.epub.EpubPages;
import com.talbeza.android.nfbookreader.Request2.RequestCallback;
import com.talbeza.android.nfbookreader.render.MotionEventListener;
import com.talbeza.android.nfbookreader.render.PageInfo;
import com.talbeza.android.nfbookreader.scroll.PageEdgeAction;
import com.talbeza.util.epub.PackProvider;

import java.io.Serializable;
import java.util.EventListener;
import java.util.List;
import java.util.Set;

/**
 * コンテンツの表示を担当するViewです。<br>
 * コンテンツの種類とアニメーション種別に応じて、内部で{@link PageViewComic}または{@link PageViewNovel}を切り替えて利用します。
 */
public class PageView extends FrameLayout implements SearchController
{
    /**
     * isScrollableBook tests for SCROLL and for no other value here. The field below starts as
     * CURL, but the constructors overwrite it with the temporary novel view's animation type.
     */
    public enum AnimationType { @Deprecated UNKNOWN, SLIDE_WITHOUT_ANIMATION, CURL, SLIDE, SCROLL, NONE }
    /**
     * Only the comic inner view receives this value, in setScrollDirection and in the comic branch
     * of rebuildPageView. In novel mode the value is only stored.
     */
    public enum ScrollDirection { UNKNOWN, VERTICAL, HORIZONTAL }
    
    /**
     * オーディオ(音楽含む)の再生方法
     */
    public enum AudioPlayingType {
        /**
         * デフォルト値です
         */
        PAUSE_ON_PAGE_CHANGE,
        
        /**
         * The chosen value is stored in audioPlayingType and passed to the current inner view.
         * Nothing in this class branches on which constant is set.
         */
        PAUSE_ON_FILE_CHANGE,
        
        PLAY_ON_EXTERNAL_MEDIA_PLAYER
    }

    /**
     * Kept in pageChangedListener and registered again on every rebuild. This class never calls
     * onPageChanged itself; the inner views do.
     */
    public interface PageChangedListener extends EventListener{
        public void onPageChanged(int currentPhisicalPageNo, boolean isChangedByUserAction);
    }

    /**
     * In comic mode, turnPage reaches this listener through comicPageView.notifyPageChangeFailure,
     * passing the Step that failed, when a non-animated move does not succeed.
     */
    public interface PageChangeFailureListener extends EventListener {
        public void onPageChangeFailed(Step new_page_pos);
    }

    /**
     * This interface and the other empty ones below declare no methods here. This class only
     * stores them and forwards them to the inner view on set and on rebuild.
     */
    public interface BadContentListener extends EventListener {
    }
    
    public interface DrawListener extends EventListener {
        public void onDraw();
    }

    /**
     * Unlike its siblings this interface does not extend EventListener. It is stored in
     * scalingListener and passed on only when non-null.
     */
    public interface ScalingListener {
    }

    public interface SelectionListener extends EventListener {
    }

    public interface HighlightListener extends EventListener {
    }

    public interface CustomViewListener extends EventListener {
    }

    public interface CustomViewCallback extends EventListener {
    }

    public interface PageEventListener extends EventListener {
    }

    public interface LowResolutionModeListener extends EventListener {
    }

    /**
     * Stored in scaleListener. getScaleListener replaces the stored value with the inner view's
     * listener whenever an inner view exists.
     */
    public interface ScaleListener extends EventListener {
        /**
         * @param scale 拡大倍率
         */
        public void onScaleChanged(float scale);
    }

    /**
     * The default no-op for state changes means an implementation only has to supply
     * onAnalysisCompleted.
     */
    public interface AnalysisListener extends EventListener {
        default void onAnalysisStateChanged(boolean analyzing) {}
        public void onAnalysisCompleted(boolean success);
    }

    /**
     * ページ毎の情報を追跡できるようにするためのリスナ。
     */
    public interface PageAnalyticsListener extends EventListener {
        /**
         * 各処理フェーズ名(int)
         */
        public static final class Phase {
            /**
             * The three phase numbers run from 1 to 3 in order. No zero phase exists, so 0 cannot
             * be mistaken for a valid phase.
             */
            public static final int PHASE_ONE = 1;
            public static final int PHASE_TWO = 2;
            public static final int PHASE_THREE = 3;
            
            /**
             * Lists the three phase constants in ascending order. Being private, it is visible
             * only inside this Phase class.
             */
            private static final int[] PHASES = { PHASE_ONE, PHASE_TWO, PHASE_THREE };
            
            /**
             * The class is final, so the protected access grants nothing to subclasses. Only code
             * in the same package can create an instance.
             */
            protected Phase(){
            }
        }

        /**
         * Pairs a page index with a rectangle. The listener callbacks below receive arrays of
         * these for pages and for highlights.
         */
        public static final class PageRect {
            public int pageNo;
            public RectF bounds;

            public PageRect(){
                // Integer.MIN_VALUE marks "no page". It is the same sentinel that getCurrentPageNo
                // and convertToPageNo in the outer view return.
                pageNo = Integer.MIN_VALUE;
                // A fresh RectF has all four edges at zero, so a default PageRect has empty bounds
                // rather than null bounds.
                bounds = new RectF();
            }
            
            public PageRect(int pageIndex, RectF rect) {
                pageNo = pageIndex;
                // Keeps the caller's RectF object itself, not a copy, so later changes to that
                // rectangle show through this PageRect.
                bounds = rect;
            }
            
            public final boolean hasSameBounds(PageRect rect){
                // Compares all four edges with exact float equality and ignores pageNo. Two rects
                // for pages 3 and 7 with identical bounds therefore match. A null argument or null
                // bounds throws NullPointerException.
                return this.bounds.left == rect.bounds.left && this.bounds.top == rect.bounds.top
                        && this.bounds.right == rect.bounds.right && this.bounds.bottom == rect.bounds.bottom;
            }
        }

        /**
         * Receives the full current set of page rectangles in one array, not one call per page.
         */
        public void onPageRectsChanged(PageRect[] pageRects);

        public void onHighlightRectsChanged(PageRect[] highlightRects);
        
        /**
         * The pointer callbacks report positions as PointF values. The drag and fling callbacks
         * pass both the start point and the end point.
         */
        public void onPointerDown(PointF pointerPoint);

        public void onDragged(PointF pointerPointFrom, PointF pointerPointTo);

        public void onPointerUp(PointF pointerPoint);

        public void onFlung(PointF pointerPointFrom, PointF pointerPointTo);

        /**
         * Reports one page number together with a from/to pair of ints.
         */
        public void onPageStatsReported(int pageNo, int rangeFrom, int rangeTo);

        /** ピンチ操作の開始。2本の指の位置を受け取ります */
        default void onPinchStart(PointF firstPointer, PointF secondPointer) {}

        /** ピンチ操作の終了。2本の指の位置を受け取ります */
        default void onPinchEnd(PointF firstPointer, PointF secondPointer) {}
    }

    /**
     * No method in this class reads or returns these states.
     */
    public enum ScrollState {
        SCROLL_START_TO_LEFT,
        SCROLL_START_TO_RIGHT,
        SCROLL_FINISHED,
        SCROLLING
    }

    private static final Step DEFAULT_STEP = Step.BACKWARD;
    
    /**
     * Context and attrs are kept so that rebuildPageView can construct a new inner view with the
     * same arguments the container received.
     */
    private Context context;
    
    private AttributeSet attrs;

    /**
     * Package-private so code in the same package can reach the inner views directly. After a
     * rebuild exactly one of the two is non-null, and after construction both are null until
     * setContents is called.
     */
    PageViewComic comicPageView;
    PageViewNovel novelPageView;

    /**
     * Every listener field here acts as a copy of what was last given to or read from the inner
     * view. rebuildPageView hands only the non-null ones to a new inner view.
     */
    private PageChangedListener pageChangedListener = null;
    private PageChangeFailureListener pageChangeFailureListener = null;
    private BadContentListener badContentListener = null;
    private DrawListener drawListener = null;
    private PageListener outOfMemoryErrorHandler = null;
    private SelectionListener selectionListener = null;
    private HighlightListener highlightListener = null;
    private CustomViewListener customViewListener = null;
    private MotionEventListener userEventListener = null;
    private RequestCallback messageListener = null;
    private boolean keepScale = false;
    private PageAnalyticsListener pageAnalyticsListener = null;
    private ViewFactory advertisementViewProvider = null;
    /**
     * The initial values from animationType down to keepScale act as fallbacks. For the values
     * read in getDefaultSetting, the constructors replace them with the temporary novel view's own
     * defaults.
     */
    private AnimationType animationType = AnimationType.CURL;
    private ScrollDirection scrollDirection = ScrollDirection.VERTICAL;
    private PageEdgeAction goNeighborPageScrollAction = PageEdgeAction.SWITCH_SHEET;
    private int slideAnimationDuration = 250;
    private boolean scrollAnimationEnabled = true;
    private float pageSwitchThresholdRatio = 0.5f;
    private boolean sheetSwitchByFlingEnabledWhenScaling = true;
    private GestureDetector gestureDetector = null;
    private ProgressDialogManager progressDialogManager = null;
    private Drawable loadingImage = null;
    private int loadingImageBackgroundColor = 0;
    private boolean pinchEnabled = true;
    /**
     * maxZoomRate, maxClampedScale and minDynamicScale all start at fixed values, and all three
     * are overwritten in getDefaultSetting when the temporary novel view exists.
     */
    private float maxZoomRate = 4.0f;
    private float maxClampedScale = 4.0f;
    private float minDynamicScale = 0.0f;
    /**
     * Has no initializer, so it reads 0f until setScale or zoomTo runs, or until getScale copies
     * the inner view's value into it.
     */
    private float scale;
    private int defaultColor = Color.BLACK;
    private Paint highlightPaint = null;
    private ScaleListener scaleListener = null; 
    private boolean gutterIsDrawn = true;
    // trueの場合はPageViewComic、falseの場合はPageViewNovelを内部ビューとして利用する
    boolean comicMode;
    /**
     * Pushed to every new inner view during rebuild, along with the flags that follow it.
     */
    private boolean scrollDirectionIsLocked = false;
    private boolean userEventListenerEnabled = false;
    private Drawable horizontalScrollIndicator = null;
    private Drawable verticalScrollIndicator = null;
    private AnalysisListener analysisListener = null;
    private LowResolutionModeListener lowResolutionModeListener = null;
    private SearchController searchManager = null;
    private SearchController.SearchResultReceiver resultReceiver = null;
    /**
     * The three int fields without initializers, this one, scalingFrameColor and the two interpage
     * ones, get their starting values only from getDefaultSetting.
     */
    private int selectionHighlightColor;
    private String contentsPreviewID = null;
    private int scalingFrameColor;
    private int interpageSpace;
    private int interpageSpaceColor;
    private ExternalMediaPlayerListener externalMediaPlayerListener = null;
    private View videoLoadingProgressView = null;
    private Bitmap defaultVideoPoster = null;
    /**
     * getDefaultSetting does not read this field, so it stays PAUSE_ON_PAGE_CHANGE until
     * setAudioPlayingType is called.
     */
    private AudioPlayingType audioPlayingType = AudioPlayingType.PAUSE_ON_PAGE_CHANGE;

    private ScalingListener scalingListener;

    /**
     * The two selection handles are passed to a new inner view only when non-null.
     */
    private OverlayHandler startSelectionHandle;

    private OverlayHandler endSelectionHandle;

    /**
     * Created only by loadAdvertisements and cleared there. rebuildPageView passes it, even when
     * null, to each new inner view.
     */
    private AdvertisementManager advertisementManager;
    
    public PageView(Context context) {
        // Runs the two-argument constructor with null attributes and then repeats its
        // default-loading steps. The temporary novel view is therefore created, read and released
        // twice, and no inner view remains afterwards.
        this(context, null);
        this.context = context;
        this.attrs = null;
        this.comicMode = false;
        this.novelPageView = new PageViewNovel(this.context, this.attrs);
        getDefaultSetting();
        this.novelPageView.release();
        this.novelPageView = null;
    }

    public PageView(Context context, AttributeSet attrs) {
        // The temporary view below is made while comicMode is false, so every getter called from
        // getDefaultSetting takes its novel branch.
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        this.comicMode = false;
        // 一時的な内部ビューから既定値を読み込む
        this.novelPageView = new PageViewNovel(this.context, this.attrs);
        getDefaultSetting();
        // The temporary view was never added with addView, so releasing it and dropping the
        // reference is enough; removeView is not needed.
        this.novelPageView.release();
        this.novelPageView = null;
    }
    
    /**
     * Copies defaults from the current inner view into the fields, mostly by calling getters for
     * their side effect of updating those fields. From the constructors only the novel branches
     * run. Values with no getter, such as scrollAnimationEnabled, are read straight from
     * inner-view fields.
     */
    private void getDefaultSetting(){
        getAnimationType();
        getSlideAnimationDuration();
        if(this.comicMode){
            if(this.comicPageView != null){
                // The comic-mode defaults come from static PageViewComic methods rather than from
                // the instance.
                this.scrollAnimationEnabled = PageViewComic.isFlingSwitchEnabled();
            }
        }else{
            if(this.novelPageView != null){
                // Reaches through the novel view's page-turn and zoom controllers into the
                // scroller's flag. This depends on that chain of objects being non-null once the
                // view is constructed.
                this.scrollAnimationEnabled = this.novelPageView.pageTurnController.zoomController.scroller.scrollAnimationEnabled;
            }
        }
        getPageSwitchThresholdRatio();
        if(this.comicMode){
            if(this.comicPageView != null){
                this.sheetSwitchByFlingEnabledWhenScaling = PageViewComic.isScaleSwitchEnabled();
            }
        }else{
            if(this.novelPageView != null){
                this.sheetSwitchByFlingEnabledWhenScaling = this.novelPageView.pageTurnController.zoomController.sheetSwitchByFlingEnabled;
            }
        }
        getGutterIsDrawn();
        getScrollDirectionIsLocked();
        if(comicMode){
            if(this.comicPageView != null){
                this.userEventListenerEnabled = this.comicPageView.userEventEnabled;
            }
        }else{
            if(this.novelPageView != null){
                this.userEventListenerEnabled = this.novelPageView.userEventListenerEnabled;
            }
        }
        getSelectionHighlightColor();
        // Set to false first, so that without an inner view pinch stays disabled rather than
        // keeping the true initializer.
        this.pinchEnabled = false;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.pinchEnabled = this.comicPageView.pinchEnabled;
            }
        }else{
            if(this.novelPageView != null){
                this.pinchEnabled = this.novelPageView.pinchEnabled;
            }
        }
        getMaxZoomRate();
        getMaxClampedScale();
        getMinDynamicScale();
        getDefaultColor();
        getScalingFrameColor();
        getInterpageSpace();
        getInterpageSpaceColor();
        getContentsPreviewID();
        getKeepScale();
    }

    /**
     * アニメーションする種類を返します。
     * @return {@link AnimationType}
     */
    public AnimationType getAnimationType() {
        // Refreshes the field from the inner view when one exists. With none, the last stored or
        // default value is returned. isScrollableBook depends on this value to pick the mode.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.animationType = this.comicPageView.getAnimationType();
            }
        }else{
            if(this.novelPageView != null){
                this.animationType = this.novelPageView.getAnimationType();
            }
        }
        return this.animationType;
    }

    /**
     * {@link AnimationType}を設定します<br>
     * @param animationType {@link com.talbeza.android.nfbookreader.PageView.AnimationType}
     *
     * @exception NullPointerException 引数nullの場合に送出
     */
    public void setAnimationType(AnimationType animationType){
        // Null is rejected before any state changes, so the field and the inner view keep their
        // previous type.
        if(animationType == null) {
            throw new NullPointerException();
        }
        this.animationType = animationType;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setAnimationType(animationType);
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setAnimationType(animationType);
            }
        }
        // The book is read from the inner view that is about to be rebuilt, so that the same
        // content object can be handed to its replacement.
        ReaderListener book = getBook();
        // The inner view was just given the new type, so isScrollableBook sees it through
        // getAnimationType. For example, in novel mode with an EPUB whose cancelRender returns a
        // PackProvider, switching to SCROLL makes this true and triggers a switch to comic mode.
        boolean scrollableBook = isScrollableBook(book);
        // 本の種類が変わった場合は内部ビューを作り直す
        if (this.comicMode != scrollableBook) {
            // Recomputes the same result as scrollableBook. setContents below then recomputes it
            // once more and rebuilds a second time, so a mode switch with a book builds two inner
            // views in turn.
            this.comicMode = isScrollableBook(book);
            rebuildPageView();
            // Without a book, getBook returned null and isScrollableBook gave false. That path
            // only switches back from comic mode to an empty novel view.
            if (book != null) {
                setContents(book);
            }
        }
    }

    /**
     * @param scrollDirection {@link ScrollDirection}
     *
     * @exception NullPointerException 引数nullの場合に送出
     */
    public void setScrollDirection(ScrollDirection scrollDirection){
        // Rejects null before storing, like setAnimationType.
        if (scrollDirection == null) {
            throw new NullPointerException();
        }
        this.scrollDirection = scrollDirection;
        // The novel view has no scroll direction setter here. In novel mode the value is only
        // stored, and it is applied when a comic view is next built.
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.setScrollDirection(scrollDirection);
            }
        }
    }

    /**
     * Refreshes the field from the inner view when one exists, otherwise returns the stored or
     * default action.
     */
    public PageEdgeAction getGoNeighborPageScrollAction() {
        if(this.comicMode){
            if(this.comicPageView != null){
                this.goNeighborPageScrollAction = this.comicPageView.getGoNeighborPageScrollAction();
            }
        }else{
            if(this.novelPageView != null){
                this.goNeighborPageScrollAction = this.novelPageView.getGoNeighborPageScrollAction();
            }
        }
        return this.goNeighborPageScrollAction;
    }

    /**
     * @param action {@link PageEdgeAction}
     */
    public void setGoNeighborPageScrollAction(PageEdgeAction action) {
        // Null is stored as given, but rebuildPageView skips passing a null action, so a new inner
        // view then keeps its own default.
        this.goNeighborPageScrollAction = action;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setGoNeighborPageScrollAction(action);
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setGoNeighborPageScrollAction(action);
            }
        }
    }

    /**
     * Same refresh pattern: the inner view's duration replaces the field, and the stored value is
     * returned when there is no inner view.
     */
    public int getSlideAnimationDuration() {
        if(this.comicMode){
            if(this.comicPageView != null){
                this.slideAnimationDuration = this.comicPageView.getSlideAnimationDuration();
            }
        }else{
            if(this.novelPageView != null){
                this.slideAnimationDuration = this.novelPageView.getSlideAnimationDuration();
            }
        }
        return this.slideAnimationDuration;
    }

    public void setSlideAnimationDuration(int slideAnimationDuration) {
        // No range check is made. Any int, including zero or a negative value, is stored and
        // forwarded as given.
        this.slideAnimationDuration = slideAnimationDuration;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setSlideAnimationDuration(slideAnimationDuration);
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setSlideAnimationDuration(slideAnimationDuration);
            }
        }
    }

    /**
     * There is no public getter for this flag. getDefaultSetting reads it straight from the inner
     * view's controllers.
     */
    public void setScrollAnimationEnabled(boolean enabled) {
        this.scrollAnimationEnabled = enabled;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setScrollAnimationEnabled(enabled);
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setScrollAnimationEnabled(enabled);
            }
        }
    }

    /**
     * The field starts at 0.5, but it is replaced on construction and on every call made while an
     * inner view exists.
     */
    public float getPageSwitchThresholdRatio() {
        if(this.comicMode){
            if(this.comicPageView != null){
                this.pageSwitchThresholdRatio = this.comicPageView.getPageSwitchThresholdRatio();
            }
        }else{
            if(this.novelPageView != null){
                this.pageSwitchThresholdRatio = this.novelPageView.getPageSwitchThresholdRatio();
            }
        }
        return this.pageSwitchThresholdRatio;
    }

    /**
     * @param pageSwitchThresholdRatio
     *            しきい値
     */
    public void setPageSwitchThresholdRatio(float pageSwitchThresholdRatio) {
        // The ratio is not validated here. Values outside 0 to 1 are stored and forwarded
        // unchanged.
        this.pageSwitchThresholdRatio = pageSwitchThresholdRatio;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setPageSwitchThresholdRatio(pageSwitchThresholdRatio);
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setPageSwitchThresholdRatio(pageSwitchThresholdRatio);
            }
        }
    }

    /**
     * The same flag reaches each kind of inner view through its own setter name. rebuildPageView
     * applies it to every new inner view.
     */
    public void setSheetSwitchByFlingEnabledWhenScaling(boolean enableFlintSwitch) {
        this.sheetSwitchByFlingEnabledWhenScaling = enableFlintSwitch;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setSheetSwitchByFlingEnabledWhenScaling(enableFlintSwitch);
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setSheetSwitchByFlingEnabledWhenScalling(enableFlintSwitch);
            }
        }
    }

    /**
     * GestureDetectorを取得します
     * @return 現在設定されているGestureDetector
     */
    public GestureDetector getGestureDetector() {
        // Returns the inner view's detector, not the stored one, and null when there is no inner
        // view, even if setGestureDetector was called earlier.
        if(this.comicMode){
            if(this.comicPageView != null){
                return this.comicPageView.getGestureDetector();
            }else{
                return null;
            }
        }else{
            if(this.novelPageView != null){
                return this.novelPageView.getGestureDetector();
            }else{
                return null;
            }
        }
    }

    /**
     * @param newGestureDetector 設定する{@link GestureDetector}
     */
    public void setGestureDetector(GestureDetector newGestureDetector) {
        // The detector is reapplied on rebuild only when non-null. Setting null here therefore
        // leaves a future inner view with its own detector.
        this.gestureDetector = newGestureDetector;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setGestureDetector(newGestureDetector);
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setGestureDetector(newGestureDetector);
            }
        }
    }

    /**
     * Returns null when there is no inner view. Otherwise the inner view decides which rectangles
     * describe the visible pages.
     */
    public Rect[] getCurrentPageBounds() {
        if(this.comicMode) {
            if(this.comicPageView != null){
                return this.comicPageView.getCurrentPageBounds();
            }
        }else {
            if(this.novelPageView != null){
                return this.novelPageView.getCurrentPageBounds();
            }
        }
        return null;
    }

    /**
     * コンテンツを設定します。
     * @param book コンテンツの参照
     */
    public void setContents(ReaderListener book) {
        // Mode depends on both the book type and the current animation type. A null book is not an
        // EpubPages, so it selects novel mode.
        this.comicMode = isScrollableBook(book);
        // The inner view is discarded and created again even when the mode does not change, so
        // each new book starts from a fresh view carrying the stored configuration.
        rebuildPageView();
        if (this.comicMode) {
            // After rebuildPageView the view matching comicMode is non-null, so no null check is
            // needed here.
            this.comicPageView.setContents(book);
        } else {
            this.novelPageView.setContents(book);
        }
    }

    /**
     * Scrollable means all three of these hold: the book is an EpubPages, its cancelRender result
     * is a PackProvider, and the animation type is SCROLL. Any other object, including null, gives
     * false.
     */
    final boolean isScrollableBook(ReaderListener book) {
        boolean ret;
        if (book instanceof EpubPages){
            // getAnimationType also refreshes the animationType field from the current inner view
            // as a side effect.
            if (((EpubPages)book).cancelRender() instanceof PackProvider && getAnimationType() == AnimationType.SCROLL) {
                DebugLog.debugDetail();
                ret = true;
            }else{
                DebugLog.debugDetail();
                ret = false;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    // 現在のモードに合わせて内部ビューを作り直し、保持している設定を引き継ぐ
    final void rebuildPageView(){
        // Both inner views are torn down, whichever mode was active. Each is detached with
        // removeView before it is destroyed or released, and its reference is then dropped.
        if (this.comicPageView != null) {
            removeView(this.comicPageView);
            this.comicPageView.destroy();
            this.comicPageView = null;
        }

        if (this.novelPageView != null) {
            removeView(this.novelPageView);
            this.novelPageView.release();
            this.novelPageView = null;
        }

        // Advertisement views are cleared before the new inner view is created. The new view is
        // handed the same manager further down.
        if (this.advertisementManager != null){
            this.advertisementManager.removeAllViews();
        }

        if (this.comicMode) {
            this.comicPageView = new PageViewComic(this.context, this.attrs);
            // Index 0 puts the inner view below any other children of this FrameLayout, such as
            // views an AdvertisementManager adds after setContainer(this), so those are drawn on
            // top.
            this.addView(this.comicPageView, 0);
            // Listeners and objects are passed only when non-null, so anything never set leaves
            // the new view with its own default.
            if(this.analysisListener != null){
                this.comicPageView.setAnalysisListener(this.analysisListener);
            }
            if(this.lowResolutionModeListener != null){
                this.comicPageView.setLowResolutionModeListener(this.lowResolutionModeListener);
            }
            if(this.drawListener != null){
                this.comicPageView.setDrawListener(this.drawListener);
            }
            if(this.goNeighborPageScrollAction != null){
                this.comicPageView.setGoNeighborPageScrollAction(this.goNeighborPageScrollAction);
            }
            if(this.gestureDetector != null){
                this.comicPageView.setGestureDetector(this.gestureDetector);
            }
            if(this.pageChangedListener != null) { // ページ変更時のリスナを設定
                this.comicPageView.setOnPageChangedListener(this.pageChangedListener);
            }
            if(this.pageChangeFailureListener != null){
                this.comicPageView.setPageChangeFailureListener(this.pageChangeFailureListener);
            }
            if(this.badContentListener != null) {
                this.comicPageView.setBadContentListener(this.badContentListener);
            }
            if(this.pageAnalyticsListener != null){
                this.comicPageView.setPageAnalyticsListener(this.pageAnalyticsListener);
            }
            if(this.scaleListener != null){
                this.comicPageView.setScaleListener(this.scaleListener);
            }
            if(this.messageListener != null){
                this.comicPageView.setMessageListener(this.messageListener);
            }
            if(this.outOfMemoryErrorHandler != null){
                this.comicPageView.setOutOfMemoryErrorHandler(this.outOfMemoryErrorHandler);
            }
            if(this.selectionListener != null) {
                this.comicPageView.setSelectionListener(this.selectionListener);
            }
            if(this.highlightListener != null){
                this.comicPageView.setHighlightListener(this.highlightListener);
            }
            if(this.customViewListener != null){
                this.comicPageView.setCustomViewListener(this.customViewListener);
            }
            if(this.startSelectionHandle != null){
                this.comicPageView.setStartSelectionHandle(this.startSelectionHandle);
            }
            if(this.endSelectionHandle != null){
                this.comicPageView.setEndSelectionHandle(this.endSelectionHandle);
            }
            if(this.userEventListener != null){
                this.comicPageView.setUserEventListener(this.userEventListener);
            }
            if(this.scalingListener != null){
                this.comicPageView.setScalingListener(this.scalingListener);
            }
            if (this.progressDialogManager != null) {
                this.comicPageView.setProgressDialogManager(this.progressDialogManager);
            }
            // Plain values are applied unconditionally, and scroll direction is applied only in
            // this comic branch.
            this.comicPageView.setScrollDirection(this.scrollDirection);
            this.comicPageView.setAnimationType(this.animationType);
            this.comicPageView.setSlideAnimationDuration(this.slideAnimationDuration);
            this.comicPageView.setScrollAnimationEnabled(this.scrollAnimationEnabled);
            this.comicPageView.setPageSwitchThresholdRatio(this.pageSwitchThresholdRatio);
            this.comicPageView.setSheetSwitchByFlingEnabledWhenScaling(
                    this.sheetSwitchByFlingEnabledWhenScaling);
            this.comicPageView.setGutterIsDrawn(this.gutterIsDrawn);
            this.comicPageView.setScrollDirectionIsLocked(this.scrollDirectionIsLocked);
            this.comicPageView.setUserEventListenerEnabled(this.userEventListenerEnabled);
            // In comic mode the indicators are passed only when non-null. The novel branch below
            // passes them even when they are null.
            if(this.horizontalScrollIndicator != null) {
                this.comicPageView.setHorizontalScrollIndicator(this.horizontalScrollIndicator);
            }
            if(this.verticalScrollIndicator != null) {
                this.comicPageView.setVerticalScrollIndicator(this.verticalScrollIndicator);
            }
            this.comicPageView.setSelectionHighlightColor(this.selectionHighlightColor);
            if(this.loadingImage != null) {
                this.comicPageView.setLoadingImage(this.loadingImage);
            }
            this.comicPageView.setLoadingImageBackgroundColor(this.loadingImageBackgroundColor);
            this.comicPageView.setPinchEnabled(this.pinchEnabled);
            this.comicPageView.setMaxZoomRate(this.maxZoomRate);
            this.comicPageView.setMaxClampedScale(this.maxClampedScale);
            this.comicPageView.setMinDynamicScale(this.minDynamicScale);
            this.comicPageView.setDefaultColor(this.defaultColor);
            if(this.highlightPaint != null){
                this.comicPageView.setHighlightPaint(this.highlightPaint);
            }
            this.comicPageView.setScalingFrameColor(this.scalingFrameColor);
            this.comicPageView.setInterpageSpace(this.interpageSpace);
            this.comicPageView.setInterpageSpaceColor(this.interpageSpaceColor);
            if(this.contentsPreviewID != null){
                this.comicPageView.setContentsPreviewID(this.contentsPreviewID);
            }
            this.comicPageView.setKeepScale(this.keepScale);
            this.comicPageView.setAudioPlayingType(this.audioPlayingType);
            if(this.videoLoadingProgressView != null){
                this.comicPageView.setVideoLoadingProgressView(this.videoLoadingProgressView);
            }
            if(this.defaultVideoPoster != null){
                this.comicPageView.setDefaultVideoPoster(this.defaultVideoPoster);
            }
            if(this.externalMediaPlayerListener != null){
                this.comicPageView.setExternalMediaPlayerListener(this.externalMediaPlayerListener);
            }
            if(this.advertisementViewProvider != null){
                this.comicPageView.setAdvertisementViewProvider(this.advertisementViewProvider);
            }
            // Passed even when null, so a view built after loadAdvertisements(null) carries no
            // advertisement manager.
            this.comicPageView.setAdvertisementManager(this.advertisementManager);
        } else {
            // The novel branch repeats the comic setup with the novel view's setters. Unlike the
            // comic branch, it does not set a scroll direction.
            this.novelPageView = new PageViewNovel(this.context, this.attrs);
            this.addView(this.novelPageView, 0);
            if(this.analysisListener != null){
                this.novelPageView.setAnalysisListener(this.analysisListener);
            }
            if(this.lowResolutionModeListener != null){
                this.novelPageView.setLowResolutionModeListener(this.lowResolutionModeListener);
            }
            if(this.drawListener != null){
                this.novelPageView.setDrawListener(this.drawListener);
            }
            if(this.goNeighborPageScrollAction != null){
                this.novelPageView.setGoNeighborPageScrollAction(this.goNeighborPageScrollAction);
            }
            if(this.gestureDetector != null){
                this.novelPageView.setGestureDetector(this.gestureDetector);
            }

            if(this.pageChangedListener != null) { // ページ変更時のリスナを設定
                this.novelPageView.setOnPageChangedListener(this.pageChangedListener);
            }
            if(this.pageChangeFailureListener != null){
                this.novelPageView.setPageChangeFailureListener(this.pageChangeFailureListener);
            }
            if(this.badContentListener != null) {
                this.novelPageView.setBadContentListener(this.badContentListener);
            }
            if(this.pageAnalyticsListener != null){
                this.novelPageView.setPageAnalyticsListener(this.pageAnalyticsListener);
            }
            if(this.scaleListener != null){
                this.novelPageView.setScaleListener(this.scaleListener);
            }
            if(this.messageListener != null){
                this.novelPageView.setMessageListener(this.messageListener);
            }
            if(this.outOfMemoryErrorHandler != null){
                this.novelPageView.setOutOfMemoryErrorHandler(this.outOfMemoryErrorHandler);
            }
            if(this.selectionListener != null) {
                this.novelPageView.setSelectionListener(this.selectionListener);
            }
            if(this.highlightListener != null){
                this.novelPageView.setHighlightListener(this.highlightListener);
            }
            if(this.customViewListener != null){
                this.novelPageView.setCustomViewListener(this.customViewListener);
            }
            if(this.startSelectionHandle != null){
                this.novelPageView.setStartSelectionHandle(this.startSelectionHandle);
            }
            if(this.endSelectionHandle != null){
                this.novelPageView.setEndSelectionHandle(this.endSelectionHandle);
            }
            if(this.userEventListener != null){
                this.novelPageView.setUserEventListener(this.userEventListener);
            }
            if(this.scalingListener != null){
                this.novelPageView.setScalingListener(this.scalingListener);
            }
            if (this.progressDialogManager != null) {
                this.novelPageView.setProgressDialogManager(this.progressDialogManager);
            }

            this.novelPageView.setAnimationType(this.animationType);
            this.novelPageView.setSlideAnimationDuration(this.slideAnimationDuration);
            this.novelPageView.setScrollAnimationEnabled(this.scrollAnimationEnabled);
            this.novelPageView.setPageSwitchThresholdRatio(this.pageSwitchThresholdRatio);
            this.novelPageView.setSheetSwitchByFlingEnabledWhenScalling(
                    this.sheetSwitchByFlingEnabledWhenScaling);
            this.novelPageView.setGutterIsDrawn(this.gutterIsDrawn);
            this.novelPageView.setScrollDirectionIsLocked(this.scrollDirectionIsLocked);
            this.novelPageView.setUserEventListenerEnabled(this.userEventListenerEnabled);
            // Both indicators are passed here even when null.
            this.novelPageView.setHorizontalScrollIndicator(this.horizontalScrollIndicator);
            this.novelPageView.setVerticalScrollIndicator(this.verticalScrollIndicator);
            this.novelPageView.setSelectionHighlightColor(this.selectionHighlightColor);
            if(this.loadingImage != null) {
                this.novelPageView.setLoadingImage(this.loadingImage);
            }
            this.novelPageView.setLoadingImageBackgroundColor(this.loadingImageBackgroundColor);
            this.novelPageView.setPinchEnabled(this.pinchEnabled);
            this.novelPageView.setMaxZoomRate(this.maxZoomRate);
            this.novelPageView.setMaxClampedScale(this.maxClampedScale);
            this.novelPageView.setMinDynamicScale(this.minDynamicScale);
            this.novelPageView.setDefaultColor(this.defaultColor);
            if(this.highlightPaint != null){
                this.novelPageView.setHighlightPaint(this.highlightPaint);
            }
            this.novelPageView.setScalingFrameColor(this.scalingFrameColor);
            this.novelPageView.setInterpageSpace(this.interpageSpace);
            this.novelPageView.setInterpageSpaceColor(this.interpageSpaceColor);
            if(this.contentsPreviewID != null){
                this.novelPageView.setContentsPreviewID(this.contentsPreviewID);
            }
            this.novelPageView.setKeepScale(this.keepScale);
            
            this.novelPageView.setAudioPlayingType(this.audioPlayingType);
            if(this.videoLoadingProgressView != null){
                this.novelPageView.setVideoLoadingProgressView(this.videoLoadingProgressView);
            }
            if(this.defaultVideoPoster != null){
                this.novelPageView.setDefaultVideoPoster(this.defaultVideoPoster);
            }
            if(this.externalMediaPlayerListener != null){
                this.novelPageView.setExternalMediaPlayerListener(this.externalMediaPlayerListener);
            }
            if(this.advertisementViewProvider != null){
                this.novelPageView.setAdvertisementViewProvider(this.advertisementViewProvider);
            }
            // As in the comic branch, the current advertisement manager is passed, or null if none
            // is loaded.
            this.novelPageView.setAdvertisementManager(this.advertisementManager);
        }

        // Takes the search controller from the new inner view and reattaches any stored result
        // receiver. The returned value, this view itself, is not needed here.
        this.getSearchManager();
    }

    public ProgressDialogManager getProgressDialogManager() {
        return this.progressDialogManager;
    }
    
    /**
     * @param progressDialogManager プログレスダイアログの処理オブジェクト
     */
    public void setProgressDialogManager(ProgressDialogManager progressDialogManager) {
        // Stored so that rebuildPageView can pass it to later inner views. It is forwarded now
        // only when an inner view exists.
        this.progressDialogManager = progressDialogManager;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setProgressDialogManager(progressDialogManager);
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setProgressDialogManager(progressDialogManager);
            }
        }
    }

    /**
     * コンテンツ情報を取得します。
     * @return コンテンツ情報
     */
    public ReaderListener getBook() {
        // Null when there is no inner view, for example before the first setContents.
        ReaderListener ret = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                ret = this.comicPageView.getBook();
            }
        }else{
            if(this.novelPageView != null){
                ret = this.novelPageView.getBook();
            }
        }
        return ret;
    }

    /**
     * @return ページ管理情報
     */
    public PageNoManager getPageNoManager(){
        // Null when there is no inner view. getBookPageCount uses this result when no
        // advertisements are loaded.
        PageNoManager ret = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                ret = this.comicPageView.getPageNoManager();
            }
        }else{
            if(this.novelPageView != null){
                ret = this.novelPageView.getPageNoManager();
            }
        }
        return ret;
    }

    /**
     * In comic mode the last page means the comic view has no next page. Without an inner view the
     * answer is false.
     */
    public final boolean isAtLastPage(){
        boolean ret = false;
        if(this.comicMode){
            if(this.comicPageView != null){
                ret = !this.comicPageView.hasNextPage();
            }
        }else{
            if(this.novelPageView != null){
                ret = this.novelPageView.isAtLastPage();
            }
        }
        return ret;
    }

    /**
     * @param pageNo 移動する目的ページ
     */
    public final boolean goToPage(final int pageNo){
        // Returns false when there is no inner view. Otherwise the result is whatever the inner
        // view's goToPage reports.
        boolean ret = false;
        if(this.comicMode){
            if(this.comicPageView != null){
                ret = this.comicPageView.goToPage(pageNo);
            }
        }else{
            if(this.novelPageView != null){
                ret = this.novelPageView.goToPage(pageNo);
            }
        }
        return ret;
    }

    /**
     * This getter and the reference and index list getters below all forward to the inner view and
     * return null when none exists.
     */
    public com.talbeza.android.nfbookreader.CaptionedPageReference getCaptionedPageReference(){
        CaptionedPageReference ret = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                ret = this.comicPageView.getCaptionedPageReference();
            }
        }else{
            if(this.novelPageView != null){
                ret = this.novelPageView.getCaptionedPageReference();
            }
        }
        return ret;
    }

    public Serializable getPageReference(){
        Serializable pageRef = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                pageRef = this.comicPageView.getPageReference();
            }
        }else{
            if(this.novelPageView != null){
                pageRef = this.novelPageView.getPageReference();
            }
        }
        return pageRef;
    }

    public List<com.talbeza.android.nfbookreader.CaptionedPageReference> getCaptionedPageReferenceList(){
        List<com.talbeza.android.nfbookreader.CaptionedPageReference> list = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                list = this.comicPageView.getCaptionedPageReferenceList();
            }
        }else{
            if(this.novelPageView != null){
                list = this.novelPageView.getCaptionedPageReferenceList();
            }
        }
        return list;
    }

    public List<Serializable> getPageReferenceList(){
        List<Serializable> list = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                list = this.comicPageView.getPageReferenceList();
            }
        }else{
            if(this.novelPageView != null){
                list = this.novelPageView.getPageReferenceList();
            }
        }
        return list;
    }

    public List<com.talbeza.android.nfbookreader.CaptionedPageReference> getIndexList(){
        List<com.talbeza.android.nfbookreader.CaptionedPageReference> list = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                list = this.comicPageView.getIndexList();
            }
        }else{
            if(this.novelPageView != null){
                list = this.novelPageView.getIndexList();
            }
        }
        return list;
    }

    /**
     * @return 現在のページ番号。内部ビューが無い場合は{@code Integer.MIN_VALUE}
     */
    public int getCurrentPageNo(){
        // Integer.MIN_VALUE is the "no page" value. The early returns give the same result as
        // falling through.
        int pageNo = Integer.MIN_VALUE;
        if(this.comicMode){
            if(this.comicPageView != null){
                pageNo = this.comicPageView.getCurrentPageNo();
            }else{
                return pageNo;
            }
        }else{
            if(this.novelPageView != null){
                pageNo = this.novelPageView.getCurrentPageNo();
            }else{
                return pageNo;
            }
        }
        
        return pageNo;
    }

    /**
     * Null when there is no inner view, so callers must check before reading the array.
     */
    public int[] getCurrentPageNos(){
        int[] currentPageNos = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                currentPageNos = this.comicPageView.getCurrentPageNos();
            }else{
                return currentPageNos;
            }
        }else{
            if(this.novelPageView != null){
                currentPageNos = this.novelPageView.getCurrentPageNos();
            }else{
                return currentPageNos;
            }
        }
        return currentPageNos;
    }

    /**
     * @return {@link PageProgressionDirection} 取得できない場合は{@code null}
     */
    public PageProgressionDirection getPageProgressionDirection() {
        // The comic branch of turnPage calls this same accessor on the comic view to turn a
        // Direction into a Step.
        PageProgressionDirection ret = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                ret = this.comicPageView.getPageProgressionDirection();
            }else{
                return ret;
            }
        }else{
            if(this.novelPageView != null){
                ret = this.novelPageView.getPageProgressionDirection();
            }else{
                return ret;
            }
        }
        return ret;
    }

    /**
     * 指定方向へページ遷移を行います<br>
     * keepScaleがfalseの場合は拡大をクリアした状態で遷移します
     *
     * @param direction 遷移方向
     * @param animation アニメーションの有無
     *
     * @return 遷移した場合はtrue
     */
    public final boolean turnPage(Direction direction, boolean animation) {
        // The comic path is handled here, while the novel path is delegated entirely to
        // turnPageToward. Without an inner view the result is false.
        boolean ret = false;
        if(this.comicMode) {
            if(this.comicPageView != null){
                // A null Step means the direction does not map to a move for this progression
                // direction. The method returns false without calling the failure listener.
                Step step = this.comicPageView.getPageProgressionDirection().toStep(direction);
                if (step == null) {
                    return false;
                }
                // Scale is reset before any other check. An animated turn that then returns false
                // still leaves the page at scale 1.0.
                if (!this.comicPageView.getKeepScale()) {
                    this.comicPageView.setScale(1.0f);
                }
                // An animated turn scrolls the zoom scroller to the sheet that holds the target
                // page, instead of calling movePage.
                if (animation) {
                    PageInfo[] pageInfo = this.comicPageView.pageSource.getRenderedSheets();
                    // If no rendered sheets are available, or no current sheet is known, the turn
                    // is abandoned with false and no failure notification.
                    if (pageInfo == null) {
                        return false;
                    }
                    PageInfo currentSheetInfo = this.comicPageView.getCurrentRenderedSheet();
                    if (currentSheetInfo == null) {
                        return false;
                    }
                    int targetIndex;
                    if (step == Step.FORWARD) {
                        if (!this.comicPageView.hasNextPage()) {
                            return false;
                        }
                        // The target is the page just past the visible sheet. For example, a
                        // spread covering indexes 4 to 5 targets 6 going forward and 3 going back.
                        targetIndex = currentSheetInfo.lastIndex +1;
                    } else {
                        if (!this.comicPageView.hasPreviousPage()) {
                            return false;
                        }
                        targetIndex = currentSheetInfo.firstIndex -1;
                    }
                    // 遷移先のページを含むシートの位置までスクロールする
                    for (PageInfo sheetInfo : pageInfo) {
                        if (sheetInfo != null) {
                            if (sheetInfo.page != null) {
                                // firstIndex and lastIndex are both inclusive, so a sheet covering
                                // 6 to 7 matches a target of 6.
                                if ((targetIndex >= sheetInfo.firstIndex) && (targetIndex <= sheetInfo.lastIndex)) {
                                    int targetX = sheetInfo.page.column;
                                    int targetY = sheetInfo.page.row;
                                    // The sheet's column and row are given to animateTo as its
                                    // position. Returning true means the scroll animation was
                                    // started, not that the page change has already finished.
                                    this.comicPageView.zoomScroller.animateTo(targetX, targetY);
                                    return true;
                                }
                            }
                        }
                    }
                    // The target page is not among the rendered sheets, so nothing scrolls and no
                    // failure notification is sent.
                    return false;
                }else{
                    //指定された方向ページめくり
                    Boolean bRet = this.comicPageView.pageController.movePage(step, true);
                    // movePage can return null. Null is treated the same as false, and the
                    // listener is told which Step failed.
                    if(bRet == null || !bRet) {
                        // 失敗
                        this.comicPageView.notifyPageChangeFailure(step);
                    } else {
                        // The comic view's direction field is set to the opposite of the step
                        // taken before the redraw is requested.
                        this.comicPageView.direction = step.opposite();
                        DebugLog.debugDetail();
                        // Requests a redraw so the moved page appears; only then is the turn
                        // reported as successful.
                        this.comicPageView.invalidate();
                        ret = true;
                    }
                }
            }else{
                return ret;
            }
        }else{
            if(this.novelPageView != null){
                ret = this.novelPageView.turnPageToward(direction, animation);
            }else{
                return ret;
            }
        }
        return ret;
    }

    /**
     * {@link #setContentsPreviewID(String)}で指定された値を取得します
     */
    public String getContentsPreviewID(){
        // Reads the inner view's value, not the stored field. Without an inner view the result is
        // null even after setContentsPreviewID.
        if(this.comicMode){
            if(this.comicPageView != null){
                return this.comicPageView.getContentsPreviewID();
            }else{
                return null;
            }
        }else{
            if(this.novelPageView != null){
                return this.novelPageView.getContentsPreviewID();
            }else{
                return null;
            }
        }

    }

    public void setContentsPreviewID(String newContentsPreviewID) {
        // Stored first so that it survives rebuilds. Forwarding happens only when an inner view
        // exists.
        this.contentsPreviewID = newContentsPreviewID;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setContentsPreviewID(this.contentsPreviewID);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setContentsPreviewID(this.contentsPreviewID);
            }else{
                return;
            }
        }
    }

    /**
     * ローディング画像を指定できます。
     *
     * @param d ローディング画像
     */
    public void setLoadingImage(Drawable d) {
        // Rebuild passes the image only when non-null. Clearing it with null therefore affects
        // only the current inner view.
        this.loadingImage = d;
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.setLoadingImage(d);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setLoadingImage(d);
            }else{
                return;
            }
        }
        return;
    }

    /**
     * ローディング画像の背景色を設定します
     *
     * @param color 色
     */
    public void setLoadingImageBackgroundColor(int color) {
        // Always stored, and applied unconditionally on every rebuild.
        this.loadingImageBackgroundColor = color;
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.setLoadingImageBackgroundColor(color);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setLoadingImageBackgroundColor(color);
            }else{
                return;
            }
        }
        return;
    }

    /**
     * The inner view is released: the comic view is destroyed, and the novel view stops its worker
     * and drops its advertisements. It stays attached and referenced, and nothing happens when none
     * exists.
     */
    public final void release() {
        // Neither the references nor comicMode change. A later setContents reaches
        // rebuildPageView, which calls destroy or release on this same inner view again before
        // replacing it.
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.destroy();
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.release();
            }else{
                return;
            }
        }
        return;
    }

    public void setPinchEnabled(boolean pinchEnabled) {
        // The field is also written by getDefaultSetting from the temporary novel view at
        // construction.
        this.pinchEnabled = pinchEnabled;
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.setPinchEnabled(pinchEnabled);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setPinchEnabled(pinchEnabled);
            }else{
                return;
            }
        }
        return;
    }

    /**
     * ページの最大の拡大率
     * @param newScale 最大拡大率
     * @deprecated {@link #setMaxClampedScale(float)}を使用してください
     */
    @Deprecated
    public void setMaxZoomRate(float newScale) {
        // Kept in maxZoomRate, separately from maxClampedScale. Both are pushed on rebuild.
        this.maxZoomRate = newScale;
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.setMaxZoomRate(newScale);
            }else {
                return;
            }
        }else {
           if(this.novelPageView != null){
               this.novelPageView.setMaxZoomRate(newScale);
           }else {
               return;
           }
        }
    }

    /**
     * ページの最大の拡大率を返します。<br>
     * @return 設定された値
     * @deprecated {@link #getMaxClampedScale()}を使用してください
     */
    @Deprecated
    public float getMaxZoomRate(){
        // Both branches return the field; when an inner view exists its value is copied in first.
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.maxZoomRate = this.comicPageView.getMaxZoomRate();
                return this.maxZoomRate;
            }else {
                return this.maxZoomRate;
            }
        } else {
            if(this.novelPageView != null){
                this.maxZoomRate = this.novelPageView.getMaxZoomRate();
                return this.maxZoomRate;
            }else {
                return this.maxZoomRate;
            }
        }
    }

    public float getMaxClampedScale()
    {
        // The inner view's value replaces the field before it is returned. With no inner view, the
        // value stored or loaded at construction is returned.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.maxClampedScale = this.comicPageView.getMaxClampedScale();
                return this.maxClampedScale;
            }else{
                return this.maxClampedScale;
            }
        }else{
            if(this.novelPageView != null){
                this.maxClampedScale = this.novelPageView.getMaxClampedScale();
                return this.maxClampedScale;
            }else{
                return this.maxClampedScale;
            }
        }
    }

    /**
     * @param newScale デフォルト：4.0f
     */
    public void setMaxClampedScale(float newScale)
    {
        // The field starts at 4.0f, but the constructors replace it with the temporary novel
        // view's value when one was read.
        this.maxClampedScale = newScale;
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.setMaxClampedScale(newScale);
            }else{
                return;
            }
        } else {
            if(this.novelPageView != null){
                this.novelPageView.setMaxClampedScale(newScale);
            }else{
                return;
            }
        }
    }

    /**
     * @return 設定された値
     */
    public float getMinDynamicScale()
    {
        // Uses the same refresh-then-return pattern as getMaxClampedScale.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.minDynamicScale = this.comicPageView.getMinDynamicScale();
                return minDynamicScale;
            }else{
                return this.minDynamicScale;
            }
        }else{
            if(this.novelPageView != null){
                this.minDynamicScale = this.novelPageView.getMinDynamicScale();
                return minDynamicScale;
            }else{
                return this.minDynamicScale;
            }
        }
    }

    /**
     * @param newScale デフォルト：0.0f
     */
    public void setMinDynamicScale(float newScale)
    {
        // No ordering check is made against maxClampedScale. Each bound is stored and forwarded
        // independently.
        this.minDynamicScale = newScale;
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.setMinDynamicScale(newScale);
            }else{
                return;
            }
        } else {
            if(this.novelPageView != null){
                this.novelPageView.setMinDynamicScale(newScale);;
            }else{
                return;
            }
        }
    }

    /**
     * 現在設定されている拡大率を返します<br>
     * @return 現在の拡大縮小率
     */
    public float getScale(){
        // With an inner view, its current scale is copied into the field. Without one, the last
        // value from setScale or zoomTo is returned, or 0f if neither ran.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.scale = this.comicPageView.getScale();
            }else{
                return this.scale;
            }
        }else{
            if(this.novelPageView != null){
                this.scale = this.novelPageView.getScale();
            }else{
                return this.scale;
            }
        }
        return this.scale;
    }

    /**
     * @param color Color型
     */
    public void setDefaultColor(int color){
        // Stored and applied unconditionally on each rebuild.
        this.defaultColor = color;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setDefaultColor(color);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setDefaultColor(color);
            }else {
                return;
            }
        }
    }

    /**
     * デフォルトは黒
     * @return Color型
     */
    public int getDefaultColor(){
        // The field starts as Color.BLACK, but construction replaces it with the temporary novel
        // view's value.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.defaultColor = this.comicPageView.getDefaultColor();
            }else{
                return this.defaultColor;
            }
        }else{
            if(this.novelPageView != null){
                this.defaultColor = this.novelPageView.getDefaultColor();
            }else{
                return this.defaultColor;
            }
        }
        return this.defaultColor;
    }

    /**
     * ハイライト部を描画するPaintをsetします
     */
    public void setHighlightPaint(Paint paint){
        // A null paint is stored but skipped on rebuild, so a new view keeps its own paint.
        this.highlightPaint = paint;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setHighlightPaint(paint);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setHighlightPaint(paint);
            }else{
                return;
            }
        }
    }

    /**
     * ハイライト部を描画するPaintをgetします<br>
     */
    public Paint getHighlightPaint(){
        // Returns the inner view's paint, not the stored one, and null when there is no inner
        // view.
        if(this.comicMode){
            if(this.comicPageView != null){
                return this.comicPageView.getHighlightPaint();
            }else{
                return null;
            }
        }else{
            if(this.novelPageView != null){
                return this.novelPageView.getHighlightPaint();
            }else{
                return null;
            }
        }
    }

    public ScaleListener getScaleListener(){
        // When an inner view exists, its listener replaces the stored one, so this getter can
        // change the field as a side effect.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.scaleListener = this.comicPageView.getScaleListener();
            }
        }else{
            if(this.novelPageView != null){
                this.scaleListener = this.novelPageView.getScaleListener();
            }
        }
        return this.scaleListener;
    }

    public void setScaleListener(ScaleListener listener){
        // Stored for rebuilds and forwarded to the current inner view if there is one.
        this.scaleListener = listener;
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.setScaleListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setScaleListener(listener);
            }else{
                return;
            }
        }
    }
    
    public int getScalingFrameColor()
    {
        // Refresh-then-return, as with the other colour getters.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.scalingFrameColor = this.comicPageView.getScalingFrameColor();
                return this.scalingFrameColor;
            }else{
                return this.scalingFrameColor;
            }
        }else{
            if(this.novelPageView != null){
                this.scalingFrameColor = this.novelPageView.getScalingFrameColor();
                return this.scalingFrameColor;
            }else{
                return this.scalingFrameColor;
            }
        }
    }

    /**
     * @param color int型。Color参照
     */
    public void setScalingFrameColor(int color)
    {
        // Applied unconditionally to each new inner view.
        this.scalingFrameColor = color;
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.setScalingFrameColor(color);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setScalingFrameColor(color);
            }else{
                return;
            }
        }
    }

    public int getInterpageSpace()
    {
        // The space is a pixel width, as the setter's parameter says. The stored value is returned
        // when there is no inner view.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.interpageSpace = this.comicPageView.getInterpageSpace();
                return this.interpageSpace;
            }else{
                return this.interpageSpace;
            }
        }else{
            if(this.novelPageView != null){
                this.interpageSpace = this.novelPageView.getInterpageSpace();
                return this.interpageSpace;
            }else{
                return this.interpageSpace;
            }
        }
    }

    /**
     * @param width 幅(ピクセル数)
     */
    public void setInterpageSpace(int width)
    {
        // No range check is made here. The width is stored and passed down as given.
        this.interpageSpace = width;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setInterpageSpace(width);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setInterpageSpace(width);
            }else{
                return;
            }
        }
    }

    public int getInterpageSpaceColor(){
        // Same refresh pattern as getInterpageSpace.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.interpageSpaceColor = this.comicPageView.getInterpageSpaceColor();
                return this.interpageSpaceColor;
            }else{
                return this.interpageSpaceColor;
            }
        }else{
            if(this.novelPageView != null){
                this.interpageSpaceColor = this.novelPageView.getInterpageSpaceColor();
                return this.interpageSpaceColor;
            }else{
                return this.interpageSpaceColor;
            }

        }
    }

    /**
     * @param color 色を指定
     */
    public void setInterpageSpaceColor(int color){
        // Stored for rebuilds and forwarded to the current inner view.
        this.interpageSpaceColor = color;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setInterpageSpaceColor(color);
            }else {
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setInterpageSpaceColor(color);
            }else {
                return;
            }
        }
    }

    public boolean getGutterIsDrawn()
    {
        // Also called by getDefaultSetting so that the field holds the temporary novel view's
        // value.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.gutterIsDrawn = this.comicPageView.getGutterIsDrawn();
                return this.gutterIsDrawn;
            }else{
                return this.gutterIsDrawn;
            }
        }else{
            if(this.novelPageView != null){
                this.gutterIsDrawn = this.novelPageView.getGutterIsDrawn();
                return gutterIsDrawn;
            }else{
                return this.gutterIsDrawn;
            }
        }
    }
    
    public void setGutterIsDrawn(boolean newValue)
    {
        // Stored and then forwarded to whichever inner view exists.
        this.gutterIsDrawn = newValue;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setGutterIsDrawn(newValue);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setGutterIsDrawn(newValue);
            }else{
                return;
            }
        }
    }

    @Deprecated
    public void setZoomScale(float newScale) {
        // Nothing is stored here. A scale set this way is not carried into an inner view created
        // later by rebuildPageView.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setZoomScale(newScale);
            }else {
                return;
            }
        }else {
            if(this.novelPageView != null){
                this.novelPageView.setZoomScale(newScale);
            }else{
                return;
            }
        }
    }

    /**
     * @param scale 拡大率
     */
    public void setScale(float scale){
        // The field is updated even without an inner view. rebuildPageView does not push scale, so
        // a new inner view starts at its own scale.
        this.scale = scale;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setScale(scale);
            }else {
                return;
            }
        }else {
            if(this.novelPageView != null){
                this.novelPageView.setScale(scale);
            }else{
                return;
            }
        }
    }

    /**
     * 指定位置を中心に2倍に拡大します。
     *
     * @param focusPoint 拡大の中心点
     */
    public final void setScale(PointF focusPoint) {
        // Fixed at 2x; the focus point only chooses the centre.
        zoomTo(focusPoint);
    }

    /**
     * 指定方向へページ遷移を行います。{@link #turnPage(Direction, boolean)} と同じです。
     */
    public final boolean movePage(Direction direction, boolean animation) {
        // Both this and turnPage return false in the same cases.
        return turnPage(direction, animation);
    }

    /**
     * 広告を含むページ番号から本のページ番号を取得します。{@link #convertToPageNo(int)} と同じです。
     */
    public final int toBookPageNo(int pageNo) {
        // The result is Integer.MIN_VALUE for advertisement pages, as convertToPageNo defines.
        return convertToPageNo(pageNo);
    }

    /**
     * 広告の設定を読み込みます。{@code null}で広告を解除します。{@link #loadAdvertisements(String)} と同じです。
     */
    public final boolean setAdvertisementSetting(String setting) {
        // Returns false when the setting cannot be loaded, in which case no advertisements remain.
        return loadAdvertisements(setting);
    }

    /**
     * 指定位置を中心に2倍に拡大します。
     *
     * @param focusPoint 拡大の中心点
     */
    public final void zoomTo(PointF focusPoint) {
        // The field is set to 2 before the inner view is checked, so getScale reports 2 afterwards
        // even when there was no inner view.
        this.scale = 2;
        if(this.comicMode){
            if(this.comicPageView != null){
                // The two inner views take the scale and focus point through differently named
                // methods.
                this.comicPageView.setScale(2f, focusPoint);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setScaleAt(2f, focusPoint);;
            }else{
                return;
            }
        }
        return;
    }

    public boolean getScrollDirectionIsLocked(){
        // Refresh-then-return, like the other flag getters.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.scrollDirectionIsLocked = this.comicPageView.getScrollDirectionIsLocked();
                return this.scrollDirectionIsLocked;
            }else{
                return this.scrollDirectionIsLocked;
            }
        }else {
            if(this.novelPageView != null){
                this.scrollDirectionIsLocked = this.novelPageView.getScrollDirectionIsLocked();
                return this.scrollDirectionIsLocked;
            }else{
                return this.scrollDirectionIsLocked;
            }
        }
    }
    
    /**
     * @param newValue ロックフラグ
     */
    public void setScrollDirectionIsLocked(boolean newValue){
        // Stored and applied unconditionally on each rebuild.
        this.scrollDirectionIsLocked = newValue;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setScrollDirectionIsLocked(newValue);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setScrollDirectionIsLocked(newValue);
            }else{
                return;
            }
        }
    }

    /**
     * @param valid 有効無効フラグ
     */
    public void setUserEventListenerEnabled(boolean valid){
        // There is no public getter. getDefaultSetting reads the inner view's field directly.
        this.userEventListenerEnabled = valid;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setUserEventListenerEnabled(valid);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setUserEventListenerEnabled(valid);
            }else{
                return;
            }
        }
    }

    /**
     * Unlike most getters, this one never returns early: it refreshes from the inner view if
     * present and returns the field either way.
     */
    public Drawable getHorizontalScrollIndicator(){
        if(this.comicMode){
            if(this.comicPageView != null){
                this.horizontalScrollIndicator = this.comicPageView.getHorizontalScrollIndicator();
            }
        }else{
            if(this.novelPageView != null){
                this.horizontalScrollIndicator = this.novelPageView.getHorizontalScrollIndicator();
            }
        }
        return this.horizontalScrollIndicator;
    }

    /**
     * @param d スクロールバーのDrawable
     */
    public void setHorizontalScrollIndicator(Drawable d){
        // Comic rebuilds skip a null indicator while novel rebuilds pass it, so clearing it has
        // different effects after a rebuild depending on mode.
        this.horizontalScrollIndicator = d;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setHorizontalScrollIndicator(d);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setHorizontalScrollIndicator(d);
            }else{
                return;
            }
        }
    }

    /**
     * Same pattern as getHorizontalScrollIndicator.
     */
    public Drawable getVerticalScrollIndicator(){
        if(this.comicMode){
            if(this.comicPageView != null){
                this.verticalScrollIndicator = this.comicPageView.getVerticalScrollIndicator();
            }
        }else{
            if(this.novelPageView != null){
                this.verticalScrollIndicator = this.novelPageView.getVerticalScrollIndicator();
            }
        }
        return this.verticalScrollIndicator;
    }

    /**
     * @param d スクロールバーのDrawable
     */
    public void setVerticalScrollIndicator(Drawable d){
        // Stored for rebuilds and forwarded to the current inner view.
        this.verticalScrollIndicator = d;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setVerticalScrollIndicator(d);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setVerticalScrollIndicator(d);
            }else{
                return;
            }
        }
    }

    @Override
    public void setResultReceiver(SearchController.SearchResultReceiver resultReceiver){
        // The receiver is stored first. If no controller is cached yet, getSearchManager takes one
        // from the inner view and attaches the receiver to it; with no inner view it is only
        // stored.
        this.resultReceiver = resultReceiver;
        if(this.searchManager == null){
            getSearchManager();
        }else{
            this.searchManager.setResultReceiver(resultReceiver);
        }
    }

    /**
     * Returns the stored receiver, never one read from an inner view.
     */
    public SearchController.SearchResultReceiver getResultReceiver(){
        return this.resultReceiver;
    }

    @Override
    public final void search(String keyword, int reserve, Set<SearchController.SearchOption> searchOption){
        // The controller is fetched lazily. With no inner view, or one that returns no controller,
        // the search is silently skipped.
        if(this.searchManager == null){
            getSearchManager();
            if(this.searchManager == null){
                return;
            }else{
                this.searchManager.search(keyword, reserve, searchOption);
            }
        }else{
            this.searchManager.search(keyword, reserve, searchOption);
        }
    }
    
    @Override
    public final void cancel(){
        // Uses the same lazy lookup as search, and is a silent no-op without a controller.
        if(this.searchManager == null){
            getSearchManager();
            if(this.searchManager == null){
                return;
            }else{
                this.searchManager.cancel();
            }
        }else{
            this.searchManager.cancel();
        }
    }
    
    @Override
    public final void reset(){
        // Same lazy lookup, and a silent no-op when no controller can be obtained.
        if(this.searchManager == null){
            getSearchManager();
            if(this.searchManager == null){
                return;
            }else{
                this.searchManager.reset();
            }
        }else{
            this.searchManager.reset();
        }
    }
    
    @Override
    public final void stop(){
        // Same lazy lookup as the other search calls.
        if(this.searchManager == null){
            getSearchManager();
            if(this.searchManager == null){
                return;
            }else{
                this.searchManager.stop();
            }
        }else{
            this.searchManager.stop();
        }
    }
    
    /**
     * 内部ビューの{@link SearchController}を取り込み、このビュー自身を返します<br>
     * 検索処理は取り込んだ{@link SearchController}に委譲されます
     *
     * @return {@link SearchController}
     */
    public SearchController getSearchManager(){
        // The assignment replaces the cached controller, even with null, whenever an inner view
        // exists. This keeps the cache in line with the latest rebuild.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.searchManager = this.comicPageView.getSearchManager();
            }
        }else{
            if(this.novelPageView != null){
                this.searchManager = this.novelPageView.getSearchManager();
            }
        }
        if(this.searchManager != null && this.resultReceiver != null){
            this.searchManager.setResultReceiver(this.resultReceiver);
        }
        // Returns this view, not the inner controller, so that callers keep working through these
        // forwarding methods across rebuilds.
        return this;
    }

    /**
     * Null when there is no inner view. Otherwise the inner view decides what the selected text
     * is.
     */
    public String getSelectedText(){
        String text = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                text = this.comicPageView.getSelectedText();
            }else{
                return text;
            }
        }else{
            if(this.novelPageView != null){
                text = this.novelPageView.getSelectedText();
            }else{
                return text;
            }
        }
        return text;
    }

    /**
     * Returns the inner view's handle, not the stored one, and null without an inner view.
     */
    public OverlayHandler getStartSelectionHandle(){
        OverlayHandler handle = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                handle = this.comicPageView.getStartSelectionHandle();
            }else{
                return handle;
            }
        }else{
            if(this.novelPageView != null){
                handle = this.novelPageView.getStartSelectionHandle();
            }else{
                return handle;
            }
        }
        return handle;
    }

    /**
     * 選択ハンドルの開始側を設定します
     *
     * @param startHandle
     */
    public void setStartSelectionHandle(OverlayHandler startHandle){
        // Stored for rebuilds, where it is passed only when non-null.
        this.startSelectionHandle = startHandle;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setStartSelectionHandle(startHandle);
            }else {
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setStartSelectionHandle(startHandle);
            }else{
                return;
            }
        }
    }

    /**
     * Mirrors getStartSelectionHandle for the end handle.
     */
    public OverlayHandler getEndSelectionHandle(){
        OverlayHandler handle = null;
        if(this.comicMode){
            if(this.comicPageView != null){
                handle = this.comicPageView.getEndSelectionHandle();
            }else{
                return handle;
            }
        }else{
            if(this.novelPageView != null){
                handle = this.novelPageView.getEndSelectionHandle();
            }else{
                return handle;
            }
        }
        return handle;
    }

    /**
     * 選択ハンドルの終了側を設定します
     *
     * @param endHandle
     */
    public void setEndSelectionHandle(OverlayHandler endHandle){
        // Stored and forwarded like the start handle.
        this.endSelectionHandle = endHandle;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setEndSelectionHandle(endHandle);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setEndSelectionHandle(endHandle);
            }else{
                return;
            }
        }
    }

    /**
     * Also called by getDefaultSetting so the field gets its starting value.
     */
    public int getSelectionHighlightColor() {
        if(this.comicMode){
            if(this.comicPageView != null){
                this.selectionHighlightColor = this.comicPageView.getSelectionHighlightColor();
                return this.selectionHighlightColor;
            }else{
                return this.selectionHighlightColor;
            }
        }else{
            if(this.novelPageView != null){
                this.selectionHighlightColor = this.novelPageView.getSelectionHighlightColor();
                return this.selectionHighlightColor;
            }else{
                return this.selectionHighlightColor;
            }
        }
    }

    /**
     * 選択ハイライト部を描画する際の色を設定します。<br>
     */
    public void setSelectionHighlightColor(int color) {
        // Applied unconditionally on each rebuild.
        this.selectionHighlightColor = color;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setSelectionHighlightColor(color);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setSelectionHighlightColor(color);
            }else{
                return;
            }
        }
    }

    /**
     * When an inner view exists, its listener replaces the stored one, so this getter can change
     * the field as a side effect.
     */
    public PageChangedListener getOnPageChangedListener(){
        if(this.comicMode){
            if(this.comicPageView != null){
                this.pageChangedListener = this.comicPageView.getOnPageChangedListener();
                return this.pageChangedListener;
            }else{
                return this.pageChangedListener;
            }
        }else{
            if(this.novelPageView != null){
                this.pageChangedListener = this.novelPageView.getOnPageChangedListener();
                return this.pageChangedListener;
            }else{
                return this.pageChangedListener;
            }
        }
    }

    /**
     * @param listener {@link PageChangedListener}
     */
    public void setOnPageChangedListener(PageChangedListener listener){
        // Stored so that rebuildPageView can register it on every new inner view.
        this.pageChangedListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setOnPageChangedListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setOnPageChangedListener(listener);
            }else{
                return;
            }
        }
    }

    /**
     * Same refresh pattern as getOnPageChangedListener.
     */
    public PageChangeFailureListener getPageChangeFailureListener(){
        if(this.comicMode){
            if(this.comicPageView != null){
                this.pageChangeFailureListener = this.comicPageView.getPageChangeFailureListener();
                return this.pageChangeFailureListener;
            }else{
                return this.pageChangeFailureListener;
            }
        }else{
            if(this.novelPageView != null){
                this.pageChangeFailureListener = this.novelPageView.getPageChangeFailureListener();
                return this.pageChangeFailureListener;
            }else{
                return this.pageChangeFailureListener;
            }
        }
    }

    /**
     * turnPage reaches this listener in comic mode through notifyPageChangeFailure.
     */
    public void setPageChangeFailureListener(PageChangeFailureListener listener){
        this.pageChangeFailureListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setPageChangeFailureListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setPageChangeFailureListener(listener);
            }else{
                return;
            }
        }
    }

    /**
     * There is no matching getter. The stored listener is used only when rebuilding.
     */
    public void setBadContentListener(BadContentListener listener){
        this.badContentListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setBadContentListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setBadContentListener(listener);
            }else{
                return;
            }
        }
    }

    /**
     * Refreshes the stored listener from the inner view when one exists.
     */
    public AnalysisListener getAnalysisListener() {
        if(this.comicMode){
            if(this.comicPageView != null){
                this.analysisListener = this.comicPageView.getAnalysisListener();
                return this.analysisListener;
            }else{
                return this.analysisListener;
            }
        }else{
            if(this.novelPageView != null){
                this.analysisListener = this.novelPageView.getAnalysisListener();
                return this.analysisListener;
            }else{
                return this.analysisListener;
            }
        }
    }

    /**
     * Stored first so that a later rebuild registers it with the new inner view.
     */
    public void setAnalysisListener(AnalysisListener listener) {
        this.analysisListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setAnalysisListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setAnalysisListener(listener);
            }else{
                return;
            }
        }
    }

    /**
     * 描画イベントを受け取るリスナを取得します
     * @return DrawListener
     */
    public DrawListener getDrawListener(){
        // Refresh-then-return, so the field tracks the inner view's listener.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.drawListener = this.comicPageView.getDrawListener();
                return this.drawListener;
            }else{
                return this.drawListener;
            }
        }else{
            if(this.novelPageView != null){
                this.drawListener = this.novelPageView.getDrawListener();
                return this.drawListener;
            }else{
                return this.drawListener;
            }
        }
    }

    /**
     * 描画通知リスナを設定します
     * @param listener DrawListener
     */
    public void setDrawListener(DrawListener listener) {
        // Stored and forwarded, and registered again on rebuild when non-null.
        this.drawListener = listener;
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.setDrawListener(listener);
            }else{
                return;
            }
        }else {
            if(this.novelPageView != null){
                this.novelPageView.setDrawListener(listener);
            }else{
                return;
            }
        }
    }

    /**
     * Typed as PageListener, and kept in outOfMemoryErrorHandler for rebuilds.
     */
    public void setOutOfMemoryErrorHandler(PageListener errorHandler) {
        this.outOfMemoryErrorHandler = errorHandler;
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.comicPageView.setOutOfMemoryErrorHandler(errorHandler);
            }else{
                return;
            }
        }else {
            if(this.novelPageView != null){
                this.novelPageView.setOutOfMemoryErrorHandler(errorHandler);
            }else{
                return;
            }
        }
    }

    /**
     * Same refresh pattern as the other listener getters.
     */
    public  LowResolutionModeListener getLowResolutionModeListener() {
        if(this.comicMode){
            if(this.comicPageView != null){
                this.lowResolutionModeListener = this.comicPageView.getLowResolutionModeListener();
                return this.lowResolutionModeListener;
            }else{
                return this.lowResolutionModeListener;
            }
        }else{
            if(this.novelPageView != null){
                this.lowResolutionModeListener = this.novelPageView.getLowResolutionModeListener();
                return this.lowResolutionModeListener;
            }else{
                return this.lowResolutionModeListener;
            }
        }
    }

    /**
     * Stored and forwarded, and registered again on rebuild when non-null.
     */
    public void setLowResolutionModeListener(LowResolutionModeListener listener) {
        this.lowResolutionModeListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setLowResolutionModeListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setLowResolutionModeListener(listener);
            }else{
                return;
            }
        }
    }

    /**
     * Refresh-then-return, so the field follows the inner view.
     */
    public SelectionListener getSelectionListener() {
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.selectionListener = this.comicPageView.getSelectionListener();
                return this.selectionListener;
            }else{
                return this.selectionListener;
            }
        }else{
            if(this.novelPageView != null){
                this.selectionListener = this.novelPageView.getSelectionListener();
                return this.selectionListener;
            }else{
                return this.selectionListener;
            }
        }
    }

    /**
     * Stored and forwarded to the current inner view.
     */
    public void setSelectionListener(SelectionListener listener){
        this.selectionListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setSelectionListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setSelectionListener(listener);
            }else{
                return;
            }
        }
    }

    /**
     * Same refresh pattern for the highlight listener.
     */
    public HighlightListener getHighlightListener(){
        if(this.comicMode){
            if(this.comicPageView != null){
                this.highlightListener = this.comicPageView.getHighlightListener();
                return this.highlightListener;
            }else{
                return this.highlightListener;
            }
        }else{
            if(this.novelPageView != null){
                this.highlightListener = this.novelPageView.getHighlightListener();
                return this.highlightListener;
            }else{
                return this.highlightListener;
            }
        }
    }

    /**
     * Stored for rebuilds and forwarded now if possible.
     */
    public void setHighlightListener(HighlightListener listener){
        this.highlightListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setHighlightListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setHighlightListener(listener);
            }else{
                return;
            }
        }
    }

    /**
     * Refreshes userEventListener from the inner view before returning it.
     */
    public com.talbeza.android.nfbookreader.render.MotionEventListener getUserEventListener() {
        if(this.comicMode) {
            if(this.comicPageView != null){
                this.userEventListener = this.comicPageView.getUserEventListener();
                return this.userEventListener;
            }else{
                return this.userEventListener;
            }
        }else{
            if(this.novelPageView != null){
                this.userEventListener = this.novelPageView.getUserEventListener();
                return this.userEventListener;
            }else{
                return this.userEventListener;
            }
        }
    }

    /**
     * Whether this listener receives events also depends on setUserEventListenerEnabled.
     */
    public void setUserEventListener(com.talbeza.android.nfbookreader.render.MotionEventListener listener) {
        this.userEventListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setUserEventListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setUserEventListener(listener);
            }else{
                return;
            }
        }

    }

    /**
     * There is no matching getter. The listener is stored for rebuilds only.
     */
    public void setCustomViewListener(CustomViewListener listener) {
        this.customViewListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setCustomViewListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setCustomViewListener(listener);
            }else{
                return;
            }
        }
    }
    
    /**
     * Returns the inner view's poster, not the stored one, and null without an inner view.
     */
    public Bitmap getDefaultVideoPoster(){
        if(this.comicMode){
            if(this.comicPageView != null){
                return this.comicPageView.getDefaultVideoPoster();
            }else {
                return null;
            }
        }else{
            if(this.novelPageView != null){
                return this.novelPageView.getDefaultVideoPoster();
            }else {
                return null;
            }
        }
    }

    /**
     * @param poster Bitmapデータ
     */
    public void setDefaultVideoPoster(Bitmap poster){
        // Stored for rebuilds, where it is passed only when non-null.
        this.defaultVideoPoster = poster;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setDefaultVideoPoster(poster);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setDefaultVideoPoster(poster);
            }else{
                return;
            }
        }
    }

    /**
     * Returns the inner view's progress view and ignores the stored one.
     */
    public View getVideoLoadingProgressView() {
        if(this.comicMode){
            if(this.comicPageView != null){
                return this.comicPageView.getVideoLoadingProgressView();
            }else {
                return null;
            }
        }else{
            if(this.novelPageView != null){
                return this.novelPageView.getVideoLoadingProgressView();
            }else {
                return null;
            }
        }
    }

    /**
     * Stored and forwarded, and passed again on rebuild when non-null.
     */
    public void setVideoLoadingProgressView(View videoLoadingProgressView) {
        this.videoLoadingProgressView = videoLoadingProgressView;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setVideoLoadingProgressView(videoLoadingProgressView);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setVideoLoadingProgressView(videoLoadingProgressView);
            }else{
                return;
            }
        }
    }

    /**
     * @param thread {@link CancelableThread}
     */
    public void setForeignThread(CancelableThread thread){
        // Nothing is stored. The thread is dropped when there is no inner view and is not given to
        // views created later.
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setForeignThread(thread);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setForeignThread(thread);
            }else{
                return;
            }
        }
    }

    /**
     * Stored in messageListener and registered again on rebuild.
     */
    public void setMessageListener(RequestCallback callback){
        this.messageListener = callback;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setMessageListener(callback);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setMessageListener(callback);
            }else{
               return;
            }
        }
    }

    /**
     * Stored and forwarded, and passed on rebuild when non-null.
     */
    public void setScalingListener(ScalingListener listener){
        this.scalingListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setScalingListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setScalingListener(listener);
            }else{
                return;
            }
        }
    }

    /**
     * @param keep true=拡大縮小を維持
     */
    public void setKeepScale(boolean keep){
        // In comic mode, turnPage reads this flag back from the comic view to decide whether to
        // reset the scale to 1.0.
        this.keepScale = keep;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setKeepScale(keep);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setKeepScale(keep);
            }else{
                return;
            }
        }
    }

    /**
     * @return true=拡大縮小を維持。内部ビューが無い場合はfalse
     */
    public boolean getKeepScale(){
        // Returns false without an inner view, rather than the stored keepScale field.
        if(this.comicMode){
            if(this.comicPageView != null){
                return this.comicPageView.getKeepScale();
            }else{
                return false;
            }
        }else{
            if(this.novelPageView != null){
                return this.novelPageView.getKeepScale();
            }else{
                return false;
            }
        }
    }

    /**
     * コンテンツ内のオーディオやビデオの再生方法を設定します
     * @param type {@link AudioPlayingType}
     */
    public void setAudioPlayingType(AudioPlayingType type){
        // Stored and then applied unconditionally on each rebuild.
        this.audioPlayingType = type;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setAudioPlayingType(type);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setAudioPlayingType(type);
            }else{
                return;
            }
        }
    }

    /**
     * コンテンツ内のオーディオやビデオの再生方法を取得します
     * @return {@link AudioPlayingType}参照
     */
    public AudioPlayingType getAudioPlayingType(){
        // Returns null without an inner view, not the stored type.
        if(this.comicMode){
            if(this.comicPageView != null){
                return this.comicPageView.getAudioPlayingType();
            }else{
                return null;
            }
        }else{
            if(this.novelPageView != null){
                return this.novelPageView.getAudioPlayingType();
            }else{
                return null;
            }
        }
    }

    /**
     * Stored and forwarded, and registered again on rebuild when non-null.
     */
    public void setPageAnalyticsListener(PageAnalyticsListener listener){
        this.pageAnalyticsListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setPageAnalyticsListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setPageAnalyticsListener(listener);
            }else{
                return;
            }
        }
    }

    /**
     * Refreshes the stored listener from the inner view when one exists.
     */
    public PageAnalyticsListener getPageAnalyticsListener(){
        if(this.comicMode){
            if(this.comicPageView != null){
                this.pageAnalyticsListener = this.comicPageView.getPageAnalyticsListener();
                return this.pageAnalyticsListener;
            }else{
                return this.pageAnalyticsListener;
            }
        }else{
            if(this.novelPageView != null){
                this.pageAnalyticsListener = this.novelPageView.getPageAnalyticsListener();
                return this.pageAnalyticsListener;
            }else{
                return this.pageAnalyticsListener;
            }
        }
    }

    /**
     * Stored for rebuilds and forwarded to the current inner view.
     */
    public void setExternalMediaPlayerListener(ExternalMediaPlayerListener listener) {
        this.externalMediaPlayerListener = listener;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setExternalMediaPlayerListener(listener);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setExternalMediaPlayerListener(listener);
            }else{
                return;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        new StringBuilder("PageView::dispatchTouchEvent() ev.action = ").append(ev.getAction());
        DebugLog.debugDetail();
        // The normal FrameLayout dispatch decides the returned result.
        boolean result = super.dispatchTouchEvent(ev);
        
        // MOVEが処理されなかった場合は、DOWNとして再送してタッチ処理を開始させる
        if (!result && ev.getAction() == MotionEvent.ACTION_MOVE) {
            // A copy is changed rather than the original event, which still belongs to the caller.
            // The copy is recycled after use, and the second dispatch's result is ignored, so the
            // caller still receives false.
            MotionEvent clone = MotionEvent.obtain(ev);
            clone.setAction(MotionEvent.ACTION_DOWN);
            super.dispatchTouchEvent(clone);
            clone.recycle();
        }
        return result;
    }

    /**
     * コンテンツに広告を表示する場合に設定します<br>
     * {@code null}を渡すと広告を解除します
     *
     * @param adXmlStr 広告のXML文字列
     *
     * @return 読み込みに失敗した場合は{@code false}
     */
    public final boolean loadAdvertisements(String adXmlStr){
        // Any existing manager is unloaded, detached from this container and dropped first. A null
        // argument therefore only removes the advertisements and returns true.
        if(this.advertisementManager !=null){
            this.advertisementManager.loadAdvertisements((String)null);
            this.advertisementManager.setContainer((FrameLayout)null);
            this.advertisementManager = null;
        }
        boolean ret = true;
        if (adXmlStr != null){
            this.advertisementManager = new AdvertisementManager();
            // The container is attached before loading so that advertisement views can be added to
            // this layout. The new manager reaches an inner view only on the next rebuildPageView.
            this.advertisementManager.setContainer(this);
            // On a failed load the new manager is dropped and false is returned, so no
            // advertisements remain.
            if (!this.advertisementManager.loadAdvertisements(adXmlStr)) {
                this.advertisementManager = null;
                ret = false;
            }
        }
        return ret;
    }

    /**
     * 広告ページを含むページ番号からコンテンツのページ番号を取得します
     *
     * @param pageNo ページ番号
     *
     * @return 広告ページの場合は{@code Integer.MIN_VALUE}
     */
    public final int convertToPageNo(final int pageNo) {
        // Without advertisements the number is returned unchanged. With them, a page missing from
        // pageAdIndex is an advertisement page. For example, with the map {0→0, 2→1}, page 1 gives
        // Integer.MIN_VALUE and page 2 gives 1.
        int pageIndex = pageNo;
        if (this.advertisementManager != null){
            Integer converted = this.advertisementManager.pageAdIndex.get(pageIndex);
            if (converted == null){
                pageIndex = Integer.MIN_VALUE;	// 広告ページ
            }else{
                pageIndex = converted.intValue();
            }
        }
        return pageIndex;
    }

    /**
     * @return 全ページ数<br>
     *         不明な場合は{@code Integer.MIN_VALUE}を返します
     */
    public int getBookPageCount(){
        // With advertisements loaded, the manager's lastPage is used. Otherwise the count comes
        // from the inner view's page manager, and it is Integer.MIN_VALUE when neither is
        // available.
        int count = Integer.MIN_VALUE;
        if (this.advertisementManager != null){
            count = this.advertisementManager.lastPage;
        }else{
            PageRange ret = getPageNoManager();
            if (ret != null){
                count = ret.pageCount();
            }
        }
        return count;
    }

    /**
     * @return 広告が読み込まれていない場合は{@code null}を返します
     */
    public NamedValue[] getAdvertisementDeployments() {
        // Returns null when no advertisements are loaded. Otherwise the manager supplies the
        // entries.
        NamedValue[] ret = null;
        if (this.advertisementManager != null) {
            ret = this.advertisementManager.getAdvertisementInfos();
        }
        return ret;
    }

    /**
     * @param factory
     */
    public void setAdvertisementViewProvider(ViewFactory factory) {
        // Stored for rebuilds, where it is passed only when non-null, and forwarded now if there
        // is an inner view.
        this.advertisementViewProvider = factory;
        if(this.comicMode){
            if(this.comicPageView != null){
                this.comicPageView.setAdvertisementViewProvider(factory);
            }else{
                return;
            }
        }else{
            if(this.novelPageView != null){
                this.novelPageView.setAdvertisementViewProvider(factory);
            }else{
                return;
            }
        }
    }

}

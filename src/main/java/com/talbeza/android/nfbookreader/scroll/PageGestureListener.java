/*
 * Turns detector gestures into a scaled scroll position held in scrollX and scrollY, and plays
 * back flings, timed moves and zooms against that position. Every move goes through
 * updateScrollPosition, which clamps it against pageBounds times scale and the viewport size in
 * pageLayout, stores it, and publishes an unscaled copy to the shared scrollPosition. Flings hand
 * the velocity to a FlingScroller and then advance it on each frame of flingAnimator, while
 * animateTo interpolates with scrollAnimator. Results reach the owning view through the nullable
 * GestureCallback. The owner must set pageLayout, pageEvent, scrollMode and readingDirection
 * before gestures or zooms arrive, since they are read without null checks. Right-to-left
 * horizontal layouts keep scrollX negated throughout.
 */
package com.talbeza.android.nfbookreader.scroll;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talbeza.android.nfbookreader.DebugLog;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.PageViewComic;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles and plays back scrolling actions on a view
 */
public final class PageGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Only clocks fling frames: its 0 to 100 value is never read, each update advances the
     * scroller and applies its position, and cancelling it ends the fling.
     */
    ValueAnimator             flingAnimator = ValueAnimator.ofFloat(0.0f, 100.0f);

    /**
     * Latest y read from the scroller in a fling frame, before it is cast to int and clamped.
     */
    float                     animatedY;
    /**
     * Used only by animateTo, where its 0 to 100 value divided by 100 gives the interpolation
     * fraction.
     */
    private ValueAnimator     scrollAnimator = ValueAnimator.ofFloat(0.0f, 100.0f);
    private boolean           zooming;          // true while applyScale() repositions the view
    /**
     * Set by updateScrollPosition when a request overshoots the end limit; onScroll reads it to
     * decide atEdge, and together with atEdge it caps a further overshoot one pixel short of a
     * full viewport.
     */
    private boolean           atEdgeSwipe;      // set while the scroll position is past the end limit
    /**
     * May be null; each fling path checks hasScroller before using it.
     */
    public FlingScroller      scroller;
    /**
     * Shared singleton from IdGenerator.getInstance(); its x and y receive each accepted position
     * divided by scale, with right-to-left x flipped back to positive.
     */
    private IdGenerator       scrollPosition;   // shared scroll position in unscaled coordinates
    private Context           context;
    /**
     * Only checked for being a PageViewComic, in applyScale, to align a base-scale zoom with the
     * page end when a next page exists.
     */
    public View               view; // PageViewとPageViewComicを共通に扱うため、Viewで持っておく
    /**
     * Read only by isVertical; a VERTICAL value makes y the reading axis for edge checks, and
     * switching on a null value throws.
     */
    public PageView.ScrollDirection pageEvent;
    /**
     * Consulted only by isAxisLocked: while false, a zoomed view that still has slack along its
     * reading axis is left unlocked.
     */
    public boolean            boundaryEnabled = false; // affects axis locking while zoomed in
    /**
     * RIGHT_TO_LEFT together with a non-vertical layout makes scrollX hold the negated position;
     * getScaledX, updateScrollPosition and fling callbacks flip it back, and animateTo and
     * setFinalPosition flip their input.
     */
    public PageProgressionDirection readingDirection;
    /**
     * Decides the axis once, from the first scroll or fling deltas; within this class it is reset
     * only in onFling, so a drag keeps its lock until a fling follows.
     */
    public final ScrollAxisLock scrollLock;     // Locks to either X or Y axis of touch when scrolling
    /**
     * May be null; every notification in this class checks for null before calling it.
     */
    public GestureCallback    gestureCallback;
    /**
     * Scaled position equals unscaled position times this; it starts at 1 and applyScale changes
     * it while keeping the pivot fixed on screen.
     */
    public float              scale;           // zoom factor
    /**
     * These four hold the slack computed by updateScrollBounds; only their ordering, min below
     * max, is read, by hasHorizontalRange and hasVerticalRange.
     */
    private float             minX           = 0.0f; // For calculating limits on horizontal/vertical scroll
    private float             maxX           = 0.0f; // For calculating limits on horizontal/vertical scroll
    private float             minY           = 0.0f; // For calculating limits on horizontal/vertical scroll
    private float             maxY           = 0.0f; // For calculating limits on horizontal/vertical scroll
    /**
     * フリック中の現在のx座標を表す。
     */
    float             animatedX;
    /**
     * 処理しているScrollModeの種別を表します。
     */
    public PageView.AnimationType scrollMode;
    /**
     * While false, onScroll, onFling and animateTo do nothing, and running fling frames cancel
     * their animator.
     */
    public AtomicBoolean      scrollEnabled  = new AtomicBoolean(true);
    /**
     * Milliseconds for animateTo and for page-mode flings, where values under 100 are raised to
     * 100; at 0, page-mode fling frames still move but don't notify position changes.
     */
    public int                animationDuration = 250;
    /**
     * Scaled pixels; Integer.MIN_VALUE in either axis means no position yet, and applyScale
     * returns early until both are set.
     */
    public AtomicInteger      scrollX        = new AtomicInteger(Integer.MIN_VALUE);
    public AtomicInteger      scrollY        = new AtomicInteger(Integer.MIN_VALUE);
    /**
     * Cleared on end, on cancel and by stopAnimation.
     */
    public AtomicBoolean      animating      = new AtomicBoolean(false);        // true while animateTo() runs
    /**
     * Cleared when a fling starts; a drag that moves and a zoom outside scroll mode set it true,
     * while page-mode fling end and cancel leave it false.
     */
    public final AtomicBoolean settled       = new AtomicBoolean(true);
    /**
     * Multiplied by scale wherever limits are computed.
     */
    public Rect               pageBounds     = new Rect();           // page bounds, unscaled
    /**
     * When non-null in page mode, its values replace the computed fling limits as they are,
     * without multiplying by scale.
     */
    public Rect               fixedBounds    = new Rect();           // fling limits used in page scroll mode
    /**
     * While true, updateScrollPosition rejects every animated step and cancels the fling, and lets
     * drags pass the end limit on the reading axis.
     */
    public boolean            atEdge;      // whether the scroll position has passed the end of the page
    /**
     * Read without a null check by updateScrollPosition, updateScrollBounds and onFling;
     * getPageRect alone returns null while it is unset.
     */
    public IntSize            pageLayout;                 // viewport size
    private final String logTag = this.getClass().getSimpleName();
    /**
     * {@link PageView}と{@link PageViewComic}において、{@link GestureDetector.OnGestureListener} 系イベントを処理した後に行うべき処理を抽象化したインターフェイスです。
     */
    public interface GestureCallback {

        /**
         * Description
         *  ダブルタップ時の処理インターフェイス
         *
         * @param p 画面座標
         */
        void onDoubleTapAt(PointF p);

        /**
         * Description
         *  シングルタップ時の処理インターフェイス。
         *
         * @param p 画面座標
         */
        void onSingleTap(PointF p);

        /**
         * Description
         *  スクロールアニメーション完了時の処理インターフェイス。
         */
        void onAnimationDone();

        /**
         * Description
         *  スクロール位置の変更をViewへ通知します。
         */
        void onPositionChanged();

        /**
         * Description
         *  スクロールアニメーションが停止した際にコールされるインターフェイスです。
         */
        void onScrollSettled();

        /**
         * Description
         *  Flingアニメーション開始時の処理
         * @param start アニメーション開始座標
         * @param end アニメーション終了座標
         */
        void onFlingStart(Point start, Point end);

        /**
         * Description
         *  タッチ操作が発生した際にリセットする場合に使用するインターフェイス
         * @param event イベント
         */
        void onTouchReset(MotionEvent event);
    }

    /**
     * Starts at scale 1 with no scroll position; the layout, direction and mode fields stay unset
     * until the owner assigns them.
     */
    public PageGestureListener(Context context, View view){
        this.context  = context;
        this.view = view;
        scroller = new FlingScroller(context);
        scrollPosition = IdGenerator.getInstance();
        scale = 1.0f;
        scrollLock = new ScrollAxisLock();
    }

    /**
     * Callers notify only when updateScrollPosition reported a change, except applyScale, which
     * always notifies.
     */
    public final void notifyPositionChanged() {
        if (gestureCallback != null) {
            gestureCallback.onPositionChanged();
        }
    }

    /**
     * アニメーションの終了を通知します。
     */
    public final void notifyAnimationEnd() {
        // Forwards to onScrollSettled, not onAnimationDone; it is used when a page-mode fling ends
        // or is cancelled, and when an edge stops a scroll-mode fling.
        if (gestureCallback != null) {
            gestureCallback.onScrollSettled();
        }
    }

    /**
     * Tells the owner that a touch interrupted a running scroll-mode fling.
     */
    private void notifyTouch(MotionEvent event) {
        if (gestureCallback != null) {
            gestureCallback.onTouchReset(event);
        }
    }

    /**
     * Zooms so the content under pivot, a screen offset, stays at the same screen spot: the pivot
     * is converted to unscaled content coordinates with the old scale, then mapped back with the
     * new one. Left-to-right example: scrollX 200, pivot.x 100, scale 1 gives unscaled 300; with
     * newScale 2, nScrollX = 300*2 - 100 = 500.
     */
    public final void applyScale(float newScale, PointF pivot) {
        // Nothing to do when the scale is unchanged or no position has been set yet.
        if (this.scale == newScale || scrollX.get() == Integer.MIN_VALUE || scrollY.get() == Integer.MIN_VALUE) return;
        zooming = true;
        int unscaledPivotX, unscaledPivotY;
        // With negated right-to-left x the pivot is subtracted: scrollX -200, pivot 100, scale 1
        // gives -300, and at scale 2 nScrollX = -600 + 100 = -500.
        if (readingDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
            unscaledPivotX = (int)((scrollX.get() - pivot.x) / scale);
        } else {
            unscaledPivotX = (int)((scrollX.get() + pivot.x) / scale);
        }
        unscaledPivotY = (int)((scrollY.get() + pivot.y) / scale);
        // From here on every computation uses the new scale.
        scale = newScale;
        int nScrollY;
        int offscreenY;
        int nScrollX;
        int offscreenX;
        if (readingDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
            nScrollX = (int) (unscaledPivotX * scale + pivot.x);
        } else {
            nScrollX = (int) (unscaledPivotX * scale - pivot.x);
        }
        nScrollY = (int)(unscaledPivotY * scale - pivot.y);

        if (view instanceof PageViewComic) {
            PageViewComic pageViewComic = (PageViewComic)view;
            // At base scale with a next page, the viewport is pushed to the page end: subtracting
            // offscreenY always leaves nScrollY = pageBounds.height() - pageLayout.height, e.g.
            // page 2000 and viewport 800 give 1200.
            if (scale == 1.0f && pageViewComic.hasNextPage()) {
                // align the viewport with the end of the page bounds at base scale
                offscreenY = pageLayout.height - (pageBounds.height() - nScrollY);
                nScrollY -= offscreenY;
                if (readingDirection == PageProgressionDirection.RIGHT_TO_LEFT) {
                    // In negated form the same alignment yields nScrollX = pageLayout.width -
                    // pageBounds.width(), e.g. 800 - 2000 = -1200.
                    nScrollX += pageLayout.width - (pageBounds.width() + nScrollX);
                } else {
                    offscreenX = pageLayout.width - (pageBounds.width() - nScrollX);
                    nScrollX -= offscreenX;
                }
            }
        }
        // Clamped like any move; passing false keeps the atEdge rejection for animated steps from
        // blocking a zoom.
        updateScrollPosition(nScrollX, nScrollY, false);
        notifyPositionChanged();
        // Refreshed again because a clamped result equal to the old position skips the refresh
        // inside updateScrollPosition, although the scale changed.
        updateScrollBounds();
        zooming = false;

        // Outside scroll mode a finished zoom counts as settled.
        if (!isScrollMode()) {
            settled.set(true);
        }
    }

    /**
     * Returns the unscaled left edge, flipping right-to-left back to positive; e.g. scrollX -500
     * at scale 2 gives 250, truncated toward zero.
     */
    public final int getScaledX() {
        int scaledLeft;
        int realScrollX;
        if (readingDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
            realScrollX = scrollX.get() * -1;
        } else {
            realScrollX = scrollX.get();
        }
        scaledLeft = (int) (realScrollX / scale);
        return scaledLeft;
    }

    public final int getScaledY() {
        final int top;
        top = (int)(scrollY.get() / scale);
        return top;
    }

    /**
     * スクロールアニメーションを停止します。
     */
    public final void stopAnimation() {
        if ( this.scroller != null )
        {
            this.scroller.stop();
        }
        if ( scrollAnimator != null ){
            scrollAnimator.removeAllListeners();
            scrollAnimator.removeAllUpdateListeners();
            scrollAnimator.cancel();
        }
        animating.set(false);
    }

    /**
     * フリック入力によるスクロール処理の許可を設定します。
     * @param scrollEnabled 許可する場合は {@code true} 、許可しない場合は {@code false}。
     */
    public final void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled.set(scrollEnabled);
    }

    /**
     * スクロール位置を指定
     * @param x スクロール先のXカーソル位置
     * @param y スクロール先のYカーソル位置
     */
    public final void animateTo(final int x, final int y) {
        // x and y are unscaled; they become scaled targets, negated for right-to-left horizontal,
        // e.g. x 250 at scale 2 gives endX -500.
        if (!scrollEnabled.get()) {
            return;
        }
        animating.set(true);
        int realX;
        if (readingDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
            realX = x * -1;
        } else {
            realX = x;
        }
        final int endX = (int)(realX * scale);
        final int endY = (int)(y * scale);
        // A previous animateTo is cancelled with its listeners detached, so its end handler never
        // fires onAnimationDone.
        scrollAnimator.removeAllUpdateListeners();
        scrollAnimator.removeAllListeners();
        scrollAnimator.cancel();
        scrollAnimator.setDuration(animationDuration);
        // A static request shared by all ValueAnimators, not a setting of this animator alone.
        ValueAnimator.setFrameDelay(16);
        // The start is taken at call time from the current scaled position.
        final int startX = scrollX.get();
        final int startY = scrollY.get();
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Fraction of the way from 0 to 1; intermediate steps are truncated, e.g. start 0,
                // end 500, value 40 gives 200.
                float val = (Float)animation.getAnimatedValue() / 100;

                float idX = (endX - startX) * val;
                float idY = (endY - startY) * val;

                int idx = (int)idX+startX;
                int idy = (int)idY+startY;
                // Passes false, so atEdge never cancels this animation.
                if (updateScrollPosition(idx, idy, false)) {
                    notifyPositionChanged();
                }
            }
        });

        scrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                DebugLog.debugDetail();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                DebugLog.debugDetail();
                // The final step lands exactly on the target, which truncated intermediate steps
                // may miss.
                if (updateScrollPosition(endX, endY, false)) {
                    notifyPositionChanged();
                }
                animating.set(false);       // set animating to false before the callback
                if (gestureCallback != null) {
                    gestureCallback.onAnimationDone();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancelling does not call onAnimationDone.
                DebugLog.debugDetail();
                animating.set(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                DebugLog.debugDetail();
            }
        });
        scrollAnimator.start();
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        new StringBuilder().append(logTag).append(":onFling()");
        DebugLog.debugDetail();

        final float ACCELERATION_X = 1.0f;   // ACCELERATION_X, Y specify acceleration on fling action
        final float ACCELERATION_Y = 1.0f;

        if (!scrollEnabled.get()) {
            return false;
        }

        // While zoomed in, the velocity off the chosen axis is zeroed.
        if (isAxisLocked()) {
            scrollLock.lockAxis(velocityX, velocityY);
            velocityX = scrollLock.constrainX(velocityX);
            velocityY = scrollLock.constrainY(velocityY);
        }

        // The lock is cleared after constraining the velocity, so the next gesture chooses its
        // axis afresh.
        if (scrollLock.axisDecided) {
            scrollLock.resetLock();
        }

        if (isScrollMode()) {
            new StringBuilder().append(logTag).append(":onFlingFullScroll()");
            DebugLog.debugDetail();

            settled.set(false);
            if (!scrollEnabled.get()) {
                return false;
            } else if (!hasScroller()) {
                return false;
            }
            // The limits grow by the viewport's scaled excess: pageBounds.right 1000, scale 2 and
            // width 800 give hardRight 2000 + (1600 - 800) = 2800.
            int hardLeft = (int)(pageBounds.left * scale);   // use page bounds as a hard limit to set fling bounds
            int hardRight = (int)(pageBounds.right * scale);
            int hardTop = (int)(pageBounds.top * scale);
            int hardBottom = (int)(pageBounds.bottom * scale);
            int frameWidth = pageLayout.width;
            int frameHeight = pageLayout.height;
            // extend the end limits by the size the viewport gained through zooming
            hardRight = (int)(hardRight + (frameWidth * scale - frameWidth));
            hardBottom = (int)(hardBottom + (frameHeight * scale - frameHeight));
            DebugLog.debugDetail();

            scroller.fling(scrollX.get(), // x position
                    scrollY.get(), // y position
                    (int) -(ACCELERATION_X * velocityX), // x velocity.
                    (int) -(ACCELERATION_Y * velocityY), // y velocity.
                    hardLeft, hardRight, // left and right scroll bounds
                    hardTop, hardBottom); // top and bottom scroll bounds
            setFinalPosition(null);
            // Only at base scale is the owner told where the fling will stop, in unflipped
            // coordinates.
            if (scale == 1.0) {
                Point start;
                Point end;
                if (readingDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
                    start = new Point(scrollX.get() * -1, scrollY.get());
                    end = new Point(scroller.getFinalX() * -1, scroller.getFinalY());
                } else {
                    start = new Point(scrollX.get(), scrollY.get());
                    end = new Point(scroller.getFinalX(), scroller.getFinalY());
                }
                if (gestureCallback != null) {
                    gestureCallback.onFlingStart(start, end);
                }
            }
            // Any earlier fling is stopped and its listeners are dropped before this one's are
            // attached.
            flingAnimator.cancel();
            flingAnimator.removeAllUpdateListeners();
            flingAnimator.removeAllListeners();
            flingCancelled = false;
            // The scroller, not this duration, normally decides when the fling stops.
            flingAnimator.setDuration(60000);   // limit the fling to 1 min ...
            ValueAnimator.setFrameDelay(16);
            flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!hasScroller()) {
                        flingAnimator.cancel();
                    } else if (scroller.scroller.isFinished() && !flingCancelled){
                        flingAnimator.cancel();
                        DebugLog.debugDetail();
                    } else if (!scrollEnabled.get()) {
                        flingAnimator.cancel();
                    } else {
                        // False means the fling is over; this frame still applies the last
                        // position below.
                        boolean cont = scroller.computeScroll();
                        if (!cont)
                        {
                            flingAnimator.cancel();
                            if (gestureCallback != null) {
                                gestureCallback.onAnimationDone();
                            }
                        }
                        int oldScrollX  = scrollX.get();
                        int oldScrollY  = scrollY.get();
                        animatedX = scroller.getCurrentX(!atEdge);
                        animatedY = scroller.getCurrentY(atEdge ? false : true);
                        // Moves and notifies only when the integer position changed.
                        if ( oldScrollX != (int)animatedX || oldScrollY != (int)animatedY ){
                            int nScrollX = (int)animatedX;
                            int nScrollY = (int)animatedY;
                            // With isAnimation true, an atEdge state cancels this animator inside
                            // updateScrollPosition and notifies settling in scroll mode.
                            if ( updateScrollPosition(nScrollX, nScrollY, true) ){
                                notifyPositionChanged();
                            }
                            if (scroller.scroller.isFinished() && !flingCancelled){
                                flingAnimator.cancel();
                                if (atEdge) {
                                    notifyAnimationEnd();
                                }
                                DebugLog.debugDetail();
                            }
                        }

                    }
                }
            });
            DebugLog.debugDetail();
            flingAnimator.start();
        } else {
            new StringBuilder().append(logTag).append(":onFlingPageScroll()");
            DebugLog.debugDetail();

            if (!scrollEnabled.get()) {
                return false;
            } else if (!hasScroller()) {
                return false;
            }
            settled.set(false);
            int hardLeft = (int)(pageBounds.left * scale);
            int hardRight = (int)(pageBounds.right * scale);
            int hardTop = (int)(pageBounds.top * scale);
            int hardBottom = (int)(pageBounds.bottom * scale);
            int frameWidth = pageLayout.width;
            int frameHeight = pageLayout.height;
            hardRight = (int)(hardRight + (frameWidth * scale - frameWidth));
            hardBottom = (int)(hardBottom + (frameHeight * scale - frameHeight));
            // When fixedBounds is non-null, its values replace the computed limits outright,
            // already in scaled pixels.
            if (fixedBounds != null) {
                hardLeft = fixedBounds.left;
                hardTop = fixedBounds.top;
                hardRight = fixedBounds.right;
                hardBottom = fixedBounds.bottom;
            }

            // The fling begins at the edge when the current position is already outside the limits
            // on the reading axis. Vertical example: scrollY 3100 with hardBottom 3000 sets
            // atEdge, so the first frame's updateScrollPosition cancels the animator and the
            // cancel listener reports the end.
            if (!isScrollMode()) {
                if (isVertical()) {
                    if (scrollY.get() >= hardTop && scrollY.get() <= hardBottom) {
                        atEdge = false;
                    } else {
                        atEdge = true;
                    }
                } else {
                    if (scrollX.get() >= hardLeft && scrollX.get() <= hardRight) {
                        atEdge = false;
                    } else {
                        atEdge = true;
                    }
                }
            }

            scroller.fling(scrollX.get(), // x position
                    scrollY.get(), // y position
                    (int)-(ACCELERATION_X * velocityX), // x velocity.
                    (int)-(ACCELERATION_Y * velocityY), // y velocity.
                    hardLeft, hardRight, // left and right scroll bounds
                    hardTop, hardBottom); // top and bottom scroll bounds

            flingAnimator.cancel();
            flingAnimator.removeAllUpdateListeners();

            // Floors the duration at 100 ms: 50 becomes 100, while 250 stays 250.
            if (animationDuration < 100) {
                flingAnimator.setDuration(100);
            } else {
                flingAnimator.setDuration(animationDuration);
            }
            ValueAnimator.setFrameDelay(16);
            flingAnimator.removeAllListeners();

            // Cleared at each start; a cancel sets it so the onAnimationEnd that follows a cancel
            // doesn't report the end a second time.
            flingCancelled = false;
            flingAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    settled.set(false);
                    if (!flingCancelled) {
                        notifyAnimationEnd();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    settled.set(false);
                    notifyAnimationEnd();
                    flingCancelled = true;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (!hasScroller()) {
                        flingAnimator.cancel();
                    } else if (scroller.scroller.isFinished()) {
                        flingAnimator.cancel();
                        if (gestureCallback != null) {
                            gestureCallback.onAnimationDone();
                        }
                        DebugLog.debugDetail();
                    } else if (!scrollEnabled.get()) {
                        flingAnimator.cancel();
                    } else {
                        // Advances the inner scroller directly rather than through computeScroll,
                        // then reads whether it is done.
                        scroller.scroller.computeScrollOffset();
                        boolean cont = !scroller.scroller.isFinished();
                        {
                            int oldScrollX  = scrollX.get();
                            int oldScrollY  = scrollY.get();
                            animatedX = scroller.getCurrentX(!atEdge);
                            animatedY = scroller.getCurrentY(atEdge ? false : true);
                            if ( oldScrollX != (int)animatedX || oldScrollY != (int)animatedY ){
                                final int nScrollX = (int) animatedX;
                                final int nScrollY = (int) animatedY;
                                // A zero animationDuration moves silently, without position
                                // notifications.
                                if (updateScrollPosition(nScrollX, nScrollY, true) && animationDuration > 0) {
                                    notifyPositionChanged();
                                }
                            }
                        }
                        // The last position is applied before cancelling, so the final frame isn't
                        // lost.
                        if (!cont)
                        {
                            flingAnimator.cancel();
                        }
                    }
                }
            });

            DebugLog.debugDetail();
            flingAnimator.start();
        }
        return true;
    }

    final boolean hasScroller(){
        return this.scroller != null;
    }

    /**
     * Set only by the page-mode cancel listener and cleared at each fling start.
     */
    boolean flingCancelled = false;

    /**
     * <p>シングルタップイベントが発生した際に呼び出されます。</p>
     * <p>スクロールモードでフリック中の場合はアニメーションを停止し、
     * タップ位置を {@link GestureCallback#onSingleTap(PointF)} に通知します。</p>
     *
     * @param e {@link MotionEvent MotionEvent インスタンス}
     * @return 親クラスメソッドの戻り値
     */
    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        new StringBuilder().append(logTag).append(":onSingleTapUp()");
        DebugLog.debugDetail();
        // Only a running scroll-mode fling is interrupted here; a page-mode fling keeps running.
        if (flingAnimator.isStarted() && isScrollMode()) {
            notifyTouch(e);
            stopAnimation();
        }
        // Raw screen coordinates, not relative to the view.
        PointF singleTapPoint = new PointF(e.getRawX(), e.getRawY());
        if (gestureCallback != null) {
            gestureCallback.onSingleTap(singleTapPoint);
        }
        return super.onSingleTapConfirmed(e);
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        // Raw screen coordinates, as for single taps.
        PointF doubleTapPoint = new PointF(e.getRawX(), e.getRawY());
        if (gestureCallback != null) {
            gestureCallback.onDoubleTapAt(doubleTapPoint);
        }
        return super.onDoubleTap(e);
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Any running scroller or animateTo is stopped so the drag takes over.
        stopAnimation();
        if (!scrollEnabled.get()) {
            // The event is still consumed while scrolling is disabled.
            return true;
        }
        if (isAxisLocked()) {
            scrollLock.lockAxis(distanceX, distanceY);
            distanceX = scrollLock.constrainX(distanceX);
            distanceY = scrollLock.constrainY(distanceY);
        }


        int nScrollX = scrollX.get();
        int nScrollY = scrollY.get();

        // Vertical example: pageBounds.bottom 3000, scale 1, viewport 800 give an end limit of
        // 2200; with atEdgeSwipe set, dragging further (distanceY > 0) at scrollY 2200 or beyond
        // sets atEdge, and any position above 2200 clears it.
        if (isVertical()) {
            if (atEdgeSwipe && distanceY > 0 && nScrollY >= (int)(pageBounds.bottom * scale) - pageLayout.height) {
                atEdge = true;
            } else if (nScrollY < (int)(pageBounds.bottom * scale) - pageLayout.height) {
                atEdge = false;
            }
        } else if ( readingDirection == PageProgressionDirection.RIGHT_TO_LEFT ) {
            // In negated right-to-left coordinates the end limit is the left bound plus the
            // viewport width, and moving further means distanceX < 0.
            if (atEdgeSwipe && distanceX < 0 && nScrollX <= (int)(pageBounds.left * scale) + pageLayout.width) {
                atEdge = true;
            } else if (nScrollX > (int)(pageBounds.left * scale) + pageLayout.width) {
                atEdge = false;
            }
        } else {
            if (atEdgeSwipe && distanceX > 0 && nScrollX >= (int)(pageBounds.right * scale) - pageLayout.width) {
                atEdge = true;
            } else if (nScrollX < (int)(pageBounds.right * scale) - pageLayout.width) {
                atEdge = false;
            }
        }

        // Compound assignment truncates toward zero, so a 0.7 px drag from 100 stays at 100.
        nScrollX += distanceX;
        nScrollY += distanceY;

        // settled becomes true only when the position actually moved.
        if(updateScrollPosition(nScrollX, nScrollY, false)) {
            settled.set(true);
            notifyPositionChanged();
        }
        return true;
    }

    /**
     * <p>ダウンイベントが発生した際に呼び出されます。</p>
     * <p>スクロールモードでフリック中の場合はアニメーションを停止します。</p>
     *
     * @param e {@link MotionEvent MotionEvent インスタンス}
     * @return 親クラスメソッドの戻り値
     */
    @Override
    public final boolean onDown(MotionEvent e) {
        new StringBuilder().append(logTag).append(":onDown()");
        DebugLog.debugDetail();
        // Touching down stops a running scroll-mode fling before tap or scroll detection runs.
        if (flingAnimator.isStarted() && isScrollMode()) {
            notifyTouch(e);
            stopAnimation();
        }
        return super.onDown(e);
    }

    /**
     * 指定したスクロール位置に移動します。
     * @param nScrollX
     * @param nScrollY
     * @return スクロールの設定を行った場合は true 、スクロールを行わなかった場合は false を返す。
     */
    public final boolean updateScrollPosition(int nScrollX, int nScrollY, boolean isAnimation) {
        // Clamps a requested scaled position, stores it and publishes the unscaled copy; it
        // returns true only if either axis changed. The four locals are scaled page limits.
        final int minX = (int)(pageBounds.left * scale);
        final int maxX = (int)(pageBounds.right * scale);
        final int minY = (int)(pageBounds.top * scale);
        final int maxY = (int)(pageBounds.bottom * scale);

        final int frameWidth = pageLayout.width;
        final int frameHeight = pageLayout.height;
        int oldX = scrollX.get();
        int oldY = scrollY.get();

        // Checked before any clamping, so once atEdge is set no animated step moves the view.
        if (atEdge && isAnimation) {
            flingAnimator.cancel();
            if (scrollMode.equals(PageView.AnimationType.SCROLL)) notifyAnimationEnd();
            return false;
        }

        if (!isVertical()) {
            if (readingDirection == PageProgressionDirection.RIGHT_TO_LEFT) {   // Right to Left
                // Right-to-left positions are negated, so the end limit is minX + frameWidth: with
                // minX -2000 and frameWidth 800 it is -1200, and once atEdge and atEdgeSwipe are
                // both set the request may go as low as -1999.
                if (nScrollX < minX + frameWidth) {
                    if (!atEdge)
                        nScrollX = minX + frameWidth;
                    if (atEdgeSwipe && nScrollX <= (minX + frameWidth) - (frameWidth - 1)) {
                        nScrollX = (minX + frameWidth) - (frameWidth - 1);
                    }
                    // Records the overshoot for onScroll's atEdge decision on the next drag.
                    atEdgeSwipe = true;
                } else {
                    atEdgeSwipe = false;
                }
                if (nScrollX > maxX) {
                    nScrollX = maxX;
                }
            } else {                                                            // Left to Right
                // Example: maxX 2000 and frameWidth 800 give an end limit of 1200; once atEdge is
                // set the position may pass it, and with atEdgeSwipe already set it stops at 1999,
                // one pixel short of a full viewport beyond.
                if (nScrollX > maxX - frameWidth) {
                    if (!atEdge)
                        nScrollX = maxX - frameWidth;
                    if (atEdgeSwipe && nScrollX >= (maxX - frameWidth) + (frameWidth - 1)) {
                        nScrollX = (maxX - frameWidth) + (frameWidth - 1);
                    }
                    atEdgeSwipe = true;
                } else {
                    atEdgeSwipe = false;
                }
                if (nScrollX < minX) {
                    nScrollX = minX;
                }
            }
        } else {
            // In vertical mode x is clamped on both sides, with no overshoot.
            if (nScrollX < minX) {   // vertical
                nScrollX = minX;
            }
            if (nScrollX > maxX - frameWidth) {
                nScrollX = maxX - frameWidth;
            }
        }

        // y always clamps at the top; at the bottom it may overshoot only in vertical mode with
        // atEdge, and only vertical mode updates atEdgeSwipe from y.
        if (nScrollY < minY) {
            nScrollY = minY;
        }
        if (nScrollY > maxY - frameHeight) {
            if(!atEdge || !isVertical()) nScrollY = maxY - frameHeight;
            if(atEdgeSwipe && nScrollY >= maxY - frameHeight + (frameHeight - 1)) {
                nScrollY = maxY - frameHeight + (frameHeight - 1);
            }
            if ( isVertical())atEdgeSwipe = true;
        } else {
            if ( isVertical())atEdgeSwipe = false;
        }

        // Nothing is stored or refreshed when the clamped result equals the current position.
        if (oldX != nScrollX || oldY != nScrollY) {
            scrollX.set(nScrollX);
            scrollY.set(nScrollY);
            int realScrollX;
            if (readingDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
                realScrollX = nScrollX * -1;
            } else {
                realScrollX = nScrollX;
            }

            // Published unscaled and unflipped: nScrollX -500 at scale 2 in right-to-left gives x
            // 250.
            scrollPosition.x.set((int) (realScrollX / scale));
            scrollPosition.y.set((int) (nScrollY / scale));
            // The bounds depend on the current position, so they are refreshed after every move.
            updateScrollBounds();
            return true;
        }
        return false;
    }

    public final boolean isScrollMode() {
        // Only AnimationType.SCROLL counts; a null scrollMode throws from the switch.
        switch(scrollMode) {
            case SCROLL:
                return true;
            default:
                return false;
        }
    }

    public final boolean isVertical() {
        switch(pageEvent) {
            case VERTICAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * {@link RectF} のインスタンスを生成して返します。
     * @return 表示範囲。{@link #pageLayout} が未設定の場合は null
     */
    public final RectF getPageRect() {
        // Unscaled visible area: scrollX 500, scrollY 200, scale 2 and viewport 800x1200 give
        // (250, 100, 650, 700).
        RectF pageRect = null;
        if(pageLayout != null) {
            int left = getScaledX();
            int width = (int)(pageLayout.width / scale);
            int top = getScaledY();
            int height = (int)(pageLayout.height / scale);

            pageRect = new RectF(left, top, left + width, top + height);
        }
        return pageRect;
    }

    /**
     * A null pos or scroller is ignored; for right-to-left horizontal, x is negated in the
     * caller's Point itself before it becomes the scroller's final target.
     */
    public final void setFinalPosition(Point pos) {
        if ( this.scroller == null )
        {
            return;
        }
        if ( pos == null )  {return;}
        if (readingDirection == PageProgressionDirection.RIGHT_TO_LEFT && !isVertical()) {
            pos.x *= -1;
        }
        scroller.scroller.setFinalX(pos.x);
        scroller.scroller.setFinalY(pos.y);
    }

    private boolean isAxisLocked() {
        // Locks only when zoomed in. Vertical stays free when it has vertical slack and
        // boundaryEnabled is false, or has no horizontal slack; horizontal mirrors this. Example:
        // vertical, scale 2, boundaryEnabled false, minY < maxY returns false.
        if(scale > 1.0f) {
            boolean vertical = isVertical();
            if (vertical && !boundaryEnabled && hasVerticalRange()) {
                return false;
            } else if (vertical && !hasHorizontalRange()) {
                return false;
            } else if (!vertical && !hasVerticalRange()) {
                return false;
            } else if (!vertical && !boundaryEnabled && hasHorizontalRange()) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean hasHorizontalRange() {
        // True exactly when the last computed weight was nonzero, positive or negative.
        return (minX < maxX);
    }

    private boolean hasVerticalRange() {
        return (minY < maxY);
    }

    public final void updateScrollBounds() {
        // weight is the scaled page extent minus the absolute scroll and the viewport: width 1000,
        // scale 2, scrollX 700, viewport 800 give 500, so minX 0 and maxX 500. Absolute values
        // make negated right-to-left positions count the same.
        float weight = (pageBounds.width() * scale) - Math.abs(scrollX.get()) - pageLayout.width;
        // A weight of exactly -1 is treated as no slack.
        if (weight == -1) weight = 0.f;
        minX = Math.min(0, weight);
        maxX = Math.max(0, weight);
        weight = (pageBounds.height() * scale) - Math.abs(scrollY.get()) - pageLayout.height;
        if (weight == -1) weight = 0.f;
        minY = Math.min(0, weight);
        maxY = Math.max(0, weight);
    }
}

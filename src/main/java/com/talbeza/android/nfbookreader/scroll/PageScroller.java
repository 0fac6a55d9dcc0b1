/*
 * Keeps one page's scroll offset inside bounds derived from the view size and the scaled content
 * size, and reports each change through the listener. Horizontal moves may run past an edge. When
 * the listener has a page on that side, it is told the neighbour appears and later disappears,
 * with at most one neighbour shown at a time. Turning a page jumps to the opposite edge and
 * brackets the move with start and finished scroll states. The bounds are stored, so updateBounds
 * must run after pageSize or scaledSize changes.
 */
package com.talbeza.android.nfbookreader.scroll;

import android.content.Context;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.FloatSize;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Step;

/**
 * 1ページ分のスクロール位置とその範囲を管理するクラス。
 * ページの端を越えたスクロール（スナップ）と、隣のページへの切り替えを扱う。
 */
public final class PageScroller {
    /** スクロールの結果を受け取るリスナ */
    public interface PageListener {
        /**
         * When this returns false, no neighbour is announced on that side and turnPage does
         * nothing.
         */
        boolean hasPage(Step offset);
        RectF getPageRect(Step offset);
        void onPositionChanged();
        void setInteracting(boolean val);
        void onPageAppear(Step offset);
        void onPageDisappear(Step offset);
        void onOffsetChanged();
        void onScrollStateChanged(PageView.ScrollState event);
    }

    public final PageListener callback;
    final FlingScroller flingScroller;
    final ScrollAxisLock axisLock = new ScrollAxisLock();
    /** 表示領域の大きさ */
    public IntSize pageSize = new IntSize(0, 0);
    /** 拡大後のコンテントの大きさ */
    public FloatSize scaledSize = new FloatSize(0, 0);
    /**
     * Offsets into the scaled content; they go negative when the content is smaller than the view
     * and is centred.
     */
    public float scrollX, scrollY;
    public float minScrollX, maxScrollX, minScrollY, maxScrollY;
    /** true の間、横方向は端を snapLimit まで越えてスクロールでき、離すと端へ戻る */
    public boolean snapEnabled = true;
    public int snapLimit;
    /** ページの切り替えやスナップをアニメーションで行うかどうか */
    public boolean animate = true;
    public boolean flingEnabled = true;
    public boolean axisLockEnabled = true;
    /** 端からページ幅のこの割合を越えてスクロールすると、ページを切り替える */
    public float turnThreshold = 0.25f;
    /** 隣り合うページの間の空白の幅 */
    public float interpageSpace = 0;
    /** 端を越えて見えている隣のページ。無ければ null */
    private Step visibleNeighbor = null;

    public PageScroller(Context context, PageListener callback) {
        this.callback = callback;
        this.flingScroller = new FlingScroller(context);
        // 端を越えられる量の初期値は画面の幅
        this.snapLimit = context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 表示領域と拡大後の大きさからスクロールの範囲を決め直す。小さい軸は中央に置く。 */
    public final void updateBounds() {
        // Example: content 800 wide in a view 1000 wide gives dx = -200, so min and max X are both
        // -100 and the content sits centred with no range. Content 1500 wide gives 0 to 500.
        float dx = scaledSize.width - pageSize.width;
        float dy = scaledSize.height - pageSize.height;
        minScrollX = dx < 0 ? dx / 2 : 0;
        maxScrollX = dx < 0 ? dx / 2 : dx;
        minScrollY = dy < 0 ? dy / 2 : 0;
        maxScrollY = dy < 0 ? dy / 2 : dy;
        // Skipped while a fling runs; computeScroll then moves the position through the same
        // setters.
        if (!isAnimating()) {
            // clampX drops any overshoot, so a neighbour shown past the edge is reported gone
            // here.
            setScrollX(clampX(scrollX));
            setScrollY(clampY(scrollY));
        }
    }

    public final boolean hasHorizontalRange() {
        // False when the content fits the view on this axis, since min and max are then equal.
        return maxScrollX > minScrollX;
    }

    public final boolean hasVerticalRange() {
        return maxScrollY > minScrollY;
    }

    public final float clampX(float x) {
        return Math.max(minScrollX, Math.min(maxScrollX, x));
    }

    public final float clampY(float y) {
        return Math.max(minScrollY, Math.min(maxScrollY, y));
    }

    public final boolean isAxisLockEnabled() {
        return axisLockEnabled;
    }

    /** フリング中なら true */
    public final boolean isAnimating() {
        return !flingScroller.scroller.isFinished();
    }

    /** true でフリングを止める。false ではフリングを続け、その状態をリスナに伝える。 */
    public final void setInteracting(boolean val) {
        if (val) {
            flingScroller.stop();
        }
        callback.setInteracting(val);
    }

    /** 横位置を設定する。snapEnabled の間は端を snapLimit まで越えられる。 */
    public final void setScrollX(float x) {
        // Example: bounds 0 to 500 and snapLimit 1080 accept X from -1080 to 1580; with
        // snapEnabled false the range is just 0 to 500.
        int limit = snapEnabled ? snapLimit : 0;
        x = Math.max(minScrollX - limit, Math.min(maxScrollX + limit, x));
        // An unchanged X returns early, so neither neighbour events nor onPositionChanged fire.
        if (x == scrollX) return;
        scrollX = x;
        Step neighbor = x < minScrollX ? Step.BACKWARD : x > maxScrollX ? Step.FORWARD : null;
        // Past an edge with no page there, the overshoot is kept but no neighbour is announced.
        if (neighbor != null && !callback.hasPage(neighbor)) {
            neighbor = null;
        }
        // Disappear is sent before appear, so a jump straight from one side's overshoot to the
        // other's reports the old neighbour gone first.
        if (neighbor != visibleNeighbor) {
            if (visibleNeighbor != null) callback.onPageDisappear(visibleNeighbor);
            visibleNeighbor = neighbor;
            if (neighbor != null) callback.onPageAppear(neighbor);
        }
        callback.onPositionChanged();
    }

    public final void setScrollY(float y) {
        // Vertical moves never overshoot; Y is always clamped.
        y = clampY(y);
        if (y == scrollY) return;
        scrollY = y;
        callback.onPositionChanged();
    }

    /** 位置を移す。どちらかの位置が変われば true */
    public final boolean scrollTo(float x, float y) {
        float oldX = scrollX, oldY = scrollY;
        setScrollX(x);
        setScrollY(y);
        return scrollX != oldX || scrollY != oldY;
    }

    /** 速度の向きから進む方向を返す。横の動きが無ければ null */
    public static Step directionOf(float velocityX, float velocityY) {
        // Null when X speed is zero or vertical speed is larger; equal magnitudes count as
        // horizontal. Example: (300, -100) gives FORWARD, (-50, 200) gives null.
        if (velocityX == 0 || Math.abs(velocityX) < Math.abs(velocityY)) return null;
        return velocityX > 0 ? Step.FORWARD : Step.BACKWARD;
    }

    /** 隣のページがあれば、その方向へ切り替えを知らせ、位置をページの反対の端に移す。 */
    public final boolean turnPage(Step step) {
        if (!callback.hasPage(step)) return false;
        if (visibleNeighbor != null) {
            callback.onPageDisappear(visibleNeighbor);
            visibleNeighbor = null;
        }
        // Assigned directly, so no clamp, early return or neighbour check applies. FORWARD lands
        // on the minimum edge of the new page, BACKWARD on the maximum.
        scrollX = step == Step.FORWARD ? minScrollX : maxScrollX;
        callback.onOffsetChanged();
        // Listeners see the start state, the position change and the finished state within this
        // one call.
        callback.onScrollStateChanged(step == Step.FORWARD
                ? PageView.ScrollState.SCROLL_START_TO_RIGHT : PageView.ScrollState.SCROLL_START_TO_LEFT);
        callback.onPositionChanged();
        callback.onScrollStateChanged(PageView.ScrollState.SCROLL_FINISHED);
        return true;
    }

    /** 端を越えていれば端に戻して true を返す。 */
    public final boolean snapBack() {
        float x = clampX(scrollX);
        // A position already within bounds is left alone and sends no finished state.
        if (x == scrollX) return false;
        setScrollX(x);
        callback.onScrollStateChanged(PageView.ScrollState.SCROLL_FINISHED);
        return true;
    }

    /** フリングを一段進める。続いていれば true */
    public final boolean computeScroll() {
        if (isAnimating()) {
            boolean running = flingScroller.computeScroll();
            // Fling positions go through the setters, so X may overshoot by snapLimit and show a
            // neighbour, while Y is clamped.
            setScrollX(flingScroller.getCurrentX(true));
            setScrollY(flingScroller.getCurrentY(true));
            // The finished state is sent on the step where the fling reports it has stopped.
            if (!running) callback.onScrollStateChanged(PageView.ScrollState.SCROLL_FINISHED);
            return running;
        }
        return false;
    }
}

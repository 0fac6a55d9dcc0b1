/*
 * Holds the zoom scale and drives scrolling through a ScrollController and its PageScroller.
 * zoomAt changes the scale around a point so that point stays fixed on screen, updating the scaled
 * scroll size before moving the offsets. fling clamps the scale, settles any drag, and then
 * chooses between turning a page, snapping back and a free inertial fling, in that order.
 * ScrollAdapter forwards ScrollController events to the ZoomListener and multiplies page
 * rectangles by the current scale, so the scroll layer works in scaled coordinates.
 */
package com.talbeza.android.nfbookreader.scroll;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.FloatSize;
import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Step;

/** ズーム・スクロールを管理するクラス。 */
public final class ZoomController {
    public float scale = 1.0f;
    /**
     * minScale..maxScale is the range enforced by clampScale; hardMinScale..hardMaxScale bound
     * only live pinching in TouchController.
     */
    public float minScale = 1.0f;
    public float maxScale = 4.0f;
    public float hardMinScale = 0.0f;
    public float hardMaxScale = Float.MAX_VALUE;
    public IntSize contentSize = new IntSize(0, 0);
    /**
     * When true, zooming keeps PageScroller snapping on at any scale; when false, snapping stays
     * on only at scale 1.
     */
    public boolean keepCentered = true;
    /** 拡大中にフリックでシートを切り替えるかどうか */
    public boolean sheetSwitchByFlingEnabled = true;
    public final ScrollController scroller;
    final ZoomListener callback;

    /** 数値をmin以上max以下の範囲に納める。 */
    static float clamp(float val, float min, float max) {
        // When min is greater than max, the result is min: min 5, max 3 and val 4 give Math.max(5,
        // 3) = 5.
        return Math.max(min, Math.min(max, val));
    }

    public ZoomController(Context context, ZoomListener callback) {
        this.callback = callback;
        this.scroller = new ScrollController(context, new ScrollAdapter());
    }

    /** 倍率とコンテントの大きさからスクロール領域の大きさを決める */
    final void updateScaledSize() {
        // The scroll area is the content scaled on both axes, so content of 800x1200 at scale 1.5
        // gives 1200x1800.
        FloatSize scaledSize = new FloatSize(scale * contentSize.width, scale * contentSize.height);
        PageScroller scroller = this.scroller.page;
        // PageScroller bounds are recomputed only on a real size change.
        if (!scaledSize.isSameAs(scroller.scaledSize)) {
            scroller.scaledSize = scaledSize;
            scroller.updateBounds();
        }
    }

    /** ページの中心を基準にズームする。 */
    public final void zoomToCenter(float val) {
        IntSize size = this.scroller.page.pageSize;
        float x = size.width * 0.5F;
        float y = size.height * 0.5F;
        zoomAt(val, new PointF(x, y));
    }

    /** 中心点を指定してズームする。 */
    public final void zoomAt(float newScale, PointF center) {
        // Rejects negative values and NaN, because NaN fails both comparisons.
        if (!(0 <= newScale && newScale <= Float.MAX_VALUE)) {
            throw new IllegalArgumentException();
        }
        // スクロールのアニメーション中は無視する
        if (!scroller.page.isAnimating()) {
            float x = this.scroller.offsetX + center.x;
            float y = this.scroller.offsetY + center.y;
            float oldScale = this.scale;
            this.scale = newScale;
            updateScaledSize();
            // keepCenteredまたは等倍のときはスナップを有効にする
            this.scroller.page.snapEnabled = this.keepCentered || newScale == 1.0F;
            // Keeps the content point under center fixed. With offset 100 and center 200 at scale
            // 1 the point is 300; zooming to 2 gives 600 - 200 = 400 as the new scroll.
            float factor = newScale / oldScale;
            this.scroller.page.setScrollX(x * factor - center.x);
            this.scroller.page.setScrollY(y * factor - center.y);
            callback.onScaleChanged(newScale);
        }
    }

    public final int getScaledWidth() {
        return Math.round(this.scroller.page.scaledSize.width);
    }

    public final int getPageWidth() {
        return Math.round(this.scroller.page.pageSize.width);
    }

    public final int getScaledHeight() {
        return Math.round(this.scroller.page.scaledSize.height);
    }

    public final int getScrollY() {
        return Math.round(this.scroller.offsetY);
    }

    public final int getPageHeight() {
        return Math.round(this.scroller.page.pageSize.height);
    }

    public final RectF getVisibleRect() {
        ScrollController scroller = this.scroller;
        RectF result = scroller.page.scaledSize.toRectF();
        // Shifts the whole scaled content rect by the negative offsets, so its top-left gives
        // where the content origin sits relative to the view.
        result.offset(-scroller.offsetX, -scroller.offsetY);
        return result;
    }

    public final void clampScale() {
        float oldScale = scale;
        // Zooms only when clamping changes the scale, and then always about the page center.
        float newScale = clamp(scale, minScale, maxScale);
        if (newScale != oldScale) {
            zoomToCenter(newScale);
        }
    }

    /** フリックを処理する。
     * @return アニメーション中で処理できなかった場合はfalse */
    public final boolean fling(float velocityX, float velocityY, boolean animate) {
        boolean flinging = false;
        // The scale is clamped and the drag settled first, so the bounds and offsets used below
        // reflect the final state.
        clampScale();
        ScrollController scroller = this.scroller;
        scroller.settle();
        PageScroller page = scroller.page;
        page.animate = animate;
        if (page.isAxisLockEnabled()) {
            page.axisLock.lockAxis(velocityX, velocityY);
            velocityX = page.axisLock.constrainX(velocityX);
            velocityY = page.axisLock.constrainY(velocityY);
        }
        // The axis lock is reset on every fling, whether or not it was used.
        page.axisLock.resetLock();
        // If an animation is already running, the fling is rejected and false is returned.
        if (page.isAnimating()) {
            return false;
        }
        // 速度の向きとスクロールの向きは逆になる
        float scrollVelocityX = -velocityX;
        float scrollVelocityY = -velocityY;
        Step step = PageScroller.directionOf(scrollVelocityX, scrollVelocityY);
        // With snapping on, a directional fling turns the page only when scrollX is already past
        // the scroll range on that side. While zoomed with sheetSwitchByFlingEnabled off, no turn
        // happens.
        if (step != null && page.snapEnabled) {
            boolean passed;
            if (!sheetSwitchByFlingEnabled && scale != 1.0F) {
                passed = false;
            } else {
                float scrollX = page.scrollX;
                switch (step) {
                case FORWARD:
                    passed = scrollX > page.maxScrollX;
                    break;
                case BACKWARD:
                    passed = scrollX < page.minScrollX;
                    break;
                default:
                    throw new AssertionError();
                }
            }
            if (!passed) {
                step = null;
            }
        } else {
            // 端からページ幅の一定割合を超えてスクロールしていればページを移動する
            float threshold = page.pageSize.width * page.turnThreshold;
            float scrollX = page.scrollX;
            if (scrollX < page.minScrollX - threshold) {
                step = Step.BACKWARD;
            } else if (scrollX > threshold + page.maxScrollX) {
                step = Step.FORWARD;
            } else {
                step = null;
            }
        }
        // A page turn is tried first when a step was chosen. If there was no step or the turn
        // failed, snapBack is tried, and only when that also fails can a free fling run.
        if ((step == null || !page.turnPage(step)) && !page.snapBack()) {
            if (page.flingEnabled) {
                page.setInteracting(true);
                int startX = Math.round(page.scrollX);
                int startY = Math.round(page.scrollY);
                int flingVelocityX = Math.round(scrollVelocityX);
                int flingVelocityY = Math.round(scrollVelocityY);
                int minX = Math.round(page.minScrollX);
                int maxX = Math.round(page.maxScrollX);
                int minY = Math.round(page.minScrollY);
                int maxY = Math.round(page.maxScrollY);
                // A rounded velocity of zero on both axes starts no fling, so 0.4 px/s counts as
                // zero.
                if (flingVelocityX != 0 || flingVelocityY != 0) {
                    // FlingScroller receives the scroll bounds as stop thresholds, while its
                    // Scroller runs unbounded.
                    page.flingScroller.fling(startX, startY, flingVelocityX, flingVelocityY,
                            minX, maxX, minY, maxY);
                    page.setInteracting(false);
                    flinging = true;
                }
            }
            // When no fling started, the callback gets interacting = page.animate, which is true
            // only for multi-pointer flings from TouchController.
            if (!flinging) {
                page.callback.setInteracting(page.animate);
            }
        }
        // Returns true whenever the fling was not rejected because of an animation, even if
        // nothing moved.
        return true;
    }

    /** スクロールのコールバックを中継するクラス */
    private final class ScrollAdapter implements ScrollController.ScrollListener {
        @Override
        public final void onOffsetChanged() {
            // Offset changes are reported upward as onScrollStopped.
            callback.onScrollStopped();
        }

        @Override
        public final void onScrollStateChanged(PageView.ScrollState event) {
            callback.onScrollStateChanged(event);
        }

        @Override
        public final void setAnimating(boolean val) {
            callback.setAnimating(val);
        }
        @Override
        public final void setInteracting(boolean val) {
            callback.setInteracting(val);
        }

        @Override
        public final boolean hasPage(Step offset) {
            return callback.hasPage(offset);
        }
        @Override
        public final RectF getPageRect(Step offset) {
            // The listener's rect is unscaled, so each edge is multiplied by the scale: left 100
            // at scale 2 becomes 200.
            RectF result = callback.getPageRect(offset);
            if (result != null) {
                float scale = ZoomController.this.scale;
                result.left *= scale;
                result.top *= scale;
                result.right *= scale;
                result.bottom *= scale;
            }
            return result;
        }
        @Override
        public final void onPageAppear(Step offset) {
            callback.onPageAppear(offset);
        }
        @Override
        public final void onPageDisappear(Step offset) {
            callback.onPageDisappear(offset);
        }
    }

    public interface ZoomListener {
        boolean hasPage(Step offset);
        void onPageAppear(Step offset);
        void onPageDisappear(Step offset);
        boolean canScale(float newScale);
        void onScaleChanged(float newScale);

        void onZoomStopped();
        void onScrollStopped();
        void onScrollStateChanged(PageView.ScrollState event);

        void setAnimating(boolean val);
        void setInteracting(boolean val);

        RectF getPageRect(Step offset);
    }
}

/*
 * Turns touch gestures on a page view into zoom and scroll operations, and converts between view
 * coordinates and a content space in which progression always runs horizontally. A GestureDetector
 * and a ScaleGestureDetector share one GestureAdapter; it maps event points and vectors through
 * inverseMatrix before driving the ZoomController and its PageScroller. updateMatrix builds matrix
 * from the progression direction, swapping axes for vertical and mirroring for right-to-left, and
 * pushes the matching page and content sizes down to PageScroller and ZoomController. ZoomAdapter
 * answers ZoomController's queries through the ViewListener and converts page rectangles into the
 * same content space.
 */
package com.talbeza.android.nfbookreader.scroll;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talbeza.android.nfbookreader.IntSize;
import com.talbeza.android.nfbookreader.PageProgressionDirection;
import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.ScaledRect;
import com.talbeza.android.nfbookreader.Step;
import com.talbeza.android.nfbookreader.render.GraphicsUtils;

/** ページめくりのビューの操作を管理するクラス。ズーム・スクロールの詳細は{@link ZoomController}・{@link ScrollController}
 * に移譲している。
 * <p>移動方向及び、右綴じの処理も担う。 */
public final class TouchController {
    public PageView.ScalingListener pageListener;
    public final ZoomController zoomController;
    public final GestureDetector gestureDetector;
    public final android.view.ScaleGestureDetector scaleDetector;
    private final ViewListener listener;
    /**
     * Inverse of matrix, recomputed at the end of updateMatrix. Every view-to-content mapping in
     * the adapters goes through it.
     */
    private final Matrix inverseMatrix = new Matrix();

    /** 縦横を入れ替える変換行列 */
    private static final Matrix flipMatrix;
    static {
        // Row-major 3x3 values that map (x, y) to (y, x); applying the matrix twice gives back the
        // original point.
        float[] m = new float[] {
                0.0F, 1.0F, 0.0F,
                1.0F, 0.0F, 0.0F,
                0.0F, 0.0F, 1.0F
        };
        Matrix matrix = new Matrix();
        matrix.setValues(m);
        flipMatrix = matrix;
    }

    /** コンテント座標からビュー座標への変換行列。{@link #inverseMatrix}はこの逆行列。 */
    public final Matrix matrix = new Matrix();
    public PageProgressionDirection direction = PageProgressionDirection.LEFT_TO_RIGHT;
    /**
     * Page size in view orientation. updateMatrix hands a flipped copy of it to PageScroller when
     * progression is vertical.
     */
    public IntSize pageSize = new IntSize(0, 0);
    /** 画像を描画するコンテントのサイズ。 */
    private IntSize contentSize = new IntSize(0, 0);

    public TouchController(Context context, ViewListener listener) {
        this.listener = listener;

        // ZoomAdapter is an inner class, so the ZoomController reaches this instance's listener,
        // direction and visible rect through it.
        zoomController = new ZoomController(context, new ZoomAdapter());

        // フリックやスクロールを検出するdetector。
        GestureAdapter gestureDetector = new GestureAdapter();
        // The same adapter object also serves as the scale listener, so drag and pinch handling
        // share this controller's state.
        this.gestureDetector = new GestureDetector(context, gestureDetector);
        // With long press disabled, holding a finger still never puts the detector into long-press
        // mode, which would stop later scroll callbacks.
        this.gestureDetector.setIsLongpressEnabled(false);

        // ピンチ真中の位置を取得して、ズームの処理を行う
        this.scaleDetector = new android.view.ScaleGestureDetector(context, gestureDetector);
    }

    /** 進行方向が縦方向かを判定する */
    public static boolean isForward(PageProgressionDirection direction) {
        // Returns true exactly for non-horizontal progression, the case in which updateMatrix and
        // getPageRect swap axes.
        return !direction.isHorizontal();
    }
    /** 紙芝居のスクロール進行方向の逆転を判断する */
    public static boolean isReversed(PageProgressionDirection direction) {
        // Only right-to-left mirrors the x axis. Any other value fails with AssertionError, so a
        // new direction needs a case here.
        switch (direction) {
        case LEFT_TO_RIGHT: return false;
        case RIGHT_TO_LEFT: return true;
        case TOP_TO_BOTTOM: return false;
        default: throw new AssertionError();
        }
    }
    /** 描画する画像コンテントのサイズを変更する。 */
    public final void setContentSize(IntSize size) {
        if (size == null) {
            throw new NullPointerException();
        }
        // Skips the rebuild when an equal size is set again.
        if (!size.isSameSize(this.contentSize)) {
            this.contentSize = size;
            updateMatrix();
        }
    }

    /** ページ等の方向の変換行列を更新する。 */
    public final void updateMatrix() {
        IntSize page = pageSize;
        IntSize content = contentSize;
        // For vertical progression, flipped copies of both sizes are used, matching the axis swap
        // applied to matrix below.
        if (isForward(direction)) {
            page = GraphicsUtils.copyFlipped(page);
            content = GraphicsUtils.copyFlipped(content);
        }
        PageScroller scroller = zoomController.scroller.page;
        if (page == null) {
            throw new NullPointerException();
        }
        // PageScroller bounds are recomputed only when the page size actually changes.
        if (!page.isSameSize(scroller.pageSize)) {
            scroller.pageSize = page;
            scroller.updateBounds();
        }
        ZoomController zoomController = this.zoomController;
        // The scaled scroll size is likewise recomputed only on a real content size change, and
        // that may in turn update PageScroller bounds.
        if (!content.isSameSize(zoomController.contentSize)) {
            zoomController.contentSize = content;
            zoomController.updateScaledSize();
        }

        if (isForward(direction)) {
            // 縦方向の場合は縦横を入れ替える
            matrix.set(flipMatrix);
        } else {
            matrix.reset();
        }
        // Mirrors about half of the page width stored just above, which gives x' = width - x; with
        // a width of 800, a point at x=100 maps to 700.
        if (isReversed(direction)) {
            // 左右反転
            float x = this.zoomController.scroller.page.pageSize.width * 0.5F;
            matrix.preScale(-1, 1, x, 0);
        }
        // Inverting last makes inverseMatrix match the final matrix. Without this step, touch
        // mapping would keep using the previous direction.
        matrix.invert(inverseMatrix);
        inverseMatrix.postTranslate(1, 0);
        inverseMatrix.postTranslate(-1, 0);
    }

    /** 現在の状態でスクロール可能な領域があるかどうかを返す */
    public final boolean canScroll() {
        PageScroller scroller = zoomController.scroller.page;
        // True when either axis of PageScroller has a range to scroll through.
        return scroller.hasHorizontalRange() || scroller.hasVerticalRange();
    }

    /** 方向の変換込みで、ビュー座標からコンテント座標に変換する */
    public final PointF toContentPoint(MotionEvent e) {
        // e.getX and e.getY are relative to the view, so the returned point is in content space
        // for the current direction.
        PointF result = new PointF(e.getX(), e.getY());
        mapPoint(result);
        return result;
    }

    /** 拡大表示中かどうかを表す */
    public final boolean isZoomed() {
        // The comparison is exact, so any scale other than exactly 1.0 counts as zoomed.
        return zoomController.scale != 1.0F;
    }

    /** 現在スクロール中かどうかを表す */
    public final boolean isScrolling() {
        return zoomController.scroller.page.isAnimating();
    }

    /** スクロールの停止を指定する。 */
    public final void stopScroll() {
        // Puts the PageScroller into the interacting state as the way to request a stop.
        zoomController.scroller.page.setInteracting(true);
    }

    /** 現在の横スクロール座標を取得する */
    public final int getOffsetX() {
        // Converts the content offset back to view orientation. For right-to-left, the offset is
        // measured from the other end: scaled width 1600, page width 800 and offset 200 give 1600
        // - 800 - 200 = 600.
        int x = Math.round(zoomController.scroller.offsetX);
        if (!isReversed(direction)) {
            // 進行方向によって四則演算の逆転が必要かどうかを場合わけ
            return x;
        } else {
            return zoomController.getScaledWidth() - zoomController.getPageWidth() - x;
        }
    }

    /** 変換前の座標を変換後の座標に変換する */
    public final void mapPoint(PointF p) {
        // Maps through a temporary array and overwrites p with the content-space point.
        float[] v = new float[] { p.x, p.y };
        inverseMatrix.mapPoints(v);
        p.set(v[0], v[1]);
    }

    /** 画面上に見える範囲のRectを取得する。 */
    public final RectF getVisibleRect() {
        // ZoomController's visible rect is in content space; matrix brings it into view
        // orientation. Only its top-left corner is kept, negated, and width and height come from
        // pageSize, so a mapped top-left of (-300, -50) becomes a page-sized rect at (300, 50).
        RectF result = zoomController.getVisibleRect();
        matrix.mapRect(result);
        float x = result.left;
        float y = result.top;
        IntSize pageSize = this.pageSize;
        {
            result.left = -x;
            result.top = -y;
            result.right = result.left + pageSize.width;
            result.bottom = result.top + pageSize.height;
        }
        return result;
    }

    /** スクロールを画像のサイズの範囲内に収める */
    public final void clampScroll() {
        ZoomController zoomController = this.zoomController;
        // Scale is clamped first because a scale change moves the scroll bounds that the clamps
        // below depend on.
        zoomController.clampScale();
        PageScroller scroller = zoomController.scroller.page;
        // The position is left untouched while PageScroller animates.
        if (!scroller.isAnimating()) {
            scroller.setScrollX(scroller.clampX(scroller.scrollX));
            scroller.setScrollY(scroller.clampY(scroller.scrollY));
        }
    }

    /** TouchEventをズームコントローラに通すためのリスナクラス */
    private final class GestureAdapter extends GestureDetector.SimpleOnGestureListener
            implements android.view.ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public final boolean onDown(MotionEvent e) {
            // 座標の変換
            toContentPoint(e);
            ScrollController scroller = zoomController.scroller;
            // Marks a drag, which makes ScrollController hold its offsets while snapping is off;
            // settle in ZoomController.fling clears the mark.
            scroller.dragging = true;
            PageScroller page = scroller.page;
            // Starts interaction only when no animation is running, so a touch during an animation
            // does not change the interacting state here.
            if (!page.isAnimating()) {
                page.setInteracting(true);
            }
            return false;
        }
        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // When scrolling is disabled, the event is not consumed and the position does not
            // change.
            if (!listener.isScrollEnabled()) {
                return false;
            }
            toContentPoint(e2);
            float[] v = new float[] { distanceX, distanceY };
            // mapVectors applies only the swap or mirror, not the translation. For right-to-left,
            // a view drag distance of +10 in x becomes -10 in content x; for vertical progression,
            // x and y trade places.
            inverseMatrix.mapVectors(v);

            if (pageListener != null) {
                new ScaledRect(zoomController.getVisibleRect(),
                        zoomController.scale, ScaledRect.ScaleMode.FIT_HEIGHT);
                PageView.ScalingListener listener = pageListener;
            }

            ZoomController zoomController = TouchController.this.zoomController;
            float dx = v[0];
            float dy = v[1];
            PageScroller scroller = zoomController.scroller.page;
            // Drag deltas are dropped while PageScroller animates, so the running animation is not
            // disturbed.
            if (scroller.isAnimating()) {
                return false;
            }
            scroller.setInteracting(true);
            if (scroller.isAxisLockEnabled()) {
                scroller.axisLock.lockAxis(dx, dy);
                dx = scroller.axisLock.constrainX(dx);
                dy = scroller.axisLock.constrainY(dy);
            }
            // Horizontal movement is always applied. Vertical movement is applied only when
            // PageScroller reports a vertical range, so content that fits vertically does not move
            // on y.
            scroller.setScrollX(dx + scroller.scrollX);
            if (scroller.hasVerticalRange()) {
                scroller.setScrollY(dy + scroller.scrollY);
            }
            // The SCROLLING state goes straight to PageScroller's callback on every accepted move.
            scroller.callback.onScrollStateChanged(PageView.ScrollState.SCROLLING);
            return true;
        }
        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // 座標の変換
            toContentPoint(e2);
            float[] v = new float[] { velocityX, velocityY };
            inverseMatrix.mapVectors(v);
            // More than one pointer at fling time sets animate. ZoomController stores it on
            // PageScroller and forwards it through setInteracting when no free fling starts.
            boolean animate = e2.getPointerCount() > 1;
            return zoomController.fling(v[0], v[1], animate);
        }

        @Override
        public final boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
            if (pageListener != null) {
                new ScaledRect(zoomController.getVisibleRect(),
                        zoomController.scale, ScaledRect.ScaleMode.FIT_WIDTH);
                PageView.ScalingListener listener = pageListener;
            }
            ZoomController zoomController = TouchController.this.zoomController;
            // The pinch begins only if the listener allows scaling at the current scale. Returning
            // false makes the detector ignore the rest of this pinch.
            return zoomController.callback.canScale(zoomController.scale);
        }
        @Override
        public final boolean onScale(android.view.ScaleGestureDetector detector) {
            // Even with scaling disabled the method returns true, so the detector treats the
            // factor as consumed and each later factor is measured from this event.
            if (listener.isScaleEnabled()) {
                float change = detector.getScaleFactor();
                PointF center = new PointF(detector.getFocusX(), detector.getFocusY());
                // The pinch focus is mapped to content space so that zoomAt keeps that content
                // point under the fingers.
                mapPoint(center);

                ZoomController zoomController = TouchController.this.zoomController;
                // The new scale is relative to the current one: scale 2.0 and factor 1.1 give 2.2.
                // It is then held only to the hard limits; clampScroll and fling pull it back into
                // minScale..maxScale later.
                float val = zoomController.scale * change;
                val = ZoomController.clamp(val, zoomController.hardMinScale, zoomController.hardMaxScale);
                zoomController.zoomAt(val, center);

                if (pageListener != null) {
                    new ScaledRect(zoomController.getVisibleRect(),
                            zoomController.scale, ScaledRect.ScaleMode.FIT_WIDTH);
                    PageView.ScalingListener listener = pageListener;
                }
            }
            return true;
        }
        @Override
        public final void onScaleEnd(android.view.ScaleGestureDetector detector) {
            // The end of a pinch always reports onZoomStopped, whether or not onScale changed
            // anything.
            zoomController.callback.onZoomStopped();
            if (pageListener != null) {
                new ScaledRect(zoomController.getVisibleRect(),
                        zoomController.scale, ScaledRect.ScaleMode.FIT_WIDTH);
                PageView.ScalingListener listener = pageListener;
            }
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps pass raw screen coordinates rather than the content-space mapping used for
            // drags.
            listener.onSingleTap(new PointF(e.getRawX(), e.getRawY()));
            return true;
        }
        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            listener.onDoubleTap(new PointF(e.getRawX(), e.getRawY()));
            return true;
        }
    }

    /** ZoomControllerにViewに関連する問い合わせを行うためのリスナクラス */
    private final class ZoomAdapter implements ZoomController.ZoomListener {

        @Override
        public final boolean hasPage(Step step) {
            return listener.hasPage(step);
        }

        @Override
        public final RectF getPageRect(Step step) {
            // Viewの真中座標を再計算して変換
            RectF visibleRect = TouchController.this.getVisibleRect();
            int x = Math.round(visibleRect.centerX());
            int y = Math.round(visibleRect.centerY());
            Rect r = listener.findPageRect(step, x, y);
            RectF result = r == null ? null : new RectF(r);
            if (result != null) {
                TouchController thiz = TouchController.this;
                // The listener's rect is in view orientation. For vertical progression its axes
                // are swapped, so (left 10, top 20, right 30, bottom 40) becomes (20, 10, 40, 30).
                if (isForward(thiz.direction)) {
                    result.set(result.top, result.left, result.bottom, result.right);
                }
                // For right-to-left, the rect is mirrored across the content width: with a width
                // of 1000, left 100 and right 300 become left 700 and right 900.
                if (isReversed(thiz.direction)) {
                    int w = thiz.zoomController.contentSize.width;
                    float right = w - result.left;
                    result.left = w - result.right;
                    result.right = right;
                }
            }
            return result;
        }

        @Override
        public final void onPageAppear(Step step) {
            listener.onPageAppear(step);
        }

        @Override
        public final void onPageDisappear(Step step) {
            listener.onPageDisappear(step);
        }

        @Override
        public final boolean canScale(float scale) {
            return listener.canScale(scale);
        }

        @Override
        public final void onScaleChanged(float newScale) {
            listener.onScaleChanged(newScale);
        }

        @Override
        public final void onZoomStopped() {
            listener.onZoomStopped();
        }

        @Override
        public final void onScrollStopped() {
            listener.onScrollStopped();
        }

        @Override
        public final void setInteracting(boolean val) {
            listener.setInteracting(val);
        }
        @Override
        public final void setAnimating(boolean val) {
            listener.setAnimating(val);
        }
        @Override
        public final void onScrollStateChanged(PageView.ScrollState event) {
            listener.onScrollStateChanged(event);
        }
    }

    /** Viewのページ親リスナクラス */
    public interface ViewListener {
        void setInteracting(boolean val);
        void setAnimating(boolean val);

        boolean isScrollEnabled();
        boolean isScaleEnabled();

        Rect findPageRect(Step step, int x, int y);
        boolean hasPage(Step step);
        void onPageAppear(Step step);
        void onPageDisappear(Step step);

        boolean canScale(float newScale);
        void onScaleChanged(float newScale);
        void onZoomStopped();

        void onScrollStopped();
        void onScrollStateChanged(PageView.ScrollState event);

        void onSingleTap(PointF v);
        void onDoubleTap(PointF v);
    }
}

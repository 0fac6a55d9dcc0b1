/*
 * Sits between a PageScroller and an outer ScrollListener. It builds the PageScroller with an
 * inner adapter that forwards page queries and events to the listener, and it mirrors
 * PageScroller's scroll position into offsetX and offsetY. On each position change from
 * PageScroller, updatePosition copies the position unless snapping is off and a drag is in
 * progress, and its result tells the listener whether it is animating. Code outside this class
 * sets the dragging flag when a touch begins; settle clears it and then copies any pending
 * position.
 */
package com.talbeza.android.nfbookreader.scroll;

import android.content.Context;
import android.graphics.RectF;

import com.talbeza.android.nfbookreader.PageView;
import com.talbeza.android.nfbookreader.Step;

/** 二次元スクロール（パン）操作を管理するクラス。 */
public final class ScrollController {
    /** ユーザー操作の結果から画面移動の処理を担う。 */
    public final PageScroller page;
    final ScrollListener callback;
    /**
     * Last position taken from PageScroller. Readers such as ZoomController's zoom and
     * visible-rect code use these fields rather than the live scroller values.
     */
    public float offsetX;
    public float offsetY;
    public boolean snapToPage = true;
    boolean dragging = false;
    /**
     * Holds the snap limit to restore when snapToPage is turned back on. It starts as
     * PageScroller's initial snapLimit.
     */
    public int scrollLimit;
    /** ページ切り替えのスライドにかける時間(ms) */
    public int slideAnimationDuration = 250;
    /** スクロールをアニメーションで行うかどうか */
    public boolean scrollAnimationEnabled = true;

    /** このクラスを使うために必要な値の設定を行う。 */
    public ScrollController(Context context, ScrollListener callback) {
        this.callback = callback;
        this.page = new PageScroller(context, new PageAdapter());
        // スナップの上限の初期値を保持する
        this.scrollLimit = this.page.snapLimit;
    }

    /** snapToPageに応じてスナップの上限を設定する */
    public final void updateScrollLimit() {
        // Must be called after changing snapToPage or scrollLimit, because neither field pushes
        // its value to the PageScroller on its own.
        this.page.snapLimit = this.snapToPage ? this.scrollLimit : 0;
    }

    /** スクロールを中継するクラス */
    private final class PageAdapter implements PageScroller.PageListener {
        @Override
        public final boolean hasPage(Step offset) {
            return callback.hasPage(offset);
        }
        @Override
        public final RectF getPageRect(Step offset) {
            return callback.getPageRect(offset);
        }
        @Override
        public final void onPositionChanged() {
            boolean animating = ScrollController.this.updatePosition();
            // A position that was actually copied and differs is reported as animating true; an
            // unchanged or held-back position reports false.
            callback.setAnimating(animating);
        }
        @Override
        public final void setInteracting(boolean val) {
            callback.setInteracting(val);
        }
        @Override
        public final void onPageAppear(Step offset) {
            callback.onPageAppear(offset);
        }
        @Override
        public final void onPageDisappear(Step offset) {
            callback.onPageDisappear(offset);
        }
        @Override
        public final void onOffsetChanged() {
            callback.onOffsetChanged();
        }
        @Override
        public final void onScrollStateChanged(PageView.ScrollState event) {
            callback.onScrollStateChanged(event);
        }
    }

    /** スクロール位置を取り込み、位置が変わった場合はtrueを返す。 */
    final boolean updatePosition() {
        // snapToPageがfalseでドラッグ中の場合は位置を更新しない。
        boolean ready = this.snapToPage || !this.dragging;
        boolean change = false;
        if (ready) {
            float tempX = this.offsetX;
            float tempY = this.offsetY;
            this.offsetX = page.scrollX;
            this.offsetY = page.scrollY;
            // Compares with the values from before the copy, so calling this twice with no scroll
            // in between returns false the second time.
            if (tempX != this.offsetX || tempY != this.offsetY) {
                change = true;
            }
        }
        return change;
    }

    /** ドラッグ状態を解除し、スクロール位置を取り込む。 */
    public final void settle() {
        this.dragging = false;
        // With dragging now false, this always copies the latest position; the listener is told
        // only when the position actually moved.
        if (updatePosition()) {
            callback.setAnimating(true);
        }
    }

    public interface ScrollListener {
        boolean hasPage(Step offset);
        RectF getPageRect(Step offset);
        void setAnimating(boolean val);
        void setInteracting(boolean val);
        void onPageAppear(Step offset);
        void onPageDisappear(Step offset);
        void onOffsetChanged();
        void onScrollStateChanged(PageView.ScrollState event);
    }
}

/*
 * Wraps an android.widget.Scroller so that a fling runs over an unbounded range while a separate
 * bounds box acts as its stop threshold and as the clamp for positions read back. fling stores the
 * bounds and starts the Scroller with the widest int limits. The caller then calls computeScroll
 * on each frame; it advances the Scroller and force-finishes it once the current point lies on or
 * outside the box on both axes. The clamping readers depend on fling having been called first,
 * because until then all four bounds are zero.
 */
package com.talbeza.android.nfbookreader.scroll;

import android.content.Context;
import android.widget.Scroller;

/** Scrollerに、範囲外とみなす閾値を持たせるためのクラス。 */
public final class FlingScroller {
    final Scroller scroller;
    // 範囲外とみなす閾値
    int minX, maxX;
    int minY, maxY;

    public FlingScroller(Context context) {
        scroller = new Scroller(context);
    }

    /** スクロールを終了します。 */
    public final void stop() {
        scroller.forceFinished(true);
    }

    /** スクロール位置を更新する。
     * <p>{@link Scroller#computeScrollOffset}の代わりに使えるメソッド。
     * @return スクロールが終了していたらfalseを、途中ならtrueを返す。 */
    public final boolean computeScroll() {
        scroller.computeScrollOffset();
        float x = scroller.getCurrX();
        float y = scroller.getCurrY();
        // X・Yともに境界の内側にない場合はScrollerのスクロールをやめる
        if ((x <= minX || maxX <= x) && (y <= minY || maxY <= y)) {
            scroller.forceFinished(true);
        }
        // Reports whether the fling is still running after this frame, so a stop forced just above
        // already shows up as false.
        return !scroller.isFinished();
    }

    /** 現在のX座標を取得する。 */
    public final float getCurrentX(boolean clamp) {
        int currX = scroller.getCurrX();
        // With clamp false, the raw Scroller value is returned even when the fling has overshot
        // the stored bounds.
        if (clamp) {
            if (currX < minX) {
                return minX;
            } else if (currX > maxX) {
                return maxX;
            }
        }
        return currX;
    }

    /** 現在のY座標を取得する。 */
    public final float getCurrentY(boolean clamp) {
        int currY = scroller.getCurrY();
        if (clamp) {
            if (currY < minY) {
                return minY;
            } else if (currY > maxY) {
                return maxY;
            }
        }
        return currY;
    }

    /** 新しいスクロールのための準備を行う。 */
    public final void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY) {
        // パラメータのminX, maxXを保持する（Scrollerに渡す範囲の設定には使わない）
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        // The Scroller's own limits are never reached, so its physics never halts at the page
        // edges; the stored bounds take that role in computeScroll.
        scroller.fling(startX, startY, velocityX, velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** スクロールの最終X座標を、minX〜maxXの範囲に収めて返す。 */
    public final int getFinalX() {
        // Clamps like getCurrentX with clamp set, but reads the Scroller's predicted end point
        // instead of the current one.
        int currX = scroller.getFinalX();
        if (currX < minX) {
            return minX;
        } else if (currX > maxX) {
            return maxX;
        }
        return currX;
    }

    /** Yの同上。 */
    public final int getFinalY() {
        int currY = scroller.getFinalY();
        if (currY < minY) {
            return minY;
        } else if (currY > maxY) {
            return maxY;
        }
        return currY;
    }
}

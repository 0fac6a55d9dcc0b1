/*
 * Holds the left and right page Drawables together with the page and view sizes, centers each
 * Drawable in the page box, and makes it visible once allowed. The Drawable setters reset
 * layoutDone and re-run updateDrawables. setViewSize re-runs it but keeps layoutDone, so after a
 * Drawable has been shown, a size change repositions nothing until a Drawable setter is called
 * again. Visibility is gated by visibleEnabled combined with a per-side overflow test.
 */
package com.talbeza.android.nfbookreader.scroll;

import android.graphics.drawable.Drawable;

import com.talbeza.android.nfbookreader.IntSize;

import java.util.HashSet;
import java.util.Set;

/** ページ用の画像を保持するクラス。 */
public final class PageImage {
    public Drawable leftDrawable;
    public Drawable rightDrawable;
    public IntSize pageSize = new IntSize(0, 0);
    public IntSize viewSize = new IntSize(0, 0);
    public final Set<Object> pending = new HashSet<Object>();
    /** 画像の表示を許可するかを記録する */
    public boolean visibleEnabled = false;
    /** 画像を表示させたかを記録する */
    public boolean layoutDone = false;

    public PageImage() {
        pending.clear();
        pending.add(null);
        layoutDone = false;
    }

    /** 左ページの画像を変更する */
    public final void setLeftDrawable(Drawable dr) {
        layoutDone = false;
        this.leftDrawable = dr;
        updateDrawables();
    }

    /** 右ページの画像を変更する */
    public final void setRightDrawable(Drawable dr) {
        layoutDone = false;
        this.rightDrawable = dr;
        updateDrawables();
    }

    /** 画面サイズを変更する */
    public final void setViewSize(IntSize size) {
        if (size == null)
            throw new NullPointerException();
        viewSize = size;
        updateDrawables();
    }

    /** ビューの幅がページの幅を超えるかを判定する */
    public final boolean isOverflowingX() {
        // The comparison is strict, so a view exactly as wide as the page does not count as
        // overflowing.
        return viewSize.width > pageSize.width;
    }
    /** ビューの高さがページの高さを超えるかを判定する */
    public final boolean isOverflowingY() {
        return viewSize.height > pageSize.height;
    }

    /** 画像の調整用関数 */
    public final void updateDrawables() {
        // After a Drawable has been made visible, layout is skipped entirely until a setter clears
        // layoutDone.
        if (layoutDone) return;
        layoutDrawable(leftDrawable, isOverflowingX());
        layoutDrawable(rightDrawable, isOverflowingY());
    }

    /** 画像の位置を調整し、条件を満たせば表示させる関数 */
    private void layoutDrawable(Drawable dr, boolean cond) {
        // A null side is skipped, so it can never set layoutDone.
        if (dr == null) return;
        int pw = pageSize.width;
        int ph = pageSize.height;
        int dw = dr.getIntrinsicWidth();
        int dh = dr.getIntrinsicHeight();
        // A Drawable with a non-negative intrinsic size is centered: a 100x200 page and a 60x80
        // drawable give bounds (20,60)-(80,140). A negative size, which Drawable uses for no
        // intrinsic size, falls back to filling the whole page.
        if (0 <= dw && 0 <= dh) {
            int left = (pw - dw) / 2;
            int top = (ph - dh) / 2;
            dr.setBounds(left, top, left + dw, top + dh);
        } else {
            dr.setBounds(0, 0, pw, ph);
        }
        // layoutDone is set only when a Drawable is actually made visible, so updateDrawables
        // keeps laying out again until that happens.
        if (visibleEnabled && cond) {
            dr.setVisible(visibleEnabled && cond, true);
            layoutDone = true;
        }
    }

}

/*
 * Holds the horizontal and vertical scroll indicator drawables; each stays null until set, and
 * each setter just replaces its field.
 */
package com.talbeza.android.nfbookreader.scroll;

import android.graphics.drawable.Drawable;

/**
 * 横方向・縦方向のスクロール位置を示す表示を保持するクラス。
 */
public final class ScrollIndicators {
    public Drawable horizontal;
    public Drawable vertical;

    public final void setHorizontal(Drawable drawable) {
        horizontal = drawable;
    }

    public final void setVertical(Drawable drawable) {
        vertical = drawable;
    }
}

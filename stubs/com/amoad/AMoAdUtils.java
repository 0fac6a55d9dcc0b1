/*
 * Stand-in for the AMoAd ad SDK's internal AMoAdUtils (the SDK can't be had).
 */
package com.amoad;

import android.graphics.Rect;
import android.view.View;

final class AMoAdUtils {
    private AMoAdUtils() {
    }

    /** The share of the view's area that is on screen, from 0 to 1. */
    static float calcInViewRate(View view) {
        int area = view.getWidth() * view.getHeight();
        Rect visible = new Rect();
        if (area == 0 || !view.isShown() || !view.getGlobalVisibleRect(visible)) {
            return 0f;
        }
        return (float) (visible.width() * visible.height()) / area;
    }
}

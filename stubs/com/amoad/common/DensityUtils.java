/*
 * Stand-in for the AMoAd ad SDK's internal DensityUtils (the SDK can't be had).
 */
package com.amoad.common;

import android.content.Context;

public final class DensityUtils {
    private DensityUtils() {
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}

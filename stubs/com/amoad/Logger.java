/*
 * Stand-in for the AMoAd ad SDK's internal Logger (the SDK can't be had).
 */
package com.amoad;

import android.util.Log;

final class Logger {
    private Logger() {
    }

    static void w(String tag, Throwable e) {
        Log.w(tag, e);
    }
}

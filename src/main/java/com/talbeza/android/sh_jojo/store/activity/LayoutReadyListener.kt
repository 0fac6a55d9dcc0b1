/*
 * Global-layout listener that calls the activity's onLayoutReady only while the activity reports a
 * layout as pending; other layout passes do nothing.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.view.ViewTreeObserver

class LayoutReadyListener(val activity: StoreWebViewActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (activity.isLayoutPending) {
            activity.onLayoutReady()
        }
    }
}

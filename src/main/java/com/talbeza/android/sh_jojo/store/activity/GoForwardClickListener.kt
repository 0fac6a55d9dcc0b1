/*
 * Click handler that moves the main WebView forward one page.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.view.View

class GoForwardClickListener(val activity: StoreWebViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.webView.goForward()
        // After going forward, the forward button is disabled when the WebView reports no later
        // history.
        if (!activity.webView.canGoForward()) {
            activity.forwardButton.isEnabled = false
        }
    }
}

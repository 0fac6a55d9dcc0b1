/*
 * Click handler that moves the main WebView back one page.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.view.View

class GoBackClickListener(val activity: StoreWebViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.webView.goBack()
        // After going back, the back button is disabled when the WebView reports no earlier
        // history.
        if (!activity.webView.canGoBack()) {
            activity.backButton.isEnabled = false
        }
    }
}

/*
 * Click handler that reloads the page currently shown in the activity's main WebView.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.view.View

class ReloadClickListener(val activity: StoreWebViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // リロードを行う
        activity.webView.reload()
    }
}

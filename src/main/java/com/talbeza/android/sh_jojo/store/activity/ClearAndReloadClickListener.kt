/*
 * Click handler that clears the activity's web data and then reloads the store page, in that
 * order.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.view.View

class ClearAndReloadClickListener(val activity: StoreWebViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.clearWebData()
        activity.reloadStorePage()
    }
}

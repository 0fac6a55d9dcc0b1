/*
 * Reloads the activity's content for one fixed content ID, either when invoked as a function or
 * through retryLoad.
 */
package com.talbeza.android.sh_jojo.store.activity

// 再読み込みを行う
internal class TimedRetryAction(
        private val activity: StoreWebViewActivity,
        private val contentId: Long
) : () -> Unit {
    override fun invoke() {
        retryLoad()
    }

    fun retryLoad() {
        StoreWebViewActivity.reloadContent(activity, contentId)
    }
}

/*
 * Runnable that shows the mini store web view fragment for the given URL as a dialog, through the
 * activity's showDialogSafely helper.
 */
package com.talbeza.android.sh_jojo.store.activity

import com.talbeza.android.sh_jojo.common.util.showDialogSafely
import com.talbeza.android.sh_jojo.epub.EpubViewerActivity
import com.talbeza.android.sh_jojo.epub.ministore.MiniStoreWebViewFragment

class MiniStoreFragmentRunnable(val activity: StoreWebViewActivity, val url: String) : Runnable {
    override fun run() {
        //ミニストアフラグメント表示設定
        activity.showDialogSafely(
                MiniStoreWebViewFragment.newInstance(url),
                EpubViewerActivity.FragmentTag.MINI_STORE_WEB_VIEW.name)
    }
}

/*
 * Handles the store's bookshelf button: it first records a store analytics event labelled with the
 * activity's screen name, then opens the bookshelves screen from the given store activity.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.content.Intent
import android.view.View
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.sh_jojo.bookshelf.activity.BookshelvesActivity

class BookshelfClickListener(val activity: StoreWebViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        //Analytics設定：ボタンを押すと送信
        ReaderAnalytics.send(EventLog.Builder()
                .setScreenName(activity.label)
                .setCategory("ストア")
                .setAction("本棚")
                .build())

        // 本棚画面を開く
        val intentBookshelfListActivity = Intent(activity, BookshelvesActivity::class.java)
        // The screen is started for a result using the BOOKSHELF request code's rawValue, so the
        // activity's result handling must match that same value.
        activity.startActivityForResult(intentBookshelfListActivity, (StoreWebViewActivity.RequestCode.BOOKSHELF).rawValue)
    }
}

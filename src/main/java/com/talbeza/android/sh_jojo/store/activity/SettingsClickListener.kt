/*
 * Handles the store's settings button: it logs a store analytics event, then opens the settings
 * screen.
 */
package com.talbeza.android.sh_jojo.store.activity

import android.content.Intent
import android.view.View
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.EventLog
import com.talbeza.android.sh_jojo.setting.SettingActivity

class SettingsClickListener(val activity: StoreWebViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        //Analytics設定：ボタンを押すと送信
        ReaderAnalytics.send(EventLog.Builder()
                .setScreenName(activity.label)
                .setCategory("ストア")
                .setAction("カテゴリ")
                .build())

        // 設定画面を開く
        val intentSettingActivity = Intent(activity, SettingActivity::class.java)
        // Started without a request code, unlike the bookshelf screen, so no result comes back to
        // the store activity.
        activity.startActivity(intentSettingActivity)
    }
}

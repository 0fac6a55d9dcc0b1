/*
 * On a tap of the settings button, hides the page and navigation bars, puts the composable in
 * Settings mode, and shows the activity's settings dialog.
 */
package com.talbeza.android.sh_jojo.epub

import android.view.View

/**
 * 設定クリックリスナークラス
 */
internal class SettingsClickListener(
    private val composable: PageIndexComposable,
    private val factory: PageIndexComposableFactory
) :
    View.OnClickListener {

    /**
     * クリックした際の処理。
     * @param view クリックされたview
     */
    override fun onClick(view: View) {
        //ページ・ナビゲーション非表示
        composable.setToolBarsHidden()
        composable.switchMode(PageIndexComposable.Companion.NavigationBarMode.Settings)

        //現在のフォント設定を引数に設定ダイアログを表示する
        factory.activity.settings.show()
    }
}

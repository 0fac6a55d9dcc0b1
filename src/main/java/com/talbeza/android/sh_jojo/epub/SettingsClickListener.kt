package com.talbeza.android.sh_jojo.epub

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.talbeza.android.PUBLUSReaderAnalytics.ReaderAnalytics
import com.talbeza.android.PUBLUSReaderAnalytics.log.ScreenLog
import com.talbeza.android.sh_jojo.R
import com.talbeza.android.sh_jojo.common.BaseDialogFragment
import com.talbeza.android.sh_jojo.common.DialogArguments
import com.talbeza.android.sh_jojo.common.DialogUtil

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
        composable.hide()
        // The page index is hidden and the navigation bar switches to Settings mode before the
        // dialog opens.
        composable.showNavigationBar(PageIndexComposable.Companion.NavigationBarMode.Settings)

        EpubViewerActivity.hideNavigation(factory.activity)

        // The screen start is logged before the dialog is shown.
        ReaderAnalytics.send(
            ScreenLog.start(EpubViewerActivity.getFontSettingsController(factory.activity).screenName2)
        )

        //現在のフォント設定を引数に設定ダイアログを表示する
        val controller = EpubViewerActivity.getFontSettingsController(factory.activity)
        // The bundle carries the current font face raw value and font size so the dialog opens
        // with the active settings.
        val bundle = Bundle()
        bundle.putString(
            FontSettingsController.BundleKey.FONT_FACE.name,
            controller.settingRepository.fontFace.rawValue
        )
        bundle.putFloat(
            FontSettingsController.BundleKey.FONT_SIZE.name,
            controller.settingRepository.fontSize
        )
        val appCompatActivity: AppCompatActivity = controller.activity
        val context: Context = controller.activity
        // Null button labels and cancelable=true are put in the bundle before
        // DialogArguments.setup adds the title and layout.
        bundle.putString(BaseDialogFragment.KEY_POSITIVE_BUTTON, null)
        bundle.putString(BaseDialogFragment.KEY_NEGATIVE_BUTTON, null)
        bundle.putBoolean(BaseDialogFragment.KEY_CANCELABLE, true)
        val dialog = FontSettingsController.SettingsDialogFragment()
        val title = context.getString(R.string.epub_viewer_settings_title)
        DialogArguments.setup(context, bundle, title, null, R.layout.dialog_epub_viewer_settings)
        dialog.arguments = bundle
        // The SETTINGS tag name identifies this dialog among the activity's fragments.
        DialogUtil.showDialogSafely(
            appCompatActivity,
            dialog,
            EpubViewerActivity.FragmentTag.SETTINGS.name
        )
    }
}

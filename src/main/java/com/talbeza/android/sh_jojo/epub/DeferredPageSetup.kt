package com.talbeza.android.sh_jojo.epub

/**
 * ページインデックス表示用Runnableクラス
 * @param activity [EpubViewerActivity]
 */
internal class DeferredPageSetup(private val activity: EpubViewerActivity) : Runnable {

    override fun run() {
        //ページ番号が確定していればページインデックスを表示する
        if (activity.showcaseView?.showcaseView?.isShowing != true) {
            // Nothing happens while a showcase is active; otherwise the showcase step is cleared
            // before the page index is updated.
            activity.showcaseStep = null

            // Without fixed page numbers no index is shown, and the bar switches to PageNotFixed
            // mode instead.
            if (activity.viewer.pageNoManager.isFixed) {
                // The page index: the slider with its listener, the page numbers, and the bars in
                // Normal mode, which show them.
                activity.pageIndexMenu.setSeekBarShown(true)
                activity.pageIndexMenu.onPageIndexLoaded()
                activity.pageIndexMenu.setMode(PageIndexComposable.Companion.NavigationBarMode.Normal)
            } else {
                activity.pageIndexMenu
                    .setMode(PageIndexComposable.Companion.NavigationBarMode.PageNotFixed)
            }
        }
    }

}

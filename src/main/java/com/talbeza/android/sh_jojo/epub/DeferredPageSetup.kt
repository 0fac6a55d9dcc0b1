package com.talbeza.android.sh_jojo.epub

/**
 * ページインデックス表示用Runnableクラス
 * @param activity [EpubViewerActivity]
 */
internal class DeferredPageSetup(private val activity: EpubViewerActivity) : Runnable {

    override fun run() {
        //ページ番号が確定していればページインデックスを表示する
        if (!EpubViewerActivity.isShowcaseActive(activity)) {
            // Nothing happens while a showcase is active; otherwise the showcase step is cleared
            // before the page index is updated.
            EpubViewerActivity.setShowcaseStep(activity, null)

            // Without fixed page numbers no index is shown, and the bar switches to PageNotFixed
            // mode instead.
            if (EpubViewerActivity.getReader(activity).pageNoManager.isPageNoFixed) {
                EpubViewerActivity.getPageIndexComposable(activity).showPageIndex()
            } else {
                EpubViewerActivity.getPageIndexComposable(activity)
                    .setNavigationBarMode(PageIndexComposable.Companion.NavigationBarMode.PageNotFixed)
            }
        }
    }

}

/*
 * When a page index entry is selected, converts it to a page number, moves the viewer there, then
 * updates the seek bar.
 */
package com.talbeza.android.sh_jojo.epub

/**
 * [PageIndexComposable.OnPageSelectListener]派生クラス。
 * ページ選択イベントリスナー。
 * @param factory [PageIndexComposableFactory]
 */
class PageSelectListener internal constructor(private val factory: PageIndexComposableFactory) :
    PageIndexComposable.PageSelectedListener {

    /**
     * ページ選択イベント。
     * @param which 選択されたインデックス
     */
    override fun onPageSelected(which: Int) {
        factory.activity.viewer
            .goToPage(factory.activity.toPageNo(which))

        // This runs after goToPage, so currentPageNo is read once that call has returned.
        factory.activity.updateSeekBar(
            factory.activity.viewer.pageNoManager.maxPageNo,
            factory.activity.viewer.currentPageNo
        )
    }

}

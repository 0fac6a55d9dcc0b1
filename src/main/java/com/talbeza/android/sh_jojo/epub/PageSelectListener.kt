package com.talbeza.android.sh_jojo.epub

/**
 * [PageIndexComposable.OnPageSelectListener]派生クラス。
 * ページ選択イベントリスナー。
 * @param factory [PageIndexComposableFactory]
 */
class PageSelectListener internal constructor(private val factory: PageIndexComposableFactory) :
    PageIndexComposable.OnPageSelectListener {

    /**
     * ページ選択イベント。
     * @param which 選択されたインデックス
     */
    override fun onPageSelected(which: Int) {
        // The selected index is converted with toPageNo before jumping, not passed to goToPage as
        // a page number.
        EpubViewerActivity.getReader(factory.activity)
            .goToPage(EpubViewerActivity.toPageNo(factory.activity, which))

        // The index is then updated from the reader's currentPageNo, not from the selected value.
        EpubViewerActivity.updatePageIndex(
            factory.activity,
            EpubViewerActivity.getReader(factory.activity).pageNoManager.pageCount,
            EpubViewerActivity.getReader(factory.activity).currentPageNo
        )
    }

}

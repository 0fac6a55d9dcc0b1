package com.talbeza.android.sh_jojo.epub

/**
 * [PageIndexComposable.OnRefreshListener]派生クラス。
 * ページ再読み込みイベントリスナー。
 * @param factory [PageIndexComposableFactory]
 */
class PageRefreshListener internal constructor(private val factory: PageIndexComposableFactory) :
    PageIndexComposable.OnRefreshListener {

    /**
     * ページ再読み込みイベント。
     * [PageIndexComposable.OnRefreshListener.onNavigationRefresh]の実装。
     */
    override fun onNavigationRefresh() {
        // Redraws the index from the reader's current page count and page number, read fresh on
        // every refresh.
        EpubViewerActivity.updatePageIndex(
            factory.activity,
            EpubViewerActivity.getReader(factory.activity).pageNoManager.pageCount,
            EpubViewerActivity.getReader(factory.activity).currentPageNo
        )
    }
}

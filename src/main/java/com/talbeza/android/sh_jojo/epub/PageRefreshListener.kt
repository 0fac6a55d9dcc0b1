/*
 * When page tracking starts, refreshes the activity's seek bar with the viewer's highest page
 * number and its current page.
 */
package com.talbeza.android.sh_jojo.epub

/**
 * [PageIndexComposable.OnRefreshListener]派生クラス。
 * ページ再読み込みイベントリスナー。
 * @param factory [PageIndexComposableFactory]
 */
class PageRefreshListener internal constructor(private val factory: PageIndexComposableFactory) :
    PageIndexComposable.TrackingStartListener {

    /**
     * ページ再読み込みイベント。
     * [PageIndexComposable.OnRefreshListener.onNavigationRefresh]の実装。
     */
    override fun onTrackingStart() {
        // Both values are read on every call, so the bar reflects the page shown when tracking
        // begins.
        factory.activity.updateSeekBar(
            factory.activity.viewer.pageNoManager.maxPageNo,
            factory.activity.viewer.currentPageNo
        )
    }
}

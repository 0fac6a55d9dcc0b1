/*
 * Builds a PageIndexComposable for the activity and wires its page tracking and page selection
 * listeners and its settings, next and previous buttons, with each listener holding this factory
 * to reach the activity.
 */
package com.talbeza.android.sh_jojo.epub

/**
 * [PageIndexComposable]生成クラス
 * @param activity [EpubViewerActivity]
 */
internal class PageIndexComposableFactory(internal val activity: EpubViewerActivity) :
    ()-> PageIndexComposable{

    override fun invoke(): PageIndexComposable {
        return PageIndexComposable(activity).apply {
            trackingStartListener = PageRefreshListener(this@PageIndexComposableFactory)

            pageSelectedListener = PageSelectListener(this@PageIndexComposableFactory)

            openSettingsButton.setOnClickListener(
                SettingsClickListener(this, this@PageIndexComposableFactory)
            )
            // The next button gets LastPositionClickListener, which opens nextContentId, and the
            // previous button below gets BookmarkClickListener, which opens prevContentId.
            nextContentButton.setOnClickListener(
                LastPositionClickListener(this@PageIndexComposableFactory)
            )
            prevContentButton.setOnClickListener(
                BookmarkClickListener(this@PageIndexComposableFactory)
            )
        }
    }

}

package com.talbeza.android.sh_jojo.epub

import android.view.View

/**
 * 前のコンテンツを開くクリックリスナークラス。
 * @param factory [PageIndexComposableFactory]
 */
internal class BookmarkClickListener(private val factory: PageIndexComposableFactory) :
    View.OnClickListener {

    override fun onClick(view: View) {
        // Pending navigation is cleared first, even when there is no previous content.
        EpubViewerActivity.clearPendingNavigation()
        //現在開いているコンテンツのpreviousContentIDを取得して開く。
        val previousContentID = EpubViewerActivity.getCurrentContent(factory.activity)?.prevContentId

        //previousIDがnullの場合は何もしない。
        if(previousContentID != null) {
            // The current content is prepared before openPreviousContent runs; if prevContentId is
            // null, nothing else happens.
            EpubViewerActivity.getCurrentContent(factory.activity)?.let {
                //コンテンツの読み出しの準備を行う。
                EpubViewerActivity.preparePreviousContent(factory.activity, it)
            }
            //前のコンテンツを開く。
            EpubViewerActivity.openPreviousContent(factory.activity, previousContentID.toLong())
        }
    }
}

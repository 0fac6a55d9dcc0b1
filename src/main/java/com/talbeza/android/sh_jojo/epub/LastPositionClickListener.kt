package com.talbeza.android.sh_jojo.epub

import android.view.View

/**
 * 次のコンテンツを開くクリックリスナークラス。
 * @param factory [PageIndexComposableFactory]
 */
internal class LastPositionClickListener(private val factory: PageIndexComposableFactory) :
    View.OnClickListener {

    override fun onClick(view: View) {
        // Pending navigation is cleared first, even when there is no next content.
        EpubViewerActivity.clearPendingNavigation()
        //現在開いているコンテンツのnextContentIDを取得して開く。
        val nextContentID = EpubViewerActivity.getCurrentContent(factory.activity)?.nextContentId

        //nextContentIDがnullの場合は何もしない。
        if (nextContentID != null) {
            // The current content is prepared before openNextContent runs; if nextContentId is
            // null, nothing else happens.
            EpubViewerActivity.getCurrentContent(factory.activity)?.let {
                //コンテンツの読み出しの準備を行う。
                EpubViewerActivity.prepareNextContent(factory.activity, it)
            }
            //次のコンテンツを開く。
            EpubViewerActivity.openNextContent(factory.activity, nextContentID.toLong())
        }

    }

}

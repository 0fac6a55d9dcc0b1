/*
 * Handles a tap on the previous-content button: it clears pending navigation, then, only when the
 * current content record has a prevContentId, logs the move and opens that content.
 */
package com.talbeza.android.sh_jojo.epub

import android.view.View

/**
 * 前のコンテンツを開くクリックリスナークラス。
 * @param factory [PageIndexComposableFactory]
 */
internal class BookmarkClickListener(private val factory: PageIndexComposableFactory) :
    View.OnClickListener {

    override fun onClick(view: View) {
        // This runs before the null check, so pending navigation is cleared even when there is no
        // previous content.
        factory.activity.clearPendingNavigation()
        //現在開いているコンテンツのpreviousContentIDを取得して開く。
        val previousContentID = factory.activity.contentRecord?.prevContentId

        //previousIDがnullの場合は何もしない。
        if(previousContentID != null) {
            factory.activity.contentRecord?.let {
                //コンテンツの読み出しの準備を行う。
                factory.activity.logReadPreviousVolume(it)
            }
            //前のコンテンツを開く。
            factory.activity.openPreviousContent(previousContentID.toLong())
        }
    }
}

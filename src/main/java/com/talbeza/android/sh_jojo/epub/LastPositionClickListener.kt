/*
 * Handles a tap on the next-content button: it clears pending navigation, then, only when the
 * current content record has a nextContentId, logs the move and opens that content.
 */
package com.talbeza.android.sh_jojo.epub

import android.view.View

/**
 * 次のコンテンツを開くクリックリスナークラス。
 * @param factory [PageIndexComposableFactory]
 */
internal class LastPositionClickListener(private val factory: PageIndexComposableFactory) :
    View.OnClickListener {

    override fun onClick(view: View) {
        factory.activity.clearPendingNavigation()
        //現在開いているコンテンツのnextContentIDを取得して開く。
        val nextContentID = factory.activity.contentRecord?.nextContentId

        //nextContentIDがnullの場合は何もしない。
        if (nextContentID != null) {
            // contentRecord is read again here; if it is null by now, only the log is skipped and
            // the content still opens.
            factory.activity.contentRecord?.let {
                //コンテンツの読み出しの準備を行う。
                factory.activity.logReadNextVolume(it)
            }
            //次のコンテンツを開く。
            factory.activity.openNextContent(nextContentID.toLong())
        }

    }

}

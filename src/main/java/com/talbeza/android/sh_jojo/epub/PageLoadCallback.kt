package com.talbeza.android.sh_jojo.epub

import org.jdeferred.DoneCallback

/**
 * コンテンツ再読み込みを実行するコールバッククラス
 * @param D ダミー
 * @param reopenAction コンテンツ再読み込みアクション
 */
internal class PageLoadCallback<D>(private val reopenAction: EpubViewerActivity.ReopenAction) : DoneCallback<D> {

    /**
     * The argument is ignored; every call reopens the content.
     */
    override fun onDone(d: D) {
        this.reopenAction.reopenContent()
    }

}

package com.talbeza.android.sh_jojo.epub

import org.a.e

/**
 * コンテンツ再読み込みを実行するコールバッククラス
 * @param D ダミー
 * @param reopenAction コンテンツ再読み込みアクション
 */
internal class PageLoadCallback<in D>(private val reopenAction: EpubViewerActivity.ReopenAction) : e<D> {

    /**
     * The argument is ignored; every call reopens the content.
     */
    override fun a(d: D) {
        this.reopenAction.reopenContent()
    }

}

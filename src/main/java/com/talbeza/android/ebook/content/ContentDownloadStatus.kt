package com.talbeza.android.ebook.content

/**
 * コンテンツのダウンロード状態。rawValue は content.realm に保存する値
 */
enum class ContentDownloadStatus(val rawValue: Int) {
    UNDOWNLOADED(0),
    DOWNLOADING(1),
    FINISHED(2)
}
